// Stand-in for React Native's ReactApplicationContext: the application's context, the JS event emitter
// (whoever plays the JS side sets it), the current activity and the activity event listeners.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
    private final CopyOnWriteArrayList<ActivityEventListener> mActivityEventListeners =
            new CopyOnWriteArrayList<>();
    private RCTDeviceEventEmitter mEventEmitter;
    private Activity mCurrentActivity;

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }

    public void setEventEmitter(RCTDeviceEventEmitter eventEmitter) {
        mEventEmitter = eventEmitter;
    }

    /**
     * Casts the one emitter given to setEventEmitter, unlike React Native, which serves any JS
     * module interface; another interface throws ClassCastException here, and null comes back
     * before setEventEmitter.
     */
    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(mEventEmitter);
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.add(listener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : mActivityEventListeners) {
            try {
                listener.onActivityResult(activity, requestCode, resultCode, data);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
