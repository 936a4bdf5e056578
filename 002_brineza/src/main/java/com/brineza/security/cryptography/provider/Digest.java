/*
 * Collects digest input in a BaseOutputStream: setData writes bytes to getOutputStream and getData
 * reads them back, while subclasses supply the initialization and the creation of new instances.
 */
package com.brineza.security.cryptography.provider;

import com.brineza.bouncycastle.operator.DigestCalculator;
import com.brineza.security.exception.BrinezaCryptographyException;
import com.brineza.security.util.BaseOutputStream;

import java.io.IOException;
import java.io.OutputStream;

public abstract class Digest implements DigestCalculator {
	protected OutputStream stream = new BaseOutputStream();

	public Digest setData(byte[] data) throws BrinezaCryptographyException {
		try {
			this.getOutputStream().write(data);
			return this;
		} catch (IOException e) {
			// The IOException is rewrapped keeping only its message, not its cause.
			throw new BrinezaCryptographyException(e.getMessage());
		}
	}

	public byte[] getData() throws BrinezaCryptographyException {
		// Casts getOutputStream() to BaseOutputStream, so a subclass must return that type, or
		// this throws ClassCastException.
		return ((BaseOutputStream) this.getOutputStream()).getData();
	}

	/**
	 * @desc 描述:初始化
	 * @param param
	 * @return
	 * @throws BrinezaCryptographyException
	 */
	public abstract Digest intializeParameters(Object param) throws BrinezaCryptographyException;

	/**
	 * @desc 描述:创建Digest
	 * @param param
	 * @return
	 * @throws BrinezaCryptographyException
	 */
	public abstract Digest CreateNewDigest(Object param) throws BrinezaCryptographyException;

}
