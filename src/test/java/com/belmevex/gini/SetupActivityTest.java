package com.belmevex.gini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.GiniDevice;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    static final String SERVER = "http://gini-server.example/api";
    private final GiniDevice device = new GiniDevice("C0:FF:EE:00:00:01", "Gini", SERVER, 8800);
    private SetupActivity activity;

    {
        GiniDevice.switchBluetooth(true);
        device.addNetwork("Home", "secret-password", "10.0.0.23");
    }

    /** Opens the setup screen as MainActivity does, and waits for its first screen. */
    private Fragment open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetupActivity.class)
                .putExtra("com.belmevex.gini.btDevice", device.device());
        activity = Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
        GiniDevice.runUntil(() -> screen() != null && screen().getView() != null);
        return screen();
    }

    private Fragment screen() {
        return activity.getFragmentManager().findFragmentByTag("visible_fragment");
    }

    private String text(int id) {
        return ((TextView) screen().getView().findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((TextView) screen().getView().findViewById(id)).setText(text);
    }

    /** Taps the screen's Next or Save button. */
    private void next() {
        ViewGroup root = (ViewGroup) screen().getView();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof Button) {
                root.getChildAt(i).performClick();
            }
        }
    }

    /** Waits until the screen is of the given type and shown. */
    private <T> T await(Class<T> type) {
        GiniDevice.runUntil(() -> type.isInstance(screen()) && screen().getView() != null && !progress());
        return type.cast(screen());
    }

    private static boolean progress() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ProgressDialog && dialog.isShowing();
    }

    /** Waits for an alert with this title and closes it with its positive button. */
    private void alert(int title) {
        GiniDevice.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && activity.getString(title).contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void wizardWritesWifiServerAndName() {
        assertTrue(open() instanceof InitialSetupSSID);
        assertEquals("C0:FF:EE:00:00:01", text(R.id.macTextField));
        type(R.id.ssidTextField, "Home");
        type(R.id.passwordTextField, "secret-password");
        next();
        await(InitialSetupIP.class);
        assertEquals("10.0.0.23", text(R.id.ipTextField));
        next();
        await(InitialSetupServer.class);
        assertEquals(SERVER, text(R.id.serverTextField));
        type(R.id.serverTextField, "http://new-server.example:8080/gini");
        next();
        await(InitialSetupName.class);
        assertEquals("Gini", text(R.id.nameTextField));
        type(R.id.nameTextField, "Gini Flur");
        next();
        GiniDevice.runUntil(() -> activity.isFinishing());
        assertTrue(device.configured());
        assertEquals("Home", device.saved("SSID"));
        assertEquals("secret-password", device.saved("Password"));
        assertEquals("Gini Flur", device.saved("Name"));
        assertEquals("http://new-server.example:8080/gini", device.saved("Server"));
    }
}
