/*
 * Builds the DA0D command from two key handles, A and B, with their algorithms and optional IVs,
 * plus the data. checkParam requires both handles and the data, and checks the data against
 * algorithm A only. getCommand converts both algorithm ids with DataConverUtil and writes the
 * fixed header with three lengths. It then writes ivA, ivB and data in that order.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;
import com.brineza.pboc.util.DataConverUtil;

import java.nio.ByteBuffer;

/**
 * <p>Concrete_HSM_DA0D</p>
 * 说明：使用密钥A加密和解密的密钥B加密数据
 */
public class Concrete_DA0D extends HSMCommandIC {

	private byte[] keyHandleA;
	private int algIDA;
	private byte[] ivA;

	private byte[] keyHandleB;
	private int algIDB;
	private byte[] ivB;
	
	private byte[] data;

	public Concrete_DA0D(byte[] keyHandleA,int algIDA,byte[] ivA,
			byte[] keyHandleB,int algIDB,byte[] ivB,byte[] data){
		super();
		this.keyHandleA = keyHandleA;
		this.algIDA = algIDA;
		this.ivA = ivA;
		this.keyHandleB = keyHandleB;
		this.algIDB = algIDB;
		this.ivB = ivB;
		this.data = data;
	}
	
	@Override
	public boolean checkParam() throws HSMException {
		ParameterChecker.checkObjectNotNull(keyHandleA, "keyHandleA");
		ParameterChecker.checkObjectNotNull(keyHandleB, "keyHandleB");
		ParameterChecker.checkObjectNotNull(data, "data");
		ParameterChecker.checkSymEncDecData(algIDA, data);
		return true;
	}

	@Override
	public byte[] getCommand() {
		final int dataLength = data.length;
		// A null IV counts as length 0 and adds no bytes, so either IV may be omitted.
		final int dataALength = null == ivA? 0 : ivA.length;
		final int dataBLength = null == ivB? 0 : ivB.length;
		final int keyA = DataConverUtil.convertSymAlgId2Hsm(algIDA);
		final int keyB = DataConverUtil.convertSymAlgId2Hsm(algIDB);
		// 16 covers the opcode, two 2-byte handles and five two-byte fields; a 16-byte ivA, no ivB
		// and 32 bytes of data give 16 + 16 + 0 + 32 = 64 bytes.
		final int byteBufferLength = 16 + dataLength + dataALength + dataBLength;
		ByteBuffer buffer = ByteBuffer.allocate(byteBufferLength);
		buffer.put(ByteArrayUtil.hexString2Bytes("DA0D"))
				.put(keyHandleA)
				.put(keyHandleB)
				.put(ByteArrayUtil.BigEndian.toByteArray(keyA, 2))
				.put(ByteArrayUtil.BigEndian.toByteArray(keyB, 2))
				.put(ByteArrayUtil.BigEndian.toByteArray(dataALength, 2))
				.put(ByteArrayUtil.BigEndian.toByteArray(dataBLength, 2))
				.put(ByteArrayUtil.BigEndian.toByteArray(dataLength, 2));
		
		// The IVs follow in the same order as their length fields, so the two lengths are enough
		// to split ivA from ivB.
		if(dataALength > 0){
			buffer.put(ivA);
		}
		
		if(dataBLength > 0){
			buffer.put(ivB);
		}
		// The data always goes last, and its length is already in the header.
		buffer.put(data);
		buffer.flip();
		
		byte[] command = new byte[buffer.limit()];
		buffer.get(command);
		buffer.clear();
		return command;
	}

}
