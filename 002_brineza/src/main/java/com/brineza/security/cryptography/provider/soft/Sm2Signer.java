/*
 * Signer that either takes a Device directly or builds a SoftDevice from a string parameter,
 * storing the string so that copy can rebuild from it.
 */
package com.brineza.security.cryptography.provider.soft;

import com.brineza.security.cryptography.provider.BaseSigner;
import com.brineza.security.cryptography.provider.Device;
import com.brineza.security.cryptography.provider.Signer;
import com.brineza.security.exception.BrinezaCryptographyException;

public class Sm2Signer extends BaseSigner {

    /**
     * 构造
     */
    public Sm2Signer() {
    }

    /**
     * 构造
     *
     * @param device
     */
    public Sm2Signer(Device device) {
        super(device);
    }

    /**
     * 构造
     *
     * @param parameter 参数
     * @throws BrinezaCryptographyException
     */
    public Sm2Signer(String parameter) throws BrinezaCryptographyException {
        super(parameter);
        initial(parameter);
    }

    @Override
    public Signer initial(Object parameter) throws BrinezaCryptographyException {
        // Only a String is accepted; anything else, null included, ends in an exception.
        if (parameter instanceof String) {
            this.parameters = (String) parameter;
            this.device = new SoftDevice("国密(金融)", this.parameters);
            return this;
        }
        throw new BrinezaCryptographyException(String.format("初始化，不支持的参数类型 : %s", parameter.getClass().getName()));
    }

    @Override
    public Signer copy() throws BrinezaCryptographyException {
        // A device, when present, is shared with the copy. Otherwise a new device is built from
        // the stored string, or an empty signer is returned.
        if (this.device != null) {
            return new Sm2Signer(this.device);
        } else if (this.parameters != null) {
            return new Sm2Signer(this.parameters);
        }
        return new Sm2Signer();
    }
}
