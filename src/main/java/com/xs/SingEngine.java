/*
 * Parses each JSON result string from the sound evaluation core and routes it to the volume,
 * timeout, result and end-of-session hooks inherited from BaseSingEngine. Instances come only from
 * newInstance, because the constructor is private. A message with "errId" is an error, and one
 * with "vad_status" or "sound_intensity" is a voice-activity and volume update. One with "eof" is
 * a final result when eof is 1 and an intermediate score otherwise, and any other message counts
 * as a final result. A string that cannot be parsed ends the session with code 70001.
 */
package com.xs;

import android.content.Context;

import com.constraint.CoreProvideTypeEnum;
import com.tt.SSound;
import com.xs.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标准录音intent
 *
 */
public class SingEngine extends BaseSingEngine {

    private SingEngine(Context mContext) {
        super(mContext);
    }

    public static SingEngine newInstance(Context mContext) {
        return new SingEngine(mContext);
    }

    @Override
    protected void ssoundCallBack(String result) {

        // Start time, used only for the duration logged when the callback ends.
        long callBackStartTime=System.currentTimeMillis();
        LogUtil.w("BaseSingEngine","standard ssoundCallBack: start "+result+"  thread:"+Thread.currentThread().getId());

        /**
         * 获取语测结果
         */
        try {
            JSONObject jsonObject = new JSONObject(result);

            //////////////////
            // 返回错误码
            //////////////////
            if (jsonObject.has("errId")) {

                /**
                 * 服务器返回错误的时候更新
                 */
                updateWssUrl(result);
                /**
                 * 关闭录音
                 */
                if (mIsRecordStop) {
                    // Recording is stopped here only when the inherited mIsRecordStop flag is set;
                    // the error string itself is always passed raw to buildEndResult.
                    stop();
                }
                buildEndResult(result);
                
            } else if (jsonObject.has("vad_status") || jsonObject.has("sound_intensity")) {
                ////////////////
                // 处理 vad_status
                ////////////////
                int vadCode = jsonObject.optInt("vad_status");
                // optInt gives 0 for a missing key, so a message with only "sound_intensity"
                // yields vadCode 0 and fires neither timeout below.
                LogUtil.e("vad_status",""+vadCode);
                int volume = jsonObject.optInt("sound_intensity");
                /**
                 * 通知更新音量
                 */
                notifyUpdateVolume(volume);
                /**
                 * vad_status:2,返回端点超时
                 */
                if (vadCode == 2 && mIsRecordStop) {
                    // For code 2, recording is stopped before the back timeout is reported; code 3
                    // only reports the front timeout and does not stop recording.
                    stop();
                    notifyBackVadTimeOut();
                }
                /**
                 * vad_status:3,返回前端点超时
                 */
                if (vadCode == 3 && mIsRecordStop) {
                    notifyFrontVadTimeOut();
                }

                LogUtil.w("MainActivity_Log", "vad_status: " + jsonObject.optInt("vad_status"));


            } else {
                if (jsonObject.has("eof")) {

                    ////////////////
                    // 处理 eof
                    ////////////////
                    if (jsonObject.optInt("eof") == 1) {

                        ////////////////
                        // 处理最终结果的 eof
                        ////////////////
                        notifyResult(jsonObject);

                        // A final result is delivered before the session is closed with code 0 and
                        // "success".
                        buildEndResult(0, "success");
                        
                    } else {
                        //////////
                        //处理中间分数
                        //////////
                        notifyRealTimeEval(jsonObject);
                    }

                } else {

                    ////////////////
                    // 正常返回结果
                    ////////////////
                    notifyResult(jsonObject);

                    // With no "eof" key the message is treated like an eof 1 result.
                    buildEndResult(0, "success");

                }

                // Only messages in this result branch are passed to the native log, and only when
                // mResultTag equals the NATIVE value; the null check comes first so that a missing
                // tag is skipped.
                if (mResultTag!=null&&mResultTag.equals(CoreProvideTypeEnum.NATIVE.getValue())){
                    SSound.ssound_log(mEngineState, jsonObject.toString());
                }
            }

        } catch (JSONException e) {
            /**
             * 结果不是 json， 出现未知错误
             */


            buildEndResult(70001, "server result string error");
            // The raw string is logged and sent to the native log after the session has already
            // been ended with code 70001.
            LogUtil.w("MainActivity_Log", "result: " + result);
            SSound.ssound_log(mEngineState, "Error resault can't covert to json: " + result);
            
            e.printStackTrace();
        }

        LogUtil.w("BaseSingEngine","standard ssoundCallBack: end   thread:"+Thread.currentThread().getId()+"  time:  "+(System.currentTimeMillis()-callBackStartTime));

    }

}
