/*
 * Exposes one JavaScript-callable method, under the module name UmengModule, that records a
 * "Banner" event in Umeng analytics with the given id as its BannerId attribute.
 */
package com.pritebex.baba.umeng;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class UmengModule extends ReactContextBaseJavaModule {
  public UmengModule(ReactApplicationContext reactContext){
    super(reactContext);
  }

  @Override
  public String getName() {
    return "UmengModule";
  }

  @ReactMethod
  public void statisticsAction(String inBannerId) {
    HashMap<String, String> map = new HashMap<>();
    map.put("BannerId", inBannerId);
    MobclickAgent.onEvent(getReactApplicationContext(), "Banner", map);
  }
}
