/*
 * Builds the three-byte command 0x10, which carries a requested byte count.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;

import java.nio.ByteBuffer;

/**
 * 产生随机数
 *
 */
public class Concrete_10 extends HSMCommandIC{
	private int length;
	public Concrete_10(int length) {
		this.length = length;
	}
	@Override
	public boolean checkParam() throws HSMException {
		// Accepts 0 through 61*1024 = 62464 inclusive, which fits the two-byte length field; an
		// out-of-range value throws IllegalArgumentException before any command is built.
		if(length<0) throw new IllegalArgumentException("产生随机数长度不能小于0");
		if(length>61*1024) throw new IllegalArgumentException("产生随机数长度大于61440不支持");
		return true;
	}
	@Override
	public byte[] getCommand(){
		ByteBuffer buffer  = ByteBuffer.allocate(3);
		buffer.put(ByteArrayUtil.hexString2Bytes("10")); 
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(length, 2));//length 　　U16
		buffer.flip();
		byte[] command = new byte[buffer.limit()];
		buffer.get(command);  
		buffer.clear();   
		return command;
	}

}
