// Stand-in for the SSound scoring engine's native library and its evaluation cloud, neither of which
// can be had here. It contacts no server: its answers are computed from the audio fed and the request
// (16-bit mono PCM; a 100 ms chunk is voiced when its RMS level reaches VOICE_LEVEL).
package com.tt;

import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SSound {
    public interface ssound_callback {
        void run(String result);
    }

    private static final int VOICE_LEVEL = 40;
    private static final Map<Long, Engine> ENGINES = new HashMap<>();
    private static long sLastHandle;

    private static class Engine {
        boolean log;
        boolean vad;
        long frontTime;
        long backTime;
        JSONObject request;
        int sampleRate;
        ssound_callback callback;
        long samples;
        long voicedSamples;
        long lastVoice = -1;
        boolean timedOut;
    }

    /** Returns the engine's handle, or 0 where the config is bad or the VAD model is missing. */
    public static synchronized long ssound_new(String cfg) {
        try {
            JSONObject config = new JSONObject(cfg);
            JSONObject vad = config.getJSONObject("vad");
            Engine engine = new Engine();
            engine.log = config.optBoolean("log");
            engine.vad = vad.optBoolean("enable");
            engine.frontTime = vad.optLong("frontTime");
            engine.backTime = vad.optLong("backTime");
            // The model file is only checked to exist here; it is never read, and voice is judged
            // by loudness alone rather than by the VAD model the engine is given.
            if (engine.vad && !new File(vad.optString("res")).isFile()) {
                Log.e("SSound", "vad model not found: " + vad.optString("res"));
                return 0;
            }
            ENGINES.put(++sLastHandle, engine);
            return sLastHandle;
        } catch (JSONException e) {
            return 0;
        }
    }

    public static synchronized int ssound_start(long handle, String param, ssound_callback callback) {
        Engine engine = ENGINES.get(handle);
        if (engine == null) {
            return -1;
        }
        try {
            JSONObject start = new JSONObject(param);
            engine.request = start.getJSONObject("request");
            engine.sampleRate = start.getJSONObject("audio").getInt("sampleRate");
        } catch (JSONException e) {
            return -1;
        }
        engine.callback = callback;
        engine.samples = 0;
        engine.voicedSamples = 0;
        engine.lastVoice = -1;
        engine.timedOut = false;
        return 0;
    }

    /** The engine with an evaluation under way, or null. Called holding the lock. */
    private static Engine running(long handle) {
        Engine engine = ENGINES.get(handle);
        return engine == null || engine.callback == null ? null : engine;
    }

    public static int ssound_feed(long handle, byte[] data, int size) {
        ssound_callback callback;
        JSONObject answer = new JSONObject();
        synchronized (SSound.class) {
            Engine engine = running(handle);
            if (engine == null) {
                return -1;
            }
            callback = engine.callback;
            int count = size / 2;
            double sum = 0;
            for (int i = 0; i < count; i++) {
                double sample = (short) ((data[2 * i] & 0xFF) | (data[2 * i + 1] << 8));
                sum += sample * sample;
            }
            double rms = count == 0 ? 0 : Math.sqrt(sum / count);
            int intensity = rms < 1 ? 0 : (int) Math.round(20 * Math.log10(rms));
            engine.samples += count;
            int status = engine.lastVoice < 0 ? 0 : 1;
            if (intensity >= VOICE_LEVEL) {
                engine.voicedSamples += count;
                engine.lastVoice = engine.samples;
            } else if (engine.vad && !engine.timedOut) {
                long silentMs = (engine.samples - Math.max(engine.lastVoice, 0)) * 1000 / engine.sampleRate;
                if (engine.lastVoice < 0 && silentMs >= engine.frontTime) {
                    status = 3;
                    engine.timedOut = true;
                } else if (engine.lastVoice >= 0 && silentMs >= engine.backTime) {
                    status = 2;
                    engine.timedOut = true;
                }
            }
            try {
                answer.put("sound_intensity", intensity);
                if (engine.vad) {
                    answer.put("vad_status", status);
                }
            } catch (JSONException e) {
                return -1;
            }
        }
        callback.run(answer.toString());
        return 0;
    }

    /** Scores the audio fed since start against the request's refText. */
    public static int ssound_stop(long handle) {
        ssound_callback callback;
        JSONObject answer = new JSONObject();
        synchronized (SSound.class) {
            Engine engine = running(handle);
            if (engine == null) {
                return -1;
            }
            callback = engine.callback;
            engine.callback = null;
            String refText = engine.request.optString("refText").trim();
            try {
                if (engine.samples == 0 || refText.isEmpty()) {
                    answer.put("errId", 41030).put("error", engine.samples == 0 ? "no audio to score" : "refText is empty");
                } else {
                    boolean chinese = engine.request.optString("coreType").startsWith("cn.");
                    int units = chinese ? refText.replaceAll("\\s", "").length() : refText.split("\\s+").length;
                    long expectedMs = units * (chinese ? 300L : 400L);
                    long voicedMs = engine.voicedSamples * 1000 / engine.sampleRate;
                    // The overall score is just the voiced share of an expected reading time (400
                    // ms per English word, 300 ms per Chinese character, capped at 100), with no
                    // check of what was said, unlike the engine's scoring: for refText "good
                    // morning" the expected time is 800 ms, so 600 ms voiced gives 75.
                    long overall = Math.round(100.0 * Math.min(1.0, voicedMs / (double) expectedMs));
                    answer.put("eof", 1).put("refText", refText).put("result", new JSONObject()
                            .put("overall", overall)
                            .put("duration", engine.samples * 1000 / engine.sampleRate));
                }
            } catch (JSONException e) {
                return -1;
            }
        }
        callback.run(answer.toString());
        return 0;
    }

    public static synchronized int ssound_cancel(long handle) {
        Engine engine = ENGINES.get(handle);
        if (engine != null) {
            engine.callback = null;
        }
        return 0;
    }

    public static synchronized int ssound_delete(long handle) {
        return ENGINES.remove(handle) == null ? -1 : 0;
    }

    public static synchronized int ssound_log(long handle, String log) {
        Engine engine = ENGINES.get(handle);
        if (engine == null || engine.log) {
            Log.i("SSound", log);
        }
        return 0;
    }
}
