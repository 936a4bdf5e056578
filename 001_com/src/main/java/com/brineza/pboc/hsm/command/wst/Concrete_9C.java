/*
 * Builds the request with command byte 9C. It starts with five 2-byte header fields: scheme, KGC
 * index, user key index, KEK index and algorithm id. A length-prefixed public key and the
 * length-prefixed data to be wrapped follow. checkParam bounds the scheme and the three indexes
 * and requires both arrays before getCommand reads their lengths.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

public class Concrete_9C extends HSMCommandIC {
	private int encType; //加密方案：0或1
	private int kgcIndex; //认证中心标号
	private int userKeyIndex; //用户公钥存储坐标
	private int kekIndex;//密钥加密密钥索引
	/**
	 * algId is the only header value that checkParam leaves unbounded. It is written unchanged,
	 * without the DataConverUtil conversion that Concrete_43 applies.
	 */
	private int algId; //算法标识符
	private byte[] publicKey; //用户公钥
	private byte[] data; //待封装数据
	
	
	
	
	/**
	 * 初始化Concrete_9C对象
	 * @param encType 加密方案：0或1
	 * @param kgcIndex 认证中心标号
	 * @param userKeyIndex 用户公钥存储坐标
	 * @param kekIndex 密钥加密密钥索引
	 * @param algId 算法标识符
	 * @param publicKey 用户公钥
	 * @param data 待封装数据
	 */
	public Concrete_9C(int encType, int kgcIndex, int userKeyIndex, int kekIndex, int algId, byte[] publicKey,
			byte[] data) {
		super();
		this.encType = encType;
		this.kgcIndex = kgcIndex;
		this.userKeyIndex = userKeyIndex;
		this.kekIndex = kekIndex;
		this.algId = algId;
		this.publicKey = publicKey;
		this.data = data;
	}

	/**
	 * 检查参数
	 * @throws HSMException 如果参数有错误会报此异常
	 */
	@Override
	public boolean checkParam() throws HSMException {
		ParameterChecker.checkNum(encType, "encType", 0, 1);
		ParameterChecker.checkNum(kgcIndex, "kgcIndex", 0, 9);
		// Each index has its own upper bound: 9 for the KGC, 499 for user keys and 1023 for KEKs.
		ParameterChecker.checkNum(userKeyIndex, "userKeyIndex", 0, 499);
		ParameterChecker.checkNum(kekIndex, "kekIndex", 0, 1023);
		ParameterChecker.checkObjectNotNull(publicKey, "publicKey");
		ParameterChecker.checkObjectNotNull(data, "data");
		return true;
	}

	/**
	 * 生成该对象合法的ICFrameWork用于传输
	 * @return 二进制消息体
	 */
	@Override
	public byte[] getCommand() {
		int pkLen = publicKey.length;
		int dataLen = data.length;
		// The 14 covers seven 2-byte fields: five header values and two lengths. For example, a
		// 65-byte key with 16 bytes of data gives 1 + 14 + 65 + 16 = 96 bytes.
		int totalSize = 1 + 14 + pkLen + dataLen;
		ByteBuffer buffer = ByteBuffer.allocate(totalSize);
		buffer.put(ByteArrayUtil.hexString2Bytes("9C"));
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(encType, 2));
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(kgcIndex, 2));
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(userKeyIndex, 2));
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(kekIndex, 2));
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(algId, 2));
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(pkLen, 2));
		buffer.put(publicKey);
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(dataLen, 2));
		buffer.put(data);
		
		buffer.flip();
		byte[] command = new byte[buffer.limit()];
		buffer.get(command);
		buffer.clear();
		return command;
	}

}
