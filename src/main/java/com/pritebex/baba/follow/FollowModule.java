/*
 * React Native module, exposed to JS as "BBSingSoundManager", that scores a spoken sentence. JS
 * calls start with the text: the module plays a cue sound from assets, chooses a Chinese or
 * English scoring core, and passes the text to the SsoundUtils engine. The engine listener,
 * registered once in the constructor, later sends the "overall" score through the callback stored
 * by start and then clears it. The callback field is shared by start, isCanRecord and
 * onActivityResult, so the latest caller replaces any earlier one. stop and cancel forward to the
 * engine, and a front voice-activity timeout also triggers stop.
 */
package com.pritebex.baba.follow;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.example.ssoundlib.SsoundUtils;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.xs.utils.AuthorityUtils;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 跟读模块
 */
public class FollowModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    /**
     * React application context, used for assets, the package manager and permission checks.
     */
    private Context _context;
    /**
     * Shared JS callback; whichever of start or isCanRecord ran last is the one later events
     * answer.
     */
    private Callback callback;
    /**
     * One player is reused for every cue sound.
     */
    private final MediaPlayer player;
    private SsoundUtils ssoundUtils;
    /**
     * False until the first playback; afterwards the player is reset before each new source, since
     * MediaPlayer accepts setDataSource only in its idle state.
     */
    private boolean isPlayed = false;
    private String bookId;
    /**
     * Permission checked again in onActivityResult.
     */
    private String[] permissions = {permission.RECORD_AUDIO};
    private int audioSource = MediaRecorder.AudioSource.MIC; //音频来源 - 麦克风
    private int sampleRateInHz = 44100;  //采样率 - 44100
    private int channelConfig = AudioFormat.CHANNEL_IN_STEREO;  //音频通道 - 双通道
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;  //音频格式 - PCM
    /**
     * Filled in by isHasPermission from AudioRecord.getMinBufferSize.
     */
    private int bufferSizeInBytes = 0;

    public FollowModule(ReactApplicationContext reactContext) {
        super(reactContext);
        _context = reactContext;
        // Registration is needed for onActivityResult to be called.
        reactContext.addActivityEventListener(this);
        player = new MediaPlayer();
        player.setVolume(100, 100);
        ssoundUtils = new SsoundUtils(_context, "YOUR_SSOUND_KEY", "YOUR_SSOUND_ID");
        // The engine and its listener are set up once, before any start call can reach them.
        initSsound();
    }

    /**
     * 判断是否有录音权限
     */
    @ReactMethod
    public void isCanRecord(Callback callback) {
        // The callback is answered right below, but it stays stored, so onActivityResult may also
        // use it.
        this.callback = callback;
        // Replies with the strings "1" for granted and "0" otherwise, not booleans.
        boolean isCheck = AuthorityUtils.permissionChecks(_context.getApplicationContext(), permission.RECORD_AUDIO);
        Log.e("follow", "isCheck:" + isCheck);
        if (!isCheck) {
            callback.invoke("0");
        } else {
            callback.invoke("1");
        }
    }

    /**
     * Probes access by actually opening the microphone (44.1 kHz, stereo, 16-bit PCM). If
     * startRecording throws, or the state is not RECORDING afterwards, it returns false. The
     * recorder is released on both paths.
     */
    public boolean isHasPermission(Context context) {
        // 获得缓冲区字节大小
        bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        AudioRecord audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat,
                bufferSizeInBytes);
        //开始录制音频
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        /**
         * 根据开始录音判断是否有录音权限
         */
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.release();
            return false;
        }
        audioRecord.stop();
        audioRecord.release();
        return true;
    }


    @Override
    public String getName() {
        return "BBSingSoundManager";
    }

    /**
     * score:句子评分
     *
     * @param content  句子内容
     * @param bookId   bookId
     * @param type     类型
     * @param callback 回调
     */
    @ReactMethod
    public void start(String content, String bookId, int type, Callback callback) {
        this.callback = callback;
        this.bookId = bookId;
        Log.e("follow", "start media");
        // 检查是否开启了权限
        boolean isOpenPermission = true;
        // Compares the package's grant for RECORD_AUDIO through PackageManager.
        PackageManager pkgManager = _context.getPackageManager();
        if (pkgManager.checkPermission(permission.RECORD_AUDIO,
                _context.getPackageName()) == PackageManager.PERMISSION_GRANTED){
            isOpenPermission = true;
        }else {
            isOpenPermission = false;
        }

        // From Android M, a missing grant replies "none" and clears the callback without playing
        // or scoring. Below M the cue plays unconditionally.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (isOpenPermission) {
                try {
                    // Playback errors are ignored so that scoring still proceeds.
                    playerMediaMp3("record_di.mp3");
                } catch (Exception e) {

                }
            } else {
                callback.invoke("none");
                this.callback = null;
                return;
            }
        }else{
            try {
                playerMediaMp3("record_di.mp3");
            } catch (Exception e) {

            }
        }

        // For null or empty text the cue has already played, but no scoring starts and the stored
        // callback gets no score from this call.
        if (content == null || content.isEmpty()) {
            return;
        }
        // 先判断字符串是中文还是英文
        String coreType = "en.sent.score";
        char[] chars = content.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (isChinese(chars[i])) {
                coreType = "cn.sent.score";
                break;
            }
        }
        // The score arrives later, asynchronously, in the listener's onResult.
        ssoundUtils.start(content, coreType);
    }

    /**
     * 播放assets文件夹下面的音乐
     */
    private void playerMediaMp3(String mp3FileName) {
        Log.e("media", "play mp3:" + mp3FileName);
        if (isPlayed) {
            player.reset();
        } else {
            isPlayed = true;
        }
        try {
            // Assets live inside the APK, so the descriptor's start offset and length are needed
            // to read just this file.
            AssetFileDescriptor fileDescriptor = _context.getResources().getAssets().openFd("music/" + mp3FileName);
            player.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            fileDescriptor.close();
            // prepare() blocks until the file is ready; start() then plays without waiting.
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("media", "player error:" + e.getMessage());
        }
    }


    /**
     * 取消录制
     */
    @ReactMethod
    public void cancel() {
        ssoundUtils.cancel();
    }

    /**
     * 初始化ssound引擎
     */
    private void initSsound() {
        Log.e("follow", "start init ssound");
        ssoundUtils.initSingEngine(new SsoundUtils.ResultCallBack() {
            @Override
            public void onBegin() {

            }

            @Override
            public void onResult(JSONObject jsonObject) {
                // Results that arrive while no callback is pending are ignored.
                if (callback != null) {
                    try {
                        JSONObject object = jsonObject.getJSONObject("result");
                        // Example: {"result":{"overall":85}} sends 85.0 to JS.
                        double score = object.getDouble("overall");
                        Log.e("sorce", "sorce:" + score);
                        callback.invoke(score);
                    } catch (Exception e) {
                        // A missing or malformed result sends 1.0 instead of an error.
                        callback.invoke(1.0f);
                    }
                    // Cleared so a later result without a new start is not forwarded to this
                    // caller.
                    callback = null;
                }
            }

            @Override
            public void onEnd(int code, String s) {
                Log.e("TAGS", "onEnd::code:" + code + ",s:" + s);
            }

            @Override
            public void onUpdateVolume(int volume) {

            }

            @Override
            public void onFrontVadTimeOut() {
                // When no speech is detected at the start within the engine's timeout, recording
                // is ended.
                stop();
            }

            @Override
            public void onBackVadTimeOut() {

            }

            @Override
            public void onRecordingBuffer(byte[] bytes, int len) {

            }

            @Override
            public void onRecordLengthOut() {

            }

            @Override
            public void onReady() {

            }

            @Override
            public void onPlayCompeleted() {

            }

            @Override
            public void onRecordStop() {

            }
        });
    }

    /**
     * 停止录制
     */
    @ReactMethod
    public void stop() {
        ssoundUtils.stop();
    }

    /**
     * 判断字符是否为中文（CJK 统一表意文字及兼容、扩展 A/B 区）
     */
    private static boolean isChinese(char c) {
        // Only the four listed blocks count, so Latin letters and CJK punctuation such as '。' do
        // not switch the core.
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Acts only on request code 1, and only while a callback is stored.
        if (requestCode == 1 && callback != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permissionState = ContextCompat.checkSelfPermission(_context, permissions[0]);
                // JS receives "1" when granted and "0" otherwise.
                if (permissionState != PackageManager.PERMISSION_GRANTED) {
                    callback.invoke("0");
                } else {
                    callback.invoke("1");
                }
            } else {
                Log.e("follow", "isCanRecord");
                // Below M, permissions are granted at install time, so "1" is sent.
                callback.invoke("1");
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }
}
