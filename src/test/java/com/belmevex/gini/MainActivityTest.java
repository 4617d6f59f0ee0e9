/*
 * Robolectric tests of MainActivity's device list. Each test sets the adapter state through
 * GiniDevice, builds the activity, and then drives it only from outside: devices advertise to
 * whatever LE scans are registered, and runUntil pumps the main looper until the scan count or the
 * table's row count reaches the expected value. The tests cover the two tabs starting and stopping
 * the scan, which advertisements get listed and when rows expire, the offer to switch Bluetooth
 * on, and a row tap handing the device to SetupActivity.
 */
package com.belmevex.gini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.GiniDevice;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity start() {
        // setup() takes the activity through create, start and resume, so scanning begins without
        // further lifecycle calls; each test still waits for scans() to reach 1 before
        // advertising, because advertise reaches only the callbacks registered at that moment.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static GiniDevice nearby(String address, String name) {
        // Every device built here reports the same server and port 8800; it is heard only when a
        // test calls advertise.
        return new GiniDevice(address, name, "http://gini-server.example/api", 8800);
    }

    private static int scans() {
        // Counts the LE scan callbacks registered with the shadow adapter: 1 while the home tab
        // scans, 0 once scanning has stopped.
        return shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size();
    }

    @Test
    public void tabsSwitchContentAndScanning() {
        GiniDevice.switchBluetooth(true);
        GiniDevice device = nearby("C0:FF:EE:00:00:01", "Gini Küche");
        MainActivity activity = start();
        TableLayout table = activity.findViewById(R.id.btDeviceTable);
        GiniDevice.runUntil(() -> scans() == 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_home).getVisibility());
        assertEquals(activity.getString(R.string.text_searching),
                ((TextView) activity.findViewById(R.id.searchingTextView)).getText().toString());
        assertEquals(View.VISIBLE, table.getVisibility());
        // The purge loop has run once when the tab changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        activity.findViewById(R.id.navigation_info).performClick();
        // The info tab must stop the scan, so the callback count drops back to 0.
        GiniDevice.runUntil(() -> scans() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_info).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.content_home).getVisibility());

        activity.findViewById(R.id.navigation_home).performClick();
        GiniDevice.runUntil(() -> scans() == 1);
        assertEquals(View.GONE, activity.findViewById(R.id.content_info).getVisibility());
        // Info stopped the first purge loop, so a device heard a second ago keeps its row.
        device.advertise(-60);
        GiniDevice.runUntil(() -> table.getChildCount() == 1);
        // 1000 ms after the advertisement is inside the 1500 ms that the next test shows a row
        // survives without advertising, so the count must still be 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, table.getChildCount());
    }

    private static String row(TableLayout table, int i) {
        // Reads the title cell of row i; a device with no advertised name is listed as "Gini".
        return ((TextView) table.getChildAt(i).findViewById(R.id.cellTitleTextView)).getText().toString();
    }

    @Test
    public void scanListsStrongDevicesAndDropsWeakOrSilentOnes() {
        GiniDevice.switchBluetooth(true);
        GiniDevice named = nearby("C0:FF:EE:00:00:01", "Gini Küche");
        GiniDevice unnamed = nearby("C0:FF:EE:00:00:02", null);
        GiniDevice weak = nearby("C0:FF:EE:00:00:03", "Gini Keller");
        GiniDevice steady = nearby("C0:FF:EE:00:00:04", "Gini Flur");
        MainActivity activity = start();
        TableLayout table = activity.findViewById(R.id.btDeviceTable);
        GiniDevice.runUntil(() -> scans() == 1);
        // The signal strengths straddle the listing threshold: -60 and -74 are listed, -75 is not,
        // so the table settles at 2 rows with the named device first.
        named.advertise(-60);
        unnamed.advertise(-74);
        weak.advertise(-75);
        GiniDevice.runUntil(() -> table.getChildCount() == 2);
        assertEquals("Gini Küche", row(table, 0));
        // The unnamed device heard at -74 is listed under the fallback title.
        assertEquals("Gini", row(table, 1));

        // A listed device heard at -91 loses its row, while the step below shows that -90 keeps an
        // existing row.
        named.advertise(-91);
        GiniDevice.runUntil(() -> table.getChildCount() == 1);
        assertEquals("Gini", row(table, 0));
        // The first two rows fall silent together, the third keeps advertising.
        unnamed.advertise(-90);
        named.advertise(-60);
        steady.advertise(-60);
        GiniDevice.runUntil(() -> table.getChildCount() == 3);
        // 1500 ms with no new advertisements keeps all three rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, table.getChildCount());
        steady.advertise(-60);
        // Another 1000 ms makes 2500 ms of silence for the first two rows, which are purged;
        // steady was heard 1000 ms ago and stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, table.getChildCount());
        assertEquals("Gini Flur", row(table, 0));
    }

    @Test
    public void bluetoothOffOffersToEnableIt() {
        GiniDevice.switchBluetooth(false);
        MainActivity activity = start();
        TextView activate = activity.findViewById(R.id.activateTextView);
        // INVISIBLE rather than GONE, so the spinner still takes its place in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btSpinner).getVisibility());
        assertEquals(activity.getString(R.string.text_bt_disabled),
                ((TextView) activity.findViewById(R.id.searchingTextView)).getText().toString());
        assertEquals(View.VISIBLE, activate.getVisibility());

        // SystemAdapter.enable returns false while refusal is set, so the tap ends in the
        // enable-failed alert and no scan is registered.
        GiniDevice.refuseEnable(true);
        activate.performClick();
        assertEquals(activity.getString(R.string.dialog_bt_enable_failed_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(0, scans());

        GiniDevice.refuseEnable(false);
        activate.performClick();
        // With enable accepted, a ProgressDialog stays up until the system's state broadcast
        // arrives.
        Dialog enabling = ShadowDialog.getLatestDialog();
        assertTrue(enabling instanceof ProgressDialog && enabling.isShowing());
        // enable() alone broadcasts nothing here; reportAdapterState delivers STATE_ON, after
        // which the app scans, closes the progress dialog and hides the activate link.
        GiniDevice.reportAdapterState();
        GiniDevice.runUntil(() -> scans() == 1);
        assertFalse(enabling.isShowing());
        assertEquals(View.GONE, activate.getVisibility());
    }

    @Test
    public void rowTapOpensSetupAndItsResultResumesScanning() {
        GiniDevice.switchBluetooth(true);
        GiniDevice device = nearby("C0:FF:EE:00:00:01", "Gini Küche");
        MainActivity activity = start();
        TableLayout table = activity.findViewById(R.id.btDeviceTable);
        GiniDevice.runUntil(() -> scans() == 1);
        device.advertise(-60);
        GiniDevice.runUntil(() -> table.getChildCount() == 1);

        // The tap starts SetupActivity for a result with the BluetoothDevice under the btDevice
        // extra, and scanning must stop while setup runs.
        table.getChildAt(0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SetupActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(device.device(), started.intent.getParcelableExtra("com.belmevex.gini.btDevice"));
        assertEquals(0, scans());

        // Delivering RESULT_OK back to the activity must restart the scan.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        GiniDevice.runUntil(() -> scans() == 1);
    }
}
