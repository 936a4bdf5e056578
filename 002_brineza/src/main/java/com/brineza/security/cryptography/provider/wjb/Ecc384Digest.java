/*
 * Digest whose input is collected through the inherited stream and hashed on a device only when
 * getDigest runs. Instances come from CreateNewDigest, which needs a String parameter to build a
 * WjbDevice named "WjbEcc"; any other parameter type throws.
 */
package com.brineza.security.cryptography.provider.wjb;

import com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.brineza.security.cryptography.provider.Device;
import com.brineza.security.cryptography.provider.Digest;
import com.brineza.security.exception.BrinezaCryptographyException;

import java.io.OutputStream;

public class Ecc384Digest extends Digest {
	private static final String algId = "1.2.156.197.1.1000.7";
	private Device device;

	@Override
	public AlgorithmIdentifier getAlgorithmIdentifier() {
		return AlgorithmIdentifier.getInstance(algId);
	}

	@Override
	public OutputStream getOutputStream() {
		return stream;
	}

	/**
	 * Any failure, including a device that was never set by intializeParameters, is swallowed and
	 * returned as null.
	 */
	@Override
	public byte[] getDigest() {
		try {
			return device.hash(getData());
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public Digest intializeParameters(Object parameters)
			throws BrinezaCryptographyException {
		if (parameters instanceof String) {
			device = new WjbDevice("WjbEcc",
					(String) parameters);
			return this;
		}
		throw new BrinezaCryptographyException(String.format(
				"初始化设备时，输入的参数类型不正确：%s", parameters.getClass().getName()));
	}

	/**
	 * Returns a new initialized instance, not this one.
	 */
	@Override
	public Digest CreateNewDigest(Object parameters)
			throws BrinezaCryptographyException {
		return new Ecc384Digest().intializeParameters(parameters);
	}
}
