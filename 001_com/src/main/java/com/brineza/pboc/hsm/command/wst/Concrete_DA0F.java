/*
 * Builds the DA0F command that removes the key pair or symmetric key at a key index. checkParam
 * requires a keyType listed in KeyTypeEnum, a non-negative index and a password that passes
 * checkHsmPassword. getCommand writes the opcode, keyType, keyIndex, password length and password
 * bytes.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.hsm.constants.KeyTypeEnum;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

/**
 * <p>Concrete_HSM_DA0F</p>
 * 说明：销毁(删除)密码机密钥索引中的密钥对或对称密钥
 */
public class Concrete_DA0F extends HSMCommandIC {
	
	private int keyType;
	private int keyIndex;
	private String password;
	
	public Concrete_DA0F(int keyType,int keyIndex,String password){
		super();
		this.keyType = keyType;
		this.keyIndex = keyIndex;
		this.password = password;
	}

	@Override
	public boolean checkParam() throws HSMException {
		ParameterChecker.checkArgument(KeyTypeEnum.isContains(keyType),
				"Invalidate Parameter by keyType");
		// Index 0 is accepted; only negative values are refused.
		ParameterChecker.checkArgument(keyIndex >= 0,
				"Invalidate Parameter by keyIndex");
		ParameterChecker.checkHsmPassword(password);
		return true;
	}
	
	@Override
	public byte[] getCommand() {
		
		int passwordLen = password.length();
		// The size comes from the password's char count; an 8-character ASCII password makes a
		// 16-byte command.
		final int byteBufferSize = 8 + passwordLen;
		ByteBuffer byteBuffer = ByteBuffer.allocate(byteBufferSize);
		byteBuffer.put(ByteArrayUtil.hexString2Bytes("DA0F"));
		byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(keyType,2));
		byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(keyIndex,2));
		byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(passwordLen,2));
		byteBuffer.put(password.getBytes());
		
		byteBuffer.flip();
		byte[] command = new byte[byteBuffer.limit()];
		byteBuffer.get(command);
		byteBuffer.clear();
		return command;
	}
}
