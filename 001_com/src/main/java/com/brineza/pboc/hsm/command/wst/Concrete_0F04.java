/*
 * Builds the six-byte command 0f04 from a key index and a key type; checkParam rejects any key
 * type not in KeyTypeEnum.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.hsm.constants.KeyTypeEnum;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

public class Concrete_0F04 extends HSMCommandIC{
	
	private int keyIndex;
	private int keyType;
	
	public Concrete_0F04(int keyIndex, int keyType) {
		super();
		this.keyIndex = keyIndex;
		this.keyType = keyType;
	}

	@Override
	public boolean checkParam() throws HSMException {
		ParameterChecker.checkArgument(KeyTypeEnum.isContains(keyType), "Illegal Argument with keyType");
		return true;
	}

	@Override
	public byte[] getCommand() {
		// Two code bytes, then the key index and the key type, each big-endian over two bytes; for
		// example, keyIndex 1 and keyType 2 give 0f 04 00 01 00 02.
		ByteBuffer buffer = ByteBuffer.allocate(2+2+2);
		buffer.put(ByteArrayUtil.hexString2Bytes("0f04")); 
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2));
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyType, 2));
		buffer.flip();
		byte[] command = new byte[buffer.limit()];
		buffer.get(command);  
		buffer.clear();
		return command;
	}

}
