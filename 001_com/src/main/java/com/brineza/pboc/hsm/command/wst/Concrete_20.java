/*
 * Builds the five-byte command 0x20 from a key size and an algorithm ID, with no parameter checks.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;

import java.nio.ByteBuffer;

public class Concrete_20 extends HSMCommandIC {
	private int keyBits;
	private int uiAlgID;

	public Concrete_20(int keyBits,int uiAlgID) {
		super();
		this.keyBits = keyBits;
		this.uiAlgID = uiAlgID;
	}
	@Override
	public boolean checkParam() throws HSMException { 
		return true;
	}
	@Override
	public byte[] getCommand(){
		ByteBuffer buffer  = ByteBuffer.allocate(5);
		buffer.put(ByteArrayUtil.hexString2Bytes("20")); 
		// The algorithm ID is written before the key size, the reverse of the constructor order;
		// for example, keyBits 256 and uiAlgID 1 give 20 00 01 01 00.
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(uiAlgID, 2));//uiAlgID 　　U16
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyBits, 2));//keyBits 	U16 
		buffer.flip();
		byte[] command = new byte[buffer.limit()];
		buffer.get(command);  
		buffer.clear();   
		return command;
	}
 
}
