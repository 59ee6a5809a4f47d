// Stand-in for Alibaba cloud push SDK's CPushMessage: a pushed message.
package com.alibaba.sdk.android.push.notification;

public class CPushMessage {
    private final String mMessageId;
    private final String mAppId;
    private final String mTitle;
    private final String mContent;

    public CPushMessage(String messageId, String appId, String title, String content) {
        mMessageId = messageId;
        mAppId = appId;
        mTitle = title;
        mContent = content;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getContent() {
        return mContent;
    }
}
