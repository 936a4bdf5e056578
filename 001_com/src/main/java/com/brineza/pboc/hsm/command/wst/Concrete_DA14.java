/*
 * Builds the DA14 command that imports a plaintext RSA public key under a key handle with padding
 * type 1 or 3. checkParam requires a non-null handle and key and rejects any other padding.
 * getCommand writes the opcode, handle, padding type, two-byte key length and the key bytes.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

/**
 * <p>Concrete_HSM_DA14</p>
 * 说明：明文RSA公钥导入
 */
public class Concrete_DA14 extends HSMCommandIC {

	private byte[] keyHandle;
	private int paddingType;
	private byte[] publicKey;
	
	public Concrete_DA14(byte[] keyHandle,int paddingType,byte[] publicKey){
		super();
		this.keyHandle = keyHandle;
		this.paddingType = paddingType;
		this.publicKey = publicKey;
	}

	@Override
	public boolean checkParam() throws HSMException {
		ParameterChecker.checkObjectNotNull(keyHandle, "keyHandle");
		ParameterChecker.checkArgument(paddingType == 1 || paddingType == 3,
				"Illegal argument with paddingType");
		ParameterChecker.checkObjectNotNull(publicKey, "publicKey");
		return true;
	}
	
	@Override
	public byte[] getCommand() {
		// 6 is the opcode, padding type and key length; a 2-byte handle and a 270-byte key make
		// 278 bytes.
		int commandLength = 6 + keyHandle.length + publicKey.length;
		int pkLength = publicKey.length;
		ByteBuffer byteBuffer = ByteBuffer.allocate(commandLength);
		byteBuffer.put(ByteArrayUtil.hexString2Bytes("DA14"));
		byteBuffer.put(keyHandle);
		byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(paddingType,2));
		byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(pkLength,2));
		byteBuffer.put(publicKey);
		
		byteBuffer.flip();
		byte[] command = new byte[byteBuffer.limit()];
		byteBuffer.get(command);
		byteBuffer.clear();
		return command;
	}

}
