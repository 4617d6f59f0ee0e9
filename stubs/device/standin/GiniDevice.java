// Stand-in for a Gini device and for the phone's Bluetooth system, built on Robolectric's Bluetooth
// shadows: the device advertises service 0000CAFE to running LE scans, accepts GATT connections and
// answers the app's JSON requests from its own settings. It is not a test.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

public class GiniDevice {
    private static final UUID SERVICE = UUID.fromString("0000CAFE-0000-1000-8000-00805F9B34FB");
    private static final UUID VALUE = UUID.fromString("00001337-0000-1000-8000-00805F9B34FB");
    private static final UUID WIFI_STATE = UUID.fromString("00005377-0000-1000-8000-00805F9B34FB");
    public static final String WIZARD_SSID = "___XXX___WIZARD___XXX___";

    private static final String VERSION = "1.0";
    private static final int ERROR_BAD_REQUEST = 1;
    private static final int ERROR_SETTING = 2;

    private final BluetoothDevice mDevice;
    private final BluetoothGattService mService;
    private final BluetoothGattCharacteristic mValue;
    private final Map<String, Object> mDefaults = new HashMap<>();
    private Map<String, Object> mSettings;
    private Map<String, Object> mSaved;
    private final Map<String, String[]> mNetworks = new HashMap<>();
    private boolean mConfigured;
    private boolean mAllowsServer = true;
    private boolean mRefuseConnections;
    private BluetoothGatt mGatt;
    private long mWifiReadyAt;
    private int mWifiResult;
    private long mJoinMillis = 500;
    private int mReboots;

    /** A device with factory settings: not configured, the given MAC, a server it reports to. */
    public GiniDevice(String address, String name, String server, int port) {
        mDevice = adapter().getRemoteDevice(address);
        shadowOf(mDevice).setName(name);
        mDefaults.put("SSID", "");
        mDefaults.put("Password", "");
        mDefaults.put("Name", "Gini");
        mDefaults.put("Server", server);
        mDefaults.put("Port", port);
        mDefaults.put("MAC", address);
        mDefaults.put("IP", "");
        mSaved = new HashMap<>(mDefaults);
        mSettings = new HashMap<>(mSaved);

        mService = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mValue = new BluetoothGattCharacteristic(VALUE,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        mValue.setValue(new byte[0]);
        mService.addCharacteristic(mValue);
        // The Wi-Fi state is read as it stands at the moment of the read.
        mService.addCharacteristic(new BluetoothGattCharacteristic(WIFI_STATE,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ) {
            @Override
            public byte[] getValue() {
                return new byte[] {(byte) wifiState()};
            }
        });
        shadowOf(mDevice).setGattConnectionInterceptor(this::accept);
    }

    public BluetoothDevice device() {
        return mDevice;
    }

    /** A Wi-Fi network in the device's reach, and the IP address it hands the device. */
    public synchronized void addNetwork(String ssid, String password, String ip) {
        mNetworks.put(ssid, new String[] {password, ip});
    }

    /** How long joining a network takes, in the device's (Robolectric's) clock. */
    public synchronized void setJoinMillis(long millis) {
        mJoinMillis = millis;
    }

    /** Configures the device as if set up earlier with these settings. */
    public synchronized void configure(String ssid, String password, String name) {
        mSaved.put("SSID", ssid);
        mSaved.put("Password", password);
        mSaved.put("Name", name);
        mSettings = new HashMap<>(mSaved);
        mConfigured = true;
    }

    /** A device whose firmware does not know this setting: a request to read it fails. */
    public synchronized void lacks(String key) {
        mDefaults.remove(key);
        mSaved.remove(key);
        mSettings.remove(key);
    }

    public synchronized void setAllowsServer(boolean allows) {
        mAllowsServer = allows;
    }

    public synchronized void setRefuseConnections(boolean refuse) {
        mRefuseConnections = refuse;
    }

    /** The saved settings: what the device keeps over a reboot. */
    public synchronized Object saved(String key) {
        return mSaved.get(key);
    }

    public synchronized boolean configured() {
        return mConfigured;
    }

    public synchronized int reboots() {
        return mReboots;
    }

    /** Whether the phone's Bluetooth system counts the device as connected. */
    public boolean connected() {
        return manager().getConnectionState(mDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
    }

    /** Advertises once to every running LE scan, heard with the given signal strength. */
    public void advertise(int rssi) {
        byte[] record = {3, 3, (byte) 0xFE, (byte) 0xCA};
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
            scan.onLeScan(mDevice, rssi, record);
        }
    }

    /** The device goes out of reach or switches off while connected. */
    public void dropLink() {
        shadowOf(mGatt).notifyDisconnection(mDevice.getAddress());
    }

    private void accept(final BluetoothGatt gatt) {
        final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        Handler radio = new Handler(Looper.getMainLooper());
        if (mRefuseConnections || !adapter().isEnabled()) {
            radio.post(() -> app.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        mGatt = gatt;
        shadowOf(gatt).addDiscoverableService(mService);
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                setConnected(newState == BluetoothProfile.STATE_CONNECTED);
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (c == mValue) {
                    mValue.setValue(answer(new String(c.getValue())).getBytes());
                }
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(g, c, status);
            }
        });
        // A radio reports the link after connectGatt has returned.
        radio.post(() -> shadowOf(gatt).notifyConnection(mDevice.getAddress()));
    }

    private void setConnected(boolean connected) {
        List<?> registered = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
        synchronized (registered) {
            registered.removeIf(entry -> mDevice.equals(ReflectionHelpers.callInstanceMethod(entry, "device")));
            if (connected) {
                shadowOf(manager()).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, mDevice);
            }
        }
    }

    private synchronized String answer(String request) {
        JSONObject reply = new JSONObject();
        try {
            JSONObject json = new JSONObject(request);
            int error = 0;
            switch (json.getString("Action")) {
                case "QueryInfo":
                    reply.put("Version", VERSION);
                    reply.put("AlreadyConfigured", mConfigured);
                    reply.put("AllowedSettings", new JSONArray(writable()));
                    break;
                case "ReadSettings":
                    JSONArray keys = json.getJSONArray("Settings");
                    JSONObject result = new JSONObject();
                    for (int i = 0; i < keys.length() && error == 0; i++) {
                        if (mSettings.containsKey(keys.getString(i))) {
                            result.put(keys.getString(i), mSettings.get(keys.getString(i)));
                        } else {
                            error = ERROR_SETTING;
                        }
                    }
                    reply.put("Result", result);
                    break;
                case "WriteSettings":
                    error = write(json.getJSONObject("Settings"), json.getJSONArray("Options"));
                    break;
                case "EraseSettings":
                    mSaved = new HashMap<>(mDefaults);
                    mSettings = new HashMap<>(mDefaults);
                    mConfigured = false;
                    break;
                case "RebootNow":
                    mReboots++;
                    mSettings = new HashMap<>(mSaved);
                    mWifiReadyAt = 0;
                    break;
                default:
                    error = ERROR_BAD_REQUEST;
            }
            reply.put("Error", error);
            return reply.toString();
        } catch (Exception e) {
            return "{\"Error\":" + ERROR_BAD_REQUEST + "}";
        }
    }

    private List<String> writable() {
        List<String> keys = new ArrayList<>(List.of("SSID", "Password", "Name"));
        if (mAllowsServer) {
            keys.add("Server");
            keys.add("Port");
        }
        return keys;
    }

    private int write(JSONObject settings, JSONArray options) throws Exception {
        List<String> allowed = writable();
        Map<String, Object> changed = new HashMap<>(mSettings);
        for (Iterator<String> it = settings.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!allowed.contains(key)) {
                return ERROR_SETTING;
            }
            changed.put(key, settings.get(key));
        }
        mSettings = changed;
        for (int i = 0; i < options.length(); i++) {
            if (options.getString(i).equals("ReconnectWiFi")) {
                joinWifi();
            } else if (options.getString(i).equals("SaveSettings")) {
                mSaved = new HashMap<>(mSettings);
                mConfigured = true;
            } else {
                return ERROR_BAD_REQUEST;
            }
        }
        return 0;
    }

    /** Tries the SSID and password now in the settings; the result shows once joining is over. */
    private void joinWifi() {
        String[] network = mNetworks.get(mSettings.get("SSID"));
        if (network == null) {
            mWifiResult = 2;
        } else if (!network[0].equals(mSettings.get("Password"))) {
            mWifiResult = 1;
        } else {
            mWifiResult = 3;
            mSettings.put("IP", network[1]);
        }
        mWifiReadyAt = SystemClock.uptimeMillis() + mJoinMillis;
    }

    /** 0 while no attempt has ended, else 3 joined, 1 wrong password, 2 network not found. */
    private synchronized int wifiState() {
        return mWifiReadyAt != 0 && SystemClock.uptimeMillis() >= mWifiReadyAt ? mWifiResult : 0;
    }

    private static BluetoothManager manager() {
        return (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
    }

    static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /** Runs the phone's main loop until the condition holds, while the app's own threads work. */
    public static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The system's part: switches the adapter and broadcasts the change, as Android does. */
    public static void switchBluetooth(boolean on) {
        // Android passes through STATE_TURNING_ON or STATE_TURNING_OFF and broadcasts each step.
        // Here the adapter jumps straight to the new state with a single broadcast.
        shadowOf(adapter()).setState(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        reportAdapterState();
    }

    /** The system's broadcast of the adapter's present state (e.g. after the app's enable()), delivered. */
    public static void reportAdapterState() {
        // Android's broadcast also carries EXTRA_PREVIOUS_STATE; this one carries only
        // EXTRA_STATE.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, adapter().isEnabled() ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes the system's adapter refuse the app's requests to switch it on, or accept them again. */
    public static void refuseEnable(boolean refuse) {
        ((SystemAdapter) Shadow.extract(adapter())).mRefuseEnable = refuse;
    }

    /** The system's adapter, which can refuse to switch on (robolectric.properties installs it). */
    @Implements(BluetoothAdapter.class)
    public static class SystemAdapter extends ShadowBluetoothAdapter {
        private boolean mRefuseEnable;

        @Implementation
        protected boolean enable() {
            // Android's enable() only starts switching on, and the system broadcasts the change
            // later. Here no broadcast follows, so tests send it with reportAdapterState.
            return !mRefuseEnable && super.enable();
        }
    }
}
