/*
 * React Native module, exposed as "AudioManager", that controls the music stream volume. It can
 * raise the volume to a fraction of the maximum but never lowers it, and it can restore the level
 * last read. mCurrentVolume is refreshed by every getCurrentVolume call, including the one inside
 * setVolume. So restoreVolume returns to the level read just before the latest setVolume, or at
 * construction.
 */
package com.pritebex.baba.media;

import android.content.Context;
import android.media.AudioManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * 音频配置管理模块
 */

public class AudioManagerModule extends ReactContextBaseJavaModule {
    private final AudioManager mAudioManager;
    // 最大音量
    private final int MAX_VOLUME;
    // 当前音量
    private int mCurrentVolume;

    public AudioManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mAudioManager = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);
        // The maximum is device-specific and is read once.
        MAX_VOLUME = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        getCurrentVolume();
    }

    /**
     * 返回当前的媒体音量
     *
     * @return int
     */
    public int getCurrentVolume() {
        mCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        return mCurrentVolume;
    }

    /**
     * 设置最大音量的 75%
     */
    @ReactMethod
    public void setMaxVolume() {
        setVolume(0.75);
    }

    /**
     * 设置音量百分比（0-1.0）
     *
     * @param volumeMultiple 音量百分比
     */
    @ReactMethod
    public void setVolume(double volumeMultiple) {
        int currentVolume = getCurrentVolume();
        // Example: with a maximum of 15, 0.75 gives 11.25, truncated to 11; the volume is set only
        // if the current level is below 11.
        int volume = (int) (MAX_VOLUME * volumeMultiple);
        //当前音量比将要设置的音量小的时候再设置
        if (currentVolume < volume) {
            // FLAG_SHOW_UI shows the system volume panel.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * 恢复最近一次记录的音量
     */
    @ReactMethod
    public void restoreVolume() {
        // Restores the level read by the last getCurrentVolume call, showing the system volume
        // panel.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolume, AudioManager.FLAG_SHOW_UI);

    }

    @Override
    public String getName() {
        return "AudioManager";
    }
}
