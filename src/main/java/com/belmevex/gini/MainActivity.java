/*
 * Scans for Bluetooth LE devices that advertise one service UUID, lists the nearby ones in a table
 * and opens SetupActivity for the device whose row is tapped. Scan results, a one-second purge
 * task and table rebuilds all run on the UI thread and share mBtDeviceList under mBTLock, and each
 * row's id is that device's list index. bluetoothStateChanged decides whether to scan: it starts a
 * scan only while mBtScanShouldBeEnabled is true and the home tab is shown. It runs again on
 * create, resume, tab changes, adapter broadcasts and return from setup. Leaving the home tab
 * clears the list, while pausing or opening setup stops the scan but keeps the list.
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class MainActivity extends AppCompatActivity {
    private FrameLayout mHomeLayout;
    private FrameLayout mInfoLayout;

    private ProgressDialog mBtEnablingDialog;
    private ProgressDialog mConnectingDialog;

    /**
     * Row ids mirror positions in this list, so every change to the list is followed by
     * updateTable to keep taps mapped to the right device.
     */
    private List<GiniBluetoothDevice> mBtDeviceList = new ArrayList<GiniBluetoothDevice>();

    private TableLayout mBtTable;
    private ProgressBar mSpinner;
    private TextView mSearchingText;
    private TextView mActivateBtTextView;

    private int mCurrentView = R.id.navigation_home;

    // Bluetooth Variables
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mIsScanning = false;
    /**
     * Cleared while SetupActivity is open so that resume and broadcasts do not restart scanning;
     * onActivityResult sets it back.
     */
    private boolean mBtScanShouldBeEnabled = true;
    /**
     * Reentrant because deviceLost, called while the lock is held, reaches updateTable, whose
     * runOnUiThread runs at once on the UI thread and locks again.
     */
    private final ReentrantLock mBTLock = new ReentrantLock();
    private GiniBluetoothDevice mCurrentDevice = null;
    private Handler mBtPurgeHandler = new Handler();
    /**
     * Mark-and-sweep purge every second. A device reported by the scan since the last pass has
     * wasUpdated set and is only unmarked, and a device not reported is removed. A device that
     * goes silent just after a pass therefore disappears about 2 seconds later. Connected or
     * connecting devices are skipped.
     */
    private Runnable mBtPurgeTask = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    mBTLock.lock();
                    for (int i = 0; i < mBtDeviceList.size(); i++) {
                        GiniBluetoothDevice dev = mBtDeviceList.get(i);

                        if (dev.status() != BluetoothProfile.STATE_CONNECTED && dev.status() != BluetoothProfile.STATE_CONNECTING) {
                            if (!dev.wasUpdated) {
                                // Device is not in range. Purge it.
                                mBtDeviceList.remove(i--);
                                deviceLost(dev);
                            } else {
                                // Device will be purged if it wasn't updated before the next loop.
                                dev.wasUpdated = false;
                            }
                        }
                    }
                    // Reposting makes the task repeat until stopScanning removes it.
                    mBtPurgeHandler.postDelayed(mBtPurgeTask, 1000);
                    mBTLock.unlock();
                }
            });
        }
    };
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // Turning off goes through bluetoothStateChanged, which stops scanning;
                        // the intermediate states need no action.
                        bluetoothStateChanged(false, true);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        bluetoothStateChanged(true);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                }

                // Any adapter state broadcast, including TURNING_ON, ends the progress dialog
                // opened by onClick.
                if (mBtEnablingDialog != null) {
                    if (mBtEnablingDialog.isShowing()) {
                        mBtEnablingDialog.dismiss();
                    }
                    mBtEnablingDialog = null;
                }
            }

        }
    };

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            boolean success = true;
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    mHomeLayout.setVisibility(View.VISIBLE);
                    mInfoLayout.setVisibility(View.GONE);
                    mCurrentView = item.getItemId();
                    // Re-evaluates the Bluetooth state, which restarts scanning if the adapter is
                    // on.
                    bluetoothStateChanged(mBluetoothAdapter.isEnabled());
                    break;
                case R.id.navigation_info:
                    mHomeLayout.setVisibility(View.GONE);
                    mInfoLayout.setVisibility(View.VISIBLE);
                    mCurrentView = item.getItemId();
                    // Also clears the device list, so returning home starts from an empty table.
                    stopScanning();
                    break;
                default:
                    // Returning false leaves the tapped item unselected.
                    success = false;
            }
            return success;
        }

    };

    /* BT Callbacks */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, byte[] scanRecord) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            mBTLock.lock();
                            GiniBluetoothDevice dev = new GiniBluetoothDevice(bluetoothDevice, MainActivity.this);
                            // The freshly wrapped device is matched against the list through
                            // GiniBluetoothDevice.equals.
                            int idx = mBtDeviceList.indexOf(dev);
                            if (idx < 0) {
                                // New device found
                                // Only add it if it has a good signal
                                if (rssi > -75) {
                                    mBtDeviceList.add(dev);
                                    deviceFound(dev);
                                }
                            } else {
                                if (rssi < -90) {
                                    // Device exists, but is too weak.
                                    // Remove from list
                                    GiniBluetoothDevice lostDev = mBtDeviceList.remove(idx);
                                    deviceLost(lostDev);
                                } else {
                                    // Device exists, and is good.
                                    // Retain it and update time
                                    mBtDeviceList.get(idx).wasUpdated = true;
                                }
                            }
                            mBTLock.unlock();
                        }
                    });
                }
            };

    /**
     * *****************
     */
    /* Public Methods  */
    /**
     * *****************
     */
    public void onClick(View v) {
        // enable() returning true means enabling has begun; the progress dialog stays until
        // mBluetoothReceiver sees a state change.
        if (v == mActivateBtTextView) {
            if (mBluetoothAdapter.enable()) {
                mBtEnablingDialog = ProgressDialog.show(this, getString(R.string.dialog_enabling_bt_title), getString(R.string.dialog_enabling_bt_message), true);
            } else {
                AlertDialog.Builder alert;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alert = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
                } else {
                    alert = new AlertDialog.Builder(this);
                }
                alert.setTitle(R.string.dialog_bt_enable_failed_title)
                        .setMessage(R.string.dialog_bt_enable_failed_message)
                        .setPositiveButton(R.string.abort, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).setCancelable(false).show();
            }

        } else if (v instanceof TableRow) {
            this.onCellClick((TableRow) v);
        }
    }

    public void onCellClick(final TableRow row) {
        mBTLock.lock();
        // The row id set in updateTable is the device's list index at the last rebuild.
        mCurrentDevice = mBtDeviceList.get(row.getId());
        if (mCurrentDevice != null) {
            // Stopping without clearing keeps the list for the return, and the flag stops onResume
            // and broadcasts from restarting the scan in the meantime.
            mBtScanShouldBeEnabled = false;
            stopScanning(false);
            mBTLock.unlock();
            Intent intent = new Intent(MainActivity.this, SetupActivity.class);
            // BluetoothDevice is Parcelable, so it can travel as an Intent extra.
            intent.putExtra("com.belmevex.gini.btDevice", mCurrentDevice.getDevice());
            startActivityForResult(intent, ACTIVITY_INITIAL_SETUP);
            // Add slide up animation
            overridePendingTransition(R.anim.slide_up, R.anim.stay);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Find views
        mHomeLayout = (FrameLayout) findViewById(R.id.content_home);
        mInfoLayout = (FrameLayout) findViewById(R.id.content_info);
        mBtTable = (TableLayout) findViewById(R.id.btDeviceTable);
        mSpinner = (ProgressBar) findViewById(R.id.btSpinner);
        mSearchingText = (TextView) findViewById(R.id.searchingTextView);
        mActivateBtTextView = (TextView) findViewById(R.id.activateTextView);

        // Setup navigation
        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // Setup Bluetooth
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Shows the spinner or the enable prompt right away, before any broadcast arrives.
        bluetoothStateChanged(mBluetoothAdapter.isEnabled(), true);

        IntentFilter btFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered here and unregistered in onDestroy, so adapter changes are followed for the
        // whole life of the activity, including while it is paused.
        this.registerReceiver(mBluetoothReceiver, btFilter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        bluetoothStateChanged(mBluetoothAdapter.isEnabled());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list survives a pause, and onResume starts the scan again.
        stopScanning(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        this.unregisterReceiver(mBluetoothReceiver);

    }

    static final int ACTIVITY_INITIAL_SETUP = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Scanning resumes whatever resultCode the setup returned.
        if (requestCode == ACTIVITY_INITIAL_SETUP) {
            mBtScanShouldBeEnabled = true;
            bluetoothStateChanged(mBluetoothAdapter.isEnabled());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void deviceLost(GiniBluetoothDevice dev) {
        // Refresh the table after the device was removed from the list
        updateTable();
    }

    private void deviceFound(GiniBluetoothDevice dev) {
        // Refresh the table after the device was added to the list
        updateTable();

    }

    /**
     * Rebuilds every row from scratch on the UI thread; because row ids are indices, a removal
     * shifts every later row's id.
     */
    private void updateTable() {
        runOnUiThread(new Runnable() {
            public void run() {
                mBTLock.lock();
                mBtTable.removeAllViews();

                for (int i = 0; i < mBtDeviceList.size(); i++) {
                    GiniBluetoothDevice dev = mBtDeviceList.get(i);

                    TableRow row;
                    row = (TableRow) getLayoutInflater().inflate(R.layout.table_row_with_subtitle, null);

                    String name = dev.getName();

                    // Devices with a null or empty name are shown as "Gini".
                    if (name == null || name.equals("")) name = "Gini";

                    ((TextView) row.findViewById(R.id.cellTitleTextView)).setText(name);
                    ((TextView) row.findViewById(R.id.cellSubtitleTextView)).setText("");

                    // onCellClick reads this id back as the index into mBtDeviceList.
                    row.setId(i);

                    mBtTable.addView(row);
                }
                mBTLock.unlock();
            }
        });


    }

    /**
     * Empties the table and the list under the lock; the list is cleared directly rather than
     * through deviceLost, so the table is emptied here as well.
     */
    private void clearDevices() {
        runOnUiThread(new Runnable() {
            public void run() {
                mBTLock.lock();
                mBtTable.removeAllViews();

                for (GiniBluetoothDevice dev : mBtDeviceList) {
                    dev.delegate = null;
                }
                mBtDeviceList.clear();
                mBTLock.unlock();
            }
        });

    }

    private void bluetoothStateChanged(boolean newState) {
        bluetoothStateChanged(newState, false);
    }

    private void bluetoothStateChanged(boolean newState, boolean preventAsk) {
        // Both conditions must hold to scan; otherwise a running scan is stopped and the list is
        // cleared.
        if (mBtScanShouldBeEnabled && mCurrentView == R.id.navigation_home) {
            if (newState) {
                // Bluetooth enabled and current view is home.  Start scanning.
                AsyncTask.execute(new Runnable() { public void run() {startScanning();} });

                mSpinner.setVisibility(View.VISIBLE);
                mSearchingText.setText(R.string.text_searching);
                mActivateBtTextView.setVisibility(View.GONE);
            } else {
                // Bluetooth is off, so scanning stops, the list is cleared and the activate link
                // is offered.
                stopScanning();

                mSpinner.setVisibility(View.INVISIBLE);
                mSearchingText.setText(R.string.text_bt_disabled);
                mActivateBtTextView.setVisibility(View.VISIBLE);

            }
        } else {
            if (mIsScanning) {
                stopScanning();
            }


        }
    }

    /**
     * Returns true when a scan was already running or has just started, and false when the adapter
     * is off or startLeScan fails. The purge task is queued before the scan starts;
     * mBtPurgeHandler was created on the main thread, so posting to it from the AsyncTask thread
     * still runs the task there.
     */
    private boolean startScanning() {
        boolean retVal = false;



        if (mBluetoothAdapter.isEnabled()) {

            if (mIsScanning) {

                // No need to start scanning.
                retVal = true;


            } else {
                mBtPurgeHandler.postDelayed(mBtPurgeTask, 1000);
                // Only advertisements that list this service UUID reach mLeScanCallback.
                UUID uuid = UUID.fromString("0000CAFE-0000-1000-8000-00805F9B34FB");
                UUID[] array = {uuid};

                mIsScanning = mBluetoothAdapter.startLeScan(array, mLeScanCallback);

                retVal = mIsScanning;

            }
        }

        return retVal;
    }

    private void stopScanning() {
        stopScanning(true);
    }

    /**
     * clear=true also empties the list and the table; pause and row taps pass false to keep the
     * devices.
     */
    private void stopScanning(boolean clear) {
        mBtPurgeHandler.removeCallbacks(mBtPurgeTask);
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        mIsScanning = false;
        if (clear)
            clearDevices();

    }

}
