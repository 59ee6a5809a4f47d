package com.constraint;

/**
 * Where the scoring core runs: on the evaluation cloud or on this device.
 */
public enum CoreProvideTypeEnum {
    CLOUD("cloud"),
    NATIVE("native");

    private final String value;

    CoreProvideTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
