/*
 * Registry of prototype verifiers keyed by OID string, seeded like the signer registry, that also
 * hands out ContentVerifier objects for the bundled bouncycastle operator API. Lookups copy the
 * registered verifier and initialize the copy; get then binds the provider's pubkey to it, and no
 * associated certificate is reported.
 */
package com.brineza.security.cryptography.provider.wjb;

import com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.brineza.bouncycastle.cert.X509CertificateHolder;
import com.brineza.bouncycastle.operator.ContentVerifier;
import com.brineza.bouncycastle.operator.OperatorCreationException;
import com.brineza.security.cryptography.provider.Verifier;
import com.brineza.security.cryptography.provider.VerifierProvider;
import com.brineza.security.exception.ProviderException;
import com.brineza.security.exception.SignerException;
import com.brineza.security.exception.BrinezaCryptographyException;
import com.brineza.security.util.Util;

import java.util.Hashtable;

public class WjbVerifierProvider extends VerifierProvider {

    /**
     * Static and shared by all instances, so a clone sees the same registrations.
     */
    private static Hashtable<String, Verifier> proNameVerifierTab = new Hashtable<String, Verifier>();

    static {
        proNameVerifierTab.put("1.2.840.113549.1.1.5", new WjbRsaVerifier());
        proNameVerifierTab.put("1.2.156.197.1.1000.11", new WjbEcc384Verifier().setAlgId("1.2.156.197.1.1000.11"));
        proNameVerifierTab.put(Util.tooXX_S6_publicRZSign.getId(),
                new WjbEcc384Verifier().setAlgId(Util.tooXX_S6_publicRZSign.getId()));
    }

    @Override
    public void regist(String oid, Verifier genObj) throws ProviderException, BrinezaCryptographyException {
        // Unlike the signer registry, an OID already present is rejected with an exception and the
        // existing verifier kept.
        if (!proNameVerifierTab.containsKey(oid)) {
            proNameVerifierTab.put(oid, genObj);
        } else {
            throw new BrinezaCryptographyException(String.format("没有注册 %s 算法设备", oid));
        }
    }

    @Override
    public void remove(String oid) throws ProviderException {
        if (proNameVerifierTab.containsKey(oid))
            proNameVerifierTab.remove(oid);
    }

    @Override
    public Verifier getObject(String oid)
            throws ProviderException, BrinezaCryptographyException, SignerException {
        // Uses the provider's own parameters; when they are null the result is an uninitialized
        // copy.
        return getObject(oid, this.parameters);
    }

    @Override
    public Verifier getObject(String oid, Object params) throws BrinezaCryptographyException, ProviderException, SignerException {
        if (proNameVerifierTab.containsKey(oid)) {
            // initializePrameter runs on the copy, not on the registered entry.
            if (params == null)
                return proNameVerifierTab.get(oid).copy();
            else
                return proNameVerifierTab.get(oid).copy().initializePrameter(params);
        }
        throw new BrinezaCryptographyException(String.format("没有注册 %s 算法设备", oid));
    }

    @Override
    public boolean hasAssociatedCertificate() {
        // No certificate is tied to this provider, matching the null from
        // getAssociatedCertificate.
        return false;
    }

    @Override
    public X509CertificateHolder getAssociatedCertificate() {
        return null;
    }

    @Override
    public ContentVerifier get(AlgorithmIdentifier verifierAlgorithmIdentifier) throws OperatorCreationException {
        try {
            // Looks up by the dotted OID string and binds the provider's pubkey through update;
            // any exception, including an unregistered OID, makes this return null instead of
            // throwing OperatorCreationException.
            return getObject(verifierAlgorithmIdentifier.getAlgorithm().getId()).update(this.pubkey);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public VerifierProvider clone() {
        // Only parameters is passed to the new provider through setParameter; the registry needs
        // no copying because it is static.
        return new WjbVerifierProvider().setParameter(parameters);
    }

}
