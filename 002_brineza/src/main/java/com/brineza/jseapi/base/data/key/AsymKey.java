/*
 * Asymmetric key built from raw bytes or a KeyHandle plus an int state, both passed to Key
 * unchanged. The int codes fall into usage (0 to 2), algorithm (0 to 2) and byte order (0 to 1)
 * groups, and codes in different groups share values.
 */
package com.brineza.jseapi.base.data.key;

import com.brineza.jseapi.base.data.ptr.KeyHandle;

/**
 * 非对称密钥结构
 *
 */
public class AsymKey extends Key {

    /**
     * 签名
     */
    public static final int KEY_USAGE_SIGN = 0;

    /**
     * 加密
     */
    public static final int KEY_USAGE_ENC = 1;

    /**
     * 工作
     */
    public static final int KEY_USAGE_WORK = 2;

    /**
     * RSA1024
     */
    public static final int KEY_ALG_RSA1024 = 0;

    /**
     * RSA2048
     */
    public static final int KEY_ALG_RSA2048 = 1;

    /**
     * ECC384
     */
    public static final int KEY_ALG_ECC384 = 2;

    /**
     * 大端
     */
    public static final int KEY_DATA_ENDIAN_BIG = 0;

    /**
     * 小端
     */
    public static final int KEY_DATA_ENDIAN_SMALL = 1;

    public AsymKey(byte[] data, int keyState) {
        super(data, keyState);
    }

    public AsymKey(KeyHandle keyHandle, int keyState) {
        super(keyHandle, keyState);
    }
}
