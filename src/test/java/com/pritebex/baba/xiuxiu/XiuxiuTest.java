/*
 * Checks the Xiuxiu module and its sound encoders: wifiInfo's SSID and 5 GHz flag, genWav writing
 * Mod.wav and answering after a number of plays or never, depending on mode and type, and at the
 * lower level WavFile's header and sample scaling and the sample layout of the new and old
 * modulators. New-format symbols are read back with a single-frequency power sum, old-format
 * symbols by matching stored tones. Media sources report a fixed duration, and idling the main
 * looper advances plays.
 */
package com.pritebex.baba.xiuxiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.facebook.react.bridge.WritableNativeMap;
import com.pritebex.baba.Bridge;
import com.pritebex.baba.Results;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class XiuxiuTest {
    @Test
    public void wifiInfoGivesTheSsidAndWhetherTheBandIs5Ghz() {
        Bridge bridge = new Bridge();
        WifiManager wifiManager = (WifiManager) bridge.context.getSystemService(Context.WIFI_SERVICE);
        Results results = new Results();
        // 5180 counts as 5 GHz; 4900 and 2412 do not, so a frequency just below 5000 is not
        // flagged.
        for (int frequency : new int[] {5180, 4900, 2412}) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID("home");
            shadowOf(info).setFrequency(frequency);
            shadowOf(wifiManager).setConnectionInfo(info);
            ((XiuxiuModule) bridge.module("Xiuxiu")).wifiInfo(results);
        }
        // The SSID is returned with its surrounding quotes.
        assertEquals(Arrays.asList("resolve {ssid=\"home\", is5GBand=true}", "resolve {ssid=\"home\", is5GBand=false}",
                "resolve {ssid=\"home\", is5GBand=false}"), results.received);
    }

    @Test
    public void genWavWritesTheNewFormatAndReplaysUntilStopped() {
        XiuxiuModule module = new Bridge().module("Xiuxiu");
        Results results = genWav(module, "ab", "", "false");
        // Length is a 44-byte header plus 2 bytes per sample × 612 samples per symbol × (2 text
        // bytes + 10): 44 + 14688 = 14732.
        assertEquals(44 + 2 * 612 * (2 + 10), new File(module.reactContext.getFilesDir(), "Mod.wav").length());
        for (int play = 0; play < 3; play++) {
            assertTrue(module.mp.isPlaying());
            // Each play lasts 100 ms, so each idle ends one play; the player is playing again
            // before every idle, as the new mode loops until stopSound.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        module.stopSound();
        // stopSound takes the player to END, and the promise is never answered.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(module.mp).getState());
        assertEquals(Collections.emptyList(), results.received);
    }

    @Test
    public void oldModeResolvesAfterFourPlaysAndBingoAfterOne() {
        XiuxiuModule module = new Bridge().module("Xiuxiu");
        Results results = genWav(module, "ab", "", "true");
        // Old mode uses 416-sample symbols: 2 bytes pad to 3, (3 + 2) * 8 + 8 = 48 symbols, 2 *
        // 416 * 48 + 44 = 39980 bytes.
        assertEquals(44 + 2 * 416 * ((2 + 1 + 2) * 8 + 8), new File(module.reactContext.getFilesDir(), "Mod.wav").length());
        for (int play = 0; play < 4; play++) {
            assertEquals(Collections.emptyList(), results.received);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The promise resolves with 100 only after the fourth 100 ms play.
        assertEquals(Arrays.asList("resolve 100"), results.received);
        Results bingo = genWav(module, "abcd", "bingo", "false");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // With type "bingo" it resolves after one play; "abcd" pads to 6 bytes, giving (6 + 2) * 8
        // + 8 = 72 symbols.
        assertEquals(Arrays.asList("resolve 100"), bingo.received);
        assertEquals(44 + 2 * 416 * ((4 + 2 + 2) * 8 + 8), new File(module.reactContext.getFilesDir(), "Mod.wav").length());
    }

    @Test
    public void genWavRejectsWhenNoPlayerCanBeMade() {
        // A null media info leaves the shadow player unable to play Mod.wav, so genWav rejects
        // instead of resolving.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        WritableNativeMap args = new WritableNativeMap();
        args.putString("text", "ab");
        args.putString("type", "");
        args.putString("oldMode", "false");
        Results results = new Results();
        ((XiuxiuModule) new Bridge().module("Xiuxiu")).genWav(args, results);
        assertEquals(Arrays.asList("reject XiuxiuModule Mod.wav cannot be played"), results.received);
    }

    private static Results genWav(XiuxiuModule module, String text, String type, String oldMode) {
        // Each play of the generated file lasts 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        WritableNativeMap args = new WritableNativeMap();
        args.putString("text", text);
        args.putString("type", type);
        args.putString("oldMode", oldMode);
        Results results = new Results();
        module.genWav(args, results);
        // Runs whatever genWav queued on the main looper before the caller checks the player or
        // the file.
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    @Test
    public void wavHeaderAndSamplesAreLittleEndianPcm() {
        WavFile wavFile = new WavFile();
        assertEquals(AudioComm.ExecStat.OK, wavFile.WavExp(new float[] {1.0f, -0.5f}));
        ByteBuffer wav = ByteBuffer.wrap(wavFile.fileBuf).order(ByteOrder.LITTLE_ENDIAN);
        // Two samples give 44 header bytes + 2 × 2 data bytes = 48; the RIFF size at offset 4 is
        // 48 - 8 = 40.
        assertEquals(48, wavFile.fileBuf.length);
        assertEquals("RIFF", new String(wavFile.fileBuf, 0, 4));
        assertEquals(40, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wavFile.fileBuf, 8, 8));
        // fmt chunk size 16, PCM format 1, one channel, 16000 Hz, 32000 bytes per second (16000 ×
        // 2), block align 2, 16 bits, then a data size of 4.
        assertEquals(Arrays.asList(16, 1, 1, 16000, 32000, 2, 16, 4), Arrays.asList(wav.getInt(16),
                (int) wav.getShort(20), (int) wav.getShort(22), wav.getInt(24), wav.getInt(28),
                (int) wav.getShort(32), (int) wav.getShort(34), wav.getInt(40)));
        assertEquals("data", new String(wavFile.fileBuf, 36, 4));
        // Samples are scaled by 8192: 1.0 becomes 8192 and -0.5 becomes -4096.
        assertEquals(8192, wav.getShort(44));
        assertEquals(-4096, wav.getShort(46));
    }

    @Test
    public void newFormatSendsEachTwoBitsOfAByteOnItsOwnBand() {
        AudioNewMod mod = new AudioNewMod();
        mod.Mod(new byte[] {(byte) 0xB4});
        // One byte makes 11 symbols of 612 samples each.
        assertEquals(11 * 612, mod.wavBuf.length);
        // 0xB4 is 10110100; read two bits at a time from the low end it gives 00, 01, 11, 10, so
        // bands 0 to 3 carry 0, 1, 3 and 2.
        int[] expected = {0, 1, 3, 2};
        for (int band = 0; band < 4; band++) {
            int loudest = 0;
            double loudestPower = -1;
            for (int value = 0; value < 4; value++) {
                // Measures 512 samples starting at symbol 6 and picks, per band, which of its four
                // table frequencies is loudest.
                double power = power(mod.wavBuf, 6 * 612, 512, AudioComm.FRQ_PTR_LUT[band][value]);
                if (power > loudestPower) {
                    loudest = value;
                    loudestPower = power;
                }
            }
            assertEquals(expected[band], loudest);
        }
    }

    @Test
    public void oldFormatInterleavesThreeBytesIntoEachSymbolAndPads() {
        AudioMod mod = new AudioMod();
        mod.Mod(new byte[] {1, 0, 1, 2});
        // Four bytes pad to 6: (6 + 2) * 8 + 8 = 72 symbols of 416 samples.
        assertEquals(416 * ((4 + 2 + 2) * 8 + 8), mod.wavBuf.length);
        // sync 16 and header 9 symbols, then 9 a group of three bytes: bit 0 of bytes 1,0,1 is 0b101
        assertEquals(5, symbol(mod, 25));
        assertEquals(0, symbol(mod, 26));
        assertEquals(1, symbol(mod, 25 + 9 + 1));
        // lWavLen counts 25 leading symbols, 9 for each of the 2 groups of three bytes, and 14
        // more: 57 symbols, fewer than the buffer's 72.
        assertEquals(416 * (25 + 2 * 9 + 14), mod.lWavLen);
        mod.Mod(new byte[] {1, 0, 1, 2});
        // A second Mod of the same bytes gives the same length, so lengths do not add up across
        // calls.
        assertEquals(416 * (25 + 2 * 9 + 14), mod.lWavLen);
    }

    private static int symbol(AudioMod mod, int index) {
        for (int value = 0; value < 8; value++) {
            // Only samples 160 to 416 of each 416-sample symbol are compared with the stored
            // tones; -1 is returned when none of the eight matches exactly.
            if (Arrays.equals(mod.StdTones[value], Arrays.copyOfRange(mod.wavBuf, index * 416 + 160, index * 416 + 416))) {
                return value;
            }
        }
        return -1;
    }

    private static double power(float[] samples, int start, int length, int cycles) {
        double re = 0;
        double im = 0;
        for (int i = 0; i < length; i++) {
            // Correlates the window with a cosine and a sine of cycles periods over length
            // samples; re² + im² is the power at that one frequency.
            re += samples[start + i] * Math.cos(2 * Math.PI * cycles * i / length);
            im += samples[start + i] * Math.sin(2 * Math.PI * cycles * i / length);
        }
        return re * re + im * im;
    }
}
