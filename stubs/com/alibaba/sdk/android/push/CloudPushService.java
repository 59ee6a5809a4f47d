// Stand-in for Alibaba cloud push SDK's CloudPushService (the SDK and its service can't be had here).
package com.alibaba.sdk.android.push;

public interface CloudPushService {
    void bindAccount(String account, CommonCallback callback);

    void unbindAccount(CommonCallback callback);

    String getDeviceId();
}
