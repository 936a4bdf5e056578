/*
 * Signer that gets its device either directly or by building a SoftDevice from a parameter string;
 * copy reproduces whichever source this instance has.
 */
package com.brineza.security.cryptography.provider.soft;

import com.brineza.security.cryptography.provider.BaseSigner;
import com.brineza.security.cryptography.provider.Device;
import com.brineza.security.cryptography.provider.Signer;
import com.brineza.security.exception.BrinezaCryptographyException;

/**
 * 软件方式实现的RSA签名
 */
public class RsaSigner extends BaseSigner {

    /**
     * 构造
     */
    public RsaSigner() {
    }

    /**
     * 构造
     *
     * @param parameters
     * @throws BrinezaCryptographyException
     */
    public RsaSigner(String parameters) throws BrinezaCryptographyException {
        super(parameters);
        // Runs initial after the base constructor so the device is created from the same string.
        initial(parameters);
    }

    /**
     * 构造
     *
     * @param device
     */
    public RsaSigner(Device device) {
        super(device);
    }

    @Override
    public Signer initial(Object parametes) throws BrinezaCryptographyException {
        // A null parameter leaves the signer as it is; a String builds the device; any other type
        // throws with its class name in the message.
        if (parametes != null) {
            if (parametes instanceof String) {
                this.device = new SoftDevice("商密", (String) parametes);
            } else {
                throw new BrinezaCryptographyException(String.format("初始化时参数类型不正确: %s", parametes.getClass().getName()));
            }
        }
        return this;
    }

    @Override
    public Signer copy() throws BrinezaCryptographyException {
        // The device branch comes first, so a copy shares the very same Device object. Only when
        // there is no device does it build a new one from parameters, and otherwise it returns an
        // empty signer.
        if (this.device != null) {
            return new RsaSigner(this.device);
        } else if (this.parameters != null) {
            return new RsaSigner(this.parameters);
        }
        return new RsaSigner();
    }
}
