/*
 * Signer backed by a WjbDevice named WjbEcc, built either from a parameter string, which creates
 * its own device, or around an existing device that is shared. copy keeps that choice and carries
 * over the algId set through setAlgId.
 */
package com.brineza.security.cryptography.provider.wjb;

import com.brineza.security.cryptography.provider.BaseSigner;
import com.brineza.security.cryptography.provider.Device;
import com.brineza.security.cryptography.provider.Signer;
import com.brineza.security.exception.BrinezaCryptographyException;

public class WjbEcc384Signer extends BaseSigner {

	public WjbEcc384Signer() {
	}

	public WjbEcc384Signer(String parameter) throws BrinezaCryptographyException {
		super(parameter);
		// initial runs after super and creates the WjbEcc device from the same string.
		initial(parameter);
	}

	public WjbEcc384Signer(Device device) {
		super(device);
	}

	@Override
	public Signer copy() throws BrinezaCryptographyException {
		if (this.parameters != null)
			return new WjbEcc384Signer(this.parameters).setAlgId(this.algId);

		return new WjbEcc384Signer(this.device).setAlgId(this.algId);
	}

	@Override
	public String getAlgrithmOid() {
		return this.algId;
	}

	@Override
	public Signer initial(Object parameter) throws BrinezaCryptographyException {
		// Only a String is accepted; anything else, null included, throws.
		if (parameter instanceof String) {
			this.parameters = (String) parameter;
			this.device = new WjbDevice("WjbEcc", this.parameters);
		} else {
			throw new BrinezaCryptographyException(String.format("初始化时,不支持的参数类型", this.parameters.getClass().getName()));
		}
		return this;
	}
}
