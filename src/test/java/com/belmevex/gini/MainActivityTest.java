package com.belmevex.gini;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.GiniDevice;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static int scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size();
    }

    @Test
    public void tabsSwitchContentAndScanning() {
        GiniDevice.switchBluetooth(true);
        MainActivity activity = start();
        GiniDevice.runUntil(() -> scans() == 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_home).getVisibility());
        assertEquals(activity.getString(R.string.text_searching),
                ((TextView) activity.findViewById(R.id.searchingTextView)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btDeviceTable).getVisibility());

        activity.findViewById(R.id.navigation_info).performClick();
        GiniDevice.runUntil(() -> scans() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_info).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.content_home).getVisibility());

        activity.findViewById(R.id.navigation_home).performClick();
        GiniDevice.runUntil(() -> scans() == 1);
        assertEquals(View.GONE, activity.findViewById(R.id.content_info).getVisibility());
    }
}
