package com.brineza.bouncycastle.pqc.jcajce.spec;

import com.brineza.bouncycastle.pqc.crypto.gmss.GMSSParameters;

/**
 * This class is used to create a GMSS public key specification.
 */
public class GMSSPublicKeySpec extends GMSSKeySpec {
    private byte[] gmssPublicKey;

    /**
     * @param publicKey the public key as a byte array.
     * @param params    the GMSS parameter set used to generate this key.
     */
    public GMSSPublicKeySpec(final byte[] publicKey, final GMSSParameters params) {
        // The parameter set is handed to GMSSKeySpec; this class keeps only the key bytes.
        super(params);

        // The array is stored as passed, not copied, so later caller changes show through.
        gmssPublicKey = publicKey;
    }

    public byte[] getPublicKey() {
        return gmssPublicKey;
    }
}
