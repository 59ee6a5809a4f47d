/*
 * Builds a fresh Bridge in each test and checks modules through it: the registered module names in
 * key order, that the log module writes under its own tag, and how the audio module moves the
 * music stream volume between a raised level and the value it read before. Robolectric supplies
 * the audio service and the log capture.
 */
package com.pritebex.baba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.pritebex.baba.media.AudioManagerModule;
import com.pritebex.baba.util.LogModule;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void packagesCreateTheNineModules() {
        Bridge bridge = new Bridge();
        // The list comparison is ordered, so the bridge's module map must yield its keys in
        // exactly this sequence, not merely contain them.
        assertEquals(Arrays.asList("SocketModule", "LogModule", "UmengModule", "AudioManager", "Update",
                "PushClient", "Xiuxiu", "Bluetooth", "BBSingSoundManager"), Arrays.asList(bridge.modules.keySet().toArray()));
    }

    @Test
    public void logWritesTheMessageUnderTagLogModule() {
        Bridge bridge = new Bridge();
        ((LogModule) bridge.module("LogModule")).log("hello");
        assertTrue(ShadowLog.getLogsForTag("LogModule").stream().anyMatch(log -> log.msg.equals("hello")));
    }

    @Test
    public void volumeIsOnlyRaisedAndRestoredToTheValueReadBeforeTheLastSet() {
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        AudioManagerModule module = new Bridge().module("AudioManager");
        module.setMaxVolume();
        // The raised level is three quarters of the stream maximum, truncated: a maximum of 15
        // would give (int) 11.25 = 11.
        assertEquals((int) (max * 0.75), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        module.restoreVolume();
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A request for 0.2 leaves the stream at 5, so this call does not lower the volume below
        // what was set.
        module.setVolume(0.2);
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
