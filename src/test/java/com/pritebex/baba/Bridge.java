package com.pritebex.baba;

import android.app.Activity;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** React Native's part for the tests: the modules of MainApplication's packages, and the JS events. */
public class Bridge {
    public final ReactApplicationContext context;
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();
    public final List<Object[]> events = Collections.synchronizedList(new ArrayList<Object[]>());

    public Bridge() {
        Application app = RuntimeEnvironment.getApplication();
        context = new ReactApplicationContext(app);
        context.setEventEmitter((name, data) -> events.add(new Object[] {name, data}));
        context.onHostResume(activity);
        for (NativeModule module : ((ReactApplication) app).getReactNativeHost().createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
    }

    /** The user's answer to a runtime permission, as the context and the package manager see it. */
    public void permission(String name, boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        if (granted) {
            shadowOf(app).grantPermissions(name);
        } else {
            shadowOf(app).denyPermissions(name);
        }
        // Robolectric's package manager grants its own package every permission that it requests.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        List<String> requested = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        requested.remove(name);
        if (granted) {
            requested.add(name);
        }
        info.requestedPermissions = requested.toArray(new String[0]);
        info.requestedPermissionsFlags = new int[requested.size()];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
    }

    @SuppressWarnings("unchecked")
    public <T> T module(String name) {
        return (T) modules.get(name);
    }

    /** The data of the events emitted under this name, in order. */
    public List<Object> events(String name) {
        List<Object> list = new ArrayList<>();
        synchronized (events) {
            for (Object[] event : events) {
                if (event[0].equals(name)) {
                    list.add(event[1]);
                }
            }
        }
        return list;
    }
}
