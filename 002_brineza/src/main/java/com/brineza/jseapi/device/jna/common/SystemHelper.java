/*
 * Detects whether the JVM runs on Windows and uses that to build the locations of the SmesCipher
 * library, its conf directory and wcs.ini. The static methods below convert between Java byte
 * arrays and the two PKI_DATA forms, each holding a byte count in size and native memory in value.
 * Every conversion copies bytes: reads go through value.read into a new array, and writes allocate
 * a new JNA Memory of exactly size bytes. A null argument returns null.
 */
package com.brineza.jseapi.device.jna.common;

import com.sun.jna.Memory;
import com.brineza.jseapi.device.jna.SmesInterface.PKI_DATA;

import java.io.File;
import java.util.Properties;

public class SystemHelper {

	/**
	 * 判断当前系统是否为Windows系统
	 * @return
	 */
	public static boolean isWindowsSystem() {

		boolean bRet = false;

		Properties prop = System.getProperties();
		String os = prop.getProperty("os.name");
		// Case-sensitive prefix test on os.name: "Windows 11" matches, while "Linux" and "Mac OS
		// X" do not.
		if (os.startsWith("win") || os.startsWith("Win")) {
			bRet = true;
		}

		return bRet;
	}
	
	/**
	 * 获取SmesCipher动态库的路径
	 * @return
	 */
	public static String getSmesCipherPath() {
		String smesCipherPath = "";
		if (isWindowsSystem()) {
			// On Windows the directory comes only from the SMS_CONF_DIR environment variable, and
			// the result is null if that variable is unset.
			smesCipherPath = System.getenv("SMS_CONF_DIR");
		} else {
			// On other systems the java.library.path property is returned unchanged, and it may
			// list several directories.
			smesCipherPath = System.getProperty("java.library.path");
		}
		return smesCipherPath;
	}
	
	/**
	 * 获取SmesCipher动态库的名称（含路径）
	 * @return
	 */
	public static String getSmesCipherDllName() {
		String smesCipherPath = "";
		if (isWindowsSystem()) {
			// For example, SMS_CONF_DIR=C:\sms gives C:\sms\SmesCipher; if the variable is unset,
			// string concatenation turns it into the text "null".
			smesCipherPath = System.getenv("SMS_CONF_DIR") + "\\"+"SmesCipher";
		} else {
			// Outside Windows no directory is prepended, so only the bare library name is
			// returned.
			smesCipherPath = "SmesCipher";
		}
		return smesCipherPath;
	}
	
	/**
	 * 获取SmesCipher配置目录（conf）的路径
	 * @return
	 */
	public static String getSmesCipherConfigPath() {
		// Builds on getSmesCipherPath, so on Windows C:\sms becomes C:\sms\conf.
		String smesCipherConfigPath = getSmesCipherPath() + File.separator + "conf";
		return smesCipherConfigPath;
	}
	
	/**
	 * 获取wcs.ini的路径
	 * @return
	 */
	public static String getWcsIniConfigPath() {
		String wcsIniConfigPath = "";
		if (isWindowsSystem()) {
			// For example, SystemRoot=C:\Windows gives C:\Windows\system32\wcs.ini.
			wcsIniConfigPath = System.getenv("SystemRoot") + File.separator + "system32" + File.separator + "wcs.ini";
		}else {
			wcsIniConfigPath = "/etc/wcs.ini";
		}
		return wcsIniConfigPath;
	}
	
	/***
	 * ****************************************************************************************
	 *                 以下为PKI_DATA和其他对象强转的一些方法
	 * ****************************************************************************************
	 */

	/**
	 * PKI_DATA.ByReference to byte[]
	 */
	public static byte[] PKIByRefer2ByteArray(PKI_DATA.ByReference data) {
		if (data == null) {
			return null;
		}

		// The copy length is data.size, so value must point to at least that many readable bytes.
		byte[] d = new byte[data.size];

		data.value.read(0, d, 0, data.size);

		return d;
	}

	/**
	 * PKI_DATA.ByReference to PKI_DATA
	 */
	public static PKI_DATA.ByValue PKIByRefer2PKIByValue(PKI_DATA.ByReference data) {
		if (data == null) {
			return null;
		}

		byte[] d = new byte[data.size];

		data.value.read(0, d, 0, data.size);

		PKI_DATA.ByValue rst = new PKI_DATA.ByValue();
		rst.size = data.size;
		// The bytes go into a new native buffer, so the result shares no memory with the source
		// holder.
		rst.value = new Memory(data.size);
		rst.value.write(0, d, 0, d.length);
		return rst;
	}

	/**
	 * PKI_DATA to byte[]
	 */
	public static byte[] PKIByValue2ByteArray(PKI_DATA.ByValue data) {
		if (data == null) {
			return null;
		}

		byte[] d = new byte[data.size];

		data.value.read(0, d, 0, data.size);

		return d;
	}

	/**
	 * PKI_DATA to PKI_DATA.ByReference
	 */
	public static PKI_DATA.ByReference PKIByValue2PKIByRefer(PKI_DATA.ByValue data) {
		if (data == null) {
			return null;
		}

		byte[] d = new byte[data.size];

		data.value.read(0, d, 0, data.size);

		PKI_DATA.ByReference rst = new PKI_DATA.ByReference();
		rst.size = data.size;
		rst.value = new Memory(data.size);
		rst.value.write(0, d, 0, d.length);
		return rst;
	}

	/**
	 * 字节数组 byte[] to PKI_DATA
	 */
	public static PKI_DATA.ByValue byteArray2PKIByValue(byte[] data) {
		if (data == null) {
			return null;
		}

		PKI_DATA.ByValue rst = new PKI_DATA.ByValue();
		rst.size = data.length;
		rst.value = new Memory(data.length);
		// Its length becomes size: a 16-byte array gives size 16 and a 16-byte Memory.
		rst.value.write(0, data, 0, data.length);
		return rst;
	}

	/**
	 * 字节数组 byte[] to PKI_DATA.ByReference
	 */
	public static PKI_DATA.ByReference byteArray2PKIByRefer(byte[] data) {
		if (data == null) {
			return null;
		}

		PKI_DATA.ByReference rst = new PKI_DATA.ByReference();
		rst.size = data.length;
		rst.value = new Memory(rst.size);
		rst.value.write(0, data, 0, data.length);
		return rst;
	}
}
