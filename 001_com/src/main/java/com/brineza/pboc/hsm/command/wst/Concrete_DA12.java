/*
 * Builds the DA12 command that passes a key ciphertext, an ECC key index and its password, with
 * the result tied to a key handle. getCommand writes the opcode, handle, algId, eccKeyIndex and
 * both lengths, then the password and the ciphertext. This class adds no checkParam of its own.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.command.HSMCommandIC;

import java.nio.ByteBuffer;

/**
 * <p>Concrete_HSM_DA12</p>
 * 说明：使用ECC密钥索引及口令处理密钥密文，结果对应到密钥句柄
 */
public class Concrete_DA12 extends HSMCommandIC {

	private byte[] keyHandle;
	private int algId;
	private int eccKeyIndex;
	private String password;
	private byte[] keyCipher;

	public Concrete_DA12(byte[] keyHandle,int algId,int eccKeyIndex,String password,byte[] keyCipher){
		super();
		this.keyHandle = keyHandle;
		this.algId = algId;
		this.eccKeyIndex = eccKeyIndex;
		this.password = password;
		this.keyCipher = keyCipher;
	}
	
	@Override
	public byte[] getCommand() {
		int keyHandleLen = keyHandle.length;
		int keyCipherLen = keyCipher.length;
		int passwordLen = password.length();
		// 10 is the opcode and four two-byte fields; a 2-byte handle, an 8-character password and
		// a 112-byte ciphertext give 132 bytes.
		final int dataLength = 10 + keyHandleLen + passwordLen + keyCipherLen;
		ByteBuffer byteBuffer = ByteBuffer.allocate(dataLength);
		byteBuffer.put(ByteArrayUtil.hexString2Bytes("DA12"));
		byteBuffer.put(keyHandle);
		byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(algId,2));
		byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(eccKeyIndex,2));
		// Both lengths precede both payloads, so passwordLen bytes of password are followed by
		// keyCipherLen bytes of ciphertext.
		byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(passwordLen,2));
		byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(keyCipherLen,2));
		byteBuffer.put(password.getBytes());
		byteBuffer.put(keyCipher);
		
		byteBuffer.flip();
		byte[] command = new byte[byteBuffer.limit()];
		byteBuffer.get(command);
		byteBuffer.clear();
		return command;
	}
	
}
