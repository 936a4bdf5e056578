/*
 * Signer bound to a Device. The constructors defer to Signer, while initial and copy control which
 * Device it holds.
 */
package com.brineza.security.cryptography.provider;

import com.brineza.security.exception.BrinezaCryptographyException;

/**
 * <strong>描述：</strong>本地服务签名对象
 * <p>
 * <strong>功能：</strong>用于处理本地服务（私钥实体）的数据签名
 * <p>
 */

public class BaseSigner extends Signer {
    public BaseSigner(Device device) {
        super(device);
    }

    public BaseSigner(String parameters) {
        super(parameters);
    }

    public BaseSigner() {}

    @Override
    public Signer initial(Object parameter) throws BrinezaCryptographyException {
        // Only a Device is accepted. A null parameter fails the instanceof test and then throws
        // NullPointerException at getClass().
        if(parameter instanceof Device) {
            device = (Device) parameter;
        }else {
            throw new BrinezaCryptographyException(String.format("不支持的参数类型：%s", parameter.getClass().getName()));
        }

        return this;
    }

    @Override
    public Signer copy() throws BrinezaCryptographyException {
        // The copy shares this signer's Device object rather than creating a new one.
        if(device != null)
            return new BaseSigner(device);
        else
            return new BaseSigner();
    }
}
