/*
 * Runs one record-and-evaluate cycle at a time on the SSound engine, leaving the parsing of its
 * text answers to a subclass. Callers pass buildInitJson's output to setNewCfg and call newEngine,
 * then pass buildStartJson's output to setStartCfg and call start. start opens the microphone and
 * spawns a thread that reads 100 ms chunks while the volatile mIsRecordStop stays true, feeding
 * each to the engine and the listener, then writes a WAV file and asks the engine to finish. stop
 * and cancelQuiet end that loop from another thread by clearing the flag; delete also frees the
 * engine.
 */
package com.xs;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.constraint.CoreProvideTypeEnum;
import com.constraint.OffLineSourceEnum;
import com.tt.SSound;
import com.xs.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records from the microphone, saves the recording under the wav path and feeds it to the SSound
 * engine, whose answers come back through ssoundCallBack.
 */
public abstract class BaseSingEngine {
    private static final String TAG = "BaseSingEngine";
    private static final int SAMPLE_RATE = 16000;
    // 100 ms of 16-bit mono audio
    private static final int READ_BYTES = SAMPLE_RATE / 10 * 2;

    protected Context mContext;
    private ResultListener mListener;
    /**
     * Sent as coreProvideType in the start config; cloud unless changed.
     */
    private CoreProvideTypeEnum mServerType = CoreProvideTypeEnum.CLOUD;
    private String mWavPath;
    private String mServerAPI;
    private OffLineSourceEnum mOffLineSource;
    private long mFrontVadTime;
    private long mBackVadTime;
    private boolean mOpenVad;
    private String mVadRes;
    private boolean mOpenWriteLog;
    private JSONObject mNewCfg;
    private JSONObject mStartCfg;
    /**
     * Set by cancelQuiet on the caller's thread and read by the recording thread, which then skips
     * ssound_stop.
     */
    private volatile boolean mIsCancelled;

    /** The engine's handle; 0 while there is none. */
    protected long mEngineState;
    /** True while a recording runs that is yet to be stopped. */
    protected volatile boolean mIsRecordStop;
    /** The core provide type of the running evaluation. */
    protected String mResultTag;

    protected BaseSingEngine(Context context) {
        mContext = context;
    }

    /**
     * Subclasses parse each engine answer here and report it through the notify methods and
     * buildEndResult.
     */
    protected abstract void ssoundCallBack(String result);

    /**
     * Must be set before newEngine and start, which report to it with no null check.
     */
    public void setListener(ResultListener listener) {
        mListener = listener;
    }

    public void setServerType(CoreProvideTypeEnum serverType) {
        mServerType = serverType;
    }

    public void setWavPath(String wavPath) {
        mWavPath = wavPath;
    }

    public void setServerAPI(String serverAPI) {
        mServerAPI = serverAPI;
    }

    public void setOffLineSource(OffLineSourceEnum offLineSource) {
        mOffLineSource = offLineSource;
    }

    public void setFrontVadTime(long frontVadTime) {
        mFrontVadTime = frontVadTime;
    }

    public void setBackVadTime(long backVadTime) {
        mBackVadTime = backVadTime;
    }

    public void setOpenVad(boolean openVad, String vadRes) {
        mOpenVad = openVad;
        mVadRes = vadRes;
    }

    public void setOpenWriteLog(boolean openWriteLog) {
        mOpenWriteLog = openWriteLog;
    }

    /**
     * org.json drops a key whose value is null, so an unset server API leaves cloud as an empty
     * object and an unset VAD resource leaves out res.
     */
    public JSONObject buildInitJson(String appKey, String secretKey) throws JSONException {
        return new JSONObject()
                .put("appKey", appKey)
                .put("secretKey", secretKey)
                .put("cloud", new JSONObject().put("server", mServerAPI))
                .put("vad", new JSONObject()
                        .put("enable", mOpenVad)
                        .put("res", mVadRes)
                        .put("frontTime", mFrontVadTime)
                        .put("backTime", mBackVadTime))
                .put("log", mOpenWriteLog);
    }

    public void setNewCfg(JSONObject cfg) {
        mNewCfg = cfg;
    }

    /**
     * Prepares the offline source, then creates the engine from the init config.
     */
    public void newEngine() throws JSONException {
        // Only with an offline source set: the zip is extracted, the config gets the extraction
        // directory as native, and the VAD resource name is resolved inside it.
        if (mOffLineSource != null) {
            File dir = new ZipMD5Manager(mContext).unzipResourceFile(mOffLineSource.getAssetsFileName(),
                    mOffLineSource, new ZipMD5Manager.DecErrorCallback() {
                        @Override
                        public void decErrorCallback(Exception e) {
                            LogUtil.e(TAG, "offline source not extracted: " + e);
                        }
                    });
            mNewCfg.put("native", dir.getAbsolutePath());
            JSONObject vad = mNewCfg.getJSONObject("vad");
            // res "vad.0.1.bin" becomes dir/vad.0.1.bin, and with no res the path is dir itself;
            // mNewCfg must hold a vad object, as buildInitJson's output does, or getJSONObject
            // throws.
            vad.put("res", new File(dir, vad.optString("res")).getAbsolutePath());
        }
        // A zero handle means creation failed; the listener then gets onEnd with 70002 instead of
        // onReady.
        mEngineState = SSound.ssound_new(mNewCfg.toString());
        if (mEngineState == 0) {
            buildEndResult(70002, "engine init failed");
        } else {
            mListener.onReady();
        }
    }

    public JSONObject buildStartJson(String userId, JSONObject request) throws JSONException {
        return new JSONObject()
                .put("coreProvideType", mServerType.getValue())
                .put("app", new JSONObject().put("userId", userId))
                .put("audio", new JSONObject()
                        .put("audioType", "wav")
                        .put("sampleRate", SAMPLE_RATE)
                        .put("channel", 1)
                        .put("sampleBytes", 2))
                .put("request", request);
    }

    public void setStartCfg(JSONObject startCfg) {
        mStartCfg = startCfg;
    }

    /**
     * Starts the evaluation and records until stop, cancelQuiet or the engine's VAD ends it.
     */
    public void start() {
        // Refuses when there is no engine, no start config, or a recording still running; the
        // listener gets onEnd with 70003 and nothing starts.
        if (mEngineState == 0 || mStartCfg == null || mIsRecordStop) {
            buildEndResult(70003, "engine not ready");
            return;
        }
        mResultTag = mStartCfg.optString("coreProvideType");
        // At least one 100 ms chunk: if the minimum is smaller, or a negative error code, 3200
        // bytes is used.
        int bufferSize = Math.max(READ_BYTES, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        mIsCancelled = false;
        // Set before the thread starts so its loop runs on the first check; from here on stop or
        // cancelQuiet can end it.
        mIsRecordStop = true;
        // The engine session is started before the first chunk is fed to it.
        SSound.ssound_start(mEngineState, mStartCfg.toString(), new SSound.ssound_callback() {
            @Override
            public void run(String result) {
                ssoundCallBack(result);
            }
        });
        audioRecord.startRecording();
        mListener.onBegin();
        new Thread() {
            @Override
            public void run() {
                record(audioRecord);
            }
        }.start();
    }

    private void record(AudioRecord audioRecord) {
        // The whole recording is also kept in memory for the WAV file.
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        byte[] buffer = new byte[READ_BYTES];
        while (mIsRecordStop) {
            // Blocks for up to one chunk; zero or a negative error code ends the recording just as
            // stop would.
            int read = audioRecord.read(buffer, 0, buffer.length);
            if (read <= 0) {
                break;
            }
            pcm.write(buffer, 0, read);
            // The same buffer is reused for the next read, so a listener must copy the first read
            // bytes if it keeps them.
            mListener.onRecordingBuffer(buffer, read);
            SSound.ssound_feed(mEngineState, buffer, read);
        }
        // Cleared here too, so a recording ended by a failed read still lets start run again.
        mIsRecordStop = false;
        audioRecord.stop();
        audioRecord.release();
        // The file is written and onRecordStop sent whether the recording ended by stop, by cancel
        // or by a failed read.
        saveWav(pcm.toByteArray());
        mListener.onRecordStop();
        // After cancelQuiet the engine has already been cancelled, so it is not asked to stop and
        // no answer follows.
        if (!mIsCancelled) {
            SSound.ssound_stop(mEngineState);
        }
    }

    private void saveWav(byte[] pcm) {
        // mWavPath must have been set, since it names the directory created here.
        File dir = new File(mWavPath);
        dir.mkdirs();
        // A 44-byte little-endian PCM WAV header: chunk size 36 plus the data, a 16-byte fmt chunk
        // of format 1, one channel, 16000 Hz, 32000 bytes a second, 2-byte frames of 16 bits; a 1
        // s recording of 32000 bytes gives 32036 there and a 32044-byte file.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE)
                .putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(pcm.length);
        // Named by the current time in milliseconds, so each recording gets a new file; a write
        // failure is only logged.
        try (FileOutputStream out = new FileOutputStream(new File(dir, System.currentTimeMillis() + ".wav"))) {
            out.write(header.array());
            out.write(pcm);
        } catch (IOException e) {
            LogUtil.e(TAG, "recording not saved: " + e);
        }
    }

    /**
     * Ends the recording; the engine's answer follows through ssoundCallBack.
     */
    public void stop() {
        // Only clears the flag; the thread finishes its current read, up to about 100 ms, then
        // saves the file and calls ssound_stop.
        mIsRecordStop = false;
    }

    /**
     * Ends the recording and the evaluation with no answer.
     */
    public void cancelQuiet() {
        // Flagged before the loop is released so the recording thread sees the cancel and skips
        // ssound_stop.
        mIsCancelled = true;
        mIsRecordStop = false;
        SSound.ssound_cancel(mEngineState);
    }

    public void delete() {
        // The handle is reset to 0 so start reports 70003 until newEngine creates a new one.
        cancelQuiet();
        SSound.ssound_delete(mEngineState);
        mEngineState = 0;
    }

    /**
     * Logs a server error against the server it came from.
     */
    protected void updateWssUrl(String result) {
        LogUtil.w(TAG, "server " + mServerAPI + " answered an error: " + result);
    }

    protected void buildEndResult(String result) {
        try {
            // An answer with errId and error ends with those, missing fields giving 0 and ""; text
            // that is not JSON ends with 70001 and the raw text.
            JSONObject jsonObject = new JSONObject(result);
            buildEndResult(jsonObject.optInt("errId"), jsonObject.optString("error"));
        } catch (JSONException e) {
            buildEndResult(70001, result);
        }
    }

    protected void buildEndResult(int code, String message) {
        mListener.onEnd(code, message);
    }

    protected void notifyResult(JSONObject result) {
        mListener.onResult(result);
    }

    /**
     * An intermediate score; the listener hears only final results.
     */
    protected void notifyRealTimeEval(JSONObject result) {
        LogUtil.w(TAG, "real time eval: " + result);
    }

    protected void notifyUpdateVolume(int volume) {
        mListener.onUpdateVolume(volume);
    }

    protected void notifyFrontVadTimeOut() {
        mListener.onFrontVadTimeOut();
    }

    protected void notifyBackVadTimeOut() {
        mListener.onBackVadTimeOut();
    }

    public interface ResultListener {
        void onBegin();

        void onResult(JSONObject result);

        void onEnd(int code, String message);

        void onUpdateVolume(int volume);

        void onFrontVadTimeOut();

        void onBackVadTimeOut();

        void onRecordingBuffer(byte[] buffer, int length);

        void onRecordLengthOut();

        void onReady();

        void onPlayCompeleted();

        void onRecordStop();
    }
}
