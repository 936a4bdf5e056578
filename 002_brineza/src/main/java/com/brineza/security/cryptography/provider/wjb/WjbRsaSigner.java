/*
 * Signer backed by a WjbDevice named WjbRsa, built from a parameter string or around an existing
 * shared device; copy keeps whichever source it was built from.
 */
package com.brineza.security.cryptography.provider.wjb;

import com.brineza.security.cryptography.provider.BaseSigner;
import com.brineza.security.cryptography.provider.Device;
import com.brineza.security.cryptography.provider.Signer;
import com.brineza.security.exception.BrinezaCryptographyException;

public class WjbRsaSigner extends BaseSigner {

	/**
	 * This static constant hides any inherited algId, so getAlgrithmOid reports it whatever
	 * setAlgId was given.
	 */
	private static final String algId = "1.2.840.113549.1.1.1";

	public WjbRsaSigner() {
	}

	public WjbRsaSigner(Device device) {
		super(device);
	}

	public WjbRsaSigner(String parameter) throws BrinezaCryptographyException {
		super(parameter);
		// initial runs after super and creates the WjbRsa device from the same string.
		initial(parameter);
	}

	@Override
	public Signer copy() throws BrinezaCryptographyException {
		if (this.parameters != null)
			return new WjbRsaSigner(this.parameters);

		return new WjbRsaSigner(this.device);
	}

	@Override
	public String getAlgrithmOid() {
		return algId;
	}

	@Override
	public Signer initial(Object parameter) throws BrinezaCryptographyException {
		if (parameter instanceof String) {
			this.parameters = (String) parameter;
			device = new WjbDevice("WjbRsa", this.parameters);
		} else
			throw new BrinezaCryptographyException(String.format("初始化参数时，设置参数的类型不正确：", parameters.getClass().getName()));
		return this;
	}

}
