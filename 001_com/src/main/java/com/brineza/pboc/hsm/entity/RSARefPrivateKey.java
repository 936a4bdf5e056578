/*
 * Holds an RSA private key as fixed-width big-endian byte fields and converts it between three
 * forms: a flat buffer with a 4-byte bit-count prefix (getBytes and one-argument SetValue), the
 * same buffer without the prefix (two-argument SetValue), and PKCS#8 (ref2Pkcs8). The constructor
 * fixes the field widths from the modulus size, and every later copy uses them. A buffer must
 * therefore be read with the same modulus class it was built with.
 */
package com.brineza.pboc.hsm.entity;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.bouncycastle.asn1.DERNull;
import com.brineza.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import com.brineza.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import com.brineza.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.brineza.pboc.hsm.constants.RsaKeyBitsEnum;

import java.io.IOException;
import java.math.BigInteger;

public class RSARefPrivateKey {
	/**
	 * Width of the five half-size fields (primes, CRT exponents, coefficient): 128 bytes holds
	 * 1024-bit primes, and the constructor raises it to 256 for 3072-bit and larger keys.
	 */
	private int RSAREF_MAX_PLEN = 128;
	/**
	 * Width of the modulus and both exponents: 256 bytes holds 2048 bits, raised to 512 bytes
	 * (4096 bits) in the wide layout.
	 */
	private int RSAREF_MAX_LEN = 256;
	// RSA密钥结构体
	public int length;// 密钥长度
	/**
	 * bits is what getBytes writes into the 4-byte prefix and what both SetValue forms assign.
	 */
	public int bits;// 密钥模长
	// 模数
	private byte m[] = new byte[RSAREF_MAX_LEN];
	// 公钥
	private byte e[] = new byte[RSAREF_MAX_LEN];
	// 私钥
	private byte d[] = new byte[RSAREF_MAX_LEN];
	// 素数p和q
	private byte prime[][] = new byte[2][RSAREF_MAX_PLEN];
	// 模下的指数dP,dQ
	private byte pexp[][] = new byte[2][RSAREF_MAX_PLEN];
	// 模下的系数qInv
	private byte coef[] = new byte[RSAREF_MAX_PLEN];

	/**
	 * A modulus of 3072 or more switches to the wide layout and reallocates every field. Smaller
	 * values, including sizes not in RsaKeyBitsEnum, keep 256/128. Example: 2048 gives a 4+768+640
	 * = 1412-byte prefixed buffer, and 4096 gives 4+1536+1280 = 2820.
	 */
	public RSARefPrivateKey(int modulus) {
		if (RsaKeyBitsEnum.BITS_3072.getValue() <= modulus) {
			RSAREF_MAX_PLEN = 256;
			RSAREF_MAX_LEN = 512;
			m = new byte[RSAREF_MAX_LEN];
			e = new byte[RSAREF_MAX_LEN];
			d = new byte[RSAREF_MAX_LEN];
			prime = new byte[2][RSAREF_MAX_PLEN];
			pexp = new byte[2][RSAREF_MAX_PLEN];
			coef = new byte[RSAREF_MAX_PLEN];

		}
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setBits(int bits) {
		this.bits = bits;
	}

	public void setD(byte[] D) {
		// Copies D into the low-order end of d, so a shorter big-endian value is left-padded by
		// the zeros already there; a 255-byte D lands at offset 1. A value longer than the field
		// gives a negative offset, and arraycopy throws IndexOutOfBoundsException.
		System.arraycopy(D, 0, d, d.length - D.length, D.length);
	}

	public void setPrime(byte[] Prime) {
		// Same right-aligned copy into the first prime slot; setPrime2 fills the second slot.
		System.arraycopy(Prime, 0, prime[0], prime[0].length - Prime.length,
				Prime.length);
	}

	public void setPrime2(byte[] Prime) {
		System.arraycopy(Prime, 0, prime[1], prime[1].length - Prime.length,
				Prime.length);
	}

	public void setPexp(byte[] pExp) {
		// Same right-aligned copy into the first CRT exponent slot; setPexp2 fills the second
		// slot.
		System.arraycopy(pExp, 0, pexp[0], pexp[0].length - pExp.length,
				pExp.length);
	}

	public void setPexp2(byte[] pExp) {
		System.arraycopy(pExp, 0, pexp[1], pexp[1].length - pExp.length,
				pExp.length);
	}

	public void setCoef(byte[] coef) {
		// The parameter shadows the field, so the target must be written as this.coef.
		System.arraycopy(coef, 0, this.coef, this.coef.length - coef.length,
				coef.length);
	}

	public byte[] getM() {
		// Returns the internal array, not a copy, so changes made by the caller alter this key.
		return m;
	}

	public void setM(byte[] M) {
		System.arraycopy(M, 0, this.m, this.m.length - M.length, M.length);
	}

	public byte[] getE() {
		return e;
	}

	public void setE(byte[] E) {
		System.arraycopy(E, 0, this.e, this.e.length - E.length, E.length);
	}

	public byte[] getD() {
		return d;
	}

	/**
     * 构造私钥数据：4字节模长（大端）+ m + e + d + prime + pexp + coef.
     *
     */
	public byte[] getBytes() {
		// Size follows the constructor's widths, 4 + 3×LEN + 5×PLEN, which is 1412 bytes in the
		// default layout.
		byte[] _temp = new byte[4 + RSAREF_MAX_LEN * 3 + RSAREF_MAX_PLEN * 5];
		// bits goes first as a 4-byte big-endian integer, so 2048 becomes 00 00 08 00.
		byte[] bit = ByteArrayUtil.BigEndian.toByteArray(bits, 4);
		System.arraycopy(bit, 0, _temp, 0, 4);

		// Every field is copied at full width, so offsets depend only on the two widths: m at 4, e
		// at 4+LEN, d at 4+2×LEN, then the five half-size fields back to back from 4+3×LEN.
		System.arraycopy(m, 0, _temp, 4, RSAREF_MAX_LEN);
		System.arraycopy(e, 0, _temp, 4 + RSAREF_MAX_LEN, RSAREF_MAX_LEN);
		System.arraycopy(d, 0, _temp, 4 + 2 * RSAREF_MAX_LEN, RSAREF_MAX_LEN);
		System.arraycopy(prime[0], 0, _temp, 4 + 3 * RSAREF_MAX_LEN,
				RSAREF_MAX_PLEN);
		System.arraycopy(prime[1], 0, _temp, 4 + 3 * RSAREF_MAX_LEN
				+ RSAREF_MAX_PLEN, RSAREF_MAX_PLEN);
		System.arraycopy(pexp[0], 0, _temp,
				4 + 3 * RSAREF_MAX_LEN + 2 * RSAREF_MAX_PLEN, RSAREF_MAX_PLEN);
		System.arraycopy(pexp[1], 0, _temp,
				4 + 3 * RSAREF_MAX_LEN + 3 * RSAREF_MAX_PLEN, RSAREF_MAX_PLEN);
		System.arraycopy(coef, 0, _temp,
				4 + 3 * RSAREF_MAX_LEN + 4 * RSAREF_MAX_PLEN, RSAREF_MAX_PLEN);
		return _temp;
	}

	public byte[] ref2Pkcs8() throws IOException {
		// Reads each field as an unsigned big-endian integer (signum 1), so zero padding drops
		// out, and wraps them in a PrivateKeyInfo under rsaEncryption with a NULL parameter. The
		// argument order must stay modulus, public exponent, private exponent, p, q, dP, dQ, qInv.
		PrivateKeyInfo pri = new PrivateKeyInfo(new AlgorithmIdentifier(
				PKCSObjectIdentifiers.rsaEncryption, new DERNull()),
				new RSAPrivateKeyStructure(new BigInteger(1, m), new BigInteger(1, e),
						new BigInteger(1, d), new BigInteger(1, prime[0]),
						new BigInteger(1, prime[1]), new BigInteger(1, pexp[0]),
						new BigInteger(1, pexp[1]), new BigInteger(1, coef))
						.toASN1Object());

		return pri.getEncoded();

	}

	/**
         * 构建私钥数据（源数据不含模长前缀）
	 * @param mudBits RSA指定密钥的模长
	 * @param byteArg 构建key的源字节数组
         * @return int; 0构建成功，其它失败
	 * */
	public int SetValue(int mudBits, byte[] byteArg) {
		// Returns -1 before touching any field when the array is shorter than the unprefixed
		// layout (1408 bytes by default); longer arrays are accepted and the surplus is ignored.
		if (byteArg.length < RSAREF_MAX_LEN * 3 + RSAREF_MAX_PLEN * 5) {
			return -1;
		}
		// bits comes from the caller rather than the data, and it does not change the field widths
		// chosen in the constructor.
		bits = mudBits;
		// Reads fields in the same order getBytes writes them, without the prefix, each at full
		// width with no alignment step.
		System.arraycopy(byteArg, 0, m, 0, RSAREF_MAX_LEN);
		System.arraycopy(byteArg, RSAREF_MAX_LEN, e, 0, RSAREF_MAX_LEN);
		System.arraycopy(byteArg, 2 * RSAREF_MAX_LEN, d, 0, RSAREF_MAX_LEN);
		System.arraycopy(byteArg, 3 * RSAREF_MAX_LEN, prime[0], 0,
				RSAREF_MAX_PLEN);
		System.arraycopy(byteArg, 3 * RSAREF_MAX_LEN + RSAREF_MAX_PLEN,
				prime[1], 0, RSAREF_MAX_PLEN);
		System.arraycopy(byteArg, 3 * RSAREF_MAX_LEN + 2 * RSAREF_MAX_PLEN,
				pexp[0], 0, RSAREF_MAX_PLEN);
		System.arraycopy(byteArg, 3 * RSAREF_MAX_LEN + 3 * RSAREF_MAX_PLEN,
				pexp[1], 0, RSAREF_MAX_PLEN);
		System.arraycopy(byteArg, 3 * RSAREF_MAX_LEN + 4 * RSAREF_MAX_PLEN,
				coef, 0, RSAREF_MAX_PLEN);

		return 0;
	}

	/**
     * 从带4字节模长前缀的数据构建私钥
     *
     */
	public int SetValue(byte[] byteArg) {
		// Needs the full prefixed size, 1412 bytes by default or 2820 in the wide layout; a
		// shorter array returns -1 and changes nothing.
		if (byteArg.length < 4 + RSAREF_MAX_LEN * 3 + RSAREF_MAX_PLEN * 5) {
			return -1;
		}
		byte[] bits1 = new byte[4];
		System.arraycopy(byteArg, 0, bits1, 0, 4);
		// The bit count is taken from the first 4 bytes, big-endian, and only stored; the field
		// widths stay those chosen by the constructor whatever the prefix says.
		bits = ByteArrayUtil.BigEndian.toInt(bits1);
		System.arraycopy(byteArg, 4, m, 0, RSAREF_MAX_LEN);
		System.arraycopy(byteArg, 4 + RSAREF_MAX_LEN, e, 0, RSAREF_MAX_LEN);
		System.arraycopy(byteArg, 4 + 2 * RSAREF_MAX_LEN, d, 0, RSAREF_MAX_LEN);
		System.arraycopy(byteArg, 4 + 3 * RSAREF_MAX_LEN, prime[0], 0,
				RSAREF_MAX_PLEN);
		System.arraycopy(byteArg, 4 + 3 * RSAREF_MAX_LEN + RSAREF_MAX_PLEN,
				prime[1], 0, RSAREF_MAX_PLEN);
		System.arraycopy(byteArg, 4 + 3 * RSAREF_MAX_LEN + 2 * RSAREF_MAX_PLEN,
				pexp[0], 0, RSAREF_MAX_PLEN);
		System.arraycopy(byteArg, 4 + 3 * RSAREF_MAX_LEN + 3 * RSAREF_MAX_PLEN,
				pexp[1], 0, RSAREF_MAX_PLEN);
		System.arraycopy(byteArg, 4 + 3 * RSAREF_MAX_LEN + 4 * RSAREF_MAX_PLEN,
				coef, 0, RSAREF_MAX_PLEN);

		// 0 means success; the only failure result is -1 for a short array.
		return 0;
	}

}
