// Stand-in for Alibaba cloud push SDK's CommonCallback (the SDK and its service can't be had here).
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
