/*
 * Holds an RSA public key and a protected private key, taken from items 0 and 1 of the DA15 reply.
 * The arrays are stored and returned by reference, not copied.
 */
package com.brineza.pboc.hsm.entity;

/**
 * RSA4096非对称密钥对
 */
public class Rsa4096KeyPairs {

    /**
     * 公钥
     */
    private byte[] publicKey;

    /**
     * 保护密钥加密的私钥
     */
    private byte[] privateKeyCipher;

    public Rsa4096KeyPairs(byte[] publicKey, byte[] privateKeyCipher) {
        this.publicKey = publicKey;
        this.privateKeyCipher = privateKeyCipher;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public byte[] getPrivateKeyCipher() {
        return privateKeyCipher;
    }
}
