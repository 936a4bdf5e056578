/*
 * Public key from bytes or a KeyHandle; the one-argument constructors fix the state to
 * KEY_USAGE_SIGN.
 */
package com.brineza.jseapi.base.data.key;

import com.brineza.jseapi.base.data.ptr.KeyHandle;

/**
 * 公钥
 *
 */
public class PublicKey extends AsymKey {

    public final static int ENCODE_FORMAT_REF = 0x00;
    public final static int ENCODE_FORMAT_DER = 0x01;

    public PublicKey(byte[] data) {
        super(data, KEY_USAGE_SIGN);
    }

    public PublicKey(KeyHandle keyHandle) {
        super(keyHandle, KEY_USAGE_SIGN);
    }

    public PublicKey(byte[] data, int keyState, int format) {
        super(data, keyState);
        encodeFormat = format;
    }

    /**
     * Set only by the three-argument constructor; the other constructors leave 0, which equals
     * ENCODE_FORMAT_REF.
     */
    private int encodeFormat;

    public int getEncodeFormat(){
        return encodeFormat;
    }
}
