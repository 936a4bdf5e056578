/*
 * Builds the DA08 command that asks for a key of keyBits (8, 16, 24 or 32) under a key handle and
 * a symmetric algorithm id listed in SymAlgIDEnum. checkParam enforces those values and a non-null
 * handle. getCommand packs the opcode, keyBits, handle and algId in that order.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.hsm.constants.SymAlgIDEnum;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

/**
 * HSM_DA08
 * 说明 生成密钥, 并将密钥的密文写入输出缓冲区
 */
public class Concrete_DA08 extends HSMCommandIC {

	private int keyBits;
	private byte[] keyHandle;
	private int algId;
	
	public Concrete_DA08(int keyBits,byte[] keyHandle,int algId){
		super();
		this.keyBits = keyBits;
		this.keyHandle = keyHandle;
		this.algId = algId;
	}


	@Override
	public boolean checkParam() throws HSMException {
		ParameterChecker.checkObjectNotNull(keyHandle, "keyHandle");
		ParameterChecker.checkArgument(
				keyBits == 8 || keyBits == 16 || keyBits == 24 || keyBits == 32,
				"Illegal argument with keyBits");
		ParameterChecker.checkArgument(SymAlgIDEnum.isContains(algId),
				"Illegal argument with algId");
		return true;
	}

	@Override
	public byte[] getCommand() {
		
		// The opcode, keyBits and algId take 6 bytes, which leaves 2 for keyHandle; a longer
		// handle overflows the buffer on put.
		final int byteBufferSize = 8;
		ByteBuffer byteBuffer = ByteBuffer.allocate(byteBufferSize);
		byteBuffer.put(ByteArrayUtil.hexString2Bytes("DA08"));
		byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(keyBits,2));
		byteBuffer.put(keyHandle);
		byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(algId,2));
		
		byteBuffer.flip();
		byte[] command = new byte[byteBuffer.limit()];
		byteBuffer.get(command);
		byteBuffer.clear();
		return command;
	}
	
}
