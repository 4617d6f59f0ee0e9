/*
 * Runs the setup wizard and the settings screens for one device that is reached over Bluetooth.
 * onCreate connects to the device and shows a progress dialog. The first vlokDeviceConnected
 * chooses between the wizard (SSID, then IP, then server or name) and the settings screen. Each
 * fragment reports back through a SetupFragmentListener callback, which writes settings
 * asynchronously and then moves forward or pops back. Device callbacks come from worker threads,
 * so every UI change goes through runOnUiThread. The activity keeps shared state in mBtDevice, in
 * mCurrentFragment (the fragment tagged "visible_fragment"), in the mInitialSetup mode flag, and
 * in the values collected until the name step writes them all. finish() has to release the device
 * and the Bluetooth receiver.
 */
package com.belmevex.gini;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Acts both as the listener that the setup fragments call and as the delegate that receives
 * connection events from the wrapped device.
 */
public class SetupActivity extends AppCompatActivity implements SetupFragmentListener, GiniBluetoothDeviceDelegate {
    private final Handler mHandler = new Handler();
    private GiniBluetoothDevice mBtDevice;
    /**
     * Set to true in onCreate just before connect(). It is cleared by the first connect callback
     * or by the first failure callback. While it is true, a disconnect counts as a failed first
     * connection rather than a dropped link.
     */
    private Boolean mIsInitialBtConnection;
    /**
     * Not null from the moment the Bluetooth-off dialog is shown until the adapter reports
     * STATE_ON. While it is set, vlokDeviceDisconnected does not stack a second dialog on top of
     * it.
     */
    private AlertDialog mBluetoothDisabledDialog;
    /**
     * Set when the link drops after the first connection. vlokDeviceConnected dismisses it and
     * clears it if the device reconnects.
     */
    private AlertDialog mDeviceDisconnectedDialog;
    /**
     * Indeterminate dialog shown from onCreate. It is dismissed either when the first connection
     * has filled the first screen or when the first connection fails.
     */
    private ProgressDialog mBluetoothConnectingDialog;
    /**
     * Null until the first connection. The two root screens may only be created while it is still
     * null. After that, it follows every switch and every back-stack pop.
     */
    private SetupFragment mCurrentFragment;
    private BluetoothManager mBluetoothManager;

    /**
     * The SSID and password are kept from ssidSetupDone, and the URL from ipSetupDone or
     * serverSetupDone. In wizard mode, nameSetupDone writes all three to the device in a single
     * save.
     */
    private String mSSID;
    private String mPassword;
    private String mURL;
    /**
     * Set on the first connection: true for the wizard and false for the settings screens. The
     * done-callbacks branch on it to decide whether to advance or to save and pop back.
     */
    private boolean mInitialSetup;

    /**
     * Screen ids used by switchToFragment and by showFragment. Ids 0 to 3 are wizard steps; ids 4
     * to 7 are the settings screen and its subscreens.
     */
    public static final int SSID_FRAGMENT = 0;
    public static final int IP_FRAGMENT = 1;
    public static final int SERVER_FRAGMENT = 2;
    public static final int NAME_FRAGMENT = 3;
    public static final int SETTINGS_FRAGMENT = 4;
    public static final int SETTINGS_NAME_FRAGMENT = 5;
    public static final int SETTINGS_SSID_FRAGMENT = 6;
    public static final int SETTINGS_SERVER_FRAGMENT = 7;

    /**
     * True dismisses the Bluetooth-off dialog. False shows a dialog that cannot be cancelled and
     * offers to turn the adapter on or to abort, which finishes the activity.
     */
    void bluetoothStateChanged(Boolean newState)
    {
        if (newState) {
            if (mBluetoothDisabledDialog != null && mBluetoothDisabledDialog.isShowing()) {
                mBluetoothDisabledDialog.dismiss();
            }
            // Cleared even when a button already closed the dialog, so later drops are reported.
            mBluetoothDisabledDialog = null;
        } else {
            AlertDialog.Builder builder;
            // On Lollipop and later the dialog gets the light Material theme; older versions use
            // the default theme. Every dialog builder in this class repeats this choice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(SetupActivity.this, android.R.style.Theme_Material_Light_Dialog);
            } else {
                builder = new AlertDialog.Builder(SetupActivity.this);
            }
            builder
                    .setTitle(R.string.dialog_bt_disabled_title)
                    .setMessage(R.string.dialog_bt_disabled_message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // enable() only starts turning the adapter on. When it returns true,
                            // the STATE_ON broadcast later clears the dialog. When it returns
                            // false, a second dialog appears whose only button finishes the
                            // activity.
                            if (!mBluetoothManager.getAdapter().enable()) {
                                AlertDialog.Builder builder;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    builder = new AlertDialog.Builder(SetupActivity.this, android.R.style.Theme_Material_Light_Dialog);
                                } else {
                                    builder = new AlertDialog.Builder(SetupActivity.this);
                                }
                                builder
                                        .setTitle(R.string.dialog_bt_enable_failed_title)
                                        .setMessage(R.string.dialog_bt_enable_failed_message)
                                        .setPositiveButton(R.string.abort, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                            }
                        }
                    })
                    .setNegativeButton(R.string.abort, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SetupActivity.this.finish();
                        }
                    })
                    .setCancelable(false);
            // The reference is kept so that STATE_ON can dismiss the dialog and
            // vlokDeviceDisconnected can see that it is already showing.
            mBluetoothDisabledDialog = builder.show();

        }
    }

    /**
     * Registered in onCreate and unregistered exactly once, in finish() or in onDestroy. It turns
     * adapter on/off broadcasts into calls to bluetoothStateChanged.
     */
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra reads as ERROR. ERROR and the turning-on and turning-off states
                // match no case, so they are ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        bluetoothStateChanged(false);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        bluetoothStateChanged(true);
                        break;
                }
            }
        }
    };
    /**
     * Runs after a pop. It looks up the fragment that is now showing and refreshes it with back
     * set to true, so its fields are filled again from the device's current settings and no new
     * fragment is created. Other fragment types only update mCurrentFragment.
     */
    public void backStackChanged()
    {
        // findFragmentByTag returns null when nothing carries the tag. In that case no branch
        // below matches.
        mCurrentFragment = (SetupFragment) getSupportFragmentManager().findFragmentByTag("visible_fragment");
        if (mCurrentFragment instanceof InitialSetupSSID) {
            switchToFragment(SSID_FRAGMENT, true);
        } else if (mCurrentFragment instanceof InitialSetupIP) {
            switchToFragment(IP_FRAGMENT, true);
        } else if (mCurrentFragment instanceof InitialSetupServer) {
            switchToFragment(SERVER_FRAGMENT, true);
        } else if (mCurrentFragment instanceof InitialSetupName) {
            switchToFragment(NAME_FRAGMENT, true);
        } else if (mCurrentFragment instanceof DeviceSettings) {
            switchToFragment(SETTINGS_FRAGMENT, true);
        }
    }
    @Override
    public void onBackPressed() {
        // With an empty back stack the root screen is showing, so back leaves the activity.
        // Otherwise the pop is done immediately, so the lookup in backStackChanged already sees
        // the restored fragment; an asynchronous popBackStack would still find the old one.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        } else {
            getSupportFragmentManager().popBackStackImmediate();
            backStackChanged();
        }
    }
    /**
     * Detaches the delegate first so that no connection callback reaches a finishing activity. It
     * disconnects only while the device is connected or connecting.
     */
    @Override
    public void finish() {
        mBtDevice.delegate = null;
        if (mBtDevice.status() == BluetoothProfile.STATE_CONNECTED ||
            mBtDevice.status() == BluetoothProfile.STATE_CONNECTING) {
            mBtDevice.disconnect();
        }
        // A null device tells onDestroy that cleanup has already happened. Without it, the
        // receiver would be unregistered a second time, which Android rejects with an
        // IllegalArgumentException.
        mBtDevice = null;
        unregisterReceiver(mBluetoothReceiver);
        super.finish();
        // Plays the slide-down exit animation, and must come after super.finish() to take effect.
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down);

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                finish();
            } else {
                getSupportFragmentManager().popBackStackImmediate();
                backStackChanged();
            }
            handled = true;
        }
        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_setup);

        // The device comes in as an intent extra. The delegate is set before connect() so that the
        // first callback reaches this activity.
        BluetoothDevice bDev = getIntent().getParcelableExtra("com.belmevex.gini.btDevice");
        mBtDevice = new GiniBluetoothDevice(bDev, this);
        mBtDevice.delegate = this;

        // Kept so that the Bluetooth-off dialog can get the adapter and try to enable it.
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        IntentFilter btFilter = new IntentFilter();
        btFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered before connecting, so a Bluetooth shutdown during the first connection is
        // also reported.
        registerReceiver(mBluetoothReceiver, btFilter);

        mBluetoothConnectingDialog = ProgressDialog.show(this, getString(R.string.dialog_connecting_title),
                getString(R.string.dialog_connecting_message), true);
        // Set before connect(), so whichever connect, failure or disconnect callback comes first
        // is treated as part of the first connection.
        mIsInitialBtConnection = true;
        mBtDevice.connect();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // finish() releases the device and the receiver; a destroy without it (a configuration
        // change, or the system reclaiming the activity) releases them here.
        if (mBtDevice != null) {
            mBtDevice.delegate = null;
            mBtDevice.disconnect();
            unregisterReceiver(mBluetoothReceiver);
        }
    }

    /**
     * With back set to false, it creates a new fragment and commits it. The two root screens are
     * added with no back-stack entry; every other screen replaces the current one and is pushed
     * onto the back stack. With back set to true, it reuses mCurrentFragment. Both paths then fill
     * the fragment from the device's cached settings, except the forward SSID path, whose values
     * are filled in by vlokDeviceConnected.
     */
    private void switchToFragment(int which, boolean back)
    {
        switch(which)
        {
            case SSID_FRAGMENT:
                if (!back) {
                    InitialSetupSSID ssidFragment = new InitialSetupSSID();
                    // Root screens have no back-stack entry, so only one of the SSID screen and
                    // the settings screen may exist during the activity's lifetime. This check
                    // enforces that.
                    if (mCurrentFragment != null)
                        throw new AssertionError("SSID fragment can only be created once!");
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment_container, ssidFragment, "visible_fragment")
                            .commit();
                    // Assigned right after commit(), which schedules the transaction for later.
                    // From here on mCurrentFragment already refers to the new fragment, even
                    // though the fragment manager has not shown it yet.
                    mCurrentFragment = ssidFragment;
                } else {
                    String ssid = mBtDevice.getStringSetting("SSID");
                    String password = mBtDevice.getStringSetting("Password");
                    String mac = mBtDevice.getStringSetting("MAC");
                    ((InitialSetupSSID) mCurrentFragment).setValues(ssid, password, mac);
                }
                break;
            case IP_FRAGMENT:
                // The IP address setter after this block runs on both the forward and the back
                // path, in the same way as the Server and Name cases below.
                if (!back) {
                    InitialSetupIP ipFragment = new InitialSetupIP();
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, ipFragment, "visible_fragment")
                            .addToBackStack(null)
                            .commit();
                    mCurrentFragment = ipFragment;
                } ((InitialSetupIP) mCurrentFragment).setIpAddress(
                        mBtDevice.getStringSetting("IP"));
                break;
            case SERVER_FRAGMENT:
                if (!back) {
                    InitialSetupServer serverFragment = new InitialSetupServer();
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, serverFragment, "visible_fragment")
                            .addToBackStack(null)
                            .commit();
                    mCurrentFragment = serverFragment;
                }
                // Fills the field with whatever Server value the device cache holds now. In wizard
                // mode the value collected in mURL is not shown here.
                String url = mBtDevice.getStringSetting("Server");
                ((InitialSetupServer)mCurrentFragment).setValues(url);
                break;
            case NAME_FRAGMENT:
                if (!back) {
                    InitialSetupName nameFragment = new InitialSetupName();
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, nameFragment, "visible_fragment")
                            .addToBackStack(null)
                            .commit();
                    mCurrentFragment = nameFragment;
                }
                String name = mBtDevice.getStringSetting("Name");
                ((InitialSetupName) mCurrentFragment).setName(name);
                break;
            case SETTINGS_FRAGMENT:
                if (!back) {
                    DeviceSettings settingsFragment = new DeviceSettings();
                    if (mCurrentFragment != null)
                        throw new AssertionError("Settings fragment can only be created once!");
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment_container, settingsFragment, "visible_fragment")
                            .commit();
                    mCurrentFragment = settingsFragment;
                }
                // The settings screen gets the device name, and permission to change the server
                // only when serverLockdown() is false.
                String devName = mBtDevice.getStringSetting("Name");
                ((DeviceSettings)mCurrentFragment).setName(devName);
                ((DeviceSettings)mCurrentFragment).allowServerChanges(!mBtDevice.serverLockdown());
                break;
            case SETTINGS_NAME_FRAGMENT:
                if (!back) {
                    DeviceNameSettings nameFragment = new DeviceNameSettings();
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, nameFragment, "visible_fragment")
                            .addToBackStack(null)
                            .commit();
                    mCurrentFragment = nameFragment;
                }
                ((DeviceNameSettings) mCurrentFragment).setName(
                        mBtDevice.getStringSetting("Name"));
                break;
            case SETTINGS_SSID_FRAGMENT:
                if (!back) {
                    DeviceWiFiSettings wifiFragment = new DeviceWiFiSettings();
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, wifiFragment, "visible_fragment")
                            .addToBackStack(null)
                            .commit();
                    mCurrentFragment = wifiFragment;
                }
                // The Wi-Fi subscreen gets the same three values as the wizard's SSID screen:
                // SSID, password and MAC.
                String devSSID = mBtDevice.getStringSetting("SSID");
                String devPwd = mBtDevice.getStringSetting("Password");
                String devMAC = mBtDevice.getStringSetting("MAC");
                ((DeviceWiFiSettings)mCurrentFragment).setValues(devSSID, devPwd, devMAC);
                break;
            case SETTINGS_SERVER_FRAGMENT:
                if (!back) {
                    DeviceServerSettings serverFragment = new DeviceServerSettings();
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, serverFragment, "visible_fragment")
                            .addToBackStack(null)
                            .commit();
                    mCurrentFragment = serverFragment;
                }
                String devURL = mBtDevice.getStringSetting("Server");
                ((DeviceServerSettings)mCurrentFragment).setValues(devURL);
                break;
        }
    }
    /**
     * Forward navigation: it always creates a new fragment.
     */
    private void switchToFragment(int which)
    {
        switchToFragment(which, false);
    }

    /**
     * Builds the dialog without showing it, and the caller shows it. The OK button's null listener
     * only closes the dialog, and setCancelable(false) stops the back key from closing it.
     */
    private AlertDialog createDialog(String title, String message)
    {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(SetupActivity.this, android.R.style.Theme_Material_Light_Dialog);
        } else {
            builder = new AlertDialog.Builder(SetupActivity.this);
        }
        return builder
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
    /**
     * Resolves the two string resources, then builds the dialog with the String overload.
     */
    private AlertDialog createDialog(int resTitle, int resMessage)
    {
        return createDialog(getString(resTitle), getString(resMessage));
    }
    /**
     * Shows an error alert on the UI thread; device requests report their failures from worker
     * threads.
     */
    private void showError(final int resMessage)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createDialog(R.string.error, resMessage).show();
            }
        });
    }
    /**
     * Passes the button click to whichever screen is showing, which decides what "next" means.
     */
    public void onNextClick(View view) {
        mCurrentFragment.onClick(view);
    }
    /**
     * Clears focus first, so no field keeps its cursor, then hides the soft keyboard through the
     * window token of the view that was clicked.
     */
    public void keyboardHideClickHandler(View view) {
        View focus = getCurrentFocus();
        if (focus != null) {
            focus.clearFocus();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    @Override
    public void ssidSetupDone(String ssid, String password) {
        mSSID = ssid;
        mPassword = password;
        final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.transferring_net_settings),
                getString(R.string.please_wait), true);
        mBtDevice.setStringSetting("SSID", ssid);
        mBtDevice.setStringSetting("Password", password);
        // Reused further down, when the settings path saves the same two keys permanently.
        final String[] settings = new String[] { "SSID", "Password" };
        final String[] options = new String[] { "ReconnectWiFi" };
        mBtDevice.writeSettingsAsync(settings, options, new GiniWriteCb() {
            @Override
            void writeOk() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        final ProgressDialog testingDialog = ProgressDialog.show(SetupActivity.this,
                                getString(R.string.testing_net_connection),
                                getString(R.string.please_wait), true);
                        // Polling blocks, so it runs off the UI thread and posts every UI change
                        // back with runOnUiThread. It keeps its own reference to the device,
                        // which finish() clears.
                        final GiniBluetoothDevice device = mBtDevice;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String state;
                                int pollCount = 0;
                                final int res;
                                // Stops on a null state, on a non-zero first character, or on the
                                // timeout limit below.
                                while(true) {
                                    state = device.getWiFiStateSync();
                                    // A null state ends the test quietly: the dialog is closed and
                                    // no message is shown.
                                    if (state == null) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                testingDialog.dismiss();
                                            }
                                        });
                                        return;
                                    }
                                    // A zero first character means no result yet, so the loop
                                    // keeps polling; any other character becomes the result code.
                                    // Example: ten zero replies followed by one nonzero reply give
                                    // res equal to that character after about one second of
                                    // sleeping.
                                    if (state.charAt(0) != 0) {
                                        res = state.charAt(0);
                                        break;
                                    } else {
                                        SystemClock.sleep(100);
                                        pollCount++;
                                        // pollCount rises after each 100 ms sleep and the loop
                                        // gives up when it goes above 50. That is 51 sleeps, about
                                        // 5.1 s plus the time taken by the requests.
                                        if (pollCount > 50) {
                                            // The result switch below handles this as the timeout
                                            // case.
                                            res = 5;
                                            break;
                                        }
                                    }
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Result 3 keeps the testing dialog up, because a settings
                                        // read and possibly a write still follow. Each of those
                                        // paths dismisses the dialog when it ends.
                                        if (res != 3) {
                                            testingDialog.dismiss();
                                        }
                                        switch(res) {
                                            case 0:
                                                break;

                                            case 1: // Password is bad
                                                createDialog(R.string.password_wrong,
                                                        R.string.password_wrong_desc).show();
                                                break;
                                            case 2: // SSID not found
                                                createDialog(R.string.network_not_found,
                                                        R.string.network_not_found_desc).show();
                                                break;
                                            case 3: // Connection successful
                                                // After the connection succeeds, every setting is
                                                // read back from the device so that the cache
                                                // matches the device's current state.
                                                mBtDevice.readAllSettingsAsync(new GiniSettingsReadCb() {
                                                    @Override
                                                    public void readOk() {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // In wizard mode the next step is the IP screen. In
                                                                // settings mode the new Wi-Fi values are saved for
                                                                // good and the user is taken back to the settings
                                                                // screen.
                                                                if (mInitialSetup) {
                                                                    testingDialog.dismiss();
                                                                    switchToFragment(IP_FRAGMENT);
                                                                } else {
                                                                    // The values are set again from mSSID and mPassword,
                                                                    // because the read has just refreshed the cache.
                                                                    mBtDevice.setStringSetting("SSID", mSSID);
                                                                    mBtDevice.setStringSetting("Password", mPassword);
                                                                    String[] options = new String[] {
                                                                        "SaveSettings"
                                                                    };
                                                                    // Writes the same two keys again, this time with
                                                                    // SaveSettings instead of ReconnectWiFi.
                                                                    mBtDevice.writeSettingsAsync(settings, options, new GiniWriteCb() {
                                                                        @Override
                                                                        void writeOk() {
                                                                            runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    testingDialog.dismiss();
                                                                                    // Returns to the settings screen and refreshes it
                                                                                    // from the cache, which now holds the saved values.
                                                                                    getSupportFragmentManager().popBackStackImmediate();
                                                                                    backStackChanged();
                                                                                }
                                                                            });
                                                                        }

                                                                        @Override
                                                                        void writeFailed() {
                                                                            testingDialog.dismiss();
                                                                            showError(R.string.settings_save_failed);
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void readFailed() {
                                                        testingDialog.dismiss();
                                                        showError(R.string.unknown_error_occured);
                                                    }
                                                });
                                                break;
                                            case 5: // Timeout
                                                createDialog(R.string.timeout,
                                                        R.string.btn_taking_too_much_time).show();
                                                break;
                                            default: // Unknown status
                                                createDialog(
                                                    R.string.unknown_error,
                                                    R.string.unknown_error_occured).show();
                                                break;
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                });
            }

            @Override
            void writeFailed() {
                // showError posts the alert to the UI thread, since this callback may run
                // elsewhere.
                showError(R.string.settings_save_failed);
            }
        });
    }

    @Override
    public void ipSetupDone() {
        // With server lockdown the next screen is the name screen. Otherwise the server screen
        // follows, and a fixed URL is stored until serverSetupDone replaces it.
        if (mBtDevice.serverLockdown()) {
            switchToFragment(NAME_FRAGMENT);
        } else {
            mURL = "http://device-server.example:8800/dw/Request/httpTriger";
            switchToFragment(SERVER_FRAGMENT);
        }
    }

    @Override
    public void serverSetupDone(String url) {
        if (mInitialSetup) {
            mURL = url;
            switchToFragment(NAME_FRAGMENT);
        } else {
            final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.saving_settings),
                    getString(R.string.please_wait), true);
            mBtDevice.setStringSetting("Server", url);
            String[] options = new String[] {
                "SaveSettings"
            };
            // Writes every cached setting, not just Server, with the SaveSettings option.
            mBtDevice.writeAllSettingsAsync(options, new GiniWriteCb() {
                @Override
                void writeOk() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            getSupportFragmentManager().popBackStackImmediate();
                            backStackChanged();
                        }
                    });
                }

                @Override
                void writeFailed() {
                    dialog.dismiss();
                    showError(R.string.settings_save_failed);
                }
            });
        }
    }

    @Override
    public void nameSetupDone(String name) {
        final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.saving_settings),
                getString(R.string.please_wait), true);
        if (mInitialSetup) {
            mBtDevice.setStringSetting("SSID", mSSID);
            mBtDevice.setStringSetting("Password", mPassword);
            // Under lockdown, ipSetupDone skipped the server screen, so the device's own Server
            // value is left as it is.
            if (!mBtDevice.serverLockdown()) {
                mBtDevice.setStringSetting("Server", mURL);
            }
        }
        mBtDevice.setStringSetting("Name", name);
        String[] options = new String[] {
                "SaveSettings"
        };
        mBtDevice.writeAllSettingsAsync(options, new GiniWriteCb() {
            @Override
            void writeOk() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        // The wizard ends by closing the activity. A name change in settings mode
                        // returns to the settings screen and refreshes it.
                        if (mInitialSetup) {
                            finish();
                        } else {
                            getSupportFragmentManager().popBackStackImmediate();
                            backStackChanged();
                        }
                    }
                });
            }

            @Override
            void writeFailed() {
                dialog.dismiss();
                showError(R.string.settings_save_failed);
            }
        });
    }

    @Override
    public void showFragment(int which) {
        switchToFragment(which);
    }

    /**
     * Puts back the values vlokDeviceConnected treats as unconfigured, namely this SSID marker, so
     * the wizard runs on the next connect. The activity finishes only after the write succeeds and
     * reboot() returns true; otherwise an error is shown.
     */
    @Override
    public void eraseAndReboot() {
        mBtDevice.setStringSetting("Name", "Gini");
        mBtDevice.setStringSetting("SSID", "___XXX___WIZARD___XXX___");
        mBtDevice.setStringSetting("Password", "INV");
        mBtDevice.setStringSetting("Server", "http://device-server.example:8800/dw/Request/httpTriger");
        String[] options = new String[] {
                "SaveSettings"
        };
        mBtDevice.writeAllSettingsAsync(options, new GiniWriteCb() {
            @Override
            void writeOk() {
                // reboot() is called on the thread of the write callback. Only finish() is posted
                // to the UI thread.
                if (mBtDevice.reboot()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                } else {
                    showError(R.string.unknown_error_occured);
                }
            }

            @Override
            void writeFailed() {
                showError(R.string.settings_save_failed);
            }
        });
    }

    @Override
    public void vlokDeviceConnected(GiniBluetoothDevice dev) {
        if (mIsInitialBtConnection) {
            mIsInitialBtConnection = false;
            // Fragments and views may only be changed on the UI thread, and this callback comes
            // from a worker thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A device that is not configured, or that still carries the wizard SSID
                    // marker, runs the wizard. Example: after eraseAndReboot stores the marker,
                    // the next session opens the SSID screen instead of the settings screen.
                    if (!mBtDevice.alreadyConfigured() ||
                        mBtDevice.getStringSetting("SSID").equals("___XXX___WIZARD___XXX___")) {

                        mInitialSetup = true;
                        switchToFragment(SSID_FRAGMENT);
                    } else {
                        mInitialSetup = false;
                        switchToFragment(SETTINGS_FRAGMENT);
                    }
                    // The SSID screen gets its values here because the forward SSID path in
                    // switchToFragment sets none. The settings screen gets its name once more.
                    if (mCurrentFragment instanceof InitialSetupSSID) {
                        // Update it with data from the device
                        final InitialSetupSSID fragment = (InitialSetupSSID) mCurrentFragment;
                        final String ssid = mBtDevice.getStringSetting("SSID");
                        final String password = mBtDevice.getStringSetting("Password");
                        final String mac = mBtDevice.getStringSetting("MAC");
                        fragment.setValues(ssid, password, mac);
                        // The connecting dialog closes only after the first screen exists and has
                        // been filled.
                        mBluetoothConnectingDialog.dismiss();
                        mBluetoothConnectingDialog = null;

                    } else if (mCurrentFragment instanceof DeviceSettings) {
                        final DeviceSettings fragment = (DeviceSettings) mCurrentFragment;
                        final String name = mBtDevice.getStringSetting("Name");
                        fragment.setName(name);
                        mBluetoothConnectingDialog.dismiss();
                        mBluetoothConnectingDialog = null;

                    } else {
                        throw new AssertionError("mCurrentFragment is not instance of InitialSetupSSID");
                    }
                }
            });
        } else if (mDeviceDisconnectedDialog != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDeviceDisconnectedDialog.dismiss();
                    mDeviceDisconnectedDialog = null;
                }
            });
        }
    }

    @Override
    public void vlokDeviceConnectFailed(GiniBluetoothDevice dev) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag is checked and cleared on the UI thread, so a disconnect callback that
                // also routes here for the same failure finds it cleared: no second dialog.
                if (mIsInitialBtConnection) {
                    mIsInitialBtConnection = false;
                    mBluetoothConnectingDialog.dismiss();
                    AlertDialog.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(SetupActivity.this, android.R.style.Theme_Material_Light_Dialog);
                    } else {
                        builder = new AlertDialog.Builder(SetupActivity.this);
                    }
                    builder
                            .setTitle(R.string.dialog_bt_connection_failed_title)
                            .setMessage(R.string.dialog_bt_connection_failed_message)
                            .setPositiveButton(R.string.abort, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SetupActivity.this.finish();
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
            }
        });
    }

    @Override
    public void vlokDeviceDisconnected(GiniBluetoothDevice dev) {
        if (mIsInitialBtConnection) {
            vlokDeviceConnectFailed(dev);
        } else {
            if (mBluetoothDisabledDialog == null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder = new AlertDialog.Builder(SetupActivity.this, android.R.style.Theme_Material_Light_Dialog);
                        } else {
                            builder = new AlertDialog.Builder(SetupActivity.this);
                        }
                        // The dialog is kept so that vlokDeviceConnected can dismiss it if the
                        // device comes back.
                        mDeviceDisconnectedDialog = builder
                                .setTitle(R.string.dialog_dev_disconnected_title)
                                .setMessage(R.string.dialog_dev_disconnected_message)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .setCancelable(false)
                                .show();

                    }
                });
            }

        }
    }
}
