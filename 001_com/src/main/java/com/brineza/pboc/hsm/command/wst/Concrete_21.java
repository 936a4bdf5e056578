/*
 * Builds the three-byte command 0x21: the code byte, then the key index as a big-endian 16-bit
 * value, with no checks.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;

import java.nio.ByteBuffer;

public class Concrete_21 extends HSMCommandIC{
	private int keyIndex;
 
	public Concrete_21(int keyIndex) {
		super(); 
		this.keyIndex = keyIndex;
	}
	
	@Override
	public boolean checkParam() throws HSMException { 
		return true;
	}
	
	@Override
	public byte[] getCommand(){
		// For example, keyIndex 3 gives 21 00 03.
		ByteBuffer buffer  = ByteBuffer.allocate(3);
		buffer.put(ByteArrayUtil.hexString2Bytes("21")); 
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2));
		buffer.flip();
		byte[] command = new byte[buffer.limit()];
		buffer.get(command);  
		buffer.clear();   
		return command;
	}
}
