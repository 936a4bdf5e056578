/*
 * Registry of signature verifiers keyed by algorithm OID, kept in a static table that all
 * instances share and that starts with an SM2 verifier and an RSA verifier. Lookups return a copy
 * initialised with parameters. get adapts this registry to the library's ContentVerifier
 * interface: it looks up the verifier for an AlgorithmIdentifier's OID and binds the provider's
 * pubkey to it.
 */
package com.brineza.security.cryptography.provider.soft;

import com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.brineza.bouncycastle.cert.X509CertificateHolder;
import com.brineza.bouncycastle.operator.ContentVerifier;
import com.brineza.bouncycastle.operator.OperatorCreationException;
import com.brineza.security.cryptography.provider.Verifier;
import com.brineza.security.cryptography.provider.VerifierProvider;
import com.brineza.security.exception.ProviderException;
import com.brineza.security.exception.BrinezaCryptographyException;

import java.util.Hashtable;

/**
 * 软证书验证签名
 */
public class SoftVerifierProvider extends VerifierProvider {
    private static Hashtable<String,Verifier> proNameVerifierTab = new Hashtable<String,Verifier>();
    static{
        // Filled at class load, so the two built-in algorithms resolve without any regist call.
        proNameVerifierTab.put("1.2.156.10197.1.501", new Sm2Verifier());//国密
        proNameVerifierTab.put("1.2.840.113549.1.1.5", new RsaVerifier());//SHA1withRSA
    }

    @Override
    public void regist(String oid, Verifier object) throws ProviderException {
        // Unlike the signer registry, a duplicate OID is ignored without error and the existing
        // verifier is kept.
        if(!proNameVerifierTab.containsKey(oid))
        {
            proNameVerifierTab.put(oid, object);
        }
    }

    @Override
    public void remove(String oid) throws ProviderException {
        if(proNameVerifierTab.containsKey(oid))
        {
            proNameVerifierTab.remove(oid);
        }
    }
    @Override
    public Verifier getObject(String oid)  throws ProviderException,BrinezaCryptographyException {
        // Returns null when no parameters are set. Otherwise the verifier from the two-argument
        // lookup is copied and initialised with parameters a second time.
        if(parameters!=null)
        {
            return getObject(oid, parameters).copy().initializePrameter(parameters);
        }else
            return null;
    }

    @Override
    public Verifier getObject(String oid, Object params) throws BrinezaCryptographyException {
        if(proNameVerifierTab.containsKey(oid))
        {
            return proNameVerifierTab.get(oid).copy().initializePrameter(params);
        }
        else
        {
            throw new BrinezaCryptographyException(String.format("没有注册该 %s 签名器", oid)) ;
        }
    }

    @Override
    public boolean hasAssociatedCertificate() {
        return false;
    }

    @Override
    public X509CertificateHolder getAssociatedCertificate() {
        return null;
    }

    @Override
    public ContentVerifier get(AlgorithmIdentifier verifierAlgorithmIdentifier)
            throws OperatorCreationException {
        try {
            // Any failure, including an unregistered OID or unset parameters (which makes
            // getObject return null), yields null instead of an OperatorCreationException.
            return getObject(verifierAlgorithmIdentifier.getAlgorithm().getId()).update(this.pubkey);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public VerifierProvider clone() {
        // The copy receives the same parameters; the verifier table is static, so it is shared in
        // any case.
        return new SoftVerifierProvider().setParameter(parameters);
    }
}
