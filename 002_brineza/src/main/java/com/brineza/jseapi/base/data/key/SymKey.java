/*
 * A Key for symmetric keys, built from key bytes or a KeyHandle's peer bytes, with keyState left
 * at 0.
 */
package com.brineza.jseapi.base.data.key;

import com.brineza.jseapi.base.data.ptr.KeyHandle;

/**
 * 对称密钥（被保护的密钥或者密钥句柄）
 *
 */
public class SymKey extends Key {

    public SymKey(byte[] data) {
        super(data);
    }

    public SymKey(KeyHandle keyHandle) {
        super(keyHandle);
    }
}
