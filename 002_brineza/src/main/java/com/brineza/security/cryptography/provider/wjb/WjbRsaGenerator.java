/*
 * Builds a WjbDevice named WjbRsa from the parameter string in initialize; initialize must run
 * before free, which dereferences that device.
 */
package com.brineza.security.cryptography.provider.wjb;

import com.brineza.security.cryptography.provider.Generator;
import com.brineza.security.exception.BrinezaCryptographyException;

public class WjbRsaGenerator extends Generator {

	@Override
	public void free() throws BrinezaCryptographyException {
		this.device.free();
	}

	@Override
	public Generator initialize(String parameter) throws BrinezaCryptographyException {
		this.parameter = parameter;
		device = new WjbDevice("WjbRsa", this.parameter);
		return this;
	}

}
