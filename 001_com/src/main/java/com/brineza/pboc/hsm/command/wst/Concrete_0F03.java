/*
 * Builds command 0f03 from a key index, a key type and a password. checkParam rejects any key type
 * that KeyTypeEnum does not contain and validates the password. getCommand writes each field as a
 * big-endian 16-bit value, followed by the password bytes.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.hsm.constants.KeyTypeEnum;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

public class Concrete_0F03 extends HSMCommandIC{
	
	private int keyIndex;
	private int keyType;
	private String password;
	
	public Concrete_0F03(int keyIndex, int keyType, String password) {
		super();
		this.keyIndex = keyIndex;
		this.keyType = keyType;
		this.password = password;
	}

	@Override
	public boolean checkParam() throws HSMException {
		ParameterChecker.checkArgument(KeyTypeEnum.isContains(keyType), "Illegal Argument with keyType");
		ParameterChecker.checkHsmPassword(password);
		return true;
	}

	@Override
	public byte[] getCommand() {
		// The fixed 16 bytes hold the 8-byte header plus at most 8 password bytes. A longer
		// password makes put throw BufferOverflowException, and with a shorter one flip trims the
		// unused capacity.
		ByteBuffer buffer = ByteBuffer.allocate(16);//指令+KeyIndex+KeyType+PasswordLen+Password
		buffer.put(ByteArrayUtil.hexString2Bytes("0f03")); 
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2));
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyType, 2));
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(password.length(), 2));
		buffer.put(password.getBytes());
		buffer.flip();
		byte[] command = new byte[buffer.limit()];
		buffer.get(command);  
		buffer.clear(); 
		return command;
	}

}
