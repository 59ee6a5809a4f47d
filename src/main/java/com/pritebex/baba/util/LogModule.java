/*
 * Lets JavaScript write messages to the Android info log, with "LogModule" as both the module name
 * and the log tag.
 */
package com.pritebex.baba.util;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class LogModule extends ReactContextBaseJavaModule {
  private static final String TAG = "LogModule";
  public LogModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void log(String message) {
    Log.i(TAG, message);
  }
  @Override
  public String getName() {
    return TAG;
  }
}
