/*
 * Supplies Bouncy Castle DigestCalculators backed by one Device. Each accepted request gets a new
 * BaseDigest that shares that device.
 */
package com.brineza.security.cryptography.provider;

import com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.brineza.bouncycastle.operator.DigestCalculator;
import com.brineza.bouncycastle.operator.OperatorCreationException;
import com.brineza.security.exception.ProviderException;
import com.brineza.security.exception.BrinezaCryptographyException;

/**
 * <strong>描述：</strong>摘要提供者
 * <p>
 * <strong>功能：</strong>根据算法的OID对应的Hash提供者
 * <p>
 */

public class BaseDigestProvider extends DigestProvider {
    private Device device;
    public BaseDigestProvider(Device device) {
        this.device = device;
    }

    /**
     * The null-OID test comes first in the condition, so getAlgorithm().getId() is reached only
     * when an OID is present. Every calculator returned hashes through the same Device object this
     * provider holds.
     */
    @Override
    public DigestCalculator get(AlgorithmIdentifier digestAlgorithmIdentifier) throws OperatorCreationException {
        // BC 的摘要算法查找器不认识国密等签名算法时给出不含 OID 的标识，此时用设备的摘要算法
        if(digestAlgorithmIdentifier.getObjectId() == null || digestAlgorithmIdentifier.getAlgorithm().getId().equals(device.hashAlgId)) {
            try {
                return new BaseDigest(device);
            }catch (Exception e) {
                throw new OperatorCreationException(e.getMessage());
            }
        }else {
            // A different OID throws instead of returning null, so a mismatched digest algorithm
            // stops the caller's operation rather than being skipped.
            throw new OperatorCreationException("证书的Hash算法与设备的Hash算法不匹配");
        }
    }

    @Override
    public void regist(String oid, Digest object) throws ProviderException {

    }

    @Override
    public void remove(String oid) throws ProviderException {

    }

    @Override
    public Digest getObject(String oid) throws ProviderException, BrinezaCryptographyException {
        return null;
    }

    @Override
    public Digest getObject(String oid, Object params) throws BrinezaCryptographyException {
        return null;
    }
}
