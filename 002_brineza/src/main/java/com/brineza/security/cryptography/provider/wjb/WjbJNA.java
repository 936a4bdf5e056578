/*
 * Declares the entry points of the native WjbCipher library for JNA, loaded into INSTANCE when the
 * interface is first initialized. Each function returns an int status; apart from SMS_Initlize,
 * SMS_Finalize and SMS_OpenDevice, each takes the device handle that SMS_OpenDevice produced.
 * Buffers cross the boundary as PKIData: inputs ByValue, outputs ByReference with data
 * preallocated.
 */
package com.brineza.security.cryptography.provider.wjb;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.PointerByReference;

import java.util.Arrays;
import java.util.List;

public interface WjbJNA extends Library {

	WjbJNA INSTANCE = (WjbJNA) Native.loadLibrary("WjbCipher", WjbJNA.class);

	public int SMS_Initlize();

	public int SMS_Finalize();

	/**
	 * phDevice receives the new handle, read back with getValue and passed as phDevice to the
	 * other calls.
	 */
	public int SMS_OpenDevice(int devUnit, PointerByReference phDevice);

	public int SMS_LoginDevice(Pointer phDevice, PKIData.ByValue pinInfo);

	public int SMS_LoginUsbKey(Pointer phDevice, byte[] userName, int usernameLength, byte[] password, int passwordLength);

	public int SMS_CloseDevice(Pointer phDevice);

	public int SMS_Digest(Pointer phDevice, PKIData.ByValue stInputData, PKIData.ByReference stDigest);

	/**
	 * pulContext receives a digest context that SMS_DigestUpdate then takes as a plain Pointer.
	 */
	public int SMS_DigestInit(Pointer phDevice, PointerByReference pulContext);

	public int SMS_DigestUpdate(Pointer phDevice, Pointer ulContext, PKIData.ByValue stInputData);

	public int SMS_DigestFinal(Pointer phDevice, PKIData.ByValue stInputData, PKIData.ByReference stDigest);

	public int SMS_Signture(Pointer phDevice, PKIData.ByValue stDigest, PKIData.ByReference stSignData);

	public int SMS_Signture_withKeyType(Pointer phDevice, int keyType, PKIData.ByValue stDigest, PKIData.ByReference stSignData);

	public int SMS_Verify(Pointer phDevice, PKIData.ByValue stCertPubkey, PKIData.ByValue stDigest, PKIData.ByValue stSignData);

	public int SMS_AsymEncrypt(Pointer phDevice, PKIData.ByValue stCertPubkey, PKIData.ByValue stRawData,
			PKIData.ByReference stEncData);

	public int SMS_AsymDecrypt(Pointer phDevice, PKIData.ByValue stEncData, PKIData.ByReference stRawData);

	public int SMS_AsymDecrypt_withKeyType(Pointer phDevice, int keyType, PKIData.ByValue stEncData, PKIData.ByReference stRawData);

	public int SMS_SymEncrypt(Pointer phDevice, PKIData.ByValue stEncKey, PKIData.ByValue stRawData,
			PKIData.ByReference stEncData);

	public int SMS_SymDecrypt(Pointer phDevice, PKIData.ByValue stEncKey, PKIData.ByValue stEncData, PKIData.ByReference pstRawData);

	/**
	 * Returns a context and a device key handle through the two references; the Upate and Final
	 * calls take them back as plain Pointers.
	 */
	public int SMS_SymEncryptInit(Pointer phDevice, PKIData.ByValue stRawkey, PointerByReference pioCtx,
			PointerByReference hDevKey);

	public int SMS_SymEncryptUpate(Pointer phDevice, Pointer ioCtx, Pointer hDevKey, PKIData.ByValue stRawData,
			PKIData.ByReference stEncData);

	public int SMS_SymEncryptFinal(Pointer phDevice, Pointer ioCtx, Pointer hDevKey, PKIData.ByValue stRawData,
			PKIData.ByReference stEncData);

	public int SMS_SymDecryptInit(Pointer phDevice, PKIData.ByValue stEncKey, PointerByReference pioCtx,
			PointerByReference hDevKey);

	public int SMS_SymDecryptUpate(Pointer phDevice, Pointer ioCtx, Pointer hDevKey, PKIData.ByValue stEncData,
			PKIData.ByReference stRawData);

	public int SMS_SymDecryptFinal(Pointer phDevice, Pointer ioCtx, Pointer hDevKey, PKIData.ByValue stEncData,
			PKIData.ByReference stRawData);

	public int SMS_ExportPubkey(Pointer phDevice, int ulKeyType, PKIData.ByReference stPubKey);

	public int SMS_ExportCert(Pointer phDevice, int ulKeyType, PKIData.ByReference stCert);

	public int SMS_HMAC(Pointer phDevice, PKIData.ByValue stKey, PKIData.ByValue stData, PKIData.ByReference stMac);

	public int SMS_GenKey(Pointer phDevice, PKIData.ByReference stEncKey);

	public int SMS_GenKey_withType(Pointer phDevice, int ulKeyLen, PKIData.ByValue stPubKey, PKIData.ByReference stEncKey);

	public int SMS_TranKey(Pointer phDevice, PKIData.ByValue stPubKey, PKIData.ByValue stEncKey, PKIData.ByReference stTranKey);

	public int SMS_GenAsymKey(Pointer phDevice, int ulKeyLen, int ulKeyType, PKIData.ByReference stPin,
			PKIData.ByReference stWrapPubKey, PKIData.ByReference stWrapPriKey);

	// 本地结构为 {int size; void *value}：data 在调用前写入 value，调用后读回；输出时 size 为 data 的容量
	public static class PKIData extends Structure {
		/**
		 * ByValue inputs need size set by the caller, because write fills it from data only for
		 * ByReference; read copies at most size bytes back.
		 */
		public int size;
		public Pointer value;
		/**
		 * Not listed in getFieldOrder, so it is no part of the native layout; it is the Java-side
		 * buffer copied to and from value.
		 */
		byte data[];

		@Override
		protected List getFieldOrder() {
			return Arrays.asList("size", "value");
		}

		@Override
		public void write() {
			// A new Memory block holding a copy of data is allocated on every write; null or empty
			// data sends a null pointer.
			value = data == null || data.length == 0 ? null : new Memory(data.length);
			if (value != null) {
				value.write(0, data, 0, data.length);
			}
			if (this instanceof Structure.ByReference && data != null) {
				size = data.length;
			}
			// super.write runs last so the native struct gets the value and size set above.
			super.write();
		}

		@Override
		public void read() {
			// super.read first refreshes size and value; then, e.g., size 40 with a 64-byte data
			// fills its first 40 bytes and leaves the rest, while a negative size copies nothing.
			super.read();
			if (value != null && data != null) {
				value.read(0, data, 0, Math.max(0, Math.min(size, data.length)));
			}
		}

		/**
		 * ByReference passes a pointer to the struct, so the native side can write size back.
		 */
		public static class ByReference extends PKIData implements Structure.ByReference {
		}

		/**
		 * ByValue passes the struct itself as the argument.
		 */
		public static class ByValue extends PKIData implements Structure.ByValue {
		}
	}
}
