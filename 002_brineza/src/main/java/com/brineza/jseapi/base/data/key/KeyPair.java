/*
 * Immutable pair of a public and a private key; either may be null, and nothing checks that they
 * match.
 */
package com.brineza.jseapi.base.data.key;

/**
 * 密钥对
 *
 */
public class KeyPair {
    private PublicKey pk = null;
    private PrivateKey priKey = null;

    public KeyPair(PublicKey pk, PrivateKey priKey) {
        this.pk = pk;
        this.priKey = priKey;

    }
    public PublicKey getPublicKey(){return pk;}
    public PrivateKey getPrivateKey(){return priKey;}
}
