/*
 * Exercises the follow-reading module through a Bridge, with every media source reporting 200 ms
 * and a scripted AudioRecord source feeding the microphone. Each start passes the text to read and
 * a Results callback; the recording ends on stop or on silence after voice, or is dropped by
 * cancel, and the callback gets a score, "none" when recording is not permitted, or nothing after
 * cancel. Permission is granted or revoked through HostExample, and isCanRecord answers 0 or 1.
 */
package com.pritebex.baba.follow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest.permission;
import android.app.Activity;

import com.example.ssoundlib.SsoundUtils;
import com.pritebex.baba.Bridge;
import com.pritebex.baba.Results;
import com.pritebex.baba.host.HostExample;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class FollowTest {
    private Bridge bridge;
    private FollowModule module;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        bridge = new Bridge();
        module = bridge.module("BBSingSoundManager");
        // the engine is made on a thread of its own, after the offline source is extracted
        while (ShadowLog.getLogsForTag("ZipMD5Manager").isEmpty()) {
            Thread.sleep(20);
        }
        // The log only shows extraction is done, so a fixed extra wait is added before any test
        // touches the engine.
        Thread.sleep(500);
    }

    @Test
    public void isCanRecordAndTheActivityResultAnswerFromThePermission() {
        Results results = new Results();
        recordAudio(false);
        module.isCanRecord(results);
        recordAudio(true);
        bridge.context.onActivityResult(bridge.activity, 1, Activity.RESULT_OK, null);
        module.isCanRecord(results);
        // The first isCanRecord answers 0; the activity result with request code 1, now that
        // permission is granted, answers 1, and a later isCanRecord answers 1 directly.
        assertEquals(Arrays.asList("[0]", "[1]", "[1]"), results.received);
    }

    @Test
    public void nothingPendingOrNoEngineYetMeansNothingToDo() {
        // With no pending request the activity result must do nothing, and an engine that was
        // never made must accept stop and start without throwing.
        module.onActivityResult(bridge.activity, 1, Activity.RESULT_OK, null);
        SsoundUtils notReady = new SsoundUtils(bridge.context, "key", "id");
        notReady.stop();
        notReady.start();
    }

    @Test
    public void stopScoresTheRecordingAndSavesIt() throws Exception {
        recordAudio(true);
        // Voice never ends and each read takes 5 ms, so only the explicit stop ends this
        // recording.
        microphone(Integer.MAX_VALUE, 5);
        Results results = start("I like to read");
        Thread.sleep(300);
        module.stop();
        assertEquals(Arrays.asList("[100.0]"), await(results));
        // Stopping saves exactly one file in record_temp under the app files directory.
        assertEquals(1, new File(bridge.context.getFilesDir(), "record_temp").list().length);
    }

    @Test
    public void voiceActivityEndsTheRecordingAndTextIsScoredByWordOrCharacter() throws Exception {
        recordAudio(true);
        // 16000 * 12 / 10 = 19200 loud samples, then silence; the silence ends each recording
        // without a stop call.
        microphone(16000 * 12 / 10, 0);
        assertEquals(Arrays.asList("[75.0]"), await(start("I like to read")));
        microphone(16000 * 12 / 10, 0);
        // The same voice scores 75.0 on the four English words and 80.0 on the five Chinese
        // characters, as text is counted by words or by characters.
        assertEquals(Arrays.asList("[80.0]"), await(start("我喜欢读书")));
        microphone(0, 0);
        // With no voice at all the score is 0.0.
        assertEquals(Arrays.asList("[0.0]"), await(start("I like to read")));
    }

    @Test
    public void withoutPermissionNoneAndCancelGivesNoAnswer() throws Exception {
        recordAudio(false);
        // Without permission, start answers "[none]" at once, before any wait.
        assertEquals(Arrays.asList("[none]"), start("I like to read").received);
        recordAudio(true);
        microphone(Integer.MAX_VALUE, 5);
        Results results = start("I like to read");
        Thread.sleep(200);
        module.cancel();
        Thread.sleep(500);
        // After cancel, 500 ms pass with no answer at all.
        assertEquals(Collections.emptyList(), results.received);
    }

    private static void recordAudio(boolean granted) {
        HostExample.permission(RuntimeEnvironment.getApplication(), permission.RECORD_AUDIO, granted);
    }

    private Results start(String text) {
        Results results = new Results();
        module.start(text, "book-1", 0, results);
        return results;
    }

    private static List<String> await(Results results) throws InterruptedException {
        // Polls every 10 ms for at most 500 rounds, about 5 s, and returns whatever has arrived,
        // which may be empty.
        for (int i = 0; i < 500 && results.received.isEmpty(); i++) {
            Thread.sleep(10);
        }
        return results.received;
    }

    /** The microphone hears a loud tone for so many samples, then silence; each 100 ms read takes pace ms. */
    private static void microphone(final int voiceSamples, final int pace) {
        // The sample counter lives in a one-element array so the anonymous source can advance it;
        // it keeps counting across reads, so voiceSamples is measured from the start of recording.
        final int[] heard = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                try {
                    Thread.sleep(pace);
                } catch (InterruptedException e) {
                    // An interrupted read reports 0 bytes.
                    return 0;
                }
                for (int i = 0; i < size / 2; i++, heard[0]++) {
                    // Each loud sample is 8000 * sin(n / 8); from voiceSamples on, every sample is
                    // 0.
                    short sample = heard[0] < voiceSamples ? (short) (8000 * Math.sin(heard[0] / 8.0)) : 0;
                    // Samples are stored as 16-bit little-endian, low byte first, then the high
                    // byte.
                    data[offset + 2 * i] = (byte) sample;
                    data[offset + 2 * i + 1] = (byte) (sample >> 8);
                }
                return size;
            }
        });
    }
}
