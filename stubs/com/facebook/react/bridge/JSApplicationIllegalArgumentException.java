// Stand-in for React Native's JSApplicationIllegalArgumentException.
package com.facebook.react.bridge;

/**
 * Extends RuntimeException directly, unlike React Native, where JSApplicationCausedNativeException
 * sits between them.
 */
public class JSApplicationIllegalArgumentException extends RuntimeException {
    public JSApplicationIllegalArgumentException(String detailMessage) {
        super(detailMessage);
    }
}
