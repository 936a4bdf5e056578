package com.brineza.security.cryptography.provider;

import com.brineza.security.exception.ProviderException;
import com.brineza.security.exception.SignerException;
import com.brineza.security.exception.BrinezaCryptographyException;

/**
 * Registry keyed by oid. In DeviceProvider, a missing key makes the one-argument getObject return
 * null and the two-argument one throw.
 */
public interface Provider<E> {
	/**
	 * 注册Class
	 *
	 * @param oid
	 *            oid
	 * @param param
	 *            object param
	 */
	void regist(String oid, E param) throws ProviderException, BrinezaCryptographyException;

	/**
	 * 删除Class
	 *
	 * @param oid
	 *            oid
	 */
	void remove(String oid) throws ProviderException;

	/**
	 * 获取指定Object 默认没有参数 例如 获取 ECCPrivate，RSAPrivate等
	 *
	 * @param oid
	 *            oid
	 * @return
	 */
	E getObject(String oid) throws ProviderException, BrinezaCryptographyException, SignerException;

	/**
	 * 获取Object
	 *
	 * @param oid
	 *            oid
	 * @param param
	 *            param
	 * @return
	 */
	E getObject(String oid, Object param) throws BrinezaCryptographyException, ProviderException, SignerException;

}
