/*
 * Hand-run driver for Base against device id 3. main runs only the signature round trip: it
 * initializes, opens and logs in, signs a short string with key 0, prints key 0's DER in Base64,
 * verifies the signature, prints the boolean, then closes and finalizes.
 */
package com.brineza.security.cryptography.provider.wjb;

import com.sun.jna.Pointer;
import com.brineza.bouncycastle.util.encoders.Base64;
import com.brineza.security.exception.BrinezaCryptographyException;

public class BaseTest {
	public static void main(String[] ars) throws BrinezaCryptographyException {
		genVerifyTest();
	}

	private static void genVerifyTest() throws BrinezaCryptographyException {
		Base.initialzeDevice();
		Pointer pDev = Base.openDevice(3);
		Base.loginDevice(pDev, "11111111".getBytes());

		byte[] data = new String("1111111").getBytes();
		byte[] sign = Base.sign(pDev, data, 0);
		byte[] pk = Base.exportDerPublicKey(pDev, 0);
		System.out.println(Base64.toBase64String(pk));

		boolean verifyRst = Base.verify(pDev, pk, data, sign);
		System.out.println(verifyRst);
		Base.closeDevice(pDev);
		Base.finalizeDevice();

	}

	/**
	 * Symmetric round trip with a device-generated key; main does not call it.
	 */
	private static void symTest() throws BrinezaCryptographyException {
		Base.initialzeDevice();
		Pointer pDev = Base.openDevice(3);
		Base.loginDevice(pDev, "11111111".getBytes());

		byte[] key = Base.genSymKey(pDev);
		byte[] data = new String("1111").getBytes();

		byte[] enc = Base.symEnc(pDev, key, data);

		System.out.println(Base64.toBase64String(enc));

		byte[] dec = Base.symDec(pDev, key, enc);
		System.out.println(new String(dec));

		Base.closeDevice(pDev);
		Base.finalizeDevice();

	}
}
