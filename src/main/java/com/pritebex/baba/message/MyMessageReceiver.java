/*
 * Receives callbacks from the Alibaba push SDK and passes two of them on to React Native
 * JavaScript. A shown notification becomes an "onNotification" event with its title and summary. A
 * pass-through message becomes a "receivedMessage" event with its id, app id, title and content.
 * The two events take different routes: the first goes through MessagePackage.getMessageModule(),
 * the second through the React context held by pushClientModule. Both must be ready before pushes
 * arrive. The other callbacks only write to the debug log.
 */
package com.pritebex.baba.message;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.pritebex.message.MessagePackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.telbelix.pushClientModule;

import java.util.Map;

public class MyMessageReceiver extends MessageReceiver {
    // 消息接收部分的LOG_TAG
    public static final String REC_TAG = "MPS:MessageReceiver";

    /**
     * JavaScript must listen under this name to get notification payloads; the "receivedMessage"
     * name in onMessage is a separate literal.
     */
    private static final String EVENT_ON_NOTIFICATION = "onNotification";

    @Override
    protected void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
        Log.d(REC_TAG, "onNotification: title: " + title + ", summary: " + summary);
        // extraMap is not forwarded, so JavaScript sees only notifyTitle and notifyContent. Unlike
        // onMessage, any exception from emit is not caught here.
        WritableMap params = Arguments.createMap();
        params.putString("notifyTitle",title);
        params.putString("notifyContent",summary);

        MessagePackage.getMessageModule().emit(EVENT_ON_NOTIFICATION,params);
    }

    @Override
    public void onMessage(Context context, CPushMessage cPushMessage) {
        // Any failure while building the map or reaching the JS module is caught and only logged,
        // so an exception never leaves this callback.
        try {
            WritableMap writableMap = new WritableNativeMap();
            writableMap.putString("messageId", cPushMessage.getMessageId());
            writableMap.putString("appId", cPushMessage.getAppId());
            writableMap.putString("title",cPushMessage.getTitle());
            // 消息主体内容
            writableMap.putString("content", cPushMessage.getContent());
            Log.i("jytest","收到一条推送消息 ： "+cPushMessage.getTitle());
            pushClientModule.getContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("receivedMessage", writableMap);
        }catch (Exception e) {
            Log.i("jytest", e.toString());
        }
    }

    @Override
    protected void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap, int openType, String openActivity, String openUrl) {
        // Log only; nothing from this callback or the ones below reaches JavaScript.
        Log.d(REC_TAG, "onNotificationReceivedInApp: title: " + title + ", summary: " + summary);
    }

    @Override
    protected void onNotificationOpened(Context context, String title, String summary, String extraMap) {
        Log.d(REC_TAG, "onNotificationOpened: title: " + title + ", summary: " + summary + ", extraMap: " + extraMap);

    }

    @Override
    protected void onNotificationRemoved(Context context, String messageId) {
        Log.d(REC_TAG, "onNotification: messageId: " + messageId);
    }

    @Override
    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
        Log.d(REC_TAG, "onNotification: title: " + title + ", summary: " + summary + ", extraMap: " + extraMap);
    }
}
