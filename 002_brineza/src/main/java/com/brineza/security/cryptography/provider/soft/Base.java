/*
 * Software implementations of symmetric, asymmetric and digest operations, all exposed as static
 * methods. AES and SM4 share one ECB loop through the BlockProcessor adapter, which hides that
 * their engines come from different BouncyCastle packages. The SM2 methods convert the project's
 * PublicKey and PrivateKey objects through their DER encoding into library parameters. sm2Enc and
 * sm2Dec translate between the library's C1C3C2 bytes and a fixed-width layout with an explicit
 * length field. The key generators, SM2 encryption and SM2 signing draw from one shared
 * SecureRandom, and library failures are mostly rethrown as BrinezaCryptographyException carrying
 * the original message.
 */
package com.brineza.security.cryptography.provider.soft;

import com.brineza.bouncycastle.crypto.AsymmetricCipherKeyPair;
import com.brineza.bouncycastle.crypto.CipherParameters;
import com.brineza.bouncycastle.crypto.Digest;
import com.brineza.bouncycastle.crypto.digests.SHA1Digest;
import com.brineza.bouncycastle.crypto.digests.SM3Digest;
import com.brineza.bouncycastle.crypto.encodings.PKCS1Encoding;
import com.brineza.bouncycastle.crypto.engines.AESEngine;
import com.brineza.bouncycastle.crypto.engines.RSAEngine;
import com.brineza.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import com.brineza.bouncycastle.crypto.params.KeyParameter;
import com.brineza.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import com.brineza.bouncycastle.crypto.params.RSAKeyParameters;
import com.brineza.bouncycastle.crypto.signers.RSADigestSigner;
import com.brineza.security.cryptography.EccPrivateKey;
import com.brineza.security.cryptography.EccPublicKey;
import com.brineza.security.cryptography.KeyPair;
import com.brineza.security.cryptography.PrivateKey;
import com.brineza.security.cryptography.PublicKey;
import com.brineza.security.cryptography.RsaPrivateKey;
import com.brineza.security.cryptography.RsaPublicKey;
import com.brineza.security.exception.BrinezaCryptographyException;
import com.brineza.security.util.Util;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * 软设备的密码运算：RSA、SHA1、SM3、AES 使用 BouncyCastle 1.51，SM2、SM4 使用 bcprov-jdk18on
 */
public class Base {
	/** 签名密钥（证书）文件名部分 */
	public static final String sign = "Sign";
	/** 加密（交换）密钥（证书）文件名部分 */
	public static final String exch = "Exch";
	/** 私钥文件名后缀 */
	public static final String privateKeyFileName = "PrivateKey.der";
	/** 公钥文件名后缀 */
	public static final String publicKeyFileName = "PublicKey.der";
	/** 证书文件名后缀 */
	public static final String certSuffix = "Cert.cer";

	/** SM2签名的默认用户ID */
	private static final byte[] sm2UserId = "1234567812345678".getBytes();
	/** SM2密文结构中坐标分量的长度：x(64) | y(64) | hash(32) | 密文长度(4) | 密文 */
	private static final int sm2CoordLen = 64;
	/**
	 * Length of the SM3 hash (C3) inside an SM2 ciphertext.
	 */
	private static final int sm2HashLen = 32;
	/**
	 * Offset of the ciphertext body: 64 * 2 + 32 + 4 = 164, which is also the shortest valid SM2
	 * input for sm2Dec.
	 */
	private static final int sm2CipherOff = sm2CoordLen * 2 + sm2HashLen + 4;

	/**
	 * Block size of both AES and SM4 in bytes; ecb uses it both to pad and to check lengths.
	 */
	private static final int blockLen = 16;
	/**
	 * Shared SecureRandom used for RSA and SM2 key generation, SM2 encryption and SM2 signing.
	 */
	private static final SecureRandom random = new SecureRandom();

	/** 分组运算（ECB） */
	private interface BlockProcessor {
		/**
		 * Lets ecb drive engines whose classes come from different library packages.
		 */
		int processBlock(byte[] in, int inOff, byte[] out, int outOff);
	}

	/** ECB方式逐块运算，padding 为 true 时按 PKCS#5 填充/去填充 */
	private static byte[] ecb(BlockProcessor engine, byte[] data, boolean forEncryption, boolean padding)
			throws BrinezaCryptographyException {
		// Null input is rejected up front, before padding or any length check.
		if (data == null) {
			throw new BrinezaCryptographyException("输入的数据为空");
		}
		// Padding is applied only on the way in, for encryption. On decryption the input must
		// already be whole blocks.
		byte[] in = (forEncryption && padding) ? Util.paddingArray(data, blockLen) : data;
		// Example: 20 bytes of SM4 input without padding fail here; 32 bytes pass and are
		// processed as two blocks at offsets 0 and 16.
		if (in.length % blockLen != 0) {
			throw new BrinezaCryptographyException("数据长度不是分组长度的整数倍");
		}
		byte[] out = new byte[in.length];
		// Each block is handled on its own with no chaining, so equal plaintext blocks give equal
		// ciphertext blocks.
		for (int i = 0; i < in.length; i += blockLen) {
			engine.processBlock(in, i, out, i);
		}
		// Padding is removed only after decryption, mirroring the padding added before encryption.
		return (!forEncryption && padding) ? Util.DepaddingArray(out) : out;
	}

	/**
	 * AES always runs with padding on, so aesDec expects input produced by aesEnc or an equally
	 * padded ciphertext.
	 */
	private static byte[] aes(byte[] data, byte[] key, boolean forEncryption) throws BrinezaCryptographyException {
		final AESEngine engine = new AESEngine();
		try {
			// The engine rejects key lengths other than 16, 24 or 32 bytes with
			// IllegalArgumentException, which is converted here.
			engine.init(forEncryption, new KeyParameter(key));
		} catch (IllegalArgumentException e) {
			throw new BrinezaCryptographyException(e.getMessage());
		}
		// The engine is final so the anonymous adapter can capture it.
		return ecb(new BlockProcessor() {
			@Override
			public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
				return engine.processBlock(in, inOff, out, outOff);
			}
		}, data, forEncryption, true);
	}

	/**
	 * Unlike AES, padding is left to the caller. Without padding, encryption requires input in
	 * whole 16-byte blocks and decryption returns the blocks as they are.
	 */
	private static byte[] sm4(byte[] data, byte[] key, boolean forEncryption, boolean padding)
			throws BrinezaCryptographyException {
		final SM4Engine engine = new SM4Engine();
		try {
			// SM4 takes the org.bouncycastle KeyParameter, not the com.brineza one used for AES; a
			// key that is not 16 bytes is rejected here.
			engine.init(forEncryption, new org.bouncycastle.crypto.params.KeyParameter(key));
		} catch (IllegalArgumentException e) {
			throw new BrinezaCryptographyException(e.getMessage());
		}
		return ecb(new BlockProcessor() {
			@Override
			public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
				return engine.processBlock(in, inOff, out, outOff);
			}
		}, data, forEncryption, padding);
	}

	public static byte[] aesEnc(byte[] data, byte[] key) throws BrinezaCryptographyException {
		return aes(data, key, true);
	}

	public static byte[] aesDec(byte[] data, byte[] key) throws BrinezaCryptographyException {
		return aes(data, key, false);
	}

	/**
	 * Both SM4 directions must use the same padding flag, or decryption either keeps padding bytes
	 * or tries to strip bytes that are not padding.
	 */
	public static byte[] sm4Enc(byte[] data, byte[] key, boolean padding) throws BrinezaCryptographyException {
		return sm4(data, key, true, padding);
	}

	public static byte[] sm4Dec(byte[] data, byte[] key, boolean padding) throws BrinezaCryptographyException {
		return sm4(data, key, false, padding);
	}

	/**
	 * bits sets the modulus size. The public exponent is fixed at 0x10001 (65537), and 80 is the
	 * certainty used by the prime tests.
	 */
	public static KeyPair genRsaKeyPair(int bits) throws BrinezaCryptographyException {
		RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
		generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), random, bits, 80));
		AsymmetricCipherKeyPair kp = generator.generateKeyPair();
		try {
			return new KeyPair(new RsaPublicKey((RSAKeyParameters) kp.getPublic()),
					new RsaPrivateKey((RSAKeyParameters) kp.getPrivate()));
		} catch (Exception e) {
			throw new BrinezaCryptographyException(e.getMessage());
		}
	}

	/**
	 * Rebuilds the domain from the named curve sm2p256v1 on each call.
	 */
	private static ECDomainParameters sm2Domain() {
		X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
		return new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
	}

	public static KeyPair generateSM2KeyPair() throws BrinezaCryptographyException {
		ECKeyPairGenerator generator = new ECKeyPairGenerator();
		generator.init(new ECKeyGenerationParameters(sm2Domain(), random));
		org.bouncycastle.crypto.AsymmetricCipherKeyPair kp = generator.generateKeyPair();
		// false requests the uncompressed point, 65 bytes: 0x04 followed by x and y.
		byte[] q = ((ECPublicKeyParameters) kp.getPublic()).getQ().getEncoded(false);
		// d is written as exactly 32 unsigned big-endian bytes, so a smaller scalar gains leading
		// zeros instead of producing a shorter array.
		byte[] d = BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) kp.getPrivate()).getD());
		return new KeyPair(new EccPublicKey(Util.SM2, q), new EccPrivateKey(Util.SM2, d, q));
	}

	/** SM2公钥（SubjectPublicKeyInfo）转换为 bcprov-jdk18on 的参数 */
	private static ECPublicKeyParameters sm2PublicKey(PublicKey pk) throws BrinezaCryptographyException {
		if (pk == null) {
			throw new BrinezaCryptographyException("输入的公钥为空");
		}
		try {
			// The key's DER is parsed as SubjectPublicKeyInfo; any parse failure or non-EC key is
			// reported as not being an SM2 key.
			return (ECPublicKeyParameters) org.bouncycastle.crypto.util.PublicKeyFactory.createKey(pk.toDer());
		} catch (Exception e) {
			throw new BrinezaCryptographyException(String.format("不是SM2公钥: %s", e.getMessage()));
		}
	}

	/** SM2私钥（PrivateKeyInfo）转换为 bcprov-jdk18on 的参数 */
	private static ECPrivateKeyParameters sm2PrivateKey(PrivateKey sk) throws BrinezaCryptographyException {
		if (sk == null) {
			throw new BrinezaCryptographyException("输入的私钥为空");
		}
		try {
			// Same approach as the public key, through PrivateKeyInfo DER; a ClassCastException
			// from a non-EC key is wrapped the same way.
			return (ECPrivateKeyParameters) org.bouncycastle.crypto.util.PrivateKeyFactory.createKey(sk.toDer());
		} catch (Exception e) {
			throw new BrinezaCryptographyException(String.format("不是SM2私钥: %s", e.getMessage()));
		}
	}

	/** 输出：x(64) | y(64) | hash(32) | 密文长度(4, 小端) | 密文 */
	public static byte[] sm2Enc(byte[] data, PublicKey pk) throws BrinezaCryptographyException {
		// C1C3C2 mode makes the library output the point, then the hash, then the ciphertext,
		// which is the order the copies below expect.
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(true, new ParametersWithRandom(sm2PublicKey(pk), random));
		byte[] c;
		try {
			c = engine.processBlock(data, 0, data.length);
		} catch (Exception e) {
			throw new BrinezaCryptographyException(e.getMessage());
		}
		// c = 04 | x(32) | y(32) | hash(32) | 密文
		int cipherLen = c.length - 1 - 32 * 3;
		// The output is 164 + cipherLen bytes; the first 32 bytes of each 64-byte coordinate field
		// stay zero.
		byte[] rst = new byte[sm2CipherOff + cipherLen];
		// x is right-aligned in its 64-byte field, landing at bytes 32 to 63.
		System.arraycopy(c, 1, rst, sm2CoordLen - 32, 32);
		// y is right-aligned in the second coordinate field, at bytes 96 to 127.
		System.arraycopy(c, 33, rst, sm2CoordLen * 2 - 32, 32);
		// The 32-byte hash fills bytes 128 to 159.
		System.arraycopy(c, 65, rst, sm2CoordLen * 2, sm2HashLen);
		// The length goes in bytes 160 to 163. sm2Dec reads it with the same false flag, and the
		// two must stay in step.
		System.arraycopy(Util.int2ByteArray(cipherLen, false), 0, rst, sm2CoordLen * 2 + sm2HashLen, 4);
		// The ciphertext body starts at byte 164.
		System.arraycopy(c, 97, rst, sm2CipherOff, cipherLen);
		return rst;
	}

	public static byte[] sm2Dec(byte[] data, PrivateKey sk) throws BrinezaCryptographyException {
		// Anything shorter than the fixed header of 164 bytes cannot hold the coordinates, hash
		// and length.
		if (data == null || data.length < sm2CipherOff) {
			throw new BrinezaCryptographyException("SM2密文长度不正确");
		}
		// The length field decides how much body is used; trailing bytes beyond it are ignored.
		int cipherLen = Util.byteArray2Int(data, sm2CoordLen * 2 + sm2HashLen, false);
		// A negative length, or one running past the end of the input, is rejected before any
		// array is sized from it.
		if (cipherLen < 0 || cipherLen > data.length - sm2CipherOff) {
			throw new BrinezaCryptographyException("SM2密文长度不正确");
		}
		// Rebuilds the library's C1C3C2 form: 1 + 96 + cipherLen bytes.
		byte[] c = new byte[1 + 32 * 3 + cipherLen];
		// Marks the point as uncompressed. The first 32 bytes of each input coordinate field are
		// never read.
		c[0] = 0x04;
		System.arraycopy(data, sm2CoordLen - 32, c, 1, 32);
		System.arraycopy(data, sm2CoordLen * 2 - 32, c, 33, 32);
		System.arraycopy(data, sm2CoordLen * 2, c, 65, sm2HashLen);
		System.arraycopy(data, sm2CipherOff, c, 97, cipherLen);
		// The mode must match the one used in sm2Enc, or the hash and ciphertext would be read in
		// swapped positions.
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(false, sm2PrivateKey(sk));
		try {
			return engine.processBlock(c, 0, c.length);
		} catch (Exception e) {
			throw new BrinezaCryptographyException(e.getMessage());
		}
	}

	/** SM2签名（含Z值，默认用户ID），输出 r(32) | s(32) */
	public static byte[] sm2Sign(byte[] data, PublicKey pk, PrivateKey sk) throws BrinezaCryptographyException {
		// PlainDSAEncoding yields the signature as fixed-width r and s concatenated (64 bytes on
		// sm2p256v1), not as a DER SEQUENCE.
		SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
		signer.init(true, new ParametersWithRandom(sm2PrivateKey(sk), random));
		signer.update(data, 0, data.length);
		try {
			return signer.generateSignature();
		} catch (Exception e) {
			throw new BrinezaCryptographyException(e.getMessage());
		}
	}

	/**
	 * SM2验签
	 * @param signature r(32) | s(32)
	 * @param flag 保留参数（调用方传 false）
	 */
	public static boolean sm2Verify(byte[] data, byte[] signature, PublicKey pk, boolean flag)
			throws BrinezaCryptographyException {
		// Expects the same plain r|s encoding that sm2Sign produces.
		SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
		signer.init(false, sm2PublicKey(pk));
		signer.update(data, 0, data.length);
		return signer.verifySignature(signature);
	}

	/**
	 * PKCS1Encoding adds PKCS#1 v1.5 padding on encryption and checks it on decryption. Padding
	 * errors and input that is too long are both rethrown with the library message.
	 */
	private static byte[] rsa(byte[] data, CipherParameters key, boolean forEncryption)
			throws BrinezaCryptographyException {
		PKCS1Encoding engine = new PKCS1Encoding(new RSAEngine());
		try {
			engine.init(forEncryption, key);
			return engine.processBlock(data, 0, data.length);
		} catch (Exception e) {
			throw new BrinezaCryptographyException(e.getMessage());
		}
	}

	/**
	 * getParameter must return RSA key parameters for the engine to accept them; other key types
	 * fail inside rsa.
	 */
	public static byte[] rsaEncrypt(byte[] data, PublicKey pk) throws BrinezaCryptographyException {
		return rsa(data, pk.getParameter(), true);
	}

	public static byte[] rsaDecrypt(byte[] data, PrivateKey sk) throws BrinezaCryptographyException {
		return rsa(data, sk.getParameter(), false);
	}

	/**
	 * RSADigestSigner hashes with SHA-1 and signs the DigestInfo-wrapped hash.
	 */
	public static byte[] rsaSha1Sign(byte[] data, PrivateKey sk) throws BrinezaCryptographyException {
		RSADigestSigner signer = new RSADigestSigner(new SHA1Digest());
		try {
			signer.init(true, sk.getParameter());
			signer.update(data, 0, data.length);
			return signer.generateSignature();
		} catch (Exception e) {
			throw new BrinezaCryptographyException(e.getMessage());
		}
	}

	/**
	 * Only key setup errors are converted. A mismatched signature returns false rather than
	 * throwing.
	 */
	public static boolean rsaVerify(byte[] data, byte[] signature, PublicKey pk) throws BrinezaCryptographyException {
		RSADigestSigner signer = new RSADigestSigner(new SHA1Digest());
		try {
			signer.init(false, pk.getParameter());
		} catch (IllegalArgumentException e) {
			throw new BrinezaCryptographyException(e.getMessage());
		}
		signer.update(data, 0, data.length);
		return signer.verifySignature(signature);
	}

	/**
	 * Feeds the parts in order, so digest(d, a, b) equals the hash of a followed by b; doFinal
	 * then resets the digest object.
	 */
	private static byte[] digest(Digest digest, byte[]... parts) {
		for (byte[] p : parts) {
			digest.update(p, 0, p.length);
		}
		byte[] rst = new byte[digest.getDigestSize()];
		digest.doFinal(rst, 0);
		return rst;
	}

	/**
	 * SM3摘要，pk 不为空时先计算 Z = SM3(ENTL | ID | a | b | xG | yG | xA | yA)，再计算 SM3(Z | data)
	 */
	public static byte[] sm3(byte[] data, PublicKey pk) throws BrinezaCryptographyException {
		// Null data is rejected whether or not a key is given.
		if (data == null) {
			throw new BrinezaCryptographyException("输入的数据为空");
		}
		// Without a key, the result is plain SM3 of data with no Z prefix.
		if (pk == null) {
			return digest(new SM3Digest(), data);
		}
		// The curve constants are taken from the key's own domain, so Z follows whichever curve
		// the DER names.
		ECPublicKeyParameters key = sm2PublicKey(pk);
		ECDomainParameters domain = key.getParameters();
		// ENTL is the ID length in bits: 16 bytes give 128, encoded below as the two big-endian
		// bytes 0x00 and 0x80.
		int bits = sm2UserId.length * 8;
		// The field elements are encoded at the curve's field size (32 bytes each on sm2p256v1)
		// and hashed in the order ENTL, ID, a, b, xG, yG, xA, yA.
		byte[] z = digest(new SM3Digest(), new byte[] { (byte) (bits >> 8), (byte) bits }, sm2UserId,
				domain.getCurve().getA().getEncoded(), domain.getCurve().getB().getEncoded(),
				domain.getG().getAffineXCoord().getEncoded(), domain.getG().getAffineYCoord().getEncoded(),
				key.getQ().getAffineXCoord().getEncoded(), key.getQ().getAffineYCoord().getEncoded());
		// Final hash is SM3(Z || data).
		return digest(new SM3Digest(), z, data);
	}

	/**
	 * Null is rejected here, before the digest helper would hit it.
	 */
	public static byte[] sha1Digest(byte[] data) throws BrinezaCryptographyException {
		if (data == null) {
			throw new BrinezaCryptographyException("输入的数据为空");
		}
		return digest(new SHA1Digest(), data);
	}
}
