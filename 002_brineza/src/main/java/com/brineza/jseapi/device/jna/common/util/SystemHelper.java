/*
 * Builds the same platform paths as the other SystemHelper, and on Windows it also avoids doubling
 * the backslash before the library name. The PKI_DATA conversions check their input through
 * ArgumentsUtil, so most throw NullPointerException on null input. The exception is
 * byteArray2PKIByValue, which returns an unset holder instead. Further methods bridge PKI_DATA to
 * the Brineza Pointer, Data, Cert and PublicKey types by copying bytes. The last two methods
 * translate between Brineza and JNA pointers by passing the raw address, without copying any
 * bytes.
 */
package com.brineza.jseapi.device.jna.common.util;

import com.sun.jna.Memory;
import com.brineza.jseapi.base.data.Data;
import com.brineza.jseapi.base.data.key.PublicKey;
import com.brineza.jseapi.base.data.ptr.Pointer;
import com.brineza.jseapi.base.data.x509.Cert;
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
			smesCipherPath = System.getenv("SMS_CONF_DIR");
		} else {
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
			// If SMS_CONF_DIR is unset this is null, and the endsWith call below then throws
			// NullPointerException.
			smesCipherPath  = System.getenv("SMS_CONF_DIR");
			// Exactly one backslash separates the parts: both C:\sms\ and C:\sms give
			// C:\sms\SmesCipher.
			if(smesCipherPath.endsWith("\\")){
				smesCipherPath += "SmesCipher";
			}else{
				smesCipherPath += "\\SmesCipher";
			}
		} else {
			smesCipherPath = "SmesCipher";
		}
		return smesCipherPath;
	}
	
	/**
	 * 获取SmesCipher配置目录（conf）的路径
	 * @return
	 */
	public static String getSmesCipherConfigPath() {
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
		// Null input throws here, unlike the null return in the other SystemHelper's version.
		ArgumentsUtil.JudgeArgumentsIsNull(data);

		byte[] d = new byte[data.size];

		// Copies data.size bytes from offset 0 of the native buffer into the new array.
		data.value.read(0, d, 0, data.size);

		return d;
	}

	/**
	 * PKI_DATA.ByReference to PKI_DATA
	 */
	public static PKI_DATA.ByValue PKIByRefer2PKIByValue(PKI_DATA.ByReference data) {
		ArgumentsUtil.JudgeArgumentsIsNull(data);

		byte[] d = new byte[data.size];

		data.value.read(0, d, 0, data.size);

		PKI_DATA.ByValue rst = new PKI_DATA.ByValue();
		rst.size = data.size;
		// Uses new native memory, so the ByValue result does not depend on the ByReference buffer
		// staying alive.
		rst.value = new Memory(data.size);
		rst.value.write(0, d, 0, d.length);
		return rst;
	}

	/**
	 * PKI_DATA to byte[]
	 */
	public static byte[] PKIByValue2ByteArray(PKI_DATA.ByValue data) {
		ArgumentsUtil.JudgeArgumentsIsNull(data);

		byte[] d = new byte[data.size];

		data.value.read(0, d, 0, data.size);

		return d;
	}

	/**
	 * PKI_DATA to PKI_DATA.ByReference
	 */
	public static PKI_DATA.ByReference PKIByValue2PKIByRefer(PKI_DATA.ByValue data) {
		ArgumentsUtil.JudgeArgumentsIsNull(data);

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
		PKI_DATA.ByValue rst = new PKI_DATA.ByValue();
		// A null array does not throw here; the caller gets a new ByValue whose size and value
		// this method leaves unset.
		if (data == null) {

			return rst;
		}
		rst.size = data.length;
		rst.value = new Memory(data.length);
		rst.value.write(0, data, 0, data.length);
		return rst;
	}

	/**
	 * 字节数组 byte[] to PKI_DATA.ByReference
	 */
	public static PKI_DATA.ByReference byteArray2PKIByRefer(byte[] data) {
		// Unlike byteArray2PKIByValue, a null array is rejected with NullPointerException.
		ArgumentsUtil.JudgeArgumentsIsNull(data);
		

		PKI_DATA.ByReference rst = new PKI_DATA.ByReference();
		rst.size = data.length;
		rst.value = new Memory(data.length);
		rst.value.write(0, data, 0, data.length);
		return rst;
	}
	
	/**
	 * Only a Brineza Pointer, which supplies its peer bytes, or a Data, which supplies its data
	 * bytes, is accepted; any other type throws IllegalArgumentException. The Pointer check runs
	 * first, and a null byte result becomes the unset holder from byteArray2PKIByValue.
	 */
	public static PKI_DATA.ByValue brinezaObject2PKIDATA(Object o) {
		ArgumentsUtil.JudgeArgumentsIsNull(o);
		byte[] datas = null;

		if (o instanceof Pointer) {
			datas = ((Pointer) o).getPeerBytes();
		} else if (o instanceof Data) {
			datas = ((Data) o).getData();
		} else {
			throw new IllegalArgumentException();
		}

		PKI_DATA.ByValue pki = byteArray2PKIByValue(datas);

		return pki;
	}
	
	public static Pointer PKIDATA2BrinezaPointer(PKI_DATA pki) {
		// This guard rejects a null holder, size 0 or a null value, so getByteArray always has a
		// nonzero length and a pointer to read from.
		ArgumentsUtil.JudgePkiDatas(pki);

		Pointer p = new Pointer(pki.value.getByteArray(0, pki.size));

		return p;
	}
	
	/**
	 * There is no check here; PKIDATA2ByteArray throws on null before the Cert is constructed.
	 */
	public static Cert PKIDATA2BrinezaCert(PKI_DATA pkiData) {
		byte[] data = PKIDATA2ByteArray(pkiData);
		Cert cert = new Cert(data);
		return cert;
	}

	/**
	 * Depends on PKIDATA2ByteArray in the same way, copying pkiData.size bytes into the new
	 * PublicKey.
	 */
	public static PublicKey PKIDATA2BrinezaPubkey(PKI_DATA pkiData) {
		byte[] data = PKIDATA2ByteArray(pkiData);
		PublicKey pubkey = new PublicKey(data);
		return pubkey;
	}
	
	public static byte[] PKIDATA2ByteArray(PKI_DATA pkiData) {
		// Only null is rejected here, so unlike JudgePkiDatas a size of 0 still reaches the read.
		ArgumentsUtil.JudgeArgumentsIsNull(pkiData);
		byte[] d = new byte[pkiData.size];

		pkiData.value.read(0, d, 0, pkiData.size);

		return d;
	}
	
	public static com.sun.jna.Pointer BrinezaPointer2JnaPointer(Pointer p) {
		ArgumentsUtil.JudgeArgumentsIsNull(p);
		// Wraps the address from getPeer as a JNA constant pointer; no bytes are copied, so both
		// objects refer to the same native location.
		return com.sun.jna.Pointer.createConstant(p.getPeer());
	}

	public static Pointer JnaPointer2BrinezaPointer(com.sun.jna.Pointer p) {
		ArgumentsUtil.JudgeArgumentsIsNull(p);
		// nativeValue takes the raw address out of the JNA pointer, which reverses
		// BrinezaPointer2JnaPointer for the same address.
		return new Pointer(com.sun.jna.Pointer.nativeValue(p));
	}

}
