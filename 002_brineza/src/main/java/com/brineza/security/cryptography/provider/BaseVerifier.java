/*
 * Verifier bound to a Device, with the public key held by the Verifier base class.
 */
package com.brineza.security.cryptography.provider;

import com.brineza.security.cryptography.PublicKey;
import com.brineza.security.exception.BrinezaCryptographyException;

/**
 * <strong>描述：</strong>本地验签服务对象
 * <p>
 * <strong>功能：</strong>用于处理本地公钥对象的验签服务，实现了验签的基础功能
 * <p>
 */

public class BaseVerifier extends Verifier {

    public BaseVerifier(Device device) {
        super(device);
    }

    public BaseVerifier(String parameters) throws BrinezaCryptographyException {
        super(parameters);
    }

    public BaseVerifier() {}

    @Override
    public Verifier copy() throws BrinezaCryptographyException {
        // Unlike BaseSigner.copy, the copy gets the Device returned by device.create with this
        // one's algorithm name and parameters.
        if(device != null)
            return new BaseVerifier(device.create(device.algName, device.parameters));
        else
            return new BaseVerifier();
    }

    /**
     * 获取公钥
     * @return 使用的公钥
     */
    @Override
    public PublicKey getPublicKey() {
        return pubKey;
    }

    @Override
    public Verifier initializePrameter(Object param) throws BrinezaCryptographyException {
        // As in BaseSigner.initial, anything but a Device throws, and null throws
        // NullPointerException from getClass().
        if(param instanceof Device) {
            device = (Device) param;
        }else {
            throw new BrinezaCryptographyException(String.format("不支持的参数类型：%s", param.getClass().getName()));
        }
        return this;
    }
}
