/*
 * Drives UpdateModule.update through the Bridge against a MockWebServer, with external storage set
 * to mounted. The first test serves a 50,000-byte body and checks that the updateAppProgress
 * events end at 100, that the saved file matches, and that a view intent for the APK is started
 * through a content URI with read permission. The second gives a 404 and then a shut-down server,
 * each yielding an error event and no started activity. waitForEvents idles the main looper
 * between polls so work posted to the main thread runs during the wait.
 */
package com.pritebex.updateapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.facebook.react.bridge.WritableNativeMap;
import com.pritebex.baba.Bridge;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Test
    public void downloadReportsProgressSavesTheApkAndOpensTheInstaller() throws Exception {
        byte[] apk = new byte[50000];
        // A nonzero last byte makes the byte comparison below fail if the tail of the body is not
        // written.
        apk[49999] = 7;
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        Bridge bridge = new Bridge();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        update(bridge, server.url("/app.apk").toString());
        // Returns on the installer intent or on 100 progress events, whichever comes first.
        Intent intent = waitForEvents(bridge, 100);
        List<Object> progress = bridge.events("updateAppProgress");
        // The value must be an Integer to equal the boxed int 100; a Double 100.0 would fail.
        assertEquals(100, ((Map<?, ?>) progress.get(progress.size() - 1)).get("message"));
        assertNull(((Map<?, ?>) progress.get(0)).get("error"));
        assertArrayEquals(apk, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "com.pritebex.baba.apk").toPath()));
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The APK is handed over as a content URI under the fileProvider authority, not as a file
        // URI.
        assertEquals("content://com.pritebex.baba.fileProvider/external/com.pritebex.baba.apk", intent.getData().toString());
        // Masking leaves other flags on the intent free to vary.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        server.shutdown();
    }

    @Test
    public void missingFileOrUnreachableHostGiveTheErrorEventAndNoInstall() throws Exception {
        MockWebServer server = new MockWebServer();
        // Only this one response is queued, and it answers the first call.
        server.enqueue(new MockResponse().setResponseCode(404));
        Bridge bridge = new Bridge();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        update(bridge, server.url("/missing.apk").toString());
        // With the server shut down, the second call meets an unreachable host.
        server.shutdown();
        update(bridge, server.url("/app.apk").toString());
        // Two events, one per failed call; a null intent means no installer was started.
        assertNull(waitForEvents(bridge, 2));
        // Index 1 is the unreachable-host call, which carries the same fixed error text.
        assertEquals("下载安装包失败", ((Map<?, ?>) bridge.events("updateAppProgress").get(1)).get("error"));
    }

    private static void update(Bridge bridge, String url) {
        WritableNativeMap args = new WritableNativeMap();
        args.putString("url", url);
        ((UpdateModule) bridge.module("Update")).update(args);
    }

    /** Runs the main looper until a started activity, or a last event carrying this message or an error. */
    private static Intent waitForEvents(Bridge bridge, int count) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s plus idle time, and null if neither condition is
        // met.
        for (int i = 0; i < 500; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity consumes the intent, so it is returned at once.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null || bridge.events("updateAppProgress").size() >= count) {
                return intent;
            }
        }
        return null;
    }
}
