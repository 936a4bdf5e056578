/*
 * Verifier backed by a WjbDevice whose name follows the OID set through setAlgId. copy rebuilds
 * from the parameter string kept by initializePrameter when there is one, and otherwise shares the
 * existing device.
 */
package com.brineza.security.cryptography.provider.wjb;

import com.brineza.security.cryptography.provider.BaseVerifier;
import com.brineza.security.cryptography.provider.Device;
import com.brineza.security.cryptography.provider.Verifier;
import com.brineza.security.exception.BrinezaCryptographyException;
import com.brineza.security.util.Util;

public class WjbEcc384Verifier extends BaseVerifier {

	/**
	 * Set only by initializePrameter, separately from the inherited parameters; copy tests this
	 * field.
	 */
	private String parameter = null;

	public WjbEcc384Verifier() {
		super();
	}

	public WjbEcc384Verifier(Device device) {
		super(device);
	}

	public WjbEcc384Verifier(String parameters) throws BrinezaCryptographyException {
		super(parameters);
	}

	@Override
	public Verifier copy() throws BrinezaCryptographyException {
		if (this.parameter != null)
			return new WjbEcc384Verifier().setAlgId(this.algId).initializePrameter(this.parameter);

		return new WjbEcc384Verifier(this.device).setAlgId(this.algId);
	}

	@Override
	public String getAlgrithmOid() {
		return this.algId;
	}

	@Override
	public Verifier initializePrameter(Object param) throws BrinezaCryptographyException {
		if (param instanceof String) {
			this.parameter = (String) param;
			String deviceAlgType = null;
			// With algId still null neither OID matches and this throws, so setAlgId must come
			// first.
			if ("1.2.156.197.1.1000.11".equals(this.algId)) {
				deviceAlgType = "WjbEcc";
			} else if (Util.tooXX_S6_publicRZSign.getId().equals(this.algId)) {
				deviceAlgType = "WjbTOO_6";
			} else {
				throw new BrinezaCryptographyException(new StringBuilder("无法识别的算法 :").append(this.algId).toString());
			}

			device = new WjbDevice(deviceAlgType, (String) param);
		} else {
			throw new BrinezaCryptographyException(String.format("初始化时不支持的参数类型", this.parameters.getClass().getName()));
		}
		return this;
	}
}
