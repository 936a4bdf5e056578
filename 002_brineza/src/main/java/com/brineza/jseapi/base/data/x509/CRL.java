/*
 * Wraps a CRL's bytes in Data with no further checks or parsing.
 */
package com.brineza.jseapi.base.data.x509;

import com.brineza.jseapi.base.data.Data;

public class CRL extends Data {

	public CRL(byte[] data) {
		super(data);
	}

}
