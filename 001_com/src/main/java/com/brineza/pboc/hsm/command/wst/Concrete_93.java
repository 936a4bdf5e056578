/*
 * Builds the request with command byte 93. It carries an optional KGC public key, the KGC and user
 * indexes, the scheme selector and a length-prefixed ciphertext. checkParam limits encType to 0 or
 * 1 and requires cipherData. kgcPublicKey may be null; in that case getCommand writes a zero
 * length and 64 zero bytes in its place, so the fields after it start where they would after a
 * 64-byte key.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

public class Concrete_93 extends HSMCommandIC {
	private byte[] kgcPublicKey; //认证中心公钥，可为空
	private int encType; //加密方案：0或1
	private int kgcIndex; //认证中心标号
	private int userIndex; //个人密钥对存储索引
	private byte[] cipherData; //密文

	
	
	/**
	 * 初始化Concrete_93对象
	 * @param kgcPublicKey 认证中心公钥
	 * @param encType 加密方案
	 * @param kgcIndex 认证中心标号
	 * @param userIndex 个人密钥对存储索引
	 * @param cipherData 密文
	 */
	public Concrete_93(byte[] kgcPublicKey, int encType, int kgcIndex, int userIndex, byte[] cipherData) {
		super();
		this.kgcPublicKey = kgcPublicKey;
		this.encType = encType;
		this.kgcIndex = kgcIndex;
		this.userIndex = userIndex;
		this.cipherData = cipherData;
	}

	/**
	 * 检查参数
	 * @throws HSMException 如果参数有错误会报此异常
	 */
	@Override
	public boolean checkParam() throws HSMException {
		ParameterChecker.checkNum(encType, "encType", 0, 1);
		ParameterChecker.checkObjectNotNull(cipherData, "cipherData");
		return true;
	}

	/**
	 * 生成该对象合法的ICFrameWork用于传输
	 * @return 二进制消息体
	 */
	@Override
	public byte[] getCommand() {
		int cipherDataLen = cipherData.length;
		// The 74 is the fixed part after the command byte: a 2-byte key length, a 64-byte key area
		// and four 2-byte fields (2 + 64 + 8). With a 32-byte ciphertext the total is 1 + 74 + 32
		// = 107 bytes.
		int totalSize = 1 + 74 + cipherDataLen ;
		ByteBuffer buffer = ByteBuffer.allocate(totalSize);
		buffer.put(ByteArrayUtil.hexString2Bytes("93"));
		if(null != kgcPublicKey){
			buffer.put(ByteArrayUtil.BigEndian.toByteArray(kgcPublicKey.length, 2));
			buffer.put(kgcPublicKey);
		}else{
			//无公钥时长度为0，并填64字节0
			buffer.put(ByteArrayUtil.BigEndian.toByteArray(0, 2));
			buffer.put(ByteArrayUtil.BigEndian.toByteArray(0, 64));
		}
		
		// checkParam does not range-check kgcIndex or userIndex. The wire order is KGC index, user
		// index, then encType, which differs from the constructor's parameter order.
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(kgcIndex, 2));
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(userIndex, 2));
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(encType, 2));
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(cipherDataLen, 2));
		buffer.put(cipherData);
		
		buffer.flip();
		byte[] command = new byte[buffer.limit()];
		buffer.get(command);
		buffer.clear();
		return command;
	}

}
