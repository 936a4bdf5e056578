/*
 * Builds command 0x03 from a key index and a password: checkParam validates the password through
 * ParameterChecker, and getCommand writes the code byte, the key index, the password length and
 * the password bytes.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

public class Concrete_03 extends HSMCommandIC {
	private int keyIndex;
	private String pucPassword;
	public Concrete_03(int keyIndex, String pucPassword) {
		super();
		this.keyIndex = keyIndex;
		this.pucPassword = pucPassword;
	}

	@Override
	public boolean checkParam() throws HSMException {
		ParameterChecker.checkHsmPassword(pucPassword,  "pucPassword");
		return true;
	}

	@Override
	public byte[] getCommand(){
		// For example, keyIndex 1 and an 8-character password give 5 + 8 = 13 bytes: 03, 00 01, 00
		// 08, then the password.
		int pwdLen = pucPassword.length();
		int totalSize = 5+pwdLen;
		ByteBuffer buffer = ByteBuffer.allocate(totalSize);
		buffer.put(ByteArrayUtil.hexString2Bytes("03")); 
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2));//keyIndex 　　U16
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(pwdLen, 2));//pucPwdLen 	U16
		buffer.put(pucPassword.getBytes()); //pucPwd
		buffer.flip();
		byte[] command = new byte[buffer.limit()];
		buffer.get(command);  
		buffer.clear();   
		return command;
	}
	
	
}
