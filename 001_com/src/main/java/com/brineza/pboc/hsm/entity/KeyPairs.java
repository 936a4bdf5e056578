/*
 * Pairs a java.security public key with its private key in a mutable holder. The constructor sets
 * both, and each has its own getter and setter; nothing checks that the two belong together.
 */
package com.brineza.pboc.hsm.entity;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * 密钥对存储实体.
 **/
public class KeyPairs {

    private PublicKey pubKey;
    private PrivateKey priKey;

    public KeyPairs(PublicKey pubKey, PrivateKey priKey) {
        this.pubKey = pubKey;
        this.priKey = priKey;
    }

    public PrivateKey getPrikey() {
        return priKey;
    }

    public void setPrikey(PrivateKey priKey) {
        this.priKey = priKey;
    }

    public PublicKey getPubkey() {
        return pubKey;
    }

    public void setPubkey(PublicKey pubKey) {
        this.pubKey = pubKey;
    }

}
