/*
 * Pointer subclass for key handles, built from a long or from native-order bytes.
 */
package com.brineza.jseapi.base.data.ptr;

/**
 * 密钥句柄
 *
 */
public class  KeyHandle extends Pointer{
    /**
     * 密钥句柄
     * @param peerBytes
     * 		byte[]
     */
    public KeyHandle(byte[] peerBytes) {
        super(peerBytes);
    }
    /**
     * 密钥句柄
     * @param peer
     * 		long
     */
    public KeyHandle(long peer){
        super(peer);
    }

    /**
     * Type codes run in sequence from 0x000F to 0x0012; neither constructor records any of them.
     */
    public final static int SIGN_ECC_PUBLIC = 0x000F;

    public final static int SIGN_ECC_PRIVATE = 0x0010;
    public final static int WRAP_ECC_PUBLIC = 0x0011;
    public final static int WRAP_ECC_PRIVATE = 0x0012;
}
