/*
 * Drives the app's native modules from a text script under Robolectric, standing in for both
 * JavaScript and the device. The one test wraps the manifest's application in a React context,
 * collects every module from its host by name, then hands each script line to runLine and idles
 * the main looper afterwards. runLine either sets device state (permissions, storage, Wi-Fi,
 * Bluetooth, microphone, pushes, a GATT central) or reaches call, which invokes a @ReactMethod by
 * reflection with arguments built by argument. All output, from events and results to GATT
 * responses and notifications, goes through print, one line at a time.
 */
package com.pritebex.baba.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays React Native's part, and the device's: starts the application from the manifest, takes the
 * modules of MainApplication's packages and runs the calls file given by -Dcalls, one call a line.
 * Run: mvn -q test -Dtest=HostExample -Dcalls=examples/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostExample.ShadowGattServer.class)
public class HostExample {
    /**
     * CONFIG is the descriptor that central writes for subscribe and unsubscribe and reads for
     * read; WIFI_INFO and WIFI_SERVICE name the characteristic, and the service holding it, that
     * read asks the real server for.
     */
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID WIFI_INFO = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
    private static final UUID WIFI_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

    /** The GATT server as the Bluetooth stack runs it: keeps the values that it notifies. */
    @Implements(BluetoothGattServer.class)
    public static class ShadowGattServer extends ShadowBluetoothGattServer {
        /**
         * Values from notifyCharacteristicChanged, oldest first; synchronized because modules may
         * notify from their own threads while wait drains the list on the test thread.
         */
        public static final List<String> NOTIFIED = Collections.synchronizedList(new ArrayList<String>());
        /**
         * The most recent server to get a callback; central acts on it, so a module must have
         * opened its GATT server before any central line runs.
         */
        public static ShadowGattServer opened;
        /**
         * The real BluetoothGattServer behind this shadow, used to look up the services the module
         * added to it.
         */
        @RealObject public BluetoothGattServer realServer;

        /**
         * Records this server when its callback is set, so central can later reach both the server
         * and the callback.
         */
        @Override
        public void setGattServerCallback(BluetoothGattServerCallback callback) {
            super.setGattServerCallback(callback);
            opened = this;
        }

        /**
         * Keeps the value as UTF-8 text instead of sending it, and reports the notification as
         * sent so the module carries on as if a central got it.
         */
        @Implementation
        protected boolean notifyCharacteristicChanged(BluetoothDevice device,
                BluetoothGattCharacteristic characteristic, boolean confirm) {
            NOTIFIED.add(new String(characteristic.getValue(), StandardCharsets.UTF_8));
            return true;
        }
    }

    private Application app;
    private ReactApplicationContext context;
    private Activity activity;
    private final Map<String, NativeModule> modules = new HashMap<>();
    /**
     * Counter for the request ids that central passes to the callback; it only grows, so every
     * request in a run gets a distinct id.
     */
    private int requestId;

    /**
     * Synchronized so that lines printed from background threads come out whole and one at a time.
     */
    static synchronized void print(String line) {
        System.out.println(line);
    }

    @Test
    public void run() throws Exception {
        // Sends Android log output to stdout alongside the printed lines.
        ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        context = new ReactApplicationContext(app);
        // Each JS event a module emits is printed with its name and data instead of reaching
        // JavaScript.
        context.setEventEmitter((name, data) -> print("event " + name + " " + data));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Resuming the host makes this activity the context's current one for modules that ask for
        // it.
        context.onHostResume(activity);
        // Modules are keyed by getName; if two share a name, the later one replaces the earlier in
        // the map.
        for (NativeModule module : ((ReactApplication) app).getReactNativeHost().createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
        // The speaker: a WAV file plays for as long as its samples last, any other sound for 200 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File wav = new File(app.getFilesDir(), "Mod.wav");
            // Only a source built from Mod.wav in the files directory counts as the WAV; anything
            // else gets the fixed duration.
            boolean isWav = source.equals(DataSource.toDataSource(app, Uri.fromFile(wav)));
            // Duration in ms: skip the 44-byte header, then 32 bytes a millisecond as 16 kHz
            // 16-bit mono gives, so a 96044-byte file plays 3000 ms; the second argument is a
            // preparation delay of none.
            return new ShadowMediaPlayer.MediaInfo(isWav ? (int) ((wav.length() - 44) / 32) : 200, 0);
        });
        // Each line that is neither blank nor starts with # is echoed and split at its first
        // whitespace run, so "bluetooth on" gives the command bluetooth and the rest on.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                print("> " + line);
                String[] words = line.split("\\s+", 2);
                runLine(words[0], words.length > 1 ? words[1] : "");
                // Running the main looper's pending work after each line lets posted callbacks and
                // broadcasts finish before the next line acts.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private void runLine(String command, String rest) throws Exception {
        // For an empty rest this is a single empty string, so args[0] is "".
        String[] args = rest.split("\\s+");
        BluetoothManager bluetoothManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        switch (command) {
            case "wait":
                // Advances in 10 ms steps until the given milliseconds are covered, so "wait 25"
                // takes three steps (0, 10, 20) and 30 ms; each step sleeps for real so background
                // threads such as recording progress, moves the main looper's clock to match, and
                // prints any notifications gathered so far.
                for (long waited = 0; waited < Long.parseLong(rest); waited += 10) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                    while (!ShadowGattServer.NOTIFIED.isEmpty()) {
                        print("notified " + ShadowGattServer.NOTIFIED.remove(0));
                    }
                }
                break;
            case "grant":
            case "deny":
                // rest is the full permission name.
                permission(app, rest, command.equals("grant"));
                break;
            case "activityResult":
                // args are the request code and the result code, delivered with no data Intent.
                context.onActivityResult(activity, Integer.parseInt(args[0]), Integer.parseInt(args[1]), null);
                break;
            case "started":
                // Takes the next activity start the app has queued and prints null when there is
                // none, otherwise its action, data, MIME type and flags in hex.
                Intent started = shadowOf(app).getNextStartedActivity();
                print("started " + (started == null ? null : started.getAction() + " " + started.getData() + " "
                        + started.getType() + " flags 0x" + Integer.toHexString(started.getFlags())));
                break;
            case "storage":
                // rest is an Environment storage state string such as mounted or removed.
                ShadowEnvironment.setExternalStorageState(rest);
                break;
            case "push":
                // rest is a JSON object whose entries become string extras of a broadcast limited
                // to this app's package, carrying MessageReceiver's ACTION_RECEIVE action.
                Intent push = new Intent(MessageReceiver.ACTION_RECEIVE).setPackage(app.getPackageName());
                JSONObject extras = new JSONObject(rest);
                for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    push.putExtra(key, extras.getString(key));
                }
                app.sendBroadcast(push);
                break;
            case "wifi":
                // args are the SSID and the frequency in MHz that the Wi-Fi manager then reports
                // as its connection.
                WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
                shadowOf(wifiInfo).setSSID(args[0]);
                shadowOf(wifiInfo).setFrequency(Integer.parseInt(args[1]));
                shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
                break;
            case "microphone":
                microphone(rest);
                break;
            case "bluetooth":
                // "le" only declares the Bluetooth LE feature; any other word than on turns the
                // adapter off, and the state-change broadcast tells registered receivers the new
                // state.
                if (rest.equals("le")) {
                    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
                } else {
                    boolean on = rest.equals("on");
                    shadowOf(bluetoothManager.getAdapter()).setEnabled(on);
                    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
                            on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
                }
                break;
            case "central":
                // args are the central's action and the remote device's address.
                central(bluetoothManager, args[0], bluetoothManager.getAdapter().getRemoteDevice(args[1]));
                break;
            default:
                // Anything else is Module.method followed by its arguments as a JSON array; an
                // empty rest means no arguments.
                call(command, rest.isEmpty() ? new JSONArray() : new JSONArray(rest));
        }
    }

    /** The user's answer to a runtime permission, as both the context and the package manager see it. */
    public static void permission(Application app, String name, boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(name);
        } else {
            shadowOf(app).denyPermissions(name);
        }
        // Robolectric's package manager grants its own package every permission that it requests.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Removing first and re-adding only on grant keeps the name in the list at most once; a
        // denied name is left out so the package manager stops granting it.
        List<String> requested = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        requested.remove(name);
        if (granted) {
            requested.add(name);
        }
        info.requestedPermissions = requested.toArray(new String[0]);
        // The flags are rebuilt to the new length, with every remaining entry marked granted.
        info.requestedPermissionsFlags = new int[requested.size()];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
    }

    /** The microphone hears the WAV file's samples in real time, then silence. */
    private void microphone(String path) throws Exception {
        // The whole file is read up front; position starts at 44 to skip the WAV header.
        final byte[] wav = Files.readAllBytes(Paths.get(path));
        final int[] position = {44};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // Sleeps as long as the bytes last at 32 bytes a millisecond, so a 3200-byte
                    // read takes 100 ms; an interrupt returns 0, which ends a read loop that
                    // treats non-positive counts as the end, as BaseSingEngine's does.
                    Thread.sleep(sizeInBytes / 32);
                } catch (InterruptedException e) {
                    return 0;
                }
                // The whole request is zeroed and then overlaid with what remains of the file, so
                // reads past the end give silence and every read reports the full size.
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
                // count is clamped to 0..sizeInBytes; with 1000 bytes left and 3200 asked, 1000
                // are copied and 2200 zeros remain.
                int count = Math.max(0, Math.min(sizeInBytes, wav.length - position[0]));
                System.arraycopy(wav, position[0], audioData, offsetInBytes, count);
                position[0] += count;
                return sizeInBytes;
            }
        });
    }

    /** A central acting on the GATT server through its callback, as the Bluetooth stack calls it. */
    private void central(BluetoothManager bluetoothManager, String action, BluetoothDevice device) {
        ShadowGattServer server = ShadowGattServer.opened;
        BluetoothGattServerCallback callback = server.getGattServerCallback();
        // A fresh descriptor with CONFIG's UUID stands for the one the central targets in each
        // request.
        BluetoothGattDescriptor config = new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE);
        switch (action) {
            case "connect":
                // The manager lists the device as connected before the callback fires, so a module
                // querying connected GATT devices then finds it.
                shadowOf(bluetoothManager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
                server.notifyConnection(device);
                break;
            case "subscribe":
            case "unsubscribe":
                // Arguments: a new request id, not a prepared write, response needed, offset 0,
                // and the enable or disable notification value.
                callback.onDescriptorWriteRequest(device, ++requestId, config, false, true, 0, action.equals("subscribe")
                        ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                break;
            case "read":
                // Reads the descriptor, then the Wi-Fi info characteristic from the service the
                // module registered; each request gets its own id.
                callback.onDescriptorReadRequest(device, ++requestId, 0, config);
                callback.onCharacteristicReadRequest(device, ++requestId, 0,
                        server.realServer.getService(WIFI_SERVICE).getCharacteristic(WIFI_INFO));
                break;
            case "disconnect":
                shadowOf(bluetoothManager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_DISCONNECTED, device);
                server.notifyDisconnection(device);
                break;
            default:
                throw new IllegalArgumentException("central " + action);
        }
        // Prints every response the module sent for these requests, then clears them so the next
        // central line prints only its own.
        for (byte[] response : server.getResponses()) {
            print("response " + (response == null ? null : Arrays.toString(response)));
        }
        server.clearResponses();
    }

    /** Module.method [args]: a trailing Promise or Callback parameter prints what it receives. */
    private void call(String target, JSONArray args) throws Exception {
        // target must contain a dot; the part before it names the module as keyed in modules.
        String[] names = target.split("\\.");
        NativeModule module = modules.get(names[0]);
        // getMethods returns methods in no set order, so among overloads of one name the first
        // @ReactMethod found is the one called.
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(names[1]) || !method.isAnnotationPresent(ReactMethod.class)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // Parameters past the supplied JSON get null, which argument turns into a printing
                // Promise or Callback when that is the type.
                values[i] = argument(types[i], target, i < args.length() ? args.get(i) : null);
            }
            Object result = method.invoke(module, values);
            if (method.getReturnType() != void.class) {
                // Non-void methods also have their return value printed.
                print("returned " + result);
            }
            return;
        }
        throw new IllegalArgumentException("no method " + target);
    }

    private static Object argument(Class<?> type, final String target, Object value) throws Exception {
        // Promise and Callback ignore the value and print each outcome, prefixed by the target.
        if (type == Promise.class) {
            return new Promise() {
                @Override
                public void resolve(Object result) {
                    print(target + " resolved " + result);
                }

                @Override
                public void reject(String code, String message) {
                    print(target + " rejected " + code + " " + message);
                }

                @Override
                public void reject(String message) {
                    print(target + " rejected " + message);
                }
            };
        } else if (type == Callback.class) {
            return (Callback) results -> print(target + " callback " + Arrays.toString(results));
        } else if (type == ReadableMap.class) {
            WritableNativeMap map = new WritableNativeMap();
            // value must be a JSON object; each of its entries is copied into a native map.
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.get(key));
            }
            return map;
        } else if (type == int.class) {
            // JSON numbers are narrowed, so 2.7 becomes 2.
            return ((Number) value).intValue();
        } else if (type == double.class) {
            return ((Number) value).doubleValue();
        } else if (type == String.class) {
            // JSON null and a missing argument both give null; any other value is stringified, so
            // 5 becomes "5".
            return value == null || value == JSONObject.NULL ? null : value.toString();
        }
        // Other types, booleans and arrays among them, get the parsed JSON value as it is.
        return value;
    }
}
