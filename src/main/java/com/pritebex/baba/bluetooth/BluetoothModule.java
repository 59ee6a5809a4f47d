/*
 * Runs the phone as a Bluetooth LE peripheral, exposed to React Native, that streams a Wi-Fi
 * configuration string to subscribed centrals in 17-byte notification slices. JS calls
 * start(wifiInfo) to store the payload and register a state receiver; when the adapter is on and
 * can advertise, it starts connectable advertising and a GATT server holding one readable,
 * notifiable characteristic. A central that writes the enable value to the characteristic's
 * configuration descriptor is added to mRegisteredDevices, and notifyRegisteredDevices starts a
 * per-device Timer that pushes the next slice every 200 ms until the slices run out, the device
 * disconnects or it unsubscribes. getBluetoothAdapter assigns mBluetoothManager as a side effect,
 * so it must run before startAdvertising or startServer, which read that field. State changes go
 * to JS as maps under one event name, and stop() tears down timers, subscriptions, server,
 * advertising and the receiver.
 */
package com.pritebex.baba.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BluetoothModule extends ReactContextBaseJavaModule {
    private static final String TAG = "bbb";
    /**
     * Every getBluetoothAdapter call sets this as the adapter name, and startAdvertising includes
     * the device name in the advertisement, so scanners see the device under this name.
     */
    private static final String DEVICE_NAME = "raapp";

    // 连 WiFi 用信息
    private static final UUID SERVICE_WIFI_INFO = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /**
     * Read requests are answered only for this UUID; the GATT server rejects reads of any other
     * characteristic with GATT_FAILURE.
     */
    private static final UUID CHARACTERISTIC_WIFI_INFO = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor; centrals write
     * ENABLE_NOTIFICATION_VALUE or DISABLE_NOTIFICATION_VALUE to it to subscribe or unsubscribe.
     */
    private static final UUID DESCRIPTOR_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Encodes the payload into bytes in split and turns unrecognised descriptor values into text
     * for the log.
     */
    private static final Charset CHARSET = Charset.forName("UTF-8");
    /**
     * Maximum bytes per notification; a 40-byte payload is sent as slices of 17, 17 and 6 bytes.
     */
    private static final int SLICE_LENGTH = 17;

    // 设备级常量
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;
    /**
     * Every map passed to notifyJs is emitted under this name. Each map holds only the keys
     * relevant to that event, so a key missing on the JS side means unknown, not false.
     */
    private static final String EVENT_BLUETOOTH = "BLUETOOTH_CONFIG_CHANGED";

    // 返回 Promise 约定
    private static final String PROMISE_REJECTION_CODE = "1001";

    // 蓝牙设备相关
    private BluetoothManager mBluetoothManager;
    /**
     * Opened by startServer and closed by stopServer; GATT callbacks and the notification timer
     * tasks read it from their own threads.
     */
    private BluetoothGattServer mBluetoothGattServer;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    /**
     * Built on ConcurrentHashMap, so notifyRegisteredDevices can iterate it while GATT callbacks
     * add or remove devices without a ConcurrentModificationException.
     */
    private Set<BluetoothDevice> mRegisteredDevices =
            Collections.newSetFromMap(new ConcurrentHashMap<BluetoothDevice, Boolean>());
    /**
     * Created only on API 21 and later. startAdvertising and stopAdvertising check the same
     * version before using it, and the same instance must be passed to stopAdvertising to stop
     * that advertisement.
     */
    private AdvertiseCallback mAdvertiseCallback;
    /**
     * Promise from enable(), settled either there or in BluetoothActivityEventListener and then
     * set to null so it settles once. Only one request is tracked, so calling enable again before
     * the dialog result arrives replaces the stored promise.
     */
    private Promise mEnableBluetoothPromise;

    // React 上下文
    private ReactApplicationContext mReactContext;
    /**
     * Holds the current payload string and one slice cursor per connected device address.
     */
    private WifiInfoProvider mWifiInfoProvider = new WifiInfoProvider();
    /**
     * Maps a device MAC address to its running notification Timer. An entry means a loop is
     * active, which stops notifyRegisteredDevices from starting a second one. Entries are removed
     * when the task stops itself, and by removeDevice, clearDevices and stop.
     */
    private Map<String, Timer> mDeviceNotificationTaskMap = new ConcurrentHashMap<>();

    // activityEventListener
    private final BluetoothActivityEventListener mBluetoothActivityEventListener =
            new BluetoothActivityEventListener();

    // Keys in configuration map passed between native and JS code
    private static final String KEY_IS_BLUETOOTH_ENABLED = "isBluetoothEnabled";
    /**
     * Set to true on GATT connect or subscribe, and to false on disconnect or unsubscribe.
     */
    private static final String KEY_IS_BLUETOOTH_CONNECTED = "isBluetoothConnected";
    private static final String KEY_IS_BLUETOOTH_LE_SUPPORTED = "isBluetoothLeSupported";
    private static final String KEY_IS_PERIPHERAL_ROLE_SUPPORTED = "isPeripheralRoleSupported";

    public BluetoothModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;

        // Register ActivityEventListener
        mReactContext.addActivityEventListener(mBluetoothActivityEventListener);

        // AdvertiseCallback exists only from API 21. Both callbacks only log, so an advertising
        // failure never reaches JS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mAdvertiseCallback = new AdvertiseCallback() {
                @Override
                public void onStartSuccess(final AdvertiseSettings settingsInEffect) {
                    Log.i(TAG, "LE Advertise Started.");
                }

                @Override
                public void onStartFailure(final int errorCode) {
                    Log.w(TAG, "LE Advertise Failed: " + errorCode);
                }
            };
        }
    }

    /**
     * Returns false when the device has no adapter. Through getBluetoothAdapter it also renames
     * the adapter and refreshes mBluetoothManager.
     */
    @ReactMethod
    public void isEnabled(Callback callback) {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();

        callback.invoke(bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

    @ReactMethod
    public void enable(Promise promise) {
        mEnableBluetoothPromise = promise;

        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        // With no adapter there is nothing to enable, so the promise is rejected at once with code
        // "1001".
        if (bluetoothAdapter == null) {
            mEnableBluetoothPromise.reject(PROMISE_REJECTION_CODE, "Bluetooth is not supported");
            mEnableBluetoothPromise = null;
            return;
        }
        boolean isEnabled = bluetoothAdapter.isEnabled();

        // When the adapter is already on, the promise resolves true without showing the system
        // dialog.
        if (isEnabled) {
            if (mEnableBluetoothPromise != null) {
                mEnableBluetoothPromise.resolve(true);
                mEnableBluetoothPromise = null;
            }
        } else {
            // Shows the system prompt; the outcome arrives in
            // BluetoothActivityEventListener.onActivityResult with request code 1, which settles
            // the stored promise.
            Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            if (getCurrentActivity() != null) {
                getCurrentActivity().startActivityForResult(
                        enableBluetoothIntent, REQUEST_ENABLE_BLUETOOTH);
            } else {
                // Without a foreground activity the dialog cannot be launched, so the promise is
                // rejected rather than left pending.
                if (mEnableBluetoothPromise != null) {
                    mEnableBluetoothPromise.reject(
                            PROMISE_REJECTION_CODE,
                            "getCurrentActivity() returned null");
                    mEnableBluetoothPromise = null;
                }
            }
        }
    }

    /**
     * Builds a support map, emits it to JS and also returns it. Without LE it holds only
     * isBluetoothLeSupported=false; with LE but the adapter off it adds isBluetoothEnabled=false;
     * otherwise it also holds isPeripheralRoleSupported. Unlike start, it starts no services.
     */
    @ReactMethod
    public WritableMap checkBluetoothSupport() {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        WritableMap bluetoothConfig = Arguments.createMap();

        boolean isBluetoothLeSupported = checkBluetoothLeSupport(bluetoothAdapter);
        bluetoothConfig.putBoolean(KEY_IS_BLUETOOTH_LE_SUPPORTED, isBluetoothLeSupported);

        if (isBluetoothLeSupported) {
            // bluetoothAdapter is non-null here because checkBluetoothLeSupport returns false for
            // a null adapter.
            if (bluetoothAdapter.isEnabled()) {
                bluetoothConfig.putBoolean(KEY_IS_BLUETOOTH_ENABLED, true);
                boolean isPeripheralRoleSupported = checkPeripheralRoleSupport(bluetoothAdapter);
                if (isPeripheralRoleSupported) {
                    bluetoothConfig.putBoolean(KEY_IS_PERIPHERAL_ROLE_SUPPORTED, true);
                } else {
                    bluetoothConfig.putBoolean(KEY_IS_PERIPHERAL_ROLE_SUPPORTED, false);
                }
            } else {
                bluetoothConfig.putBoolean(KEY_IS_BLUETOOTH_ENABLED, false);
            }
        }
        notifyJs(bluetoothConfig);
        return bluetoothConfig;
    }

    @ReactMethod
    public void start(String wifiInfo) {
        // Replacing the payload first also drops every per-device cursor, so each device is sent
        // the new payload starting from slice 0.
        mWifiInfoProvider.onWifiInfoChanged(wifiInfo);

        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        WritableMap bluetoothConfig = Arguments.createMap();
        boolean isBluetoothLeSupported = checkBluetoothLeSupport(bluetoothAdapter);

        bluetoothConfig.putBoolean(KEY_IS_BLUETOOTH_LE_SUPPORTED, isBluetoothLeSupported);

        // Returns before the receiver is registered, so a later stop() reaches the
        // IllegalArgumentException branch when it unregisters.
        if (!isBluetoothLeSupported) {
            notifyJs(bluetoothConfig);
            return;
        }

        // Registers mBluetoothReceiver for broadcasts when Bluetooth state has been changed
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Once registered, a STATE_ON broadcast restarts advertising and the server, and STATE_OFF
        // tears them down, so services follow the adapter after this call.
        mReactContext.registerReceiver(mBluetoothReceiver, filter);

        if (bluetoothAdapter.isEnabled()) {
            bluetoothConfig.putBoolean(KEY_IS_BLUETOOTH_ENABLED, true);
            boolean isPeripheralRoleSupported = checkPeripheralRoleSupport(bluetoothAdapter);

            if (isPeripheralRoleSupported) {
                bluetoothConfig.putBoolean(KEY_IS_PERIPHERAL_ROLE_SUPPORTED, true);
                Log.i(TAG, "Bluetooth enabled...starting services");
                // mBluetoothManager was assigned by the getBluetoothAdapter call above;
                // startAdvertising and startServer both depend on it.
                startAdvertising();
                startServer();
            } else {
                bluetoothConfig.putBoolean(KEY_IS_PERIPHERAL_ROLE_SUPPORTED, false);
            }
        } else {
            Log.i(TAG, "Bluetooth is currently disabled...enabling");
            bluetoothConfig.putBoolean(KEY_IS_BLUETOOTH_ENABLED, false);
            // enable() only starts turning the adapter on. Advertising and the server start later,
            // when mBluetoothReceiver sees STATE_ON, so the map emitted now still reports
            // isBluetoothEnabled=false.
            bluetoothAdapter.enable();
        }

        notifyJs(bluetoothConfig);
    }

    /**
     * The server and advertising are stopped only while the adapter is on. The timer, subscription
     * and cursor cleanup below runs in every case and matches clearDevices.
     */
    @ReactMethod
    public void stop() {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            stopServer();
            stopAdvertising();
        }

        for (Timer timer : mDeviceNotificationTaskMap.values()) {
            timer.cancel();
            timer.purge();
        }
        mDeviceNotificationTaskMap.clear();
        mRegisteredDevices.clear();
        mWifiInfoProvider.clearDevice();

        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example after start returned early for lack of LE support, or on a
            // second stop().
            mReactContext.unregisterReceiver(mBluetoothReceiver);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Attempt to unregister mBluetoothReceiver but not registered");
        }
    }

    /**
     * Repeats the peripheral-role check so that callers without a prior support check still exit
     * quietly. It reads mBluetoothManager, so getBluetoothAdapter must have run before it.
     */
    private void startAdvertising() {
        BluetoothAdapter bluetoothAdapter = mBluetoothManager.getAdapter();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                || !bluetoothAdapter.isMultipleAdvertisementSupported()) {
            Log.w(TAG, "starting advertising aborted");
            return;
        }

        // May return null, for instance when the adapter is off, which is why the result is
        // checked before use.
        mBluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();

        if (mBluetoothLeAdvertiser == null) {
            Log.w(TAG, "Failed to create advertiser");
            return;
        }

        // 广播设置
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED) // 广播模式: 低功耗，平衡，低延迟
                .setConnectable(true) // 能否连接，广播分为可连接广播和不可连接广播
                .setTimeout(0) // 时长，0 为不限制
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM) // 发射功率级别: 极低，低，中，高
                .build();

        // 广播数据：设备名和 WiFi 信息服务 UUID
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(true)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(new ParcelUuid(SERVICE_WIFI_INFO))
                .build();

        // 开始广播
        mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
        // The real outcome arrives later in mAdvertiseCallback; this log only means the request
        // was submitted.
        Log.d(TAG, "advertise started");
    }

    /**
     * Does nothing if advertising never got an advertiser or the platform is below API 21.
     */
    private void stopAdvertising() {
        if (mBluetoothLeAdvertiser == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;
        mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
    }

    /**
     * Closes any existing server first so that repeated start() calls or STATE_ON broadcasts do
     * not leave two servers open. Every server shares mBluetoothGattServerCallback.
     */
    private void startServer() {
        stopServer();
        mBluetoothGattServer = mBluetoothManager.openGattServer(mReactContext, mBluetoothGattServerCallback);
        if (mBluetoothGattServer == null) {
            Log.w(TAG, "Unable to create GATT server");
        } else {
            // addService completes asynchronously; onServiceAdded only logs it.
            mBluetoothGattServer.addService(createService());
        }
    }

    /**
     * Closes the server but keeps the reference in the field; the next startServer replaces it.
     */
    private void stopServer() {
        if (mBluetoothGattServer != null) {
            mBluetoothGattServer.close();
        }
    }

    // 创建服务 Service 和 特征 Characteristic; 客户端连接成功之后，发送连接 wifi 所需配置的信息
    // Characteristic => readable + notifiable => 交互方式 ===================== 1.读取属性值,2.反馈属性值（需要配合notify属性使用）
    // Descriptor => BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED + BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED => 只有配对加密后的设备能订阅;
    private BluetoothGattService createService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE_WIFI_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic wifiInfo = new BluetoothGattCharacteristic(CHARACTERISTIC_WIFI_INFO,
                BluetoothGattCharacteristic.PROPERTY_READ |
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED |
                        BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED);

        // Centrals enable notifications through this descriptor. Its value is never stored;
        // onDescriptorReadRequest answers from mRegisteredDevices for each device.
        BluetoothGattDescriptor configDescriptor =
                new BluetoothGattDescriptor(DESCRIPTOR_CONFIG,
                        BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED |
                                BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED);
        wifiInfo.addDescriptor(configDescriptor);
        service.addCharacteristic(wifiInfo);
        return service;
    }

    /**
     * Cursor for one device over the byte slices of a payload. It cycles through them without end,
     * so a device keeps receiving repeats until something stops its timer.
     */
    private class WifiInfo {
        private String mWifiInfo;
        private List<byte[]> mWifiInfoChunk;
        /**
         * Index of the slice the next getSliceBytes call returns.
         */
        private int mCurrentIndex = 0;

        public WifiInfo(String wifiInfo) {
            mWifiInfo = wifiInfo;
            mWifiInfoChunk = BluetoothModule.split(mWifiInfo, SLICE_LENGTH);
        }

        public void setWifiInfo(String wifiInfo) {
            mWifiInfo = wifiInfo;
            mWifiInfoChunk = BluetoothModule.split(mWifiInfo, SLICE_LENGTH);
        }

        /**
         * Returns the current slice, then advances, wrapping to 0 after the last one; with 3
         * slices, successive calls give 0, 1, 2, 0, 1 and so on. Returns null when the payload was
         * null or produced no slices, and the timer task treats null as a signal to stop.
         */
        public byte[] getSliceBytes() {
            byte[] res = null;
            if (mWifiInfoChunk != null && mWifiInfoChunk.size() > 0) {
                res = mWifiInfoChunk.get(mCurrentIndex);
                if (mCurrentIndex >= mWifiInfoChunk.size() - 1) {
                    mCurrentIndex = 0;
                } else {
                    mCurrentIndex++;
                }
            }
            return res;
        }
    }

    private class WifiInfoProvider {
        /**
         * Payload served to devices until start() supplies one through onWifiInfoChanged.
         */
        private String mWifiInfo = "xiuxiu:wifi{ssid:demo_wifi password:00000000 code:0000}";

        /**
         * Slice cursors keyed by device MAC address. Each is created on the first request for that
         * device, and ConcurrentHashMap lets timer threads and GATT callbacks touch the map at the
         * same time.
         */
        private Map<String, WifiInfo> deviceWifiInfoMap = new ConcurrentHashMap<>();

        /**
         * The first call for an address builds a cursor from the current payload, so a device
         * always starts at slice 0 of whatever payload is current at that moment.
         */
        public byte[] getWifiInfoBytes(String macAddress) {
            WifiInfo wifiInfo = deviceWifiInfoMap.get(macAddress);
            if (wifiInfo == null) {
                wifiInfo = new WifiInfo(mWifiInfo);
                Log.i(TAG, "Add device to wifi info consumer: " + macAddress);
                deviceWifiInfoMap.put(macAddress, wifiInfo);
            }

            return wifiInfo.getSliceBytes();
        }

        /**
         * Dropping every cursor forces each device to be re-split from the new payload at slice 0
         * on its next tick.
         */
        public void onWifiInfoChanged(String wifiInfo) {
            mWifiInfo = wifiInfo;
            deviceWifiInfoMap.clear();
        }

        public void removeDevice(String deviceAddress) {
            deviceWifiInfoMap.remove(deviceAddress);
            Log.i(TAG, "Remove device from wifi info consumer: " + deviceAddress);
        }

        public void clearDevice() {
            deviceWifiInfoMap.clear();
            Log.i(TAG, "Clear all devices from wifi info consumer");
        }
    }

    /**
     * Starts a notification loop for each subscribed device that has none yet. It is called after
     * every subscribe, so devices whose loops are already running are skipped and keep their
     * position.
     */
    private void notifyRegisteredDevices() {
        if (mRegisteredDevices.isEmpty()) {
            Log.i(TAG, "No subscribers registered");
            return;
        }
        Log.i(TAG, "Sending update to " + mRegisteredDevices.size() + " subscribers");

        for (final BluetoothDevice device : mRegisteredDevices) {
            Timer timer = mDeviceNotificationTaskMap.get(device.getAddress());

            if (timer != null) {
                Log.d(TAG, "device " + device + " timer already running, continue");
                continue;
            }

            // One Timer per device, each on its own background thread, so a slow or failing device
            // does not delay the others.
            final Timer notificationTimer = new Timer();
            final TimerTask notificationTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Looks up the service and characteristic on every tick from the current
                    // mBluetoothGattServer, so a server opened again by startServer is the one
                    // used.
                    BluetoothGattCharacteristic wifiInfoCharacteristic =
                            mBluetoothGattServer.getService(SERVICE_WIFI_INFO)
                                    .getCharacteristic(CHARACTERISTIC_WIFI_INFO);
                    String macAddress = device.getAddress();
                    byte[] wifiInfo = mWifiInfoProvider.getWifiInfoBytes(macAddress);
                    Log.i(TAG, "start ================");

                    // A null slice means the payload is empty or null. The loop stops itself and
                    // removes its map entry so that a later subscribe can start a new one.
                    if (wifiInfo == null) {
                        notificationTimer.cancel();
                        notificationTimer.purge();
                        mDeviceNotificationTaskMap.remove(macAddress);
                        Log.i(TAG, "device " + device + " get wifi info slice == null, cancel timer");
                    } else {
                        Log.i(TAG, "device " + device + " get wifi info slice: " + wifiInfo.length + " bytes");
                        wifiInfoCharacteristic.setValue(wifiInfo);

                        // 能否在连接改变时停止计时器？
                        if (mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
                            Log.i(TAG, "device " + device + " state: connected");
                            try {
                                // confirm=false sends a notification, not an indication, so no
                                // acknowledgement from the central is awaited before the next
                                // tick.
                                mBluetoothGattServer.notifyCharacteristicChanged(device, wifiInfoCharacteristic, false);
                            } catch (Exception e) {
                                // 错误时停止timer
                                notificationTimer.cancel();
                                notificationTimer.purge();
                                mDeviceNotificationTaskMap.remove(macAddress);
                                Log.e(TAG, "Notify wifi info characteristic exception");
                                e.printStackTrace();
                            }
                        } else {
                            notificationTimer.cancel();
                            notificationTimer.purge();
                            mDeviceNotificationTaskMap.remove(macAddress);
                            Log.i(TAG, "device " + device + " state: unconnected");
                        }
                    }

                }
            };
            // A delay of 0 sends the first slice at once, then one every 200 ms; a 3-slice payload
            // therefore repeats every 600 ms. The map entry is what notifyRegisteredDevices checks
            // to avoid starting a duplicate loop.
            notificationTimer.schedule(notificationTimerTask, 0, 200);
            mDeviceNotificationTaskMap.put(device.getAddress(), notificationTimer);
        }
    }

    // 获取本机蓝牙适配器
    public BluetoothAdapter getBluetoothAdapter() {
        mBluetoothManager = (BluetoothManager) mReactContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = mBluetoothManager.getAdapter();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.setName(DEVICE_NAME);
        }
        return bluetoothAdapter;
    }

    /**
     * LE needs both an adapter and the system's FEATURE_BLUETOOTH_LE. A null adapter returns
     * false, which callers rely on before dereferencing it.
     */
    private boolean checkBluetoothLeSupport(BluetoothAdapter bluetoothAdapter) {
        if (bluetoothAdapter == null
                || !mReactContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.w(TAG, "Bluetooth LE is not supported");
            return false;
        }

        return true;
    }

    /**
     * Peripheral mode needs API 21 and hardware that supports multiple advertisement;
     * startAdvertising applies the same test.
     */
    private boolean checkPeripheralRoleSupport(BluetoothAdapter bluetoothAdapter) {
        if (bluetoothAdapter == null
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                || !bluetoothAdapter.isMultipleAdvertisementSupported()) {
            Log.w(TAG, "Bluetooth LE peripheral role is not supported");
            return false;
        }

        return true;
    }

    /**
     * Sends the map to JS listeners of BLUETOOTH_CONFIG_CHANGED.
     */
    private void notifyJs(WritableMap bluetoothConfig) {
        mReactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(EVENT_BLUETOOTH, bluetoothConfig);
    }

    /**
     * Reacts only to REQUEST_ENABLE_BLUETOOTH, and only while a promise is pending: RESULT_OK
     * resolves true and RESULT_CANCELED rejects. The field is cleared after either outcome.
     */
    private class BluetoothActivityEventListener extends BaseActivityEventListener {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            if (requestCode == REQUEST_ENABLE_BLUETOOTH
                    && mEnableBluetoothPromise != null) {
                if (resultCode == Activity.RESULT_OK) {
                    mEnableBluetoothPromise.resolve(true);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    mEnableBluetoothPromise.reject(
                            PROMISE_REJECTION_CODE,
                            "User canceled dialog, resultCode == Activity.RESULT_CANCELED");
                }

                mEnableBluetoothPromise = null;
            }
        }
    }

    private BluetoothGattServerCallback mBluetoothGattServerCallback =
            new BluetoothGattServerCallback() {

                @Override
                public void onConnectionStateChange(
                        BluetoothDevice device,
                        int status,
                        int newState) {
                    // States other than connected and disconnected emit an empty map.
                    WritableMap bluetoothConfig = Arguments.createMap();

                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        Log.i(TAG, "BluetoothDevice CONNECTED: " + device);
                        bluetoothConfig.putBoolean(KEY_IS_BLUETOOTH_CONNECTED, true);
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        Log.i(TAG, "BluetoothDevice DISCONNECTED: " + device);
                        //Remove device from any active subscriptions
                        removeDevice(device);
                        bluetoothConfig.putBoolean(KEY_IS_BLUETOOTH_CONNECTED, false);
                    }

                    notifyJs(bluetoothConfig);
                }

                @Override
                public void onCharacteristicReadRequest(
                        BluetoothDevice device,
                        int requestId,
                        int offset,
                        BluetoothGattCharacteristic characteristic) {
                    // Always answers with offset 0 and the full current value, whatever offset was
                    // requested.
                    if (CHARACTERISTIC_WIFI_INFO.equals(characteristic.getUuid())) {
                        Log.i(TAG, "Read WiFi info: " + device);
                        mBluetoothGattServer.sendResponse(device,
                                requestId,
                                BluetoothGatt.GATT_SUCCESS,
                                0,
                                characteristic.getValue());
                    } else {
                        // Invalid characteristic
                        Log.w(TAG, "Unknown Characteristic read: " + characteristic.getUuid());
                        mBluetoothGattServer.sendResponse(device,
                                requestId,
                                BluetoothGatt.GATT_FAILURE,
                                0,
                                null);
                    }
                }

                @Override
                public void onDescriptorReadRequest(
                        BluetoothDevice device,
                        int requestId,
                        int offset,
                        BluetoothGattDescriptor descriptor) {
                    if (DESCRIPTOR_CONFIG.equals(descriptor.getUuid())) {
                        Log.d(TAG, "Config descriptor read");
                        byte[] returnValue;
                        // The reply is per device: the enable value if that device is in
                        // mRegisteredDevices, otherwise the disable value.
                        if (mRegisteredDevices.contains(device)) {
                            returnValue = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                        } else {
                            returnValue = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                        }
                        mBluetoothGattServer.sendResponse(device,
                                requestId,
                                BluetoothGatt.GATT_SUCCESS,
                                0,
                                returnValue);
                    } else {
                        Log.w(TAG, "Unknown descriptor read request: " + descriptor.getUuid());
                        mBluetoothGattServer.sendResponse(device,
                                requestId,
                                BluetoothGatt.GATT_FAILURE,
                                0,
                                null);
                    }
                }

                @Override
                public void onDescriptorWriteRequest(
                        BluetoothDevice device,
                        int requestId,
                        BluetoothGattDescriptor descriptor,
                        boolean preparedWrite,
                        boolean responseNeeded,
                        int offset,
                        byte[] value) {
                    if (DESCRIPTOR_CONFIG.equals(descriptor.getUuid())) {

                        WritableMap bluetoothConfig = Arguments.createMap();

                        // Adds the device before calling notifyRegisteredDevices so that its loop
                        // starts right away; if a loop is already running for that address, a
                        // repeated subscribe changes nothing.
                        if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, value)) {
                            Log.i(TAG, "Subscribe device to notifications: " + device);
                            mRegisteredDevices.add(device);
                            notifyRegisteredDevices();
                            bluetoothConfig.putBoolean(KEY_IS_BLUETOOTH_CONNECTED, true);
                            notifyJs(bluetoothConfig);
                        } else if (Arrays.equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, value)) {
                            Log.i(TAG, "Unsubscribe device from notifications: " + device);
                            removeDevice(device);
                            bluetoothConfig.putBoolean(KEY_IS_BLUETOOTH_CONNECTED, false);
                            notifyJs(bluetoothConfig);
                        } else {
                            // An unrecognised value changes no state, yet the write still gets
                            // GATT_SUCCESS below when a response is needed.
                            Log.w(TAG, "Unknown descriptor value: " + new String(value, CHARSET));
                        }

                        // A response is sent only when the central asked for one.
                        if (responseNeeded) {
                            mBluetoothGattServer.sendResponse(device,
                                    requestId,
                                    BluetoothGatt.GATT_SUCCESS,
                                    0,
                                    null);
                        }
                    } else {
                        Log.w(TAG, "Unknown descriptor write request: " + descriptor.getUuid());
                        mBluetoothGattServer.sendResponse(device,
                                requestId,
                                BluetoothGatt.GATT_FAILURE,
                                0,
                                null);
                    }
                }

                // Only logs; prepared writes are not queued or applied.
                @Override
                public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
                    Log.i(TAG, "Execute write to " + device);
                }

                @Override
                public void onNotificationSent(BluetoothDevice device, int status) {
                    Log.i(TAG, "Notification sent to " + device);
                }

                // Only logs, whatever the characteristic.
                @Override
                public void onCharacteristicWriteRequest(BluetoothDevice device,
                                                         int requestId,
                                                         BluetoothGattCharacteristic characteristic,
                                                         boolean preparedWrite,
                                                         boolean responseNeeded,
                                                         int offset,
                                                         byte[] value) {
                    Log.i(TAG, "Characteristic write to " + device + ": " +
                            characteristic.getUuid());
                }

                @Override
                public void onServiceAdded(int status, BluetoothGattService service) {
                    Log.i(TAG, "Service added");
                }
            };

    /**
     * Reacts to adapter state broadcasts while registered, between start() and stop().
     */
    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing state extra is read as STATE_OFF, which triggers the full teardown below.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.STATE_OFF);
            WritableMap bluetoothConfig = Arguments.createMap();

            switch (state) {
                // Bluetooth adapter is turning on
                case BluetoothAdapter.STATE_TURNING_ON:
                    break;
                // Bluetooth is ready to use
                case BluetoothAdapter.STATE_ON:
                    Log.i(TAG, "Bluetooth state has changed to ON");
                    bluetoothConfig.putBoolean(KEY_IS_BLUETOOTH_ENABLED, true);
                    // Refreshes mBluetoothManager and the adapter name before startAdvertising and
                    // startServer use them.
                    BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
                    boolean isBluetoothLeSupported = checkBluetoothLeSupport(bluetoothAdapter);
                    bluetoothConfig.putBoolean(KEY_IS_BLUETOOTH_LE_SUPPORTED, isBluetoothLeSupported);
                    boolean isPeripheralRoleSupported = checkPeripheralRoleSupport(bluetoothAdapter);
                    bluetoothConfig.putBoolean(KEY_IS_PERIPHERAL_ROLE_SUPPORTED, isPeripheralRoleSupported);
                    notifyJs(bluetoothConfig);
                    // Services start only when both checks pass; JS has already been told the
                    // result either way.
                    if (isBluetoothLeSupported && isPeripheralRoleSupported) {
                        startAdvertising();
                        startServer();
                    }
                    break;
                // Bluetooth adapter is turning off
                case BluetoothAdapter.STATE_TURNING_OFF:
                    break;
                // Bluetooth is off and cannot be used
                case BluetoothAdapter.STATE_OFF:
                    Log.i(TAG, "Bluetooth state has changed to OFF");
                    bluetoothConfig.putBoolean(KEY_IS_BLUETOOTH_ENABLED, false);
                    notifyJs(bluetoothConfig);
                    // Tells JS first, then stops the server, advertising and every device loop;
                    // the receiver stays registered so a later STATE_ON can restart services.
                    stopServer();
                    stopAdvertising();
                    clearDevices();
                    break;
                default:
                    break;
            }
        }
    };

    //Remove this device from any active subscriptions and cancel its timer, clear data
    private void removeDevice(BluetoothDevice device) {
        mRegisteredDevices.remove(device);
        mWifiInfoProvider.removeDevice(device.getAddress());

        String macAddress = device.getAddress();
        Timer notificationTimer = mDeviceNotificationTaskMap.get(macAddress);
        if (notificationTimer != null) {
            notificationTimer.cancel();
            notificationTimer.purge();
        }
        mDeviceNotificationTaskMap.remove(macAddress);
    }

    //Remove all devices from subscriptions and cancel their timers, clear data
    private void clearDevices() {
        for (Timer timer : mDeviceNotificationTaskMap.values()) {
            timer.cancel();
            timer.purge();
        }
        mDeviceNotificationTaskMap.clear();
        mRegisteredDevices.clear();
        mWifiInfoProvider.clearDevice();
    }

    @Override
    public String getName() {
        return "Bluetooth";
    }

    // 将 text 按照 size 切割成 List<byte[]>
    public static List<byte[]> split(String text, int size) {
        if (text == null)
            return null;
        byte[] bytes = text.getBytes(CHARSET);
        List<byte[]> ret = new ArrayList<>((bytes.length + size - 1) / size);
        for (int start = 0; start < bytes.length; start += size) {
            ret.add(Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + size)));
        }
        if (ret.size() <= 0) {
            Log.w(TAG, "WiFi 信息可能过短，切割结果 ArrayList size <= 0");
        }
        return ret;
    }
}
