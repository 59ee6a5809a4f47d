// Stand-in for Alibaba cloud push SDK's PushServiceFactory: the push service of this device, kept in
// this process. It contacts no server: an account is bound here, and the device id is made once.
package com.alibaba.sdk.android.push.noonesdk;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

public class PushServiceFactory {
    private static final CloudPushService SERVICE = new CloudPushService() {
        private final String mDeviceId = UUID.randomUUID().toString().replace("-", "");
        private String mAccount;

        @Override
        public synchronized void bindAccount(String account, CommonCallback callback) {
            if (account == null || account.isEmpty()) {
                callback.onFailed("1001", "account is empty");
                return;
            }
            mAccount = account;
            callback.onSuccess(account);
        }

        @Override
        public synchronized void unbindAccount(CommonCallback callback) {
            String account = mAccount;
            mAccount = null;
            callback.onSuccess(account);
        }

        @Override
        public String getDeviceId() {
            return mDeviceId;
        }
    };

    public static CloudPushService getCloudPushService() {
        return SERVICE;
    }
}
