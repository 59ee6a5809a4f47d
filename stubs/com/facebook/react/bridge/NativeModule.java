// Stand-in for React Native's NativeModule (react-android's bridge needs Android's native libraries).
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
