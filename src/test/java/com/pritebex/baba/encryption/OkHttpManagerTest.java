/*
 * Runs OkHttpManager's blocking request methods against a MockWebServer, collecting each onSuccess
 * status code or onFailure exception in heard. The success case checks that every method returns
 * the response body and sends the expected content type, query or body size; the failure case
 * checks that an HTTP error status or a missing upload file reaches onFailure and then either
 * throws or yields null. The client's connect timeout is read through reflection.
 */
package com.pritebex.baba.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OkHttpManagerTest {
    private final MockWebServer server = new MockWebServer();
    private final OkHttpManager manager = OkHttpManager.getOkHttpManager();
    private final List<Object> heard = new ArrayList<>();
    private final OkHttpManager.HttpRequestCallBack callBack = new OkHttpManager.HttpRequestCallBack() {
        @Override
        public void onSuccess(Response response) {
            heard.add(response.code());
        }

        @Override
        public void onFailure(Exception e) {
            heard.add(e);
        }
    };

    @After
    public void shutDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void successfulCallsReturnTheBodyAfterOnSuccess() throws Exception {
        for (int i = 0; i < 4; i++) {
            // Responses are served in the order queued, so body0 to body3 match the four calls
            // below; takeRequest likewise returns the requests in the order sent.
            server.enqueue(new MockResponse().setBody("body" + i));
        }
        String url = server.url("/api").toString();
        File file = File.createTempFile("upload", ".bin");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        assertEquals("body0", manager.postSubmitString("{\"a\":1}", url, callBack));
        assertEquals("body1", manager.postSubmitBytes(new byte[] {9}, url, callBack));
        // The value "x y" is sent as query parameter q and reaches the server form-encoded as
        // q=x+y.
        assertEquals("body2", manager.getSubmitString("x y", "q", url, callBack));
        assertEquals("body3", manager.uploadFile(file, url, callBack));
        RecordedRequest request = server.takeRequest();
        assertEquals("{\"a\":1}", request.getBody().readUtf8());
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        assertEquals("application/octet-stream", server.takeRequest().getHeader("Content-Type"));
        assertEquals("/api?q=x+y", server.takeRequest().getPath());
        // The uploaded body is exactly the three bytes written to the temp file.
        assertEquals(3, server.takeRequest().getBodySize());
        assertEquals(List.of(200, 200, 200, 200), heard);
    }

    @Test
    public void connectTimeoutIsSixSeconds() throws Exception {
        Method client = OkHttpManager.class.getDeclaredMethod("getOkHttpClient");
        // getOkHttpClient is private, so setAccessible is needed before invoking it.
        client.setAccessible(true);
        assertEquals(6000, ((OkHttpClient) client.invoke(manager)).connectTimeoutMillis());
    }

    @Test
    public void failuresReachOnFailureThenThrowOrReturnNull() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setResponseCode(500));
        String url = server.url("/api").toString();
        try {
            // The 404 reaches onFailure and is then thrown with the message "Client
            // Error&code:404".
            manager.postSubmitString("{}", url, callBack);
            fail();
        } catch (Exception e) {
            assertEquals("Client Error&code:404", e.getMessage());
        }
        // The 500 also reaches onFailure, but this call returns null instead of throwing.
        assertNull(manager.postSubmitBytes(new byte[0], url, callBack));
        // A missing file fails before any request is sent: onFailure gets FileNotFoundException,
        // the call returns null, and the server's request count stays at 2.
        assertNull(manager.uploadFile(new File("/no/such/file"), url, callBack));
        assertEquals(3, heard.size());
        assertTrue(heard.get(2) instanceof FileNotFoundException);
        assertEquals(2, server.getRequestCount());
    }
}
