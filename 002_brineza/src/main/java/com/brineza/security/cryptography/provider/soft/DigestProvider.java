/*
 * Software digest registry that maps OID strings to Digest instances and is preloaded with
 * Sm3Digest and Sha1Digest. getObject hands back the registered instance itself. get returns a
 * DigestCalculator for an AlgorithmIdentifier by looking up its OID and creating a fresh digest
 * with CreateNewDigest.
 */
package com.brineza.security.cryptography.provider.soft;

import com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.brineza.bouncycastle.operator.DigestCalculator;
import com.brineza.bouncycastle.operator.OperatorCreationException;
import com.brineza.security.cryptography.provider.Digest;
import com.brineza.security.exception.ProviderException;
import com.brineza.security.exception.BrinezaCryptographyException;

import java.util.HashMap;

/**
 * DigestProvider
 */
public class DigestProvider extends com.brineza.security.cryptography.provider.DigestProvider {
    /**
     * Static, so registrations are visible to every DigestProvider.
     */
    protected static HashMap<String, Digest> digests = new HashMap<String, Digest>();

    static {
        digests.put("1.2.156.10197.1.401", new Sm3Digest());
        digests.put("1.3.14.3.2.26", new Sha1Digest());
    }

    @Override
    public void regist(String key, Digest object) throws ProviderException {
        if (!digests.containsKey(key)) {
            digests.put(key, object);
        }
    }

    @Override
    public void remove(String key) throws ProviderException {
        if (digests.containsKey(key)) {
            digests.remove(key);
        }
    }

    @Override
    public Digest getObject(String key) throws ProviderException {
        if (digests.containsKey(key)) {
            return digests.get(key);
        }
        return null;
    }

    @Override
    public Digest getObject(String key, Object parameter) throws BrinezaCryptographyException {
        if (digests.containsKey(key)) {
            // Calls intializeParameters on the shared registered object; both preloaded digests
            // ignore the parameter and return that same object.
            return digests.get(key).intializeParameters(parameter);
        }
        return null;
    }

    @Override
    public DigestCalculator get(AlgorithmIdentifier digestAlgorithmIdentifier) throws OperatorCreationException {
        // An unregistered OID makes getObject return null, the following call throws, and the
        // catch turns that into a null result.
        try {
            return this.getObject(digestAlgorithmIdentifier.getAlgorithm().getId()).CreateNewDigest(null);
        } catch (Exception e) {
            return null;
        }
    }
}
