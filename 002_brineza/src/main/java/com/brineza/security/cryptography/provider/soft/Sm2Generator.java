/*
 * Generator whose initialize records the parameter and builds a SoftDevice from it; free releases
 * that device.
 */
package com.brineza.security.cryptography.provider.soft;

import com.brineza.security.cryptography.provider.Device;
import com.brineza.security.cryptography.provider.Generator;
import com.brineza.security.exception.BrinezaCryptographyException;

public class Sm2Generator extends Generator {
    /**
     * 初始化构造函数
     */
    public Sm2Generator() {
    }

    /**
     * 构造
     *
     * @param device
     */
    public Sm2Generator(Device device) {
        super(device);
    }

    /**
     * 构造
     *
     * @param parameter 参数
     * @throws Exception
     */
    public Sm2Generator(String parameter) throws Exception {
        super(parameter);
    }

    @Override
    public void free() throws BrinezaCryptographyException {
        // Delegates to the device, so a constructor or initialize must have set one first.
        this.device.free();
    }

    @Override
    public Generator initialize(String parameter) throws BrinezaCryptographyException {
        // Unlike in RsaGenerator, there is no null check here: the parameter is stored and passed
        // to SoftDevice as given.
        this.parameter = parameter;
        this.device = new SoftDevice("国密(金融)", this.parameter);
        return this;
    }
}
