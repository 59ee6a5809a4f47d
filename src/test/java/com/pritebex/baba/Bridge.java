/*
 * Gives tests a React context around the Robolectric application, with a resumed activity, its
 * native modules by name and a record of emitted JS events.
 */
package com.pritebex.baba;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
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
    /**
     * Kept in creation order; a later module with the same name replaces an earlier one.
     */
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();
    public final List<Object[]> events = Collections.synchronizedList(new ArrayList<Object[]>());

    public Bridge() {
        Application app = RuntimeEnvironment.getApplication();
        context = new ReactApplicationContext(app);
        // Events may be emitted from other threads, so the list is synchronized.
        context.setEventEmitter((name, data) -> events.add(new Object[] {name, data}));
        context.onHostResume(activity);
        for (NativeModule module : ((ReactApplication) app).getReactNativeHost().createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T module(String name) {
        // Null for an unknown name; a wrong T fails with ClassCastException where the caller
        // assigns the result.
        return (T) modules.get(name);
    }

    /** The data of the events emitted under this name, in order. */
    public List<Object> events(String name) {
        List<Object> list = new ArrayList<>();
        // Iteration holds the list's lock so events added meanwhile wait instead of breaking it.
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
