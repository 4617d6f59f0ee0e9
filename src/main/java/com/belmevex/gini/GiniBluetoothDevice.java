/*
 * Drives one Bluetooth LE device over GATT. connect() opens a client, and the callback then looks
 * up a fixed service with a settings characteristic and a value characteristic; reads and writes
 * are allowed only after that lookup. Each device command writes a JSON request to the value
 * characteristic and reads the JSON reply back from it, and a non-zero "Error" in the reply means
 * failure. The *Sync methods turn the callback-based reads and writes into blocking calls, and the
 * settings methods build on them around a cached settings map.
 */
package com.belmevex.gini;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

class GiniBluetoothDevice {
    boolean wasUpdated = true;
    boolean alreadySetUp = false;


    private Context mContext = null;

    static final byte SETTING_SSID = 1;
    static final byte SETTING_PASSWORD = 2;
    static final byte SETTING_MAC = 10;

    private BluetoothDevice mBluetoothDevice = null;

    private BluetoothGatt mBlGatt = null;

    private BluetoothGattService mCafeService = null;

    private BluetoothGattCharacteristic mCafeSettings = null;
    private BluetoothGattCharacteristic mCafeValue = null;

    /**
     * Pending callbacks, one for each characteristic and direction. Each is cleared after it
     * fires, and a new request overwrites any unfinished one.
     */
    private GiniReadCb mStateReadAction = null;
    private GiniWriteCb mValWriteAction = null;
    private GiniReadCb mValReadAction = null;

    /**
     * Set once discovery has found the service and both characteristics. Reads and writes refuse
     * to start without it, and the disconnect callback uses it to tell a dropped link from a
     * failed connect.
     */
    private boolean mWasConnected = false;
    /**
     * True after a deliberate disconnect(), so the next disconnect callback skips
     * vlokDeviceDisconnected.
     */
    private boolean mShouldDisconnect = false;

    /**
     * Each blocking method resets these fields, a callback fills them, and the caller polls
     * mInternalSyncReady. Because all three blocking methods share them, only one blocking call
     * may be waiting at a time.
     */
    private boolean mInternalSyncReady = false;
    private String mInternalResult;
    private boolean mInternalBoolResult = false;

    /**
     * Set from the last QueryInfo reply. While it is true, writeAllSettings leaves out Server and
     * Port.
     */
    private Boolean mServerLockdown = false;
    private String mVersion;
    private Boolean mAlreadyConfigured = false;

    /**
     * Filled by readSettings from the reply's Result object, with values keeping the JSON types
     * they arrived with. It stays null until a read succeeds, so the get and set methods need a
     * successful read first.
     */
    private Map<String, Object> mSettings;

    /**
     * Equality goes by hardware address, so a wrapper matches either another wrapper or the raw
     * BluetoothDevice for the same device.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof BluetoothDevice) {
            return mBluetoothDevice.getAddress().equals(((BluetoothDevice) other).getAddress());
        } else if (other instanceof GiniBluetoothDevice) {
            return mBluetoothDevice.getAddress().equals(((GiniBluetoothDevice) other).mBluetoothDevice.getAddress());
        } else {
            return super.equals(other);
        }
    }

    @Override
    public int hashCode() {
        return mBluetoothDevice.hashCode();
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A new link starts service discovery, because the characteristics are known only once
            // onServicesDiscovered runs.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                mBlGatt.discoverServices();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // The ended connection's GATT client is released. A late report of a connection
                // that disconnect() already dropped leaves a newer connection alone.
                gatt.close();
                if (mBlGatt != null && gatt != mBlGatt) {
                    return;
                }
                // A link that finished discovery counts as a disconnect and is reported only if
                // disconnect() was not the cause. A link that never got that far is reported as a
                // failed connect.
                if (mWasConnected) {
                    mWasConnected = false;
                    if (delegate != null) {
                        if (!mShouldDisconnect) {
                            delegate.vlokDeviceDisconnected(GiniBluetoothDevice.this);
                        }
                        mShouldDisconnect = false;
                    }
                } else if (delegate != null) {
                    delegate.vlokDeviceConnectFailed(GiniBluetoothDevice.this);
                }

                // Clearing the handle lets connect() open a new client.
                mBlGatt = null;
                mCafeService = null;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // If the service or either characteristic is missing, the connection is dropped and no
            // characteristics are used.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mCafeService = mBlGatt.getService(UUID.fromString("0000CAFE-0000-1000-8000-00805F9B34FB"));
                if (mCafeService == null) {
                    disconnect();
                    return;
                }

                mCafeSettings = mCafeService.getCharacteristic(UUID.fromString("00005377-0000-1000-8000-00805F9B34FB"));
                if (mCafeSettings == null) {
                    disconnect();
                    return;
                }
                // The default write type waits for the device's acknowledgement, and that
                // acknowledgement is what fires onCharacteristicWrite.
                mCafeSettings.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                mCafeValue = mCafeService.getCharacteristic(UUID.fromString("00001337-0000-1000-8000-00805F9B34FB"));
                if (mCafeValue == null) {
                    disconnect();
                    return;
                }
                mCafeValue.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                // Set before loadInfos because writeValue and readValue refuse to run until it is
                // true.
                mWasConnected = true;

                // Setup continues on worker threads: QueryInfo first, then all settings. Only when
                // both succeed does the delegate hear vlokDeviceConnected; if either fails, the
                // link is dropped and a failed connect is reported.
                loadInfos(new GiniSettingsReadCb() {
                    @Override
                    public void readOk() {
                        readAllSettingsAsync(new GiniSettingsReadCb() {
                            @Override
                            public void readOk() {
                                if (delegate != null) {
                                    delegate.vlokDeviceConnected(GiniBluetoothDevice.this);
                                }
                            }

                            @Override
                            public void readFailed() {
                                disconnect();
                                if (delegate != null) {
                                    delegate.vlokDeviceConnectFailed(GiniBluetoothDevice.this);
                                }
                            }
                        });
                    }

                    @Override
                    public void readFailed() {
                        disconnect();
                        if (delegate != null) {
                            delegate.vlokDeviceConnectFailed(GiniBluetoothDevice.this);
                        }
                    }
                });
            } else {
                disconnect();
                if (delegate != null) {
                    delegate.vlokDeviceConnectFailed(GiniBluetoothDevice.this);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Each result goes to the pending callback for the characteristic it came from. That
            // callback is then cleared, so a later result cannot fire it twice.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic == mCafeValue) {
                    if (mValReadAction != null) {
                        mValReadAction.readOk(characteristic.getValue());
                        mValReadAction = null;
                    }
                } else if (characteristic == mCafeSettings) {
                    if (mStateReadAction != null) {
                        mStateReadAction.readOk(characteristic.getValue());
                        mStateReadAction = null;
                    }
                }
            } else {
                if (characteristic == mCafeValue) {
                    if (mValReadAction != null) {
                        mValReadAction.readFailed();
                        mValReadAction = null;
                    }
                } else if (characteristic == mCafeSettings) {
                    if (mStateReadAction != null) {
                        mStateReadAction.readFailed();
                        mStateReadAction = null;
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only the value characteristic has a pending write callback, because writeValue is
            // the only method here that writes.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic == mCafeValue) {
                    if (mValWriteAction != null) {
                        mValWriteAction.writeOk();
                        mValWriteAction = null;
                    }
                }
            } else {
                if (characteristic == mCafeValue) {
                    if (mValWriteAction != null) {
                        mValWriteAction.writeFailed();
                        mValWriteAction = null;
                    }
                }
            }
        }
    };

    GiniBluetoothDeviceDelegate delegate;
    /**
     * Without a delegate, connection events are not reported. The field is package-visible, so a
     * delegate can be set later.
     */
    GiniBluetoothDevice(BluetoothDevice device, Context context) {
        mBluetoothDevice = device;
        delegate = null;
        mContext = context;
    }

    GiniBluetoothDevice(BluetoothDevice device, Context context, GiniBluetoothDeviceDelegate delegate) {
        mBluetoothDevice = device;
        this.delegate = delegate;
        mContext = context;
    }

    BluetoothDevice getDevice() {
        return mBluetoothDevice;
    }

    String getName() {
        return mBluetoothDevice.getName();
    }

    /**
     * Does nothing while a handle exists, so repeated calls do not open a second client. With
     * autoConnect false it makes a single direct attempt.
     */
    void connect() {
        if (mBlGatt == null) {
            mShouldDisconnect = false;
            mBlGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
        }
    }

    /**
     * The handle is dropped at once, so connect() can run again before the disconnect callback
     * arrives, and reads and writes fail from then on.
     */
    void disconnect() {
        if (mBlGatt != null) {
            mBlGatt.disconnect();
            mShouldDisconnect = true;
            mBlGatt = null;
        }
    }

    /**
     * Asks the system for this device's live GATT state. The blocking methods poll it so they stop
     * waiting if the link drops.
     */
    int status() {
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getConnectionState(mBluetoothDevice, BluetoothProfile.GATT);
    }

    /**
     * Reads the settings characteristic. If no link is ready or the read cannot be queued, the
     * callback fails at once on the calling thread.
     */
    void getWiFiState(GiniReadCb action) {
        if (mWasConnected && mBlGatt != null) {
            mStateReadAction = action;
            if (!mBlGatt.readCharacteristic(mCafeSettings)) {
                action.readFailed();
            }
        } else {
            action.readFailed();
        }
    }

    /**
     * Blocks the calling thread until the read finishes. It returns the bytes decoded with the
     * default charset, or null on failure or disconnect.
     */
    String getWiFiStateSync() {
        mInternalSyncReady = false;
        mInternalResult = null;
        getWiFiState(new GiniReadCb() {
            @Override
            void readOk(byte[] data) {
                mInternalResult = new String(data);
                mInternalSyncReady = true;
            }

            @Override
            void readFailed() {
                mInternalSyncReady = true;
            }
        });

        // Poll until the callback fires or the device drops the connection
        while (!mInternalSyncReady) {
            if (status() == BluetoothGatt.STATE_DISCONNECTED) {
                mInternalResult = null;
                mInternalSyncReady = true;
            }
            // Checks every 100 ms, so a finished result can take up to that long to be noticed.
            SystemClock.sleep(100);
        }

        return mInternalResult;
    }

    void writeValue(byte[] value, GiniWriteCb action) {
        if (mWasConnected && mBlGatt != null) {
            // The value is set and the callback stored before the write is queued, so the write
            // result can find the callback.
            mCafeValue.setValue(value);
            mValWriteAction = action;
            if (!mBlGatt.writeCharacteristic(mCafeValue)) {
                action.writeFailed();
            }
        } else {
            action.writeFailed();
        }
    }

    /**
     * Blocking form of writeValue. It returns true only when the write callback reports success; a
     * failure or a dropped link gives false.
     */
    Boolean writeValueSync(byte[] val) {
        mInternalSyncReady = false;
        mInternalBoolResult = false;
        writeValue(val, new GiniWriteCb() {
            @Override
            void writeOk() {
                mInternalBoolResult = true;
                mInternalSyncReady = true;
            }

            @Override
            void writeFailed() {
                mInternalSyncReady = true;
            }
        });

        while (!mInternalSyncReady) {
            if (status() == BluetoothGatt.STATE_DISCONNECTED) {
                mInternalBoolResult = false;
                mInternalSyncReady = true;
            }
            SystemClock.sleep(100);
        }

        return mInternalBoolResult;
    }

    /**
     * Reads the value characteristic, where the device leaves its reply to the last request
     * written there.
     */
    void readValue(GiniReadCb action) {
        if (mWasConnected && mBlGatt != null) {
            mValReadAction = action;
            if (!mBlGatt.readCharacteristic(mCafeValue)) {
                action.readFailed();
            }
        } else {
            action.readFailed();
        }
    }

    /**
     * Blocking form of readValue. It returns the reply as a string, or null.
     */
    String readValueSync() {
        mInternalSyncReady = false;
        mInternalResult = null;
        readValue(new GiniReadCb() {
            @Override
            void readOk(byte[] data) {
                mInternalResult = new String(data);
                mInternalSyncReady = true;
            }

            @Override
            void readFailed() {
                mInternalSyncReady = true;
            }
        });

        while (!mInternalSyncReady) {
            if (status() == BluetoothGatt.STATE_DISCONNECTED) {
                mInternalResult = null;
                mInternalSyncReady = true;
            }
            SystemClock.sleep(100);
        }

        return mInternalResult;
    }

    /**
     * Sends a request such as {"Action":"ReadSettings","Settings":["SSID","Port"]} for which =
     * {"SSID","Port"}, then reads the reply. Success needs Error 0 and a Result object, whose
     * entries replace mSettings wholesale rather than merging. Any failure returns false and
     * leaves mSettings unchanged.
     */
    Boolean readSettings(String[] which) {
        JSONObject json = new JSONObject();

        try {
            json.put("Action", "ReadSettings");

            JSONArray settings = new JSONArray();

            for (String setting : which) {
                settings.put(setting);
            }

            json.put("Settings", settings);
        } catch (Exception e) {
            return false;
        }

        String requestJson = json.toString();
        // The reply is read back from the same characteristic, so the write must succeed before
        // the read is tried.
        Boolean ok = writeValueSync(requestJson.getBytes());
        if (!ok) {
            return false;
        }

        String rspJson = readValueSync();
        if (rspJson == null) {
            return false;
        }

        try {
            JSONObject rsp = new JSONObject(rspJson);
            // getInt throws when Error is absent or not numeric, and the catch turns that into
            // false.
            int error = rsp.getInt("Error");

            if (error != 0) {
                return false;
            }

            JSONObject settings = rsp.getJSONObject("Result");
            Map<String, Object> map = new HashMap<>();
            Iterator<String> iterator = settings.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                map.put(key, settings.get(key));
            }

            mSettings = map;
        } catch (Exception e) {
            return false;
        }

        return true;
    }
    /**
     * Runs readSettings on a new thread, and the callback fires on that thread, not the caller's.
     */
    void readSettingsAsync(final String[] which, final GiniSettingsReadCb action) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (readSettings(which)) {
                    action.readOk();
                } else {
                    action.readFailed();
                }
            }
        }).start();
    }

    Boolean readAllSettings() {
        // Reads seven keys; MAC and IP are never sent back by writeAllSettings.
        String[] settings = {"SSID", "Password", "Name", "Server", "Port", "MAC", "IP"};
        return readSettings(settings);
    }
    void readAllSettingsAsync(final GiniSettingsReadCb action) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (readAllSettings()) {
                    action.readOk();
                } else {
                    action.readFailed();
                }
            }
        }).start();
    }

    /**
     * Values come from mSettings, not from arguments, so call the set methods first. A missing or
     * non-String/Integer key fails the write.
     */
    Boolean writeSettings(String[] which, String[] options) {
        JSONObject json = new JSONObject();

        try {
            json.put("Action", "WriteSettings");

            JSONObject settings = new JSONObject();

            // Example: with mSettings holding SSID "home" and Port 80 as an Integer, which =
            // {"SSID","Port"} builds Settings {"SSID":"home","Port":80}. A bad key throws here,
            // before anything is sent.
            for (String setting : which) {
                Object obj = mSettings.get(setting);
                if (obj instanceof String) {
                    settings.put(setting, obj);
                } else if (obj instanceof Integer) {
                    settings.put(setting, obj);
                } else {
                    throw new IllegalArgumentException("Setting must be String or Integer (and exist, of course)!");
                }
            }

            json.put("Settings", settings);

            JSONArray optionsArray = new JSONArray();
            for (String option : options) {
                optionsArray.put(option);
            }

            // Options go out as a plain string list, empty when the one-argument overload is used.
            json.put("Options", optionsArray);
        } catch (Exception e) {
            return false;
        }

        String requestJson = json.toString();
        Boolean ok = writeValueSync(requestJson.getBytes());
        if (!ok) {
            return false;
        }

        String rspJson = readValueSync();
        if (rspJson == null) {
            return false;
        }

        // Only Error is checked; nothing in the reply updates mSettings.
        try {
            JSONObject rsp = new JSONObject(rspJson);
            int error = rsp.getInt("Error");

            if (error != 0) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    Boolean writeSettings(String[] which) {
        String[] options = {};
        return writeSettings(which, options);
    }

    void writeSettingsAsync(final String[] which, final String[] options, final GiniWriteCb action) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (writeSettings(which, options)) {
                    action.writeOk();
                } else {
                    action.writeFailed();
                }
            }
        }).start();
    }

    void writeSettingsAsync(final String[] which, final GiniWriteCb action) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (writeSettings(which)) {
                    action.writeOk();
                } else {
                    action.writeFailed();
                }
            }
        }).start();
    }

    /**
     * Example: if the last QueryInfo reply's AllowedSettings lacked "Server", only SSID, Password
     * and Name are sent. Otherwise Server and Port go as well.
     */
    Boolean writeAllSettings(String[] options) {
        Boolean result;
        if (!mServerLockdown) {
            String[] settings = {"SSID", "Password", "Name", "Server", "Port"};
            result = writeSettings(settings, options);
        } else {
            String[] settings = {"SSID", "Password", "Name"};
            result = writeSettings(settings, options);
        }

        return result;
    }

    Boolean writeAllSettings() {
        Boolean result;
        if (!mServerLockdown) {
            String[] settings = {"SSID", "Password", "Name", "Server", "Port"};
            result = writeSettings(settings);
        } else {
            String[] settings = {"SSID", "Password", "Name"};
            result = writeSettings(settings);
        }

        return result;
    }

    void writeAllSettingsAsync(final String[] options, final GiniWriteCb action) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (writeAllSettings(options)) {
                    action.writeOk();
                } else {
                    action.writeFailed();
                }
            }
        }).start();
    }

    void writeAllSettingsAsync(final GiniWriteCb action) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (writeAllSettings()) {
                    action.writeOk();
                } else {
                    action.writeFailed();
                }
            }
        }).start();
    }

    /**
     * Returns the cached value as text: an Integer becomes its decimal string, and a missing key
     * or any other type gives null. It throws if no settings read has succeeded, because mSettings
     * is then null.
     */
    String getStringSetting(String which) {
        Object obj = mSettings.get(which);

        if (obj instanceof String) {
            obj = ((String) obj);
        } else if (obj instanceof Integer) {
            obj = ((Integer) obj).toString();
        } else {
            obj = null;
        }

        return (String) obj;
    }

    /**
     * Mirror of getStringSetting. A String is parsed with Integer.valueOf, so "8080" gives 8080,
     * but a non-numeric string throws NumberFormatException.
     */
    Integer getIntSetting(String which) {
        Object obj = mSettings.get(which);

        if (obj instanceof String) {
            obj = (Integer.valueOf((String) obj));
        } else if (obj instanceof Integer) {
            obj = (Integer) obj;
        } else {
            obj = null;
        }

        return (Integer) obj;
    }

    /**
     * Updates only a key that already exists and keeps its stored type. For an Integer slot the
     * text is parsed, so "abc" throws; an unknown key is ignored.
     */
    void setStringSetting(String which, String value) {
        Object obj = mSettings.get(which);

        if (obj instanceof String) {
            mSettings.put(which, value);
        } else if (obj instanceof Integer) {
            mSettings.put(which, Integer.valueOf(value));
        }
    }

    /**
     * Same rule as setStringSetting; for a String slot the number is stored as its decimal text.
     */
    void setIntSetting(String which, Integer value) {
        Object obj = mSettings.get(which);

        if (obj instanceof String) {
            mSettings.put(which, value.toString());
        } else if (obj instanceof Integer) {
            mSettings.put(which, value);
        }
    }

    /**
     * Runs the QueryInfo exchange on a new thread and reports on that thread. The version,
     * lockdown and configured values are current only after readOk.
     */
    void loadInfos(final GiniSettingsReadCb action) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (internalLoadInfos()) {
                    action.readOk();
                } else {
                    action.readFailed();
                }
            }
        }).start();
    }

    boolean alreadyConfigured() {
        return mAlreadyConfigured;
    }
    boolean serverLockdown() {
        return mServerLockdown;
    }
    String version() {
        return mVersion;
    }

    /**
     * Sends EraseSettings and returns true only for a reply with Error 0. A reply that fails to
     * parse also gives false.
     */
    boolean restoreDefaultSettings() {
        Boolean ok = writeValueSync("{\"Action\": \"EraseSettings\"}".getBytes());
        if (!ok) {
            return false;
        }

        String rspJson = readValueSync();
        if (rspJson == null) {
            return false;
        }

        try {
            JSONObject rsp = new JSONObject(rspJson);
            int error = rsp.getInt("Error");
            return error == 0;
        } catch (Exception e) {}

        return false;
    }
    /**
     * Same request-and-reply pattern as restoreDefaultSettings, sending RebootNow.
     */
    boolean reboot() {
        Boolean ok = writeValueSync("{\"Action\": \"RebootNow\"}".getBytes());
        if (!ok) {
            return false;
        }

        String rspJson = readValueSync();
        if (rspJson == null) {
            return false;
        }

        try {
            JSONObject rsp = new JSONObject(rspJson);
            int error = rsp.getInt("Error");
            return error == 0;
        } catch (Exception e) {}

        return false;
    }

    /**
     * Sends QueryInfo and, on Error 0, sets lockdown, version and the already-configured flag.
     * These are assigned one by one, so a reply missing Version can leave mServerLockdown updated
     * while the method returns false.
     */
    private boolean internalLoadInfos() {
        JSONObject json = new JSONObject();

        try {
            json.put("Action", "QueryInfo");
        } catch (Exception e) {
            return false;
        }

        String requestJson = json.toString();
        Boolean ok = writeValueSync(requestJson.getBytes());
        if (!ok) {
            return false;
        }

        String rspJson = readValueSync();
        if (rspJson == null) {
            return false;
        }

        try {
            JSONObject rsp = new JSONObject(rspJson);
            int error = rsp.getInt("Error");

            if (error != 0) {
                return false;
            }

            // The server settings are locked unless the device lists "Server" as writable
            mServerLockdown = true;
            // Example: AllowedSettings ["SSID","Server"] clears lockdown at index 1, while an
            // empty array keeps it true. A missing array throws, returns false and leaves lockdown
            // true.
            JSONArray allowedSettings = rsp.getJSONArray("AllowedSettings");
            for (int i=0; i<allowedSettings.length(); i++) {
                if (allowedSettings.getString(i).equals("Server")) {
                    mServerLockdown = false;
                    break;
                }
            }

            mVersion = rsp.getString("Version");
            mAlreadyConfigured = rsp.getBoolean("AlreadyConfigured");
        } catch (Exception e) {
            return false;
        }

        return true;
    }
}
