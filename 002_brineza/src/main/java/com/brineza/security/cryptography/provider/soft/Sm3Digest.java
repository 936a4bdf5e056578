/*
 * Digest that buffers written data and hashes it through Base.sm3 together with an optional public
 * key set by setPublickey; CreateNewDigest returns a fresh instance for each use.
 */
package com.brineza.security.cryptography.provider.soft;

import com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.brineza.security.cryptography.PublicKey;
import com.brineza.security.cryptography.provider.Digest;
import com.brineza.security.exception.BrinezaCryptographyException;

import java.io.OutputStream;

/**
 * Sm3Digest
 */
public class Sm3Digest extends Digest {
    /**
     * Stays null until setPublickey is called; a new instance from CreateNewDigest starts without
     * one.
     */
    private PublicKey publickey;
    private static final String algId = "1.2.156.10197.1.401";

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return AlgorithmIdentifier.getInstance(algId);
    }

    @Override
    public OutputStream getOutputStream() {
        return this.stream;
    }

    public void setPublickey(PublicKey pk) {
        this.publickey = pk;
    }

    public PublicKey getPublicKey() {
        return this.publickey;
    }

    @Override
    public byte[] getDigest() {
        // Passes the key as it is, null included; any exception yields null.
        try {
            byte[] hash = Base.sm3(getData(), publickey);
            return hash;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Digest intializeParameters(Object parameters) {
        return this;
    }

    @Override
    public Digest CreateNewDigest(Object parameters) throws BrinezaCryptographyException {
        // Each call returns a new object without a key, leaving the registered instance untouched.
        return new Sm3Digest().intializeParameters(parameters);
    }
}
