/*
 * Static helpers that drive a native cryptographic device through WjbJNA.INSTANCE. They open and
 * log in to a device handle, hash, sign and verify, run block-wise asymmetric and symmetric
 * encryption, and generate, export and transport keys. Byte arrays cross into native code inside
 * PKIData structures: inputs carry the data and its length, and outputs are preallocated buffers
 * whose size field starts as the capacity and is read back as the length to copy. A native result
 * of 0 means success; other results become a BrinezaCryptographyException, a null return or false,
 * depending on the method. BaseTest calls these in the order initialzeDevice, openDevice,
 * loginDevice, the operations, closeDevice, finalizeDevice.
 */
package com.brineza.security.cryptography.provider.wjb;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;
import com.brineza.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.brineza.bouncycastle.crypto.params.RSAKeyParameters;
import com.brineza.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import com.brineza.security.cryptography.EccPrivateKey;
import com.brineza.security.cryptography.EccPublicKey;
import com.brineza.security.cryptography.KeyPair;
import com.brineza.security.cryptography.PrivateKey;
import com.brineza.security.cryptography.PublicKey;
import com.brineza.security.cryptography.PublicKeyFactory;
import com.brineza.security.cryptography.RsaPrivateKey;
import com.brineza.security.cryptography.RsaPublicKey;
import com.brineza.security.cryptography.provider.wjb.WjbJNA.PKIData;
import com.brineza.security.exception.BrinezaCryptographyException;
import com.brineza.security.util.Util;

import java.math.BigInteger;
import java.util.Arrays;

public class Base {

	/**
	 * ECC384 sizes for the block loops in asymEnc and asymDec: each 64-byte plaintext block
	 * encrypts to one 224-byte ciphertext block, and decryption turns each 224-byte block back
	 * into 64 bytes, so 2 blocks give 448 bytes of ciphertext.
	 */
	protected static final int ecc384EncBlockLen = 64;
	protected static final int ecc384EncedBlockLen = 224;
	protected static final int ecc384DecBlockLen = 224;
	// 解密后每段数据长度，
	protected static final int ecc384DecedBlockLen = 64;
	/**
	 * RSA plaintext is also cut into 64-byte blocks; the ciphertext block length is not a constant
	 * but comes from the key's getModuleLength, in both asymEnc and asymDec.
	 */
	protected static final int rsaEncBlockLen = 64;
	// rsa 解密后数据块长度
	protected static final int rsaDecedBlockLen = 64;
	// GM_TYPE_ENCRYPT_KEY ：加密密钥对 ;GM_TYPE_SIGN_KEY：签名密钥对
	protected static final int keyUsageForEnc = 1;
	protected static final int keyUsageForSign = 0;

	protected static final int rsa1024 = 0;
	protected static final int rsa2048 = 1;
	protected static final int ecc384 = 2;

	/**
	 * symCalc hands the device blocks of this many bytes per update call and copies this many
	 * bytes of output from each; symEnc and symDec both use 16 in and 16 out.
	 */
	protected static final int symEncBlockLen = 16;
	protected static final int symEncedBlockLen = 16;
	protected static final int symDecBlockLen = 16;
	protected static final int symDecedBlockLen = 16;

	/**
	 * Passed by genHMacKey as the second argument of SMS_GenKey_withType.
	 */
	protected static final int hmacKeyLen = 32;

	/**
	 * Returns the handle that SMS_OpenDevice writes through pp; that handle is the pDev every
	 * other method takes. A nonzero result throws with an empty message, so the native code is not
	 * kept.
	 */
	protected static Pointer openDevice(int nDeviceId) throws BrinezaCryptographyException {
		Pointer p = Pointer.NULL;
		PointerByReference pp = new PointerByReference(p);
		int rst = WjbJNA.INSTANCE.SMS_OpenDevice(nDeviceId, pp);
		if (rst == 0) {
			return pp.getValue();
		} else {
			throw new BrinezaCryptographyException("");
		}
	}

	/**
	 * Rejects both a Java null and Pointer.NULL; the native close result is not checked, so a
	 * failing close raises nothing.
	 */
	protected static void closeDevice(Pointer pDev) throws BrinezaCryptographyException {
		if (pDev == Pointer.NULL || pDev == null) {
			throw new BrinezaCryptographyException("输入的数据为空");
		} else {
			WjbJNA.INSTANCE.SMS_CloseDevice(pDev);
		}
	}

	/**
	 * Sends the PIN bytes by value, and a nonzero result throws with the code in hex via checkRst.
	 * When either argument is null the method returns without calling the device and without an
	 * error.
	 */
	protected static void loginDevice(Pointer pDev, byte[] pin) throws BrinezaCryptographyException {
		if (pDev != null && pin != null) {
			PKIData.ByValue pv = new PKIData.ByValue();
			pv.data = pin;
			pv.size = pin.length;
			pv.write();
			checkRst(WjbJNA.INSTANCE.SMS_LoginDevice(pDev, pv), "SMS_LoginDevice");
		}
	}

	/**
	 * Hashes data on the device into a 300-byte buffer and returns only the first size bytes the
	 * device reports. Returns null when the handle is null or Pointer.NULL or the call fails; a
	 * null data array throws NullPointerException at data.length.
	 */
	protected static byte[] digest(Pointer pDev, byte[] data) {
		if (pDev != null && pDev != Pointer.NULL) {
			PKIData.ByValue dataPki = new PKIData.ByValue();
			dataPki.data = data;
			dataPki.size = data.length;
			dataPki.write();
			byte[] temp = new byte[300];
			PKIData.ByReference pOutPki = new PKIData.ByReference();
			pOutPki.data = temp;
			pOutPki.size = temp.length;
			pOutPki.write();
			int rst = WjbJNA.INSTANCE.SMS_Digest(pDev, dataPki, pOutPki);
			if (rst == 0) {
				byte[] digest = new byte[pOutPki.size];
				System.arraycopy(pOutPki.data, 0, digest, 0, pOutPki.size);
				return digest;
			}
		}
		return null;
	}

	/**
	 * Signs with the device key chosen by keyType (BaseTest passes 0), using a 300-byte buffer
	 * trimmed to the reported size; a nonzero result returns null instead of throwing.
	 */
	protected static byte[] sign(Pointer pDevice, byte[] data, int keyType) {
		int rst;
		PKIData.ByValue d = new PKIData.ByValue();
		d.data = data;
		d.size = data.length;
		d.write();

		byte[] temp = new byte[300];
		PKIData.ByReference s = new PKIData.ByReference();
		s.data = temp;
		s.size = temp.length;
		s.write();

		rst = WjbJNA.INSTANCE.SMS_Signture_withKeyType(pDevice, keyType, d, s);

		if (rst == 0) {
			byte[] signature = new byte[s.size];
			System.arraycopy(s.data, 0, signature, 0, s.size);
			return signature;
		}
		return null;
	}

	/**
	 * The message holds the call name and the code as eight hex digits: rst 16 with info
	 * SMS_LoginDevice gives 'SMS_LoginDevice 失败: 0x00000010', and rst -1 gives 0xFFFFFFFF.
	 */
	protected static void checkRst(int rst, String info) throws BrinezaCryptographyException {
		if (rst != 0) {
			throw new BrinezaCryptographyException(String.format("%s 失败: 0x%08X", info, rst));
		}
	}

	/**
	 * 将Java中使用的公钥结构体转换为Ref结构体
	 * 
	 * @param publicKey
	 * @return
	 */
	protected static byte[] publicKey2Ref(PublicKey publicKey) {
		// A public key's device form is its own getEncoded bytes; verify, asymEnc and transportKey
		// all send keys through here.
		return publicKey.getEncoded();
	}

	/**
	 * 将接口的公钥结构体转换为Java中的公钥结构体
	 * 
	 * @param refPk
	 * @return
	 */
	protected static PublicKey ref2PublicKey(byte[] refPk) throws BrinezaCryptographyException {
		// exportPublicKey and genKeyPair pass raw device bytes here, so the device output must be
		// a form PublicKeyFactory accepts.
		return PublicKeyFactory.CreatePublicKey(refPk);
	}

	/**
	 * 将Java中使用的私钥结构体转换为Ref结构体
	 * 
	 * @param privateKey
	 * @return
	 */
	protected static byte[] privateKey2Ref(PrivateKey privateKey) {
		return null;
	}

	/**
	 * 将接口的私钥结构体转换为Java中的私钥结构体
	 * 
	 * @param privateKey
	 * @return
	 */
	protected static PrivateKey ref2PrivateKey(byte[] privateKey) {
		return null;
	}

	/**
	 * 将接口的私钥结构体转换为Java中的私钥结构体：ECC私钥为私钥值d（曲线与公钥点取自公钥），RSA私钥为素数p||q（e取自公钥）
	 * 
	 * @param privateKey
	 * @param publicKey
	 * @return
	 */
	protected static PrivateKey ref2PrivateKey(byte[] privateKey, PublicKey publicKey) throws BrinezaCryptographyException {
		// ECC: the curve is the string form of the public key's algorithm parameters and the
		// public point is its key bytes; the device bytes are used unchanged as the private value.
		if (publicKey instanceof EccPublicKey) {
			SubjectPublicKeyInfo info = publicKey.getSubjectKeyInfo();
			return new EccPrivateKey(info.getAlgorithm().getParameters().toString(), privateKey, info.getPublicKeyData().getBytes());
		}
		// RSA: the blob is split in half, with p from the first half and q from the second, both
		// read as unsigned; an odd length gives q the extra byte. Worked example: p=5, q=11, e=3
		// give n=55, (p-1)(q-1)=40, d=27, dP=27 mod 4=3, dQ=27 mod 10=7 and qInv=1. If e shares a
		// factor with (p-1)(q-1), modInverse throws ArithmeticException.
		BigInteger e = ((RSAKeyParameters) publicKey.getParameter()).getExponent();
		BigInteger p = new BigInteger(1, Arrays.copyOfRange(privateKey, 0, privateKey.length / 2));
		BigInteger q = new BigInteger(1, Arrays.copyOfRange(privateKey, privateKey.length / 2, privateKey.length));
		BigInteger d = e.modInverse(p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE)));
		return new RsaPrivateKey(new RSAPrivateCrtKeyParameters(p.multiply(q), e, d, p, q, d.mod(p.subtract(BigInteger.ONE)),
				d.mod(q.subtract(BigInteger.ONE)), q.modInverse(p)));
	}

	/**
	 * Parses the DER public key with PublicKeyFactory, then delegates to the PublicKey overload.
	 */
	protected static boolean verify(Pointer pDevice, byte[] pkDer, byte[] src, byte[] signData) throws BrinezaCryptographyException {
		return verify(pDevice, PublicKeyFactory.CreatePublicKey(pkDer), src, signData);
	}

	/**
	 * Sends key, message and signature by value to SMS_Verify. Any nonzero result gives false, so
	 * a bad signature and a device error look the same to the caller; null arrays throw
	 * NullPointerException at length.
	 */
	protected static boolean verify(Pointer pDevice, PublicKey pubKey, byte[] src, byte[] signData) {
		byte[] pk = publicKey2Ref(pubKey);
		int rst;
		PKIData.ByValue pkiPk = new PKIData.ByValue();
		pkiPk.data = pk;
		pkiPk.size = pk.length;
		pkiPk.write();

		PKIData.ByValue pkiSrc = new PKIData.ByValue();
		pkiSrc.data = src;
		pkiSrc.size = src.length;
		pkiSrc.write();

		PKIData.ByValue pkiSign = new PKIData.ByValue();
		pkiSign.data = signData;
		pkiSign.size = signData.length;
		pkiSign.write();
		rst = WjbJNA.INSTANCE.SMS_Verify(pDevice, pkiPk, pkiSrc, pkiSign);
		if (rst == 0) {
			return true;
		} else
			return false;
	}

	/**
	 * Chooses block sizes by key class: ECC keys use 64-byte input and 224-byte output blocks, and
	 * RSA keys use 64-byte input and getModuleLength output. Any other key class throws.
	 */
	protected static byte[] asymEnc(Pointer pDev, byte[] data, PublicKey pubKey) throws BrinezaCryptographyException {
		if (data == null || pubKey == null || pDev == null || pDev == Pointer.NULL) {
			;
		}
		int blockLen = 0;
		int encedBlockLen = 0;
		if (pubKey instanceof EccPublicKey) {
			blockLen = ecc384EncBlockLen;
			encedBlockLen = ecc384EncedBlockLen;
		} else if (pubKey instanceof RsaPublicKey) {
			blockLen = rsaEncBlockLen;
			encedBlockLen = pubKey.getModuleLength();
		} else {
			throw new BrinezaCryptographyException();
		}

		return asymEnc(pDev, data, publicKey2Ref(pubKey), blockLen, encedBlockLen);
	}

	/**
	 * Always decrypts with the device's encryption key pair (keyUsageForEnc); keyType only selects
	 * block sizes and must be exactly "ECC384" or "RSA". For RSA each moduleLength-byte block
	 * yields 64 bytes; moduleLength is ignored for ECC384.
	 */
	protected static byte[] asymDec(Pointer pDev, byte[] data, String keyType, int moduleLength) throws BrinezaCryptographyException {
		if (data == null | pDev == null || pDev == Pointer.NULL) {
			;
		}
		int blockLen = 0;
		int decedBlockLen = 0;
		if ("ECC384".equals(keyType)) {
			blockLen = ecc384DecBlockLen;
			decedBlockLen = ecc384DecedBlockLen;
		} else if ("RSA".equals(keyType)) {
			blockLen = moduleLength;
			decedBlockLen = rsaDecedBlockLen;
		} else {
			throw new BrinezaCryptographyException();
		}

		return asymDec(pDev, data, keyUsageForEnc, blockLen, decedBlockLen);
	}

	/**
	 * 非对称解密，分组长度按设备中该用途密钥的类型
	 * 
	 * @param pDev
	 * @param data
	 * @param keyType
	 *            1:加密密钥对，0：签名密钥对
	 * @return
	 */
	protected static byte[] asymDec(Pointer pDev, byte[] data, int keyType) throws BrinezaCryptographyException {
		// Learns the key type by exporting the public key for keyType, which costs one extra
		// device call per decryption. An RSA key sets the ciphertext block to its modulus length;
		// any other key class gets the ECC384 sizes.
		PublicKey pk = exportPublicKey(pDev, keyType);
		if (pk instanceof RsaPublicKey) {
			return asymDec(pDev, data, keyType, pk.getModuleLength(), rsaDecedBlockLen);
		}
		return asymDec(pDev, data, keyType, ecc384DecBlockLen, ecc384DecedBlockLen);
	}

	/**
	 * Pads data with Util.paddingArray to blockLen, then calls SMS_AsymEncrypt once per block,
	 * reusing one input array and one output structure. Block i's ciphertext lands at
	 * i*encedBlockedLen, so two ECC384 blocks give 448 bytes. Null arguments or Pointer.NULL
	 * throw, and a failing block throws with no partial output.
	 */
	private static byte[] asymEnc(Pointer pDev, byte[] data, byte[] pk, int blockLen, int encedBlockedLen) throws BrinezaCryptographyException {
		if (pDev != null && data != null && pk != null) {
			if (pDev == Pointer.NULL) {
				throw new BrinezaCryptographyException();
			}
			int r = 0;
			PKIData.ByValue dPk = new PKIData.ByValue();
			dPk.data = pk;
			dPk.size = pk.length;
			dPk.write();

			byte[] paddingData = Util.paddingArray(data, blockLen);

			int arrays = paddingData.length / blockLen;
			byte[] in = new byte[blockLen];
			PKIData.ByValue dIn = new PKIData.ByValue();

			byte[] out = new byte[encedBlockedLen];
			PKIData.ByReference pdOut = new PKIData.ByReference();
			pdOut.data = out;
			pdOut.size = out.length;
			pdOut.write();

			byte[] encData = new byte[encedBlockedLen * arrays];

			for (int i = 0; i < arrays; i++) {
				System.arraycopy(paddingData, i * blockLen, in, 0, blockLen);

				dIn.data = in;
				dIn.size = in.length;
				dIn.write();

				r = WjbJNA.INSTANCE.SMS_AsymEncrypt(pDev, dPk, dIn, pdOut);
				if (r != 0) {
					throw new BrinezaCryptographyException("非对称加密失败 SMS_AsymEncrypt");
				}

				// Only pdOut.size bytes are copied; if the device returns fewer than
				// encedBlockedLen, the rest of that slot stays zero.
				System.arraycopy(pdOut.data, 0, encData, i * encedBlockedLen, pdOut.size);
			}

			return encData;
		} else {
			throw new BrinezaCryptographyException();
		}
	}

	/**
	 * 非对称解密
	 * 
	 * @param pDev
	 * @param data
	 * @return
	 */
	private static byte[] asymDec(Pointer pDev, byte[] data, int keyUsage, int blockLen, int decedBlockLen) throws BrinezaCryptographyException {
		// Input must be a whole number of blockLen-byte blocks or it throws; 448 bytes of ECC384
		// ciphertext make 2 blocks and 128 bytes before Util.DepaddingArray. Each block's
		// plaintext lands at i*decedBlockLen.
		if (pDev != null && data != null) {
			if (pDev == Pointer.NULL) {
				throw new BrinezaCryptographyException();
			}
			if (data.length % blockLen != 0) {
				throw new BrinezaCryptographyException("输入的加密数据分组长度不正确");
			}
			int r = 0;

			int arrays = data.length / blockLen;
			byte[] in = new byte[blockLen];
			PKIData.ByValue dIn = new PKIData.ByValue();

			byte[] out = new byte[decedBlockLen];
			PKIData.ByReference pdOut = new PKIData.ByReference();
			pdOut.data = out;
			pdOut.size = out.length;
			pdOut.write();

			byte[] decData = new byte[decedBlockLen * arrays];

			for (int i = 0; i < arrays; i++) {
				System.arraycopy(data, i * blockLen, in, 0, blockLen);

				dIn.data = in;
				dIn.size = in.length;
				dIn.write();

				r = WjbJNA.INSTANCE.SMS_AsymDecrypt_withKeyType(pDev, keyUsage, dIn, pdOut);
				if (r != 0) {
					throw new BrinezaCryptographyException();
				}
				System.arraycopy(pdOut.data, 0, decData, i * decedBlockLen, pdOut.size);
			}

			byte[] rDecData = Util.DepaddingArray(decData);

			return rDecData;
		} else {
			throw new BrinezaCryptographyException();
		}
	}

	/**
	 * 对称加密
	 * 
	 * @param pDev
	 * @param key
	 * @param data
	 * @return
	 * @throws BrinezaCryptographyException
	 */
	protected static byte[] symEnc(Pointer pDev, byte[] key, byte[] data) throws BrinezaCryptographyException {
		// Runs symCalc with operType 0 in 16-byte blocks; key is the blob given to
		// SMS_SymEncryptInit, such as one from genSymKey.
		int blockLen = symEncBlockLen;
		int encedBlockLen = symEncedBlockLen;

		return symCalc(pDev, key, data, blockLen, encedBlockLen, 0);
	}

	/**
	 * 对称解密
	 * 
	 * @param pDev
	 * @param key
	 * @param data
	 * @return
	 * @throws BrinezaCryptographyException
	 */
	protected static byte[] symDec(Pointer pDev, byte[] key, byte[] data) throws BrinezaCryptographyException {
		// Same as symEnc except operType 1, which selects the SymDecrypt Init, Update and Final
		// calls.
		int blockLen = symEncBlockLen;
		int decedBlockLen = symDecedBlockLen;
		return symCalc(pDev, key, data, blockLen, decedBlockLen, 1);
	}

	/**
	 * 
	 * @param pDev
	 * @param key
	 * @param data
	 * @param blockLen
	 *            块长度
	 * @param encedBlockLen
	 *            输出数据块长度
	 * @param operType
	 *            0:加密，1：解密
	 * @return
	 * @throws BrinezaCryptographyException
	 */
	protected static byte[] symCalc(Pointer pDev, byte[] key, byte[] data, int blockLen, int encedBlockLen, int operType)
			throws BrinezaCryptographyException {
		// Init fills ppSymKey and ppContext, and every Update and Final call must pass both back,
		// so the order Init, Update, Final is required. The block count is
		// ceil(data.length/blockLen): 40 bytes give 3 blocks, the first 2 through Update and the
		// last 8 bytes through Final. Empty data skips Update and sends Final a size of 0.
		if (blockLen < 1 || encedBlockLen < 1) {
			throw new BrinezaCryptographyException();
		}
		if (key == null || data == null) {
			throw new BrinezaCryptographyException();
		}
		int rst;
		int arrays = (data.length + blockLen - 1) / blockLen;

		byte[] in = new byte[blockLen];
		PKIData.ByValue inPki = new PKIData.ByValue();

		byte[] out = new byte[encedBlockLen];
		PKIData.ByReference pOutPki = new PKIData.ByReference();
		pOutPki.data = out;
		pOutPki.size = out.length;
		pOutPki.write();

		PKIData.ByValue keyPki = new PKIData.ByValue();
		keyPki.data = key;
		keyPki.size = key.length;
		keyPki.write();
		PointerByReference ppSymKey = new PointerByReference();
		PointerByReference ppContext = new PointerByReference();

		if (operType == 0) {
			rst = WjbJNA.INSTANCE.SMS_SymEncryptInit(pDev, keyPki, ppSymKey, ppContext);
		} else {
			rst = WjbJNA.INSTANCE.SMS_SymDecryptInit(pDev, keyPki, ppSymKey, ppContext);
		}

		if (rst != 0) {
			throw new BrinezaCryptographyException();
		}

		byte[] encData = new byte[encedBlockLen * arrays];
		int i = 0;
		// All blocks but the last go through Update, and each copies exactly encedBlockLen output
		// bytes whatever size the device reports.
		for (i = 0; i < arrays - 1; i++) {
			System.arraycopy(data, i * blockLen, in, 0, blockLen);

			inPki.data = in;
			inPki.size = in.length;
			inPki.write();
			if (operType == 0) {
				rst = WjbJNA.INSTANCE.SMS_SymEncryptUpate(pDev, ppSymKey.getValue(), ppContext.getValue(), inPki, pOutPki);
			} else {
				rst = WjbJNA.INSTANCE.SMS_SymDecryptUpate(pDev, ppSymKey.getValue(), ppContext.getValue(), inPki, pOutPki);
			}
			if (rst != 0) {
				throw new BrinezaCryptographyException();
			}
			System.arraycopy(pOutPki.data, 0, encData, i * encedBlockLen, encedBlockLen);
		}

		// 最后一个分组（可能不满一块）
		System.arraycopy(data, i * blockLen, in, 0, data.length - i * blockLen);

		inPki.data = in;
		// Only the first size bytes of in count; the bytes after them are left over from the
		// previous block.
		inPki.size = data.length - i * blockLen;
		inPki.write();
		if (operType == 0) {
			rst = WjbJNA.INSTANCE.SMS_SymEncryptFinal(pDev, ppSymKey.getValue(), ppContext.getValue(), inPki, pOutPki);
		} else {
			rst = WjbJNA.INSTANCE.SMS_SymDecryptFinal(pDev, ppSymKey.getValue(), ppContext.getValue(), inPki, pOutPki);
		}
		if (rst != 0) {
			throw new BrinezaCryptographyException();
		}

		System.arraycopy(pOutPki.data, 0, encData, i * encedBlockLen, pOutPki.size);
		// Trims to the full Update output plus Final's reported length: 2*16+16=48 for the 40-byte
		// example.
		return Arrays.copyOf(encData, i * encedBlockLen + pOutPki.size);
	}

	/**
	 * Exports the public key for keyUsage into a 500-byte buffer and parses the reported bytes
	 * with ref2PublicKey.
	 */
	protected static PublicKey exportPublicKey(Pointer pDev, int keyUsage) throws BrinezaCryptographyException {
		int rst = 0;
		byte[] pk = new byte[500];
		PKIData.ByReference pData = new PKIData.ByReference();
		pData.data = pk;
		pData.size = pk.length;
		pData.write();
		rst = WjbJNA.INSTANCE.SMS_ExportPubkey(pDev, keyUsage, pData);
		if (rst != 0) {
			throw new BrinezaCryptographyException();
		}
		byte[] rPk = new byte[pData.size];
		System.arraycopy(pData.data, 0, rPk, 0, pData.size);
		return ref2PublicKey(rPk);
	}

	/**
	 * BaseTest passes these bytes to the byte[] overload of verify, which parses them back.
	 */
	protected static byte[] exportDerPublicKey(Pointer pDev, int keyUsage) throws BrinezaCryptographyException {
		return exportPublicKey(pDev, keyUsage).getEncoded();
	}

	/**
	 * The device generates the pair protected by protectKey and returns both halves in 500-byte
	 * buffers. The private blob must be in the form ref2PrivateKey(byte[], PublicKey) reads: the
	 * ECC private value, or RSA p followed by q. A null protectKey throws NullPointerException.
	 */
	static protected KeyPair genKeyPair(Pointer pDev, int keyType, int algType, byte[] protectKey) throws BrinezaCryptographyException {

		int rst = 0;
		PKIData.ByReference pKeyProtect = new PKIData.ByReference();
		pKeyProtect.data = protectKey;
		pKeyProtect.size = protectKey.length;
		pKeyProtect.write();

		byte[] publicKey = new byte[500];
		PKIData.ByReference pKeyPub = new PKIData.ByReference();
		pKeyPub.data = publicKey;
		pKeyPub.size = publicKey.length;
		pKeyPub.write();

		byte[] privateKey = new byte[500];
		PKIData.ByReference pKeyPri = new PKIData.ByReference();
		pKeyPri.data = privateKey;
		pKeyPri.size = privateKey.length;
		pKeyPri.write();

		rst = WjbJNA.INSTANCE.SMS_GenAsymKey(pDev, keyType, algType, pKeyProtect, pKeyPub, pKeyPri);
		if (rst != 0) {
			throw new BrinezaCryptographyException();
		}

		byte[] pkBytes = new byte[pKeyPub.size];
		System.arraycopy(pKeyPub.data, 0, pkBytes, 0, pKeyPub.size);
		byte[] priBytes = new byte[pKeyPri.size];
		System.arraycopy(pKeyPri.data, 0, priBytes, 0, pKeyPri.size);
		PublicKey pk = Base.ref2PublicKey(pkBytes);

		PrivateKey sk = Base.ref2PrivateKey(priBytes, pk);
		return new KeyPair(pk, sk);
	}

	/**
	 * BaseTest calls this before openDevice and calls finalizeDevice after closeDevice.
	 */
	protected static void initialzeDevice() throws BrinezaCryptographyException {
		checkRst(WjbJNA.INSTANCE.SMS_Initlize(), "SMS_Initlize");
	}

	protected static void finalizeDevice() throws BrinezaCryptographyException {
		checkRst(WjbJNA.INSTANCE.SMS_Finalize(), "SMS_Finalize");
	}

	/**
	 * 导出证书
	 * 
	 * @param pDev
	 * @param keyUsage
	 *            0:签名证书，1：加密证书
	 * @return 证书DER
	 */
	protected static byte[] exportCert(Pointer pDev, int keyUsage) throws BrinezaCryptographyException {
		// Uses a 5012-byte buffer and returns the bytes the device reports.
		PKIData.ByReference out = output(5012);
		checkRst(WjbJNA.INSTANCE.SMS_ExportCert(pDev, keyUsage, out), "SMS_ExportCert");
		return result(out);
	}

	/**
	 * HMAC，key为明文或设备保护的密钥
	 */
	protected static byte[] hMac(Pointer pDev, byte[] key, byte[] data) throws BrinezaCryptographyException {
		// Uses a 64-byte output buffer; a null key or data array is rejected by input before the
		// device call.
		PKIData.ByReference out = output(64);
		checkRst(WjbJNA.INSTANCE.SMS_HMAC(pDev, input(key), input(data), out), "SMS_HMAC");
		return result(out);
	}

	/**
	 * 生成HMAC密钥，以公钥加密后输出
	 */
	protected static byte[] genHMacKey(Pointer pDev, byte[] pubKey) throws BrinezaCryptographyException {
		// pubKey is sent as raw bytes, unlike transportKey, which encodes a PublicKey object
		// itself.
		PKIData.ByReference out = output(500);
		checkRst(WjbJNA.INSTANCE.SMS_GenKey_withType(pDev, hmacKeyLen, input(pubKey), out), "SMS_GenKey_withType");
		return result(out);
	}

	/**
	 * 生成会话密钥，以设备加密密钥保护后输出
	 */
	protected static byte[] genSymKey(Pointer pDev) throws BrinezaCryptographyException {
		// BaseTest passes the returned blob straight to symEnc and symDec as the key.
		PKIData.ByReference out = output(500);
		checkRst(WjbJNA.INSTANCE.SMS_GenKey(pDev, out), "SMS_GenKey");
		return result(out);
	}

	/**
	 * 将设备保护的会话密钥转为以公钥加密
	 */
	protected static byte[] transportKey(Pointer pDev, byte[] wrappedKey, PublicKey pk) throws BrinezaCryptographyException {
		PKIData.ByReference out = output(500);
		checkRst(WjbJNA.INSTANCE.SMS_TranKey(pDev, input(publicKey2Ref(pk)), input(wrappedKey), out), "SMS_TranKey");
		return result(out);
	}

	/**
	 * No write() call here; JNA copies Structure arguments to native memory when the call is made.
	 */
	private static PKIData.ByValue input(byte[] data) throws BrinezaCryptographyException {
		if (data == null) {
			throw new BrinezaCryptographyException("输入的数据为空");
		}
		PKIData.ByValue in = new PKIData.ByValue();
		in.data = data;
		in.size = data.length;
		return in;
	}

	/**
	 * size starts as the capacity; after the call it holds the length that result copies.
	 */
	private static PKIData.ByReference output(int len) {
		PKIData.ByReference out = new PKIData.ByReference();
		out.data = new byte[len];
		out.size = len;
		return out;
	}

	/**
	 * A reported size larger than the buffer makes System.arraycopy throw
	 * IndexOutOfBoundsException.
	 */
	private static byte[] result(PKIData.ByReference out) {
		byte[] rst = new byte[out.size];
		System.arraycopy(out.data, 0, rst, 0, out.size);
		return rst;
	}
}
