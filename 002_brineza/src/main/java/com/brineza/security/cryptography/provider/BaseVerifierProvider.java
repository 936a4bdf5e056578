/*
 * Supplies Bouncy Castle ContentVerifiers for one Device's signature algorithm, using a public key
 * stored beforehand. Callers set the key with setPublicKey. get then returns a BaseVerifier for
 * the device, updated with that key, when the requested OID matches the device's signAlgId. No
 * certificate is associated, so verification uses only the stored key.
 */
package com.brineza.security.cryptography.provider;

import com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.brineza.bouncycastle.cert.X509CertificateHolder;
import com.brineza.bouncycastle.operator.ContentVerifier;
import com.brineza.bouncycastle.operator.ContentVerifierProvider;
import com.brineza.bouncycastle.operator.OperatorCreationException;
import com.brineza.security.cryptography.PublicKey;
import com.brineza.security.exception.ProviderException;
import com.brineza.security.exception.SignerException;
import com.brineza.security.exception.BrinezaCryptographyException;

/**
 * <strong>描述：</strong>验签提供者基础服务
 * <p>
 * <strong>功能：</strong>提供默认的验签提供者服务，实现该基类的方法实现自己的功能
 * <p>
 */

public class BaseVerifierProvider extends VerifierProvider{

    private Device dev;

    public BaseVerifierProvider(Device device) {
        this.dev = device;
    }

    @Override
    public boolean hasAssociatedCertificate() {
        return false;
    }

    /**
     * 设置验签公钥
     * @param pk 验签公钥
     * @return 验签对象
     */
    public ContentVerifierProvider setPublicKey(PublicKey pk) {
        // Returning this lets setting the key be chained straight into use as a
        // ContentVerifierProvider.
        this.pubkey = pk;
        return this;
    }

    /**
     * 获取公钥
     * @return 验签公钥
     */
    public PublicKey getPublicKey() {
        return pubkey;
    }

    @Override
    public X509CertificateHolder getAssociatedCertificate() {
        return null;
    }

    @Override
    public ContentVerifier get(AlgorithmIdentifier verifierAlgorithmIdentifier) throws OperatorCreationException {
        // The key passed to update is whatever setPublicKey stored last. A mismatched algorithm
        // yields null rather than an exception, unlike BaseDigestProvider.get.
        if(verifierAlgorithmIdentifier.getAlgorithm().getId().equals(dev.signAlgId)) {
            return new BaseVerifier(dev).update(pubkey);
        }else {
            return null;
        }
    }

    @Override
    public void regist(String oid, Verifier object) throws ProviderException, BrinezaCryptographyException {

    }

    @Override
    public void remove(String oid) throws ProviderException {

    }

    @Override
    public Verifier getObject(String oid) throws ProviderException, BrinezaCryptographyException {
        try {
            // A null from get for a mismatched OID passes through the cast and is returned as
            // null.
            return (Verifier) get(AlgorithmIdentifier.getInstance(oid));
        } catch (OperatorCreationException e) {
            throw new BrinezaCryptographyException(e.getMessage());
        }
    }

    @Override
    public Verifier getObject(String oid, Object params) throws BrinezaCryptographyException, ProviderException, SignerException {
        // The extra params are ignored, so this behaves exactly as getObject(oid).
        return getObject(oid);
    }

    @Override
    public VerifierProvider clone() {
        try {
            // The clone gets a Device created from this one's algorithm name and parameters but
            // not the public key, so setPublicKey must be called on it. If device creation fails,
            // null is returned.
            return new BaseVerifierProvider(dev.create(dev.algName, dev.parameters));
        } catch (BrinezaCryptographyException e) {
            return null;
        }
    }
}
