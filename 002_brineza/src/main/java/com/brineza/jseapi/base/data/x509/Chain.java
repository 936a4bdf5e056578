/*
 * Holds certificate chain bytes as plain Data, with no usage tag and no parsing.
 */
package com.brineza.jseapi.base.data.x509;

import com.brineza.jseapi.base.data.Data;

public class Chain extends Data {

	public Chain(byte[] data) {
		super(data);
	}

}
