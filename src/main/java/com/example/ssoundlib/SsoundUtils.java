/*
 * Wraps a speech evaluation engine from the com.xs library for an Android caller. The constructor
 * only stores the context and keys. initSingEngine then builds and configures the engine on a
 * background thread and wires its listener to a caller-supplied ResultCallBack. After that,
 * start(String, String) sets up a task and begins recording, the no-argument start repeats the
 * last task, and stop, cancel and delete act on the engine. The engine field is the shared state:
 * every method reads it and only the init thread writes it.
 */
package com.example.ssoundlib;

import android.content.Context;

import com.constraint.CoreProvideTypeEnum;
import com.constraint.OffLineSourceEnum;
import com.xs.BaseSingEngine;
import com.xs.SingEngine;
import com.xs.utils.AiUtil;

import org.json.JSONObject;

public class SsoundUtils {

    /**
     * Null until the init thread assigns it. The null checks in the other methods rely on this,
     * except start(String, String), which dereferences it directly.
     */
    private SingEngine mSingEngine;
    private String secretKey;
    private String appKey;
    private Context _context;

    /**
     * Does no engine work; initSingEngine must be called before any evaluation can start.
     */
    public SsoundUtils(Context context, String key, String appKey) {
        this._context = context;
        this.secretKey = key;
        this.appKey = appKey;

    }


    public void initSingEngine(ResultCallBack resultCallBack) {
        // Setup runs off the caller's thread, so this method returns before mSingEngine is set.
        // Until then stop, cancel, delete and the no-argument start do nothing.
        Thread mThread = new Thread() {
            @Override
            public void run() {
                try {
                    CoreProvideTypeEnum coreProvideType = CoreProvideTypeEnum.CLOUD;
                    // 创建引擎
                    mSingEngine = SingEngine.newInstance(_context);
                    // 设置引擎结果回调接口
                    mSingEngine.setListener(getResultListener(resultCallBack));

                    // 使用云端服务
                    mSingEngine.setServerType(coreProvideType);

                    // 录音音频缓存目录
                    mSingEngine.setWavPath(AiUtil.getFilesDir(_context).getPath() + "/record_temp/");

                    mSingEngine.setServerAPI("ws://trial.cloud.ssapi.cn:8080");
                    //设置离线引擎资源
                    mSingEngine.setOffLineSource(OffLineSourceEnum.SOURCE_EN);
                    //前端静音检测时长（毫秒）
                    mSingEngine.setFrontVadTime(3000L);
                    //后端静音检测时长（毫秒）
                    mSingEngine.setBackVadTime(2000L);
                    //开启VAD并指定模型文件
                    mSingEngine.setOpenVad(true, "vad.0.1.bin");
                    //开启SDK日志
                    mSingEngine.setOpenWriteLog(true);

                    //构造模型配置信息
                    JSONObject cfg_init = mSingEngine.buildInitJson(appKey, secretKey);
                    // 设置新的模型配置json
                    mSingEngine.setNewCfg(cfg_init);
                    // 初始化引擎
                    mSingEngine.newEngine();
                } catch (Exception e) {
                    // A setup failure is only printed and the callback hears nothing. If the
                    // failure came after newInstance, the field already holds a partly configured
                    // engine, which the null checks elsewhere treat as ready.
                    e.printStackTrace();
                }
            }
        };
        // Each call starts a fresh thread that makes a new engine and overwrites the field; the
        // engine from an earlier call is not deleted here.
        mThread.start();
    }

    /**
     * 释放资源
     */
    public void delete() {
        if (mSingEngine != null) {
            // The field keeps its reference afterwards, so the null checks in other methods still
            // pass and reach the deleted engine.
            mSingEngine.delete();
        }
    }

    /**
     * 取消评测
     */
    public void cancel() {
        if (mSingEngine != null) {
            mSingEngine.cancelQuiet();
        }
    }

    /**
     * 语音引擎回调接口，转发给 resultCallBack
     */
    private BaseSingEngine.ResultListener getResultListener(ResultCallBack resultCallBack) {
        // A null resultCallBack is accepted, and every event is then dropped instead of throwing.
        // Each method passes its arguments unchanged to the callback method of the same name.
        return new BaseSingEngine.ResultListener() {
            @Override
            public void onBegin() {
                if (resultCallBack != null) {
                    resultCallBack.onBegin();
                }
            }

            @Override
            public void onResult(JSONObject jsonObject) {
                if (resultCallBack != null) {
                    resultCallBack.onResult(jsonObject);
                }
            }

            @Override
            public void onEnd(int i, String s) {
                if (resultCallBack != null) {
                    resultCallBack.onEnd(i, s);
                }
            }

            @Override
            public void onUpdateVolume(int i) {
                if (resultCallBack != null) {
                    resultCallBack.onUpdateVolume(i);
                }
            }

            @Override
            public void onFrontVadTimeOut() {
                if (resultCallBack != null) {
                    resultCallBack.onFrontVadTimeOut();
                }
            }

            @Override
            public void onBackVadTimeOut() {
                if (resultCallBack != null) {
                    resultCallBack.onBackVadTimeOut();
                }
            }

            @Override
            public void onRecordingBuffer(byte[] bytes, int i) {
                // The array is handed on as the same reference, not copied here.
                if (resultCallBack != null) {
                    resultCallBack.onRecordingBuffer(bytes, i);
                }
            }

            @Override
            public void onRecordLengthOut() {
                if (resultCallBack != null) {
                    resultCallBack.onRecordLengthOut();
                }
            }


            @Override
            public void onReady() {
                if (resultCallBack != null) {
                    resultCallBack.onReady();
                }
            }

            @Override
            public void onPlayCompeleted() {
                if (resultCallBack != null) {
                    resultCallBack.onPlayCompeleted();
                }
            }

            @Override
            public void onRecordStop() {
                if (resultCallBack != null) {
                    resultCallBack.onRecordStop();
                }
            }
        };
    }


    public void start(String context, String coreType) {
        // 构造本次评测参数并传给引擎
        try {
            // Only coreType and refText change per call; rank 100, symbol 1 and feedback 0 are
            // fixed for every task.
            JSONObject tempCfgJson = new JSONObject();
            tempCfgJson.put("coreType", coreType);
            tempCfgJson.put("refText", context);
            tempCfgJson.put("rank", 100);
            tempCfgJson.put("symbol", 1);
            tempCfgJson.put("feedback", 0);
            // If this runs before the init thread has made the engine, the dereference throws and
            // the catch below prints it, so nothing starts.
            JSONObject start_cfg = mSingEngine.buildStartJson("guest", tempCfgJson);
            // 设置本次评测使用的新任务json
            mSingEngine.setStartCfg(start_cfg);
            // 启动评测引擎，开始录音与评测
            mSingEngine.start();
        } catch (Exception e) {
            // Failures are only printed and the callback is not told. If the failure happens
            // before setStartCfg, the previous task config stays in place for the no-argument
            // start.
            e.printStackTrace();
        }
    }

    /**
     * 停止录音并获取结果
     */
    public void stop() {
        if (mSingEngine != null) {
            mSingEngine.stop();
        }
    }

    /**
     * 以当前配置开始评测
     */
    public void start() {
        // Reuses whatever task config setStartCfg last received. start(String, String) must have
        // run once before this. Before the init thread has made the engine, nothing starts.
        if (mSingEngine != null) {
            mSingEngine.start();
        }
    }


    /**
     * Declares one method for each engine listener event, so a caller gets events without
     * depending on BaseSingEngine. Each method runs on the thread from which the engine calls its
     * listener.
     */
    public interface ResultCallBack {

        void onResult(JSONObject result);

        /* 评测结束或出错时回调 */
        void onEnd(int i, String s);

        /* 录音音量更新 */
        void onUpdateVolume(int i);

        void onBegin();

        /* 前端VAD超时回调 */
        void onFrontVadTimeOut();

        /* 后端VAD超时回调 */
        void onBackVadTimeOut();

        /* 录音数据回调 */
        void onRecordingBuffer(byte[] buf, int bufLen);

        /* 录音长度超出限制时回调 */
        void onRecordLengthOut();

        void onReady();

        /* 播放完毕回调 */
        void onPlayCompeleted();

        void onRecordStop();

    }

}
