/*
 * Verifier that builds a SoftDevice from a string parameter or takes a Device directly, and
 * inherits the verification itself. Its algorithm identifier comes from the device's own algorithm
 * OID.
 */
package com.brineza.security.cryptography.provider.soft;

import com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.brineza.security.cryptography.provider.BaseVerifier;
import com.brineza.security.cryptography.provider.Device;
import com.brineza.security.cryptography.provider.Verifier;
import com.brineza.security.exception.BrinezaCryptographyException;

/**
 * RSA算法的验签实现
 */
public class RsaVerifier extends BaseVerifier {
    /**
     * 构造
     */
    public RsaVerifier() {
    }

    /**
     * 构造
     *
     * @param parameter 参数
     * @throws BrinezaCryptographyException
     */
    public RsaVerifier(String parameter) throws BrinezaCryptographyException {
        super(parameter);
    }

    /**
     * 构造
     *
     * @param device 验签设备
     */
    public RsaVerifier(Device device) {
        super(device);
    }

    @Override
    public Verifier copy() throws BrinezaCryptographyException {
        // Prefers sharing the existing device. If there is none, it builds a fresh device from the
        // stored parameter string, and failing that it returns an empty verifier.
        if (this.device != null) {
            return new RsaVerifier(this.device);
        } else if (this.parameters != null) {
            return new RsaVerifier(this.parameters);
        }
        return new RsaVerifier();
    }

    @Override
    public Verifier initializePrameter(Object parameter) throws BrinezaCryptographyException {
        // A null parameter does nothing; a String is kept in parameters, which lets copy rebuild
        // from it, and becomes the device; other types throw.
        if (parameter != null) {
            if (parameter instanceof String) {
                this.parameters = (String) parameter;
                this.device = new SoftDevice("商密", (String) parameter);
            } else {
                throw new BrinezaCryptographyException(String.format("初始化时，参数类型不正确%s", parameter.getClass().getName()));
            }
        }
        return this;
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return AlgorithmIdentifier.getInstance(this.getAlgrithmOid());
    }
}
