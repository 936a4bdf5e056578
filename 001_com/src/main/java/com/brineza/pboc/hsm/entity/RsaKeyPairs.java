/*
 * Holds the public and private key bytes that hsmRsaGenerateKeyPair takes from the E3 reply. The
 * arrays are kept and returned by reference, without copies.
 */
package com.brineza.pboc.hsm.entity;

/**
 * RSA非对称密钥对
 */
public class RsaKeyPairs {

    /**
     * 公钥
     */
    private byte[] publicKey;

    /**
     * LMK加密的私钥
     */
    private byte[] privateKeyByLmk;

    public RsaKeyPairs(byte[] publicKey, byte[] privateKeyByLmk) {
        this.publicKey = publicKey;
        this.privateKeyByLmk = privateKeyByLmk;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public byte[] getPrivateKeyByLmk() {
        return privateKeyByLmk;
    }
}
