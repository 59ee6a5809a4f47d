/*
 * Exposes the Alibaba cloud push service to React Native script under the module name
 * "PushClient". Script can bind the device to an account, unbind it, or read the device id, and
 * each result comes back through a Promise. The constructor stores the React context in a static
 * field, which other Java code reads through getContext.
 */
package com.telbelix;

import android.util.Log;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class pushClientModule extends ReactContextBaseJavaModule {

    /**
     * Static, so it holds the context of whichever module instance was constructed last, and it
     * stays null until one is built.
     */
    private static ReactApplicationContext context;
    public pushClientModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context= reactContext;
    }

    @Override
    public String getName() {
        // Script reaches this module through this exact name, so renaming it breaks every caller.
        return "PushClient";
    }


    @ReactMethod
    public void bindAccount(String accountStr,Promise promise){
        // The callback arrives asynchronously; each branch settles the promise exactly once, and a
        // rejection carries the code and the message joined by a space.
        PushServiceFactory.getCloudPushService().bindAccount(accountStr, new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                Log.d("jytest","bindAccount success");
                promise.resolve("bindAccount success");
            }
            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Log.d("jytest","init cloudchannel failed -- errorcode:"+errorCode+" -- errorMessage:"+errorMessage);
                promise.reject(errorCode+" "+ errorMessage);
            }
        });
    }

    @ReactMethod
    public void unbindAccount(Promise promise){
        // Takes no account argument and settles the promise the same way bindAccount does.
        PushServiceFactory.getCloudPushService().unbindAccount(new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                Log.d("jytest","unBindAccount success");
                promise.resolve("unBindAccount success");
            }
            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Log.d("jytest","init cloudchannel failed -- errorcode:"+errorCode+" -- errorMessage:"+errorMessage);
                promise.reject(errorCode+" "+ errorMessage);
            }
        });
    }

    @ReactMethod
    public String getDeviceId(Promise promise){
        // The service is queried twice: the promise gets the first value and the Java return value
        // gets the second.
        promise.resolve(PushServiceFactory.getCloudPushService().getDeviceId());
        return PushServiceFactory.getCloudPushService().getDeviceId();
    }


    public static ReactApplicationContext getContext(){
        return context;
    }



}
