/*
 * Builds the DA0E command that loads a public key into the buffer named by a key handle. It writes
 * the opcode, the handle, a two-byte key length, then the key bytes. checkParam requires both
 * arrays to be non-null.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

/**
 * <p>Concrete_HSM_DA0E</p>
 * 说明：把导入的公钥导入到SAM的缓冲区
 */
public class Concrete_DA0E extends HSMCommandIC {
	
	private byte[] keyHandle;
	private byte[] publicKey;
	
	public Concrete_DA0E(byte[] keyHandle,byte[] publicKey){
		super();
		this.keyHandle = keyHandle;
		this.publicKey = publicKey;
	}

	@Override
	public boolean checkParam() throws HSMException {
		ParameterChecker.checkObjectNotNull(keyHandle, "keyHandle");
		ParameterChecker.checkObjectNotNull(publicKey, "publicKey");
		return true;
	}
	
	@Override
	public byte[] getCommand() {

		int publicKeyLen = publicKey.length;
		// 6 is the opcode and length field plus a 2-byte handle; a 65-byte key gives a 71-byte
		// command.
		final int byteBufferSize = 6 + publicKeyLen;
		ByteBuffer byteBuffer = ByteBuffer.allocate(byteBufferSize);
		byteBuffer.put(ByteArrayUtil.hexString2Bytes("DA0E"));
		byteBuffer.put(keyHandle);
		// The length precedes the key so the variable-length key can be delimited.
		byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(publicKeyLen,2));
		byteBuffer.put(publicKey);
		
		byteBuffer.flip();
		byte[] command = new byte[byteBuffer.limit()];
		byteBuffer.get(command);
		byteBuffer.clear();
		return command;
	}

}
