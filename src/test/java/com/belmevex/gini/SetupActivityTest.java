/*
 * Robolectric tests of SetupActivity, opened as MainActivity does with a GiniDevice's
 * BluetoothDevice under the btDevice extra. GiniDevice accepts the GATT link and answers the app's
 * JSON requests from its own settings, so each test configures it first, then drives the current
 * fragment, found by the tag visible_fragment, by typing into fields and tapping its buttons.
 * Outcomes are read from the fragment shown, from alert titles, and from the device's saved
 * settings, reboot count and connection state. The tests cover the first-run wizard, the settings
 * overview and its edit screens, reset, Bluetooth switching off, dropped links, back navigation
 * and teardown.
 */
package com.belmevex.gini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.GiniDevice;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    /**
     * The server URL every device here reports by default; while server settings are allowed, the
     * wizard shows it prefilled.
     */
    static final String SERVER = "http://gini-server.example/api";
    /**
     * Not final: one test replaces it midway, and intent() always reads the current device.
     */
    private GiniDevice device = new GiniDevice("C0:FF:EE:00:00:01", "Gini", SERVER, 8800);
    /**
     * Kept so a test can drive the lifecycle itself, as the teardown check does with pause, stop
     * and destroy.
     */
    private ActivityController<SetupActivity> controller;
    private SetupActivity activity;

    @Before
    public void nearby() {
        GiniDevice.switchBluetooth(true);
        device.addNetwork("Home", "secret-password", "10.0.0.23");
    }

    /** Opens the setup screen as MainActivity does, and waits for its first screen. */
    private Fragment open() {
        // Each call builds a fresh activity, so open() can be used several times in one test;
        // activity and controller then refer to the newest one.
        controller = Robolectric.buildActivity(SetupActivity.class, intent()).setup();
        activity = controller.get();
        // The first screen appears only after the link is up and the device has answered, so the
        // looper is pumped until the fragment exists and has its view.
        GiniDevice.runUntil(() -> screen() != null && screen().getView() != null);
        return screen();
    }

    private Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), SetupActivity.class)
                .putExtra("com.belmevex.gini.btDevice", device.device());
    }

    private Fragment screen() {
        // Returns null until the activity has shown its first screen.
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
        // Only direct Button children of the root view are found, and each one found is tapped.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof Button) {
                root.getChildAt(i).performClick();
            }
        }
    }

    /** Waits until the screen is of the given type and shown. */
    private <T> T await(Class<T> type) {
        // Also waiting for the progress dialog to close means the requests behind the step have
        // finished before the test reads the screen.
        GiniDevice.runUntil(() -> type.isInstance(screen()) && screen().getView() != null && !progress());
        return type.cast(screen());
    }

    private static boolean progress() {
        // Only the latest dialog is checked, so an older ProgressDialog still showing does not
        // count.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ProgressDialog && dialog.isShowing();
    }

    /** Waits for an alert with this title and closes it with its positive button. */
    private void alert(int title) {
        // The title is a CharSequence, hence contentEquals; the null and isShowing checks cover
        // the time before the alert appears and a stale earlier alert.
        GiniDevice.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && activity.getString(title).contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** Taps a button of the latest alert; the dialog hands the tap on through the main looper. */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Without this idle the effect of the tap would not yet have run when press returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wizardWritesWifiServerAndName() {
        // A fresh device reports AlreadyConfigured false, so setup opens on the wizard's SSID
        // screen.
        assertTrue(open() instanceof InitialSetupSSID);
        assertEquals("C0:FF:EE:00:00:01", text(R.id.macTextField));
        type(R.id.ssidTextField, "Home");
        type(R.id.passwordTextField, "secret-password");
        next();
        await(InitialSetupIP.class);
        // After a successful join the device's IP setting holds the address addNetwork gave Home.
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
        // Saving the name ends the wizard and closes the activity; configured() turns true only
        // through a write carrying the SaveSettings option.
        GiniDevice.runUntil(() -> activity.isFinishing());
        assertTrue(device.configured());
        assertEquals("Home", device.saved("SSID"));
        assertEquals("secret-password", device.saved("Password"));
        assertEquals("Gini Flur", device.saved("Name"));
        assertEquals("http://new-server.example:8080/gini", device.saved("Server"));
    }

    @Test
    public void connectShowsProgressUntilReadyAndAbortsOnFailure() {
        // create() alone, without resume: the connection's progress dialog is checked while no
        // screen is shown yet.
        activity = Robolectric.buildActivity(SetupActivity.class, intent()).create().get();
        assertTrue(progress());
        assertEquals(null, screen());
        GiniDevice.runUntil(() -> !progress());
        assertTrue(screen() instanceof InitialSetupSSID);

        // Refused connections make the device post GATT_FAILURE with STATE_DISCONNECTED instead of
        // connecting.
        device.setRefuseConnections(true);
        activity = Robolectric.buildActivity(SetupActivity.class, intent()).setup().get();
        alert(R.string.dialog_bt_connection_failed_title);
        assertFalse(progress());
        assertTrue(activity.isFinishing());

        // A failed request after connecting drops the link too: still one alert.
        device.setRefuseConnections(false);
        // Without an IP setting, any ReadSettings that asks for IP is answered with error 2 after
        // the link is up; the test expects the same connection-failed alert and no dialog left
        // open.
        device.lacks("IP");
        activity = Robolectric.buildActivity(SetupActivity.class, intent()).setup().get();
        alert(R.string.dialog_bt_connection_failed_title);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void wizardChecksInputAndReportsWifiResults() {
        // Configured, yet with the wizard's marker SSID and password INV: the test expects the
        // wizard again, not the overview.
        device.configure(GiniDevice.WIZARD_SSID, "INV", "Gini");
        assertTrue(open() instanceof InitialSetupSSID);
        // Both fields are empty and the SSID alert comes first; the checks run as name, password
        // present, password length.
        next();
        alert(R.string.no_network_name_entered);
        type(R.id.ssidTextField, "Home");
        next();
        alert(R.string.no_password_entered);
        // "short" has 5 characters and is rejected, while "secret-password" later passes.
        type(R.id.passwordTextField, "short");
        next();
        alert(R.string.password_too_short);

        // "****" has only 4 characters, fewer than the rejected "short", yet the expected alert is
        // password_wrong, not password_too_short.
        type(R.id.passwordTextField, "****");
        next();
        alert(R.string.password_wrong);
        type(R.id.ssidTextField, "Elsewhere");
        type(R.id.passwordTextField, "secret-password");
        // Elsewhere is not among the device's networks, so its join result is 2, network not
        // found.
        next();
        alert(R.string.network_not_found);
        // Joining now takes 10000 ms on Robolectric's clock, so the Wi-Fi state stays 0 and the
        // app's wait ends in the timeout alert.
        device.setJoinMillis(10000);
        type(R.id.ssidTextField, "Home");
        next();
        alert(R.string.timeout);
        assertTrue(screen() instanceof InitialSetupSSID);
        // None of these attempts saved anything: the saved SSID is still the marker.
        assertEquals(GiniDevice.WIZARD_SSID, device.saved("SSID"));
    }

    @Test
    public void wizardUnderServerLockdownGoesFromIpToName() {
        // Without Server and Port in AllowedSettings the wizard skips its server screen.
        device.setAllowsServer(false);
        open();
        type(R.id.ssidTextField, "Home");
        type(R.id.passwordTextField, "secret-password");
        next();
        await(InitialSetupIP.class);
        next();
        await(InitialSetupName.class);
        next();
        GiniDevice.runUntil(() -> activity.isFinishing());
        assertEquals("Home", device.saved("SSID"));
        // The server keeps the device default, since it was never offered for writing.
        assertEquals(SERVER, device.saved("Server"));
        assertTrue(device.configured());
    }

    private void row(int id) {
        screen().getView().findViewById(id).performClick();
    }

    @Test
    public void overviewShowsNameAndServerRowOnlyWhenAllowed() {
        device.configure("Home", "secret-password", "Gini Flur");
        assertTrue(open() instanceof DeviceSettings);
        assertEquals("Gini Flur", text(R.id.nameLabel));
        assertEquals(View.VISIBLE, screen().getView().findViewById(R.id.serverRow).getVisibility());

        device.setAllowsServer(false);
        open();
        // The second open reports no Server setting as writable, so the overview hides that row.
        assertEquals(View.GONE, screen().getView().findViewById(R.id.serverRow).getVisibility());
    }

    @Test
    public void renameSavesAndReturnsToOverview() {
        device.configure("Home", "secret-password", "Gini Flur");
        open();
        row(R.id.nameRow);
        await(DeviceNameSettings.class);
        assertEquals("Gini Flur", text(R.id.nameTextField));
        type(R.id.nameTextField, "Gini Bad");
        next();
        await(DeviceSettings.class);
        assertEquals("Gini Bad", text(R.id.nameLabel));
        assertEquals("Gini Bad", device.saved("Name"));

        // A device that reports no server: the write fails instead of leaving the user waiting.
        device = new GiniDevice("C0:FF:EE:00:00:02", "Gini", null, 8800);
        device.configure("Home", "secret-password", "Gini Flur");
        open();
        row(R.id.nameRow);
        await(DeviceNameSettings.class);
        type(R.id.nameTextField, "Gini Bad");
        next();
        // Waiting only for the progress to end: the screen must stay on the name form and the
        // saved name unchanged.
        GiniDevice.runUntil(() -> !progress());
        assertTrue(screen() instanceof DeviceNameSettings);
        assertEquals("Gini Flur", device.saved("Name"));
    }

    @Test
    public void changeWifiChecksTestsAndSaves() {
        device.configure("Old", "old-password", "Gini Flur");
        device.addNetwork("Old", "old-password", "10.0.0.5");
        open();
        row(R.id.wifiRow);
        await(DeviceWiFiSettings.class);
        // The form is prefilled from the device's current SSID and password, and shows its MAC.
        assertEquals("Old", text(R.id.ssidTextField));
        assertEquals("old-password", text(R.id.passwordTextField));
        assertEquals("C0:FF:EE:00:00:01", text(R.id.macTextField));
        type(R.id.ssidTextField, "");
        next();
        alert(R.string.no_network_name_entered);
        type(R.id.ssidTextField, "Home");
        type(R.id.passwordTextField, "");
        next();
        alert(R.string.no_password_entered);
        type(R.id.passwordTextField, "short");
        next();
        alert(R.string.password_too_short);
        // Rejected input never reaches the device's saved settings.
        assertEquals("Old", device.saved("SSID"));

        // Home is in reach with this password, so the join succeeds and the new values are saved.
        type(R.id.passwordTextField, "secret-password");
        next();
        await(DeviceSettings.class);
        assertEquals("Home", device.saved("SSID"));
        assertEquals("secret-password", device.saved("Password"));
    }

    @Test
    public void changeServerRejectsInvalidUrlAndSaves() {
        device.configure("Home", "secret-password", "Gini Flur");
        open();
        row(R.id.serverRow);
        await(DeviceServerSettings.class);
        assertEquals(SERVER, text(R.id.serverTextField));
        // Rejected with the invalid_url alert before anything is written.
        type(R.id.serverTextField, "ftp://bad server");
        next();
        alert(R.string.invalid_url);
        assertEquals(SERVER, device.saved("Server"));
        // A URL without a scheme is accepted and saved exactly as typed.
        type(R.id.serverTextField, "new-server.example:8080/");
        next();
        await(DeviceSettings.class);
        assertEquals("new-server.example:8080/", device.saved("Server"));
    }

    @Test
    public void resetWritesWizardMarkerAndReboots() {
        device.configure("Home", "secret-password", "Gini Flur");
        open();
        row(R.id.deleteRow);
        // The delete row opens a confirmation; its negative button leaves the device untouched and
        // the activity open.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Gini Flur", device.saved("Name"));
        assertEquals(0, device.reboots());
        assertFalse(activity.isFinishing());

        row(R.id.deleteRow);
        // Confirming leaves the device with the default name, the marker SSID, password INV and a
        // fixed server URL on port 8800, reboots it once and closes setup.
        alert(R.string.dialog_btn_delete_title);
        GiniDevice.runUntil(() -> activity.isFinishing());
        assertEquals(1, device.reboots());
        assertEquals("Gini", device.saved("Name"));
        assertEquals(GiniDevice.WIZARD_SSID, device.saved("SSID"));
        assertEquals("INV", device.saved("Password"));
        assertEquals("http://device-server.example:8800/dw/Request/httpTriger", device.saved("Server"));
        // Reopening now finds the marker and starts the wizard.
        assertTrue(open() instanceof InitialSetupSSID);
    }

    @Test
    public void bluetoothOffDuringSetupAsksToEnableIt() {
        open();
        // Switching off broadcasts the state change, and the open activity answers with the
        // disabled alert.
        GiniDevice.switchBluetooth(false);
        AlertDialog disabled = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_bt_disabled_title), shadowOf(disabled).getTitle().toString());
        // The positive button calls enable(), which turns the shadow adapter on; the ON broadcast
        // comes only from reportAdapterState.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        GiniDevice.reportAdapterState();
        assertFalse(disabled.isShowing());
        assertFalse(activity.isFinishing());
        // With Bluetooth on again, losing the link ends setup through the disconnected alert.
        device.dropLink();
        alert(R.string.dialog_dev_disconnected_title);
        assertTrue(activity.isFinishing());

        open();
        GiniDevice.switchBluetooth(false);
        // refuseEnable is a static flag and stays set for the rest of this test; switchBluetooth
        // below sets the state directly and does not go through enable().
        GiniDevice.refuseEnable(true);
        press(AlertDialog.BUTTON_POSITIVE);
        alert(R.string.dialog_bt_enable_failed_title);
        assertTrue(activity.isFinishing());

        GiniDevice.switchBluetooth(true);
        open();
        GiniDevice.switchBluetooth(false);
        // Declining to switch Bluetooth on closes setup.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void droppedLinkShowsDisconnectedAlertUnlessBluetoothIsOff() {
        open();
        GiniDevice.switchBluetooth(false);
        AlertDialog disabled = ShadowAlertDialog.getLatestAlertDialog();
        device.dropLink();
        // While Bluetooth is off the disconnection brings no new alert: the latest alert is still
        // the disabled one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(disabled, ShadowAlertDialog.getLatestAlertDialog());

        GiniDevice.switchBluetooth(true);
        open();
        device.dropLink();
        alert(R.string.dialog_dev_disconnected_title);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAndUpGoBackOneScreenAndCloseOnTheFirst() {
        open();
        type(R.id.ssidTextField, "Home");
        type(R.id.passwordTextField, "secret-password");
        next();
        await(InitialSetupIP.class);
        // Back returns one screen, and the SSID screen can move forward again.
        activity.onBackPressed();
        assertTrue(screen() instanceof InitialSetupSSID);
        assertEquals("C0:FF:EE:00:00:01", text(R.id.macTextField));
        next();
        await(InitialSetupIP.class);
        // Up in the action bar, android.R.id.home, acts like back.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(screen() instanceof InitialSetupSSID);
        // Going back inside the wizard keeps the link.
        assertTrue(device.connected());
        // Up on the first screen closes setup, disconnects, closes every GATT client and slides
        // out downwards.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        assertFalse(device.connected());
        assertTrue(released());
        assertEquals(R.anim.slide_out_down, shadowOf(activity).getPendingTransitionExitAnimationResourceId());

        open();
        View field = screen().getView().findViewById(R.id.ssidTextField);
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(field, 0);
        // A tap on the container outside the field clears focus and hides the keyboard; the back
        // press after it still closes the first screen.
        activity.findViewById(R.id.fragment_container).performClick();
        assertFalse(field.hasFocus());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Destroyed without finishing (a configuration change): the link and the receiver go too.
        open();
        // Destroying without finish must still release the link and unregister the
        // ACTION_STATE_CHANGED receiver.
        controller.pause().stop().destroy();
        assertFalse(device.connected());
        assertTrue(released());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
    }

    /** Whether every GATT client that the app opened to the device is closed again. */
    private boolean released() {
        // allMatch is true on an empty list, so a device the app never connected to counts as
        // released.
        return shadowOf(device.device()).getBluetoothGatts().stream().allMatch(gatt -> shadowOf(gatt).isClosed());
    }
}
