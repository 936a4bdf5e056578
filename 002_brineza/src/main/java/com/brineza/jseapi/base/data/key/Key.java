/*
 * Holds key material as the byte data of Data, either the key bytes themselves or the peer bytes
 * of a KeyHandle. The optional state stays 0 when a constructor without keyState is used, and NULL
 * is a shared instance whose data is null.
 */
package com.brineza.jseapi.base.data.key;

import com.brineza.jseapi.base.data.Data;
import com.brineza.jseapi.base.data.ptr.KeyHandle;

/**
 * 密钥：密钥数据或者密钥句柄
 *
 */
public class Key extends Data {

    /**
     * 空密钥（不保护）
     */
    public static final Key NULL = new Key((byte[]) null);

    /**
     * 密钥状态
     */
    private int keyState;

    public Key(byte[] data) {
        super(data);
    }

    public Key(byte[] data, int keyState) {
        super(data);
        this.keyState = keyState;
    }

    /**
     * 密钥句柄，数据为句柄的字节
     * @param keyHandle
     * 			KeyHandle
     */
    public Key(KeyHandle keyHandle) {
        super(keyHandle.getPeerBytes());
    }

    public Key(KeyHandle keyHandle, int keyState) {
        super(keyHandle.getPeerBytes());
        this.keyState = keyState;
    }
}
