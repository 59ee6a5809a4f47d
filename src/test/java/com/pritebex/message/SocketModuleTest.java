/*
 * Runs SocketModule against a socket server started with node on a free local port. Each output
 * line from the server, gathered by a reader thread into serverOutput, shows what the module sent,
 * and lines written to its stdin are messages for it to push. The first test walks one session:
 * join with the token, two pushed messages becoming socketMessage events, their confirmRecept
 * replies, then disconnect. The second checks that a malformed URL and a send with no connection
 * are logged rather than thrown.
 */
package com.pritebex.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritebex.baba.Bridge;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SocketModuleTest {
    /**
     * Filled by the reader thread and drained by next(), so the test thread can wait for lines
     * written on the other thread.
     */
    private final BlockingQueue<String> serverOutput = new LinkedBlockingQueue<>();

    @Test
    public void serverMessagesBecomeJsEventsAndAreConfirmedButFactoryReset() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port, and the socket is closed at once so the
        // node server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process server = new ProcessBuilder("node", "stubs/socketserver/server.js", String.valueOf(port))
                .redirectErrorStream(true).start();
        try {
            new Thread(() -> {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
                    for (String line; (line = reader.readLine()) != null; ) {
                        serverOutput.add(line);
                    }
                } catch (Exception e) {
                    // A read failure becomes a line, so the waiting assertion sees it instead of
                    // timing out.
                    serverOutput.add(e.toString());
                }
            }).start();
            // The module connects only after the server reports that it listens.
            assertEquals("listening " + port, next());
            Bridge bridge = new Bridge();
            SocketModule module = bridge.module("SocketModule");
            module.socket("http://127.0.0.1:" + port, "tok");
            assertEquals("join {\"token\":\"tok\"}", next());
            OutputStream input = server.getOutputStream();
            input.write(("{\"roomId\":\"r1\",\"msgId\":\"m1\",\"message\":{\"type\":\"play\",\"n\":[1,2.5]}}\n"
                    + "{\"roomId\":\"r1\",\"msgId\":\"m2\",\"message\":{\"type\":\"factoryReset\"}}\n").getBytes(StandardCharsets.UTF_8));
            input.flush();
            assertEquals("confirmRecept {\"roomId\":\"r1\",\"msgId\":\"m1\"}", next());
            for (int i = 0; i < 500 && bridge.events("socketMessage").size() < 2; i++) {
                Thread.sleep(10);
            }
            // The first message's confirmation arrived without this call; the second one's is read
            // only after it.
            module.sendToServer();
            assertEquals("confirmRecept {\"roomId\":\"r1\",\"msgId\":\"m2\"}", next());
            module.disconnect();
            assertEquals("disconnect", next());
            // Comparing toString output checks the JSON was turned into maps and lists; n=[1, 2.5]
            // also shows the whole number stays 1, not 1.0.
            assertEquals("[{roomId=r1, msgId=m1, message={type=play, n=[1, 2.5]}}, {roomId=r1, msgId=m2, message={type=factoryReset}}]",
                    bridge.events("socketMessage").toString());
        } finally {
            // Kills node even when an assertion fails.
            server.destroy();
        }
    }

    @Test
    public void invalidUrlAndSendWhileNotConnectedAreOnlyLogged() {
        SocketModule module = new Bridge().module("SocketModule");
        // The unclosed IPv6 bracket makes this unparseable as a URI.
        module.socket("http://[bad", "tok");
        module.sendToServer();
        assertTrue(ShadowLog.getLogsForTag("SocketModule").stream().anyMatch(log -> log.msg.equals("Invalid socket server uri")));
        assertTrue(ShadowLog.getLogsForTag("SocketModule").stream().anyMatch(log -> log.msg.equals("attemptSendToServer but not connected")));
    }

    private String next() throws InterruptedException {
        // Gives null after 10 s, so a missing line fails the caller's assertEquals with null as
        // the actual value.
        return serverOutput.poll(10, TimeUnit.SECONDS);
    }
}
