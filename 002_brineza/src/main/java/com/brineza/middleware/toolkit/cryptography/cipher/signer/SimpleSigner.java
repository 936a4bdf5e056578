/*
 * Signs content on a hardware device as a Bouncy Castle ContentSigner: bytes written through
 * getOutputStream or setData are read back by getData, and getSignature opens the device, logs in
 * with the configured PIN, signs them and closes the device.
 */
package com.brineza.middleware.toolkit.cryptography.cipher.signer;

import com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.brineza.bouncycastle.operator.ContentSigner;
import com.brineza.jseapi.JseException;
import com.brineza.jseapi.device.BaseInterface;
import com.brineza.jseapi.device.InterProvider;
import com.brineza.middleware.toolkit.trustService.commons.util.CryptoUtil;
import com.brineza.security.exception.BrinezaCryptographyException;
import com.brineza.security.util.BaseOutputStream;

import java.io.IOException;
import java.io.OutputStream;

public class SimpleSigner implements ContentSigner{

	/**
	 * Key usage value passed to signature_withKeyType on every signature.
	 */
	private int keyUsageOfSigning = 1;
	private OutputStream stream = new BaseOutputStream();
	public AlgorithmIdentifier getAlgorithmIdentifier() {
		AlgorithmIdentifier ai = AlgorithmIdentifier.getInstance("1.2.156.197.1.1000.11");
		return ai;
	}

	public OutputStream getOutputStream() {
		return this.stream;
	}

	public byte[] getSignature() {
		BaseInterface boProvider = null;
		try {
			boProvider = InterProvider.createInstanse();
			boProvider.initialize();
			boProvider.openDevice(3);
			boProvider.loginDevice(CryptoUtil.getDevicePin().getBytes());
			return boProvider.signature_withKeyType(this.keyUsageOfSigning,this.getData());
		} catch (Exception e) {
			// Any setup, login or signing failure is wrapped unchecked, because
			// ContentSigner.getSignature declares no checked exceptions.
			throw new IllegalStateException("signature generation failed", e);
		}finally{
			// Cleanup runs after success or failure, and close errors are only printed so they
			// cannot replace the result or the original exception.
			try {
				if (boProvider != null) {
					boProvider.closeDevice();
					boProvider.finaliz();
				}
			} catch (JseException e) {
				e.printStackTrace();
			}
		}
	}
	
	public byte[] getData(){
		OutputStream stream = this.getOutputStream();
		if(stream != null){
			return ((BaseOutputStream) stream).getData();
		}else{
			return null;
		}
	}

	public SimpleSigner setData(byte[] data) throws BrinezaCryptographyException, IOException {
		this.getOutputStream().write(data);
		return this;
	}

}
