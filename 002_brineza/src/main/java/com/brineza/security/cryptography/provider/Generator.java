/*
 * Abstract base for generators that pass key-pair generation and public-key lookup through to a
 * held Device.
 */
package com.brineza.security.cryptography.provider;

import com.brineza.security.cryptography.KeyPair;
import com.brineza.security.cryptography.PublicKey;
import com.brineza.security.exception.BrinezaCryptographyException;

/**
 * @desc 各种生成器抽象类
 */
public abstract class Generator {
	/**
	 * Set only by the Device constructor here. After the other constructors it stays null unless
	 * initialize or a subclass assigns it, and genKeyPair or getPublicKey would then throw
	 * NullPointerException.
	 */
	protected Device device = null;
	protected String parameter = null;

	public Generator() {
	}

	public Generator(Device dev) {
		this.device = dev;
	}

	/**
	 * @desc 初始化算法
	 * @param parameter
	 * @throws BrinezaCryptographyException 
	 */
	public Generator(String parameter) throws BrinezaCryptographyException {
		this.parameter = parameter;
		// initialize runs after the field is stored, so it can read this.parameter as well as its
		// argument.
		this.initialize(parameter);
	}

	/**
	 * @desc 初始化算法
	 * @param parameter
	 * @throws BrinezaCryptographyException
	 */
	public abstract Generator initialize(String parameter) throws BrinezaCryptographyException;

	/**
	 * @desc 删除已经创建的算法对象，并释放资源
	 * @return 没有返回值
	 */
	abstract public void free() throws BrinezaCryptographyException;

	public KeyPair genKeyPair(int moduleLength) throws BrinezaCryptographyException {
		return this.device.genKeyPair(moduleLength);
	}

	public PublicKey getPublicKey() throws BrinezaCryptographyException {
		return device.getPublicKey();
	}

}
