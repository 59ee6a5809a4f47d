/*
 * Exposes a React Native module that reports the current Wi-Fi network and turns text into a WAV
 * file it then plays. wifiInfo reads the connection info and resolves a map with the SSID and
 * whether the frequency lies in the 5 GHz range. genWav writes the text through Text2Wav into a
 * private file and loads it into the MediaPlayer held in mp. It resolves its promise from the
 * completion listener once the replay rule below ends playback. stopSound releases that shared
 * player, and genWav calls it first so a new sound replaces the old one.
 */
package com.pritebex.baba.xiuxiu;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class XiuxiuModule extends ReactContextBaseJavaModule {
    private static final String TAG = XiuxiuModule.class.getSimpleName();
    
    ReactApplicationContext reactContext;
    Text2Wav text2Wav;
    /**
     * Player for the latest generated file, shared by genWav, its listeners and stopSound.
     */
    MediaPlayer mp;

    public XiuxiuModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name.
        return "Xiuxiu";
    }

    @ReactMethod
    public void wifiInfo(final Promise pro) {
        WifiManager wifiManager = (WifiManager) reactContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Passed to JS unchanged; the older-API branch below assumes one quote character at each
        // end.
        String str = wifiInfo.getSSID();
        int frequency = 0;
        // From Lollipop on, frequency comes straight from WifiInfo; before that it stays 0 unless
        // a scan result matches the SSID.
        boolean newApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        if (newApi) {
            frequency = wifiInfo.getFrequency();
        } else if (!"<unknown ssid>".equals(str)) {
            // Before lollipop, we need to get frequency info from a scan.
            // Remove quotes from around the ssid
            String ssid = str.substring(1, str.length() - 1);
            // Only the cached scan results are searched, and the first matching SSID wins; with no
            // match frequency stays 0.
            List<ScanResult> scanResult = wifiManager.getScanResults();
            for (ScanResult result : scanResult) {
                if (result.SSID.equals(ssid)) {
                    frequency = result.frequency;
                    break;
                }
            }
        }
        // Open range in MHz: 5180 gives true, 2437 gives false, and the default 0 gives false.
        boolean is5Ghz = frequency > 4900 && frequency < 5900;
       
        WritableMap map = Arguments.createMap();
        map.putString("ssid",str);
        map.putBoolean("is5GBand",is5Ghz);

        pro.resolve(map);
    }
    
    
    @ReactMethod
    public void genWav(ReadableMap params,final Promise pro) {
        
        String txt = params.getString("text");
        //判断数据格式的种类
        String type = params.getString("type");
        // A type of bingo, in any case, plays the clip once: the first completion skips the replay
        // branch and resolves.
        final boolean loop ="bingo".equalsIgnoreCase(type);
        // Old mode is set only by the exact string true; it plays four times, because completions
        // 1 to 3 replay and the fourth resolves.
        final boolean oldMode = "true".equals(params.getString("oldMode"));
        text2Wav =new Text2Wav();
        // Releases any earlier player before mp is replaced below.
        stopSound();
        try
        {
            // A one-element array lets the anonymous listener count completions; it starts at 0
            // for each genWav call.
            final int[] loopCount = {0};
            String filename = "Mod.wav";
            // MODE_PRIVATE overwrites Mod.wav in the app's files directory, the same path that is
            // read back below.
            FileOutputStream out =reactContext.openFileOutput(filename,
                Context.MODE_PRIVATE);
            text2Wav.Conv(txt, out,loop||oldMode);
            File file = new File(reactContext.getFilesDir(),filename);
            // create returns null when the file cannot be played, and that case rejects the
            // promise.
            mp = MediaPlayer.create(reactContext, Uri.fromFile(file));
            if (mp == null) {
                pro.reject(TAG, "Mod.wav cannot be played");
                return;
            }
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(final MediaPlayer mediaPlayer) {
                    loopCount[0]++;

                    // Replay unless "bingo", or old mode after four plays
                    if(!loop&&(!oldMode||loopCount[0]<4)){
                        try {
                            // Waits one second, blocking the callback's thread, before the replay;
                            // with neither bingo nor old mode this repeats without end.
                            Thread.sleep(1000);
                            mediaPlayer.start();
                        } catch (InterruptedException e) {
                            Log.e(TAG, "Thread sleep interrupted");
                            e.printStackTrace();
                        } catch(IllegalStateException e){
                            // If start fails because the player is in the wrong state, the promise
                            // resolves with the duration and the player is released, which ends
                            // the loop.
                            pro.resolve(mediaPlayer.getDuration());
                            mediaPlayer.release();
                            e.printStackTrace();
                        }
                    }else{
                        // Resolves with the clip length in milliseconds, then frees the player.
                        pro.resolve(mediaPlayer.getDuration());
                        mediaPlayer.release();
                    }
                }

            });
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    try{
                        // Starts through the field mp rather than the callback argument; any
                        // exception is only printed.
                        mp.start();
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                }
            });
            
            
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // File errors reject with the exception text, using TAG as the error code.
            pro.reject(TAG, e.toString());
        }
    }

    @ReactMethod
    public void stopSound(){
        if(mp != null){
            mp.release();
        }
    }
}
