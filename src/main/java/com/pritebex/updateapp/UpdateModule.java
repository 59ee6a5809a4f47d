/*
 * Downloads an APK from a URL given by JavaScript and opens the system installer on it. update
 * stores the URL in apkurl and starts downAPK. downAPK uses FinalHttp to save the file under a
 * fixed name in external storage, emitting updateAppProgress events that carry either an error
 * text or a percentage. On success, installAPK launches an ACTION_VIEW intent for the package. It
 * uses a FileProvider URI on Android 7.0 and later, and a file URI before that.
 */
package com.pritebex.updateapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

public class UpdateModule extends ReactContextBaseJavaModule {

    /**
     * Set by update just before downAPK reads it.
     */
    private String apkurl;
    private static String TAG = "UpdateModule";
    private ReactApplicationContext mReactContext;

    public UpdateModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
    }

    @Override
    public String getName() {
        return "Update";
    }

    @ReactMethod
    public void update(ReadableMap url) {
        // The map must hold a string under url.
        apkurl = url.getString("url");
        downAPK();
    }


    private void downAPK() {
        // Without mounted external storage nothing is downloaded and no event is sent.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            FinalHttp fh = new FinalHttp();
            // The target is a fixed file name at the root of external storage.
            fh.download(
                    apkurl,
                    Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/com.pritebex.baba.apk",
                    new AjaxCallBack<File>() {

                        @Override
                        public void onFailure(Throwable t, int errorNo,
                                              String strMsg) {
                            Log.i(TAG, "下载安装包失败: " + t.getMessage());
                            WritableMap onprogress = Arguments.createMap();
                            // Failure events carry a fixed message in error, so JS tells them
                            // apart from progress events, where error is null.
                            onprogress.putString("error", "下载安装包失败");
                            mReactContext
                                .getJSModule(
                                    DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("updateAppProgress", onprogress);
                            t.printStackTrace();
                            super.onFailure(t, errorNo, strMsg);
                        }

                        @Override
                        public void onLoading(long count, long current) {
                            super.onLoading(count, current);
                            // Bytes received times 100 over total: 512 of 2048 gives 25.
                            // Multiplying first keeps whole percentages, and long arithmetic keeps
                            // the product from overflowing before the int cast.
                            int progress = (int) (current * 100 / count);
                            WritableMap onprogress = Arguments.createMap();
                            onprogress.putString("error", null);
                            onprogress.putInt("message", progress);
                            mReactContext
                                .getJSModule(
                                    DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("updateAppProgress", onprogress);
                        }

                        @Override
                        public void onSuccess(File t) {
                            super.onSuccess(t);
                            Log.i(TAG, "下载成功: " + t.getAbsolutePath());
                            // Installation starts as soon as the file is saved.
                            installAPK(t);

                        }

                    });

        }
    }


    private void installAPK(File file) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {  //针对7.0
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // From Android 7.0 a file URI may not be handed to another app, so the file goes
                // through this FileProvider authority and read permission is granted on the
                // intent.
                Uri uri = FileProvider.getUriForFile(mReactContext, "com.pritebex.baba.fileProvider", file);
                // The intent is started from the application context, not an Activity, which
                // requires NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                mReactContext.startActivity(intent);
            } else {
                // Before 7.0 the current Activity starts the installer; if there is none, only a
                // log line is written.
                Activity context = getCurrentActivity();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                if (context != null) {
                    context.startActivity(intent);
                } else {
                    Log.i(TAG, "当前 Activity 为 null");
                }
            }
        } catch (Exception e) {
            // Any failure, such as an authority with no matching provider, is rethrown to the
            // caller, here the download's onSuccess callback.
            throw new JSApplicationIllegalArgumentException(
                    "Could not open the activity : " + e.getMessage());
        }
    }

}
