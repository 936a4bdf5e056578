/*
 * Builds the DA09 command that imports plaintext key bytes under a key handle for a symmetric
 * algorithm. checkParam requires a non-null handle and key data and an algId known to
 * SymAlgIDEnum. getCommand writes the opcode, algId, handle and a two-byte length, then the key
 * data.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.hsm.constants.SymAlgIDEnum;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

/**
 * <p>Concrete_HSM_DA09</p>
 * 说明 导入密钥明文, 并将密钥的密文写入输出缓冲区
 */
public class Concrete_DA09 extends HSMCommandIC {


	private byte[] keyHandle;
	private int algId;
	private byte[] keyData;
	
	public Concrete_DA09(byte[] keyHandle,int algId,byte[] keyData){
		super();
		this.keyHandle = keyHandle;
		this.algId = algId;
		this.keyData = keyData;
	}
	
	@Override
	public boolean checkParam() throws HSMException {
		ParameterChecker.checkObjectNotNull(keyHandle, "keyHandle");
		ParameterChecker.checkObjectNotNull(keyData, "keyData");
		ParameterChecker.checkArgument(
				SymAlgIDEnum.isContains(algId),
				"Illegal argument with algId");
		return true;
	}

	@Override
	public byte[] getCommand() {
		
		int keyDataLen = keyData.length;
		// 8 is the opcode, algId and length field (6 bytes) plus a 2-byte handle; 16 bytes of key
		// data give a 24-byte command.
		final int byteBufferSize = 8 + keyDataLen;
		ByteBuffer byteBuffer = ByteBuffer.allocate(byteBufferSize);
		byteBuffer.put(ByteArrayUtil.hexString2Bytes("DA09"));
		byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(algId,2));
		byteBuffer.put(keyHandle);
		// The two-byte big-endian length marks where the variable-length key data ends.
		byteBuffer.put(ByteArrayUtil.BigEndian.toByteArray(keyDataLen,2));
		byteBuffer.put(keyData);
		
		byteBuffer.flip();
		byte[] command = new byte[byteBuffer.limit()];
		byteBuffer.get(command);
		byteBuffer.clear();
		return command;
	}
	
}
