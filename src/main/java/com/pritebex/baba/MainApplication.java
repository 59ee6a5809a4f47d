/*
 * Serves as the React Native application, whose host supplies two packages: MessagePackage and an
 * inline one that creates eight native modules for each context.
 */
package com.pritebex.baba;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.pritebex.baba.bluetooth.BluetoothModule;
import com.pritebex.baba.follow.FollowModule;
import com.pritebex.baba.media.AudioManagerModule;
import com.pritebex.baba.umeng.UmengModule;
import com.pritebex.baba.util.LogModule;
import com.pritebex.baba.xiuxiu.XiuxiuModule;
import com.pritebex.message.MessagePackage;
import com.pritebex.updateapp.UpdateModule;
import com.telbelix.pushClientModule;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    /**
     * Created once with the application; getReactNativeHost returns this same host every time.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            // Order matters to callers that key modules by name: when names clash, a module
            // created later replaces an earlier one.
            return Arrays.asList(new MessagePackage(), new ReactPackage() {
                @Override
                public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
                    // A new set of modules is created on every call, all bound to the given
                    // context.
                    return Arrays.<NativeModule>asList(
                            new LogModule(reactContext),
                            new UmengModule(reactContext),
                            new AudioManagerModule(reactContext),
                            new UpdateModule(reactContext),
                            new pushClientModule(reactContext),
                            new XiuxiuModule(reactContext),
                            new BluetoothModule(reactContext),
                            new FollowModule(reactContext));
                }
            });
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
