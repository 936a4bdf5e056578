/*
 * Wraps encoded certificate bytes with a usage tag, either CERT_USAGE_SIGN (0) or CERT_USAGE_ENC
 * (1).
 */
package com.brineza.jseapi.base.data.x509;

import com.brineza.jseapi.base.data.Data;

public class Cert extends Data {

	public static final int	CERT_USAGE_SIGN		= 0;

	public static final int	CERT_USAGE_ENC		= 1;

	/**
	 * Stays CERT_USAGE_SIGN unless the protected constructor sets it, and that constructor does
	 * not check the value.
	 */
	private int				certUsage			= 0;

	public Cert(byte[] data) {
		super(data);
	}

	protected Cert(byte[] data, int certUsage) {
		super(data);
		this.certUsage = certUsage;
	}

	public int getCertUsage() {
		return certUsage;
	}

}
