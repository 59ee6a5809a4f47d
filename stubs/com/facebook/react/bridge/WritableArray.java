// Stand-in for React Native's WritableArray: a JS array built by native code.
package com.facebook.react.bridge;

public interface WritableArray {
    void pushBoolean(boolean value);

    void pushDouble(double value);

    void pushInt(int value);

    void pushString(String value);

    void pushArray(WritableArray array);

    void pushMap(WritableMap map);
}
