package com.pritebex.message;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Collections;
import java.util.List;

/**
 * Creates SocketModule and hands out the JS event emitter of the context that it was created with.
 */
public class MessagePackage implements ReactPackage {
    private static ReactApplicationContext sReactContext;

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        sReactContext = reactContext;
        return Collections.<NativeModule>singletonList(new SocketModule(reactContext));
    }

    public static DeviceEventManagerModule.RCTDeviceEventEmitter getMessageModule() {
        return sReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
    }
}
