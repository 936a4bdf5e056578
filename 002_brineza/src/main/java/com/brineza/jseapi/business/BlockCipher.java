/*
 * Contract for chunked ciphers: call init once, then call bolckUpdate repeatedly until it returns
 * false.
 */
package com.brineza.jseapi.business;

import com.brineza.jseapi.JseException;

public interface BlockCipher {
	public void init(CipherParams param) throws JseException;

	public boolean bolckUpdate() throws JseException;

	public String getAlgorithm();

	public int getClacedSize();

	public int getLeftSize();

	public int getBlockSize();
}
