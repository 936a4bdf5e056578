/*
 * Verifier that takes a Device or builds a SoftDevice from a string, reports a fixed algorithm OID
 * and its public key, and inherits the verification itself.
 */
package com.brineza.security.cryptography.provider.soft;

import com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.brineza.security.cryptography.PublicKey;
import com.brineza.security.cryptography.provider.BaseVerifier;
import com.brineza.security.cryptography.provider.Device;
import com.brineza.security.cryptography.provider.Verifier;
import com.brineza.security.exception.BrinezaCryptographyException;

/**
 * SM2算法的验签实现
 */
public class Sm2Verifier extends BaseVerifier {
    /**
     * 构造
     */
    public Sm2Verifier() {
    }

    /**
     * 构造
     *
     * @param parameters
     * @throws BrinezaCryptographyException
     */
    public Sm2Verifier(String parameters) throws BrinezaCryptographyException {
        super(parameters);
    }

    /**
     * 构造
     *
     * @param device
     */
    public Sm2Verifier(Device device) {
        super(device);
    }

    @Override
    public Verifier copy() throws BrinezaCryptographyException {
        // Checks the parameter string before the device, so a copy of a string-built verifier gets
        // its own new SoftDevice; otherwise the copy shares the current device, which may be null.
        if (this.parameters != null) {
            return new Sm2Verifier(this.parameters);
        } else {
            return new Sm2Verifier(this.device);
        }
    }

    @Override
    public String getAlgrithmOid() {
        // Returns a fixed value instead of reading device.signAlgId as the base class does, so
        // getAlgorithmIdentifier works even before a device is set.
        return "1.2.156.10197.1.301";
    }

    @Override
    public PublicKey getPublicKey() {
        return this.pubKey;
    }

    @Override
    public Verifier initializePrameter(Object param) throws BrinezaCryptographyException {
        // Only a String is accepted; it is stored for copy and turned into the device.
        if (param instanceof String) {
            this.parameters = (String) param;
            this.device = new SoftDevice("国密(金融)", (String) param);
            return this;
        }
        throw new BrinezaCryptographyException(String.format("初始化时不支持的参数类型：%s", param.getClass().getName()));
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return AlgorithmIdentifier.getInstance(this.getAlgrithmOid());
    }
}
