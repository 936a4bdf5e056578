/*
 * Pairs an SM2 public key with its private key encrypted under the LMK, both kept as raw bytes.
 */
package com.brineza.pboc.hsm.entity;

/**
 * SM2非对称密钥对
 */
public class Sm2KeyPairs {

    /**
     * 公钥
     */
    private byte[] publicKey;

    /**
     * LMK加密的私钥
     */
    private byte[] privateKeyByLmk;

    /**
     * Stores the array references as passed, so later changes to the caller's arrays show through
     * the getters.
     */
    public Sm2KeyPairs(byte[] publicKey, byte[] privateKeyByLmk) {
        this.publicKey = publicKey;
        this.privateKeyByLmk = privateKeyByLmk;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public byte[] getPrivateKeyByLmk() {
        return privateKeyByLmk;
    }

    public void setPrivateKeyByLmk(byte[] privateKeyByLmk) {
        this.privateKeyByLmk = privateKeyByLmk;
    }
}
