/*
 * Compares the hash services of HSMWSTApiServiceImp with Bouncy Castle references. It covers
 * one-shot and init/update/final hashing, and a cross-session hash whose context the caller
 * carries between two connections. It also covers one-packet SM3, ZUC-128 MAC and HMAC-SM3, and
 * the HMAC-SM3 key derivation. digest and mac feed a whole array into an engine and return its
 * output.
 */
package com.brineza.pboc.service.imp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.service.HsmStandIn;


import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.macs.Zuc128Mac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.junit.Test;

/** Hashes, the cross-session hash and the HMAC-SM3 KDF of HSMWSTApiServiceImp against the HSM stand-in. */
public class HashJobsTest extends HsmStandIn {

	private final HSMWSTApiServiceImp service = new HSMWSTApiServiceImp();


	private static byte[] digest(Digest d, byte[] data) {
		d.update(data, 0, data.length);
		byte[] out = new byte[d.getDigestSize()];
		d.doFinal(out, 0);
		return out;
	}

	private static byte[] mac(Mac m, byte[] data) {
		m.update(data, 0, data.length);
		byte[] out = new byte[m.getMacSize()];
		m.doFinal(out, 0);
		return out;
	}

	@Test
	public void hashInitUpdateFinal() {
		// Just over 61440 bytes, the packet size that SymmetricJobsTest builds its multi-packet
		// data around, so the one-shot hash spans packets.
		byte[] data = bytes(61440 + 100);
		assertArrayEquals(digest(new SM3Digest(), data), service.hsmHash(3, 0, null, null, data, client));
		// Algorithm 1 is checked against SHA-256, and algorithm 3 above against SM3.
		byte[] context = service.hsmHashInit(1, 0, 0, null, null, client);
		assertEquals(0, service.hsmHashUpdate(context, data, client));
		assertEquals(0, service.hsmHashUpdate(context, data, client));
		// The reference is fed data here and again inside digest. That gives SHA-256 of data twice
		// over, which matches the two update calls.
		SHA256Digest sha256 = new SHA256Digest();
		sha256.update(data, 0, data.length);
		assertArrayEquals(digest(sha256, data), service.hsmHashFinal(context, client));
	}

	@Test
	public void crossSessionHashGoesOnOverAnotherConnection() {
		byte[] data = bytes(300);
		Client other = HsmStandIn.client();
		try {
			// Each update returns a new context that must be passed to the next call. Because the
			// state travels with the caller, the second half can go over the other connection.
			byte[] context = service.hsmHashCrossSessionInit(3, null, null, null, null, null, client);
			context = service.hsmHashCrossSessionUpdate(context, java.util.Arrays.copyOf(data, 100), client);
			context = service.hsmHashCrossSessionUpdate(context, java.util.Arrays.copyOfRange(data, 100, 300), other);
			assertArrayEquals(digest(new SM3Digest(), data), service.hsmHashCrossSessionFinal(context, other));
		} finally {
			// The extra connection is released in finally, so a failed assertion does not leave it
			// open.
			HsmStandIn.release(other);
		}
	}

	@Test
	public void onePacketHashSm3Eia3AndHmacSm3() {
		byte[] data = bytes(100), key = bytes(16), iv = java.util.Arrays.copyOf(bytes(32), 16);
		assertArrayEquals(digest(new SM3Digest(), data), service.hsmHashSP(3, null, null, null, null, null, data, client));
		Mac eia3 = new Zuc128Mac();
		eia3.init(new ParametersWithIV(new KeyParameter(key), iv));
		// Algorithm 5 takes both the key and a 16-byte IV and matches Zuc128Mac. Algorithm 6 takes
		// only the key and matches HMAC-SM3.
		assertArrayEquals(mac(eia3, data), service.hsmHashSP(5, null, null, null, key, iv, data, client));
		Mac hmac = new HMac(new SM3Digest());
		hmac.init(new KeyParameter(key));
		assertArrayEquals(mac(hmac, data), service.hsmHashSP(6, null, null, null, key, null, data, client));
	}

	@Test
	public void kdfIsHkdfOverHmacSm3() {
		byte[] salt = bytes(20), info = bytes(10), key = bytes(32);
		HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SM3Digest());
		hkdf.init(new HKDFParameters(key, salt, info));
		// Forty bytes is more than one 32-byte SM3 output, so the expansion needs two HMAC rounds
		// and exercises their chaining.
		byte[] expected = new byte[40];
		hkdf.generateBytes(expected, 0, 40);
		assertArrayEquals(expected, service.hsmKDFHashHmacSm3(null, salt, info, key, 40, 0, null, client));
	}
}
