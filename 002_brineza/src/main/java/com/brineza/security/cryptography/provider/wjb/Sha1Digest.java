/*
 * Written bytes go to the inherited stream and are hashed on a WjbDevice named "WjbRsa" when
 * getDigest runs. A String parameter is required to build that device and other types throw;
 * CreateNewDigest returns a fresh initialized instance each time.
 */
package com.brineza.security.cryptography.provider.wjb;

import com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.brineza.security.cryptography.provider.Device;
import com.brineza.security.cryptography.provider.Digest;
import com.brineza.security.exception.BrinezaCryptographyException;

import java.io.OutputStream;

public class Sha1Digest extends com.brineza.security.cryptography.provider.Digest {

	private Device device;

	private static final String algId = "1.3.14.3.2.26";

	@Override
	public AlgorithmIdentifier getAlgorithmIdentifier() {
		return AlgorithmIdentifier.getInstance(algId);
	}

	@Override
	public OutputStream getOutputStream() {
		return stream;
	}

	/**
	 * Returns null on any exception, including when intializeParameters has not set a device.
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
			device = new WjbDevice("WjbRsa",
					(String) parameters);
			return this;
		}
		throw new BrinezaCryptographyException(String.format(
				"初始化参数时，不支持的参数类型：%s",
				parameters.getClass().getName()));

	}

	@Override
	public Digest CreateNewDigest(Object parameters)
			throws BrinezaCryptographyException {
		return new Sha1Digest().intializeParameters(parameters);
	}
}
