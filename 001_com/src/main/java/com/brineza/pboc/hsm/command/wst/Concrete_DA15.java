/*
 * Builds the DA15 command that asks for an RSA key of keyBits with exponent 3 or 65537, stored at
 * keyIndex under a password. The private key is protected by a symmetric key handle, algorithm and
 * padding. checkParam covers the exponent, protect handle, algorithm id and padding type.
 * getCommand writes the fields in a different order from the constructor, with keyFormat before
 * keyIndex and the password bytes last.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.hsm.constants.SymAlgIDEnum;
import com.brineza.pboc.hsm.constants.SysPaddingIdEnum;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

/**
 * <p>Concrete_HSM_DA15</p>
 * 说明：生成RSA密钥
 */
public class Concrete_DA15 extends HSMCommandIC {

	private int exponent;
	private int keyBits;
	private int keyIndex;
	private byte[] protectKeyHandle;
	private int privateKeyAlgId;
	private int paddingType;
	private String password;
	private int keyFormat;
	/**
	 * 
	 * @param exponent 指数（3 或 65537）
	 * @param keyBits 模长
	 * @param keyIndex 密钥索引
	 * @param protectKeyHandle 保护密钥句柄
	 * @param privateKeyAlgId 保护私钥所用的对称算法标识
	 * @param paddingType 填充方式
	 * @param password 密钥索引口令
	 * @param keyFormat 密钥格式
	 */
	public Concrete_DA15(int exponent,int keyBits,int keyIndex,byte[] protectKeyHandle,
			int privateKeyAlgId,int paddingType,String password,int keyFormat){
		super();
		this.exponent = exponent;
		this.keyBits = keyBits;
		this.keyIndex = keyIndex;
		this.protectKeyHandle = protectKeyHandle;
		this.privateKeyAlgId = privateKeyAlgId;
		this.paddingType = paddingType;
		this.password = password;
		this.keyFormat = keyFormat;
	}
	
	@Override
	public boolean checkParam() throws HSMException {
		
		// Only 3 and 65537 pass; 65537 is 0x10001, which does not fit in two bytes.
		ParameterChecker.checkArgument(exponent == 3 || exponent == 65537, 
				"Illegal argument with exponent");
		ParameterChecker.checkObjectNotNull(protectKeyHandle, "protectKeyHandle");
		ParameterChecker.checkArgument(SymAlgIDEnum.isContains(privateKeyAlgId),
				"Illegal argument with privateKeyAlgId");
		ParameterChecker.checkArgument(SysPaddingIdEnum.isContains(paddingType),
				"Illegal argument with paddingType");
		
		return true;
	}


	@Override
	public byte[] getCommand() {
		int passwordLen = password.length();
		// 18 is the opcode, the 4-byte exponent and six two-byte fields; a 2-byte handle and an
		// 8-character password give 28 bytes.
		int commandLength = 18 + protectKeyHandle.length + passwordLen;
		ByteBuffer byteBuffer = ByteBuffer.allocate(commandLength);
		byteBuffer.put(ByteArrayUtil.hexString2Bytes("DA15"));
		// Four bytes big-endian: 65537 becomes 00 01 00 01 and 3 becomes 00 00 00 03.
		byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(exponent,4));
		byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(keyBits,2));
		byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(keyFormat,2));
		byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(keyIndex,2));
		// The password length sits among the header fields, while the password bytes come after
		// the algorithm and padding ids.
		byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(passwordLen,2));
		byteBuffer.put(protectKeyHandle);
		byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(privateKeyAlgId,2));
		byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(paddingType,2));
		byteBuffer.put(password.getBytes());
		
		byteBuffer.flip();
		byte[] command = new byte[byteBuffer.limit()];
		byteBuffer.get(command);
		byteBuffer.clear();
		return command;
	}

}
