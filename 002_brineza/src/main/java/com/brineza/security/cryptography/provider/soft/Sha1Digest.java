/*
 * Digest that buffers data written to its stream and hashes it with Base.sha1Digest under a fixed
 * OID; CreateNewDigest gives each caller its own instance.
 */
package com.brineza.security.cryptography.provider.soft;

import com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.brineza.security.cryptography.provider.Digest;
import com.brineza.security.exception.BrinezaCryptographyException;

import java.io.OutputStream;

/**
 * Sha1Digest
 */
public class Sha1Digest extends Digest {
    private static final String algId = "1.3.14.3.2.26";

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return AlgorithmIdentifier.getInstance(algId);
    }

    @Override
    public OutputStream getOutputStream() {
        return stream;
    }

    @Override
    public byte[] getDigest() {
        // Any exception from reading the buffer or hashing yields null instead of being passed on.
        try {
            return Base.sha1Digest(getData());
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
        // Returns a new object, kept apart from the instance registered in DigestProvider.
        return new Sha1Digest().intializeParameters(parameters);
    }

}
