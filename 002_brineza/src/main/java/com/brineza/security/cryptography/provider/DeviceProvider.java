/*
 * Keeps a registry of prototype devices keyed by name and hands out either a prototype itself or a
 * fresh device created from one. The map is static, so all instances and callers share it; "SOFT"
 * and "Ecc384" are added when the class loads.
 */
package com.brineza.security.cryptography.provider;

import com.brineza.security.cryptography.provider.soft.SoftDevice;
import com.brineza.security.cryptography.provider.wjb.WjbDevice;
import com.brineza.security.exception.ProviderException;
import com.brineza.security.exception.BrinezaCryptographyException;

import java.util.HashMap;

public class DeviceProvider implements Provider<Device> {
	private static HashMap<String, Device> devices = new HashMap<String, Device>();

	/**
	 * 静态存储 设备资源
	 */
	static {
		devices.put("SOFT", new SoftDevice());
		devices.put("Ecc384", new WjbDevice());
	}

	@Override
	public void regist(String oid, Device device) throws ProviderException {
		// Replaces any device already stored under the same key.
		devices.put(oid, device);
	}

	@Override
	public void remove(String oid) throws ProviderException {
		if (devices.containsKey(oid)) {
			devices.remove(oid);
		}
	}

	/**
	 * Returns the live shared map itself, so changes made through it reach every user.
	 */
	public HashMap<String, Device> getMap() {
		return devices;
	}

	@Override
	public Device getObject(String oid) throws ProviderException, BrinezaCryptographyException {
		// Hands back the shared prototype itself; an unknown key gives null instead of an
		// exception.
		if (devices.containsKey(oid)) {
			return devices.get(oid);
		} else {
			return null;
		}
	}

	@Override
	public Device getObject(String oid, Object params) throws BrinezaCryptographyException {
		Device device;
		if (oid == null || params == null) {
			throw new BrinezaCryptographyException("输入的数据为空");
		}

		if (devices.containsKey(oid)) {
			if (params instanceof String) {
				// Splits at the first '&' only: "国密(金融)&abc&d" gives algId "国密(金融)" and initParam
				// "abc&d". A string with no '&' yields one part and is rejected.
				String[] ps = ((String) params).split("&", 2);
				if (ps.length < 2) {
					throw new BrinezaCryptographyException(String.format("输入的设备初始化参数个数: %s  不正确", ps.length));
				}
				device = devices.get(oid).create(ps[0], ps[1]);
				return device;
			} else if (params instanceof String[]) {
				String[] ps = (String[]) params;
				// Only the first two array elements are passed to create; any further elements are
				// ignored.
				if (ps.length > 1) {
					device = devices.get(oid).create(ps[0], ps[1]);
					return device;
				}
				throw new BrinezaCryptographyException(String.format("输入的设备初始化参数个数: %s  不正确", ps.length));
			}

			throw new BrinezaCryptographyException(String.format(" 不支持的设备初始化参数类型: %s", params.getClass().getName()));

		}
		throw new BrinezaCryptographyException(String.format("不包含该算法 %s 设备", oid));
	}
}
