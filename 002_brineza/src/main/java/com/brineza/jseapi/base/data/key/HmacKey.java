/*
 * HMAC key that passes raw bytes or a KeyHandle, with or without an int state, to the matching Key
 * constructor.
 */
package com.brineza.jseapi.base.data.key;

import com.brineza.jseapi.base.data.ptr.KeyHandle;

/**
 * Hmac密钥
 *
 */
public class HmacKey extends Key {

    public static final int KEY_USAGE_HMAC = 0x1;

    /**
     * 将字符串当做键值传入
     *
     * @param data
     *            字符串各个字母的ascII
     */
    public HmacKey(byte[] data) {
        super(data);
    }

    public HmacKey(byte[] data, int keyState) {
        super(data, keyState);
    }

    public HmacKey(KeyHandle keyHandle) {
        super(keyHandle);
    }

    public HmacKey(KeyHandle keyHandle, int keyState) {
        super(keyHandle, keyState);
    }
}
