/*
 * Checks the push client and statistics modules through a Bridge: answers to binding and unbinding
 * an account, a device id that stays the same across calls, and receiver broadcasts that become JS
 * events or log lines depending on their type extra. Each broadcast is delivered by idling the
 * main looper before its effect is checked.
 */
package com.pritebex.baba.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.pritebex.baba.Bridge;
import com.pritebex.baba.Results;
import com.pritebex.baba.umeng.UmengModule;
import com.telbelix.pushClientModule;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void accountIsBoundAndUnboundAndTheDeviceIdKept() {
        pushClientModule push = new Bridge().module("PushClient");
        Results results = new Results();
        push.bindAccount("parent-1", results);
        // An empty account is rejected with code 1001 instead of being bound.
        push.bindAccount("", results);
        push.unbindAccount(results);
        // getDeviceId both returns the id and resolves it, and a second call resolves the same id.
        String id = push.getDeviceId(results);
        push.getDeviceId(results);
        assertEquals(Arrays.asList("resolve bindAccount success", "reject 1001 account is empty",
                "resolve unBindAccount success", "resolve " + id, "resolve " + id), results.received);
    }

    @Test
    public void pushedNotificationAndMessageBecomeJsEvents() {
        Bridge bridge = new Bridge();
        broadcast(bridge, new Intent().putExtra("type", "notification").putExtra("title", "T")
                .putExtra("summary", "S").putExtra("extraMap", "{\"k\":\"v\"}"));
        broadcast(bridge, new Intent().putExtra("type", "message").putExtra("messageId", "m1")
                .putExtra("appId", "a1").putExtra("title", "T2").putExtra("content", "C"));
        // A removed message produces no event, only a log line under the receiver's tag that
        // contains its message id.
        broadcast(bridge, new Intent().putExtra("type", "removed").putExtra("messageId", "m2"));
        assertEquals("[{notifyTitle=T, notifyContent=S}]", bridge.events("onNotification").toString());
        assertEquals("[{messageId=m1, appId=a1, title=T2, content=C}]", bridge.events("receivedMessage").toString());
        assertTrue(ShadowLog.getLogsForTag(MyMessageReceiver.REC_TAG).stream().anyMatch(log -> log.msg.contains("m2")));
    }

    @Test
    public void bannerStatisticIsLogged() {
        ((UmengModule) new Bridge().module("UmengModule")).statisticsAction("7");
        // The statistic is logged under the MobclickAgent tag as an onEvent for Banner with
        // BannerId set to the given value.
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream().anyMatch(log -> log.msg.equals("onEvent Banner {BannerId=7}")));
    }

    private static void broadcast(Bridge bridge, Intent intent) {
        // The intent carries the receiver action and the app's package so it reaches the app's
        // receiver; idling the main looper delivers it before the assertions.
        intent.setAction(MessageReceiver.ACTION_RECEIVE).setPackage(bridge.context.getPackageName());
        bridge.context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
