package com.brineza.pboc.service;

import com.brineza.pboc.util.CommonUtil;
import com.brineza.pboc.util.SM2PKUtil;

import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.BigIntegers;

/**
 * Test support: an SM2 key pair held by the caller (BouncyCastle), to give the HSM a public
 * key and open what it encrypts under it.
 */
public final class Sm2Local {

	private static final ECDomainParameters SM2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));

	private final AsymmetricCipherKeyPair pair;

	public Sm2Local() {
		ECKeyPairGenerator g = new ECKeyPairGenerator();
		g.init(new ECKeyGenerationParameters(SM2, new SecureRandom()));
		pair = g.generateKeyPair();
	}

	/** The public key as 001_com takes it. */
	public PublicKey publicKey() {
		// getEncoded(false) gives the uncompressed point, 04 | x | y, 65 bytes.
		return SM2PKUtil.buildPublicKey(((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false));
	}

	/** The private key d, 32 bytes. */
	public byte[] d() {
		// Padded on the left to 32 bytes, since a small d has fewer significant bytes.
		return BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) pair.getPrivate()).getD());
	}

	/** Decrypts a cipher in the GB structure (x64 y64 hash32 len4 C2). */
	public byte[] decryptGb(byte[] gb) throws Exception {
		byte[] wst = CommonUtil.SM2CipherGBtoWST(gb);
		// The WST form lacks the leading 04 of C1 that SM2Engine reads, so it is put back and in
		// is one byte longer.
		byte[] in = new byte[wst.length + 1];
		in[0] = 4;
		System.arraycopy(wst, 0, in, 1, wst.length);
		// Uses the same C1C2C3 order as encryptGb, whose output minus the 04 is the WST form.
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
		engine.init(false, pair.getPrivate());
		return engine.processBlock(in, 0, in.length);
	}

	/** Encrypts under another public key (x|y), giving the GB structure. */
	public static byte[] encryptGb(byte[] publicKeyXY, byte[] data) throws Exception {
		// Only the last 64 bytes are read, so a 65-byte 04 | x | y works as well as x | y.
		int o = publicKeyXY.length - 64;
		ECPublicKeyParameters pk = new ECPublicKeyParameters(SM2.getCurve().createPoint(
				new java.math.BigInteger(1, Arrays.copyOfRange(publicKeyXY, o, o + 32)),
				new java.math.BigInteger(1, Arrays.copyOfRange(publicKeyXY, o + 32, o + 64))), SM2);
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
		engine.init(true, new ParametersWithRandom(pk, new SecureRandom()));
		byte[] c = engine.processBlock(data, 0, data.length);
		// Dropping byte 0, the 04, gives the WST form the converter takes.
		return CommonUtil.SM2CipherWSTtoGB(Arrays.copyOfRange(c, 1, c.length));
	}
}
