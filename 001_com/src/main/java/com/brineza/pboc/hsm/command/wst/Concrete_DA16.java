/*
 * Builds the DA16 command from a management password, a key index from 1 to 63, an optional
 * protected index with its password, a blob format of 0, 1 or 2 and an optional RSA public key.
 * checkParam checks the protected index and its password only when that index is non-null.
 * getCommand writes fixed defaults in place of absent optional parts, so every field slot is
 * always present.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

/**
 * <p>Concrete_HSM_DA16</p>
 * 说明：密码机系统头管理内置公钥
 */
public class Concrete_DA16 extends HSMCommandIC {

	/**
	 * 管理口令
	 */
	private String password;
	/**
	 * 密钥索引地址 (1 - 63)
	 */
	private int keyIndex;
	/**
	 * Null means no protected index: the index field is then sent as 0, and protectedKeyPass is
	 * neither checked nor used.
	 */
	private Integer protectedIndex;
	private int protectedBlobFormat;
	private String protectedKeyPass;
	/**
	 * 数字信封加密的 RSA 公钥模(ASN1)
	 */
	private byte[] protectedPk;
	
	public Concrete_DA16(String password, int keyIndex, Integer protectedIndex, int protectedBlobFormat,
			String protectedKeyPass, byte[] protectedPk) {
		super();
		this.password = password;
		this.keyIndex = keyIndex;
		this.protectedIndex = protectedIndex;
		this.protectedBlobFormat = protectedBlobFormat;
		this.protectedKeyPass = protectedKeyPass;
		this.protectedPk = protectedPk;
	}

	@Override
	public boolean checkParam() throws HSMException {
		ParameterChecker.checkHsmPassword(password);
		ParameterChecker.checkArgument((keyIndex >= 1 && keyIndex <= 63), "keyIndex must be [1-63]");
		if(null != protectedIndex){
			ParameterChecker.checkArgument((protectedIndex >= 1 && protectedIndex <= 63), "protectedIndex must be [1-63]");
			ParameterChecker.checkHsmPassword(protectedKeyPass, "protectedKeyPass");
		}
		ParameterChecker.checkArgument((protectedBlobFormat == 0
										||
										protectedBlobFormat == 1
										||
										protectedBlobFormat == 2)
				, "Illegal argument with protectedBlobFormat");
		return true;
	}

	@Override
	public byte[] getCommand() {
		// 0x10000 gives 65536 bytes of room; the flip below trims the command to the bytes
		// actually written.
		final int byteBufferSize = 0x10000;
		ByteBuffer byteBuffer = ByteBuffer.allocate(byteBufferSize);
		byteBuffer.put(ByteArrayUtil.hexString2Bytes("DA16"));
		// The password is written raw, with no length prefix before it.
		byteBuffer.put(password.getBytes());
		byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2));
		if(null != protectedIndex){
			byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(protectedIndex, 2));
		}else{
			byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(0, 2));
		}
		
		byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(protectedBlobFormat, 2));
		
		if(null != protectedIndex){
			byteBuffer.put(protectedKeyPass.getBytes());
		}else{
			// With no protected index, a fixed eight-character literal fills the
			// protected-password slot.
			byteBuffer.put("11111111".getBytes());
		}
		
		// A null key is sent as a zero length with no key bytes; otherwise the two-byte length
		// precedes the key.
		if(null != protectedPk){
			int pkLen = protectedPk.length;
			byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(pkLen, 2));
			byteBuffer.put(protectedPk);
		}else{
			byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(0, 2));
		}
		byteBuffer.flip();
		
		byte[] command = new byte[byteBuffer.limit()];
		byteBuffer.get(command);
		byteBuffer.clear();
		return command;
	}
	
}
