/*
 * Verifier backed by a WjbDevice named WjbRsa; initializePrameter stores the string in the
 * inherited parameters and creates the device from it.
 */
package com.brineza.security.cryptography.provider.wjb;

import com.brineza.security.cryptography.provider.BaseVerifier;
import com.brineza.security.cryptography.provider.Device;
import com.brineza.security.cryptography.provider.Verifier;
import com.brineza.security.exception.BrinezaCryptographyException;

public class WjbRsaVerifier extends BaseVerifier {

	/**
	 * This static constant hides any inherited algId, so getAlgrithmOid reports it whatever
	 * setAlgId was given.
	 */
	private static final String algId = "1.2.840.113549.1.1.1";

	public WjbRsaVerifier() {
		super();
	}

	public WjbRsaVerifier(Device device) {
		super(device);
	}

	public WjbRsaVerifier(String parameter) throws BrinezaCryptographyException {
		super(parameter);
	}

	@Override
	public Verifier copy() throws BrinezaCryptographyException {
		// A verifier with parameters is rebuilt from them; one without shares the existing device.
		if (this.parameters != null)
			return new WjbRsaVerifier(this.parameters);

		return new WjbRsaVerifier(this.device);
	}

	@Override
	public String getAlgrithmOid() {
		return algId;
	}

	@Override
	public Verifier initializePrameter(Object param) throws BrinezaCryptographyException {
		// Only a String is accepted; null or any other type throws.
		if (param instanceof String) {
			this.parameters = (String) param;
			this.device = new WjbDevice("WjbRsa", (String) param);
		} else {
			throw new BrinezaCryptographyException(
					String.format("初始化验签器时，输入的参数类型不正确", this.parameters.getClass().getName()));
		}
		return this;
	}

}
