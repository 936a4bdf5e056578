/*
 * Private key from raw bytes, always built with KEY_USAGE_SIGN (0) as its state.
 */
package com.brineza.jseapi.base.data.key;

/**
 * 私钥
 *
 */
public class PrivateKey extends AsymKey {
    public PrivateKey(byte[] data) {
        super(data, KEY_USAGE_SIGN);
    }
}
