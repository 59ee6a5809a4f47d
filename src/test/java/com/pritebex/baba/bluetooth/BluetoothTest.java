/*
 * Drives the Bluetooth module through a Bridge against Robolectric's adapter, manager and
 * advertiser shadows plus ShadowGattServer, whose static NOTIFIED list and opened server record
 * what the module's GATT server sends and answers. Tests enable and query the adapter, read the
 * support map that is both returned and emitted as BLUETOOTH_CONFIG_CHANGED, and play a central
 * that connects, writes the notification descriptor and disconnects while the Wi-Fi text arrives
 * in timed slices. The static helper that cuts text into byte slices is checked on its own.
 */
package com.pritebex.baba.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;

import com.pritebex.baba.Bridge;
import com.pritebex.baba.Results;
import com.pritebex.baba.host.HostExample.ShadowGattServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGattServer.class)
public class BluetoothTest {
    /**
     * The text served to a subscribed central; its 33 UTF-8 bytes split at 17 into
     * "xiuxiu:wifi{ssid:" (17 bytes) and "home password:1}" (16 bytes).
     */
    private static final String WIFI = "xiuxiu:wifi{ssid:home password:1}";
    /**
     * The descriptor that write() targets, so the value written there switches notifications on or
     * off.
     */
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID WIFI_INFO = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");

    private Bridge bridge;
    private BluetoothModule module;
    private BluetoothManager manager;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        // The shadow's fields are static and outlive a test, so they are reset before each Bridge
        // is built; the start test relies on opened being null until the module opens a server.
        ShadowGattServer.NOTIFIED.clear();
        ShadowGattServer.opened = null;
        bridge = new Bridge();
        module = bridge.module("Bluetooth");
        manager = (BluetoothManager) bridge.context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
        // Declares BLE support on the package manager; without it checkBluetoothSupport reports
        // only isBluetoothLeSupported=false.
        shadowOf(bridge.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @Test
    public void isEnabledAndEnableAnswerFromTheAdapterOrTheActivityResult() {
        Results results = new Results();
        module.isEnabled(results);
        module.enable(results);
        // With the adapter off, enable asks the user through ACTION_REQUEST_ENABLE, started for a
        // result on the bridge activity.
        Intent request = shadowOf(bridge.activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Request code 1 with RESULT_OK answers the pending enable with resolve true; the next
        // enable is answered by RESULT_CANCELED with the 1001 rejection.
        bridge.context.onActivityResult(bridge.activity, 1, Activity.RESULT_OK, null);
        module.enable(results);
        bridge.context.onActivityResult(bridge.activity, 1, Activity.RESULT_CANCELED, null);
        // Resuming with a null activity leaves no current activity, so the following enable
        // rejects at once; after the adapter is turned on, enable resolves true without any
        // request.
        bridge.context.onHostResume(null);
        module.enable(results);
        shadowOf(adapter).setEnabled(true);
        module.enable(results);
        assertEquals(Arrays.asList("[false]", "resolve true",
                "reject 1001 User canceled dialog, resultCode == Activity.RESULT_CANCELED",
                "reject 1001 getCurrentActivity() returned null", "resolve true"), results.received);
    }

    @Test
    public void stopBeforeAnythingAndEveryCallWithoutBluetoothAnswerWithoutCrashing() {
        // Calling stop before any start must not throw.
        module.stop();
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Results results = new Results();
        module.isEnabled(results);
        module.enable(results);
        // Without Bluetooth the support map holds only the LE flag, enable rejects with "Bluetooth
        // is not supported" and isEnabled still answers false; start and stop must not throw.
        assertEquals("{isBluetoothLeSupported=false}", module.checkBluetoothSupport().toString());
        module.start(WIFI);
        module.stop();
        assertEquals(Arrays.asList("[false]", "reject 1001 Bluetooth is not supported"), results.received);
    }

    @Test
    public void checkBluetoothSupportEmitsAndReturnsTheConfig() {
        // A disabled adapter leaves out isPeripheralRoleSupported; it appears only once the
        // adapter is on.
        assertEquals("{isBluetoothLeSupported=true, isBluetoothEnabled=false}", module.checkBluetoothSupport().toString());
        shadowOf(adapter).setEnabled(true);
        Object config = module.checkBluetoothSupport();
        assertEquals("{isBluetoothLeSupported=true, isBluetoothEnabled=true, isPeripheralRoleSupported=true}", config.toString());
        // Index 1 because the first checkBluetoothSupport call emitted index 0; the returned map
        // equals the one emitted.
        assertEquals(config, bridge.events("BLUETOOTH_CONFIG_CHANGED").get(1));
        shadowOf(bridge.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals("{isBluetoothLeSupported=false}", module.checkBluetoothSupport().toString());
    }

    @Test
    public void subscribedCentralGetsTheWifiInfoInSlicesUntilItUnsubscribes() throws Exception {
        shadowOf(adapter).setEnabled(true);
        module.start(WIFI);
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(adapter.getBluetoothLeAdvertiser());
        // Starting with the adapter already on advertises once, carrying only the service UUID.
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        assertEquals(Arrays.asList(ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb")),
                advertiser.getLastAdvertisingData().getServiceUuids());
        BluetoothDevice central = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothGattServerCallback callback = ShadowGattServer.opened.getGattServerCallback();
        BluetoothGattCharacteristic wifiInfo = ShadowGattServer.opened.realServer.getService(SERVICE).getCharacteristic(WIFI_INFO);
        // Both the characteristic and its configuration descriptor require an encrypted link to
        // read or write.
        assertEquals(BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED | BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED,
                wifiInfo.getPermissions());
        assertEquals(BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED | BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED,
                wifiInfo.getDescriptor(CONFIG).getPermissions());
        // The manager shadow must list the central as connected before the connection callback is
        // fired.
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, central);
        ShadowGattServer.opened.notifyConnection(central);
        write(callback, central, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // 700 ms lets the module's timer notify both slices and begin again with the first; only
        // the first three notifications are compared, so the exact count does not matter.
        Thread.sleep(700);
        write(callback, central, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // After the disable write and a short wait the notified list is copied; 400 ms later it
        // must be unchanged, which shows the timer stopped.
        Thread.sleep(50);
        List<String> notified = new ArrayList<>(ShadowGattServer.NOTIFIED);
        assertEquals(Arrays.asList("xiuxiu:wifi{ssid:", "home password:1}", "xiuxiu:wifi{ssid:"), notified.subList(0, 3));
        Thread.sleep(400);
        assertEquals(notified, ShadowGattServer.NOTIFIED);
        // Events 1 to 3 must be two isBluetoothConnected=true maps followed by false; index 0 was
        // emitted before the connection.
        assertEquals("[{isBluetoothConnected=true}, {isBluetoothConnected=true}, {isBluetoothConnected=false}]",
                bridge.events("BLUETOOTH_CONFIG_CHANGED").subList(1, 4).toString());
        // Each write() asks for a response, so the two descriptor writes give two responses.
        assertEquals(2, ShadowGattServer.opened.getResponses().size());
    }

    @Test
    public void disconnectStopsTheTimerAndStopClosesEverything() throws Exception {
        shadowOf(adapter).setEnabled(true);
        module.start(WIFI);
        BluetoothDevice central = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, central);
        write(ShadowGattServer.opened.getGattServerCallback(), central, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // Notifications are running when the disconnect fires; the unchanged count 400 ms later
        // shows the disconnect ended the timer.
        Thread.sleep(300);
        ShadowGattServer.opened.notifyDisconnection(central);
        Thread.sleep(50);
        int count = ShadowGattServer.NOTIFIED.size();
        Thread.sleep(400);
        assertEquals(count, ShadowGattServer.NOTIFIED.size());
        assertEquals("{isBluetoothConnected=false}", last(bridge.events("BLUETOOTH_CONFIG_CHANGED")).toString());
        module.stop();
        // stop closes the server the module opened.
        assertTrue(ShadowGattServer.opened.isClosed());
    }

    @Test
    public void startEnablesBluetoothAndTheStateBroadcastStartsAndStopsTheServer() {
        // Starting with the adapter off turns the adapter on but opens no server until STATE_ON
        // arrives.
        module.start(WIFI);
        assertTrue(adapter.isEnabled());
        assertNull(ShadowGattServer.opened);
        broadcast(BluetoothAdapter.STATE_ON);
        // STATE_ON opens the server and starts one advertisement; STATE_OFF then closes it and
        // emits isBluetoothEnabled=false.
        assertNotNull(ShadowGattServer.opened.getGattServerCallback());
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        broadcast(BluetoothAdapter.STATE_OFF);
        assertTrue(ShadowGattServer.opened.isClosed());
        assertEquals("{isBluetoothEnabled=false}", last(bridge.events("BLUETOOTH_CONFIG_CHANGED")).toString());
    }

    @Test
    public void splitCutsUtf8TextIn17ByteSlices() {
        // "0123456789abcdefé!" is 19 UTF-8 bytes (16 ASCII, 2 for é, 1 for !), cut into 17 + 2;
        // the first slice ends inside é, so only its first 16 bytes are decoded as text.
        List<byte[]> slices = BluetoothModule.split("0123456789abcdefé!", 17);
        assertEquals(2, slices.size());
        assertEquals("0123456789abcdef", new String(slices.get(0), 0, 16, StandardCharsets.UTF_8));
        assertEquals(2, slices.get(1).length);
        // Empty text gives an empty list, while null gives null.
        assertEquals(0, BluetoothModule.split("", 17).size());
        assertNull(BluetoothModule.split(null, 17));
    }

    private void broadcast(int state) {
        bridge.context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // sendBroadcast only queues delivery; idling the main looper runs the module's receiver
        // before the test checks the effect.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Object last(List<Object> list) {
        return list.get(list.size() - 1);
    }

    private static void write(BluetoothGattServerCallback callback, BluetoothDevice device, byte[] value) {
        // Writes value to the CONFIG descriptor with preparedWrite false, responseNeeded true and
        // offset 0, as a central switching notifications would.
        callback.onDescriptorWriteRequest(device, 1, new BluetoothGattDescriptor(CONFIG, 0), false, true, 0, value);
    }
}
