package com.lanrilor.sdk;

/**
 * Proxy channels whose session tokens the agent keeps; getValue() is the number sent to it.
 */
public enum ProxyType {
    MAG(1),
    F5(2);

    private final int mValue;

    ProxyType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
