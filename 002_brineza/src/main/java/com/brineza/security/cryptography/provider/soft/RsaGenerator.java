/*
 * Generator backed by a Device; the string constructor and initialize build a SoftDevice from a
 * parameter string, and free releases that device.
 */
package com.brineza.security.cryptography.provider.soft;

import com.brineza.security.cryptography.provider.Device;
import com.brineza.security.cryptography.provider.Generator;
import com.brineza.security.exception.BrinezaCryptographyException;

public class RsaGenerator extends Generator {
    public RsaGenerator() {
    }

    public RsaGenerator(Device device) {
        this.device = device;
    }

    public RsaGenerator(String parameter) throws BrinezaCryptographyException {
        this.parameter = parameter;
        initialize(this.parameter);
    }

    @Override
    public void free() throws BrinezaCryptographyException {
        this.device.free();
    }

    @Override
    public Generator initialize(String parameter) throws BrinezaCryptographyException {
        // A null parameter leaves the device untouched, so a later call to free depends on a
        // device set some other way.
        if (parameter != null) {
            this.device = new SoftDevice("商密", parameter);
        }
        return this;
    }
}
