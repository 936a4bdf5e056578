/*
 * Builds the request with command byte 9B. It carries an algorithm type, a key length, a
 * length-prefixed public key and a length-prefixed user id. checkParam limits encType to 0 or 1
 * and requires both arrays. keyLen is written as given, with no range check.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

public class Concrete_9B extends HSMCommandIC {
	private int encType; //算法类型：0或1
	/**
	 * This is sent as its own 2-byte field, separate from the byte count of publicKey that
	 * getCommand writes later. The code never compares the two.
	 */
	private int keyLen; //密钥长度
	private byte[] publicKey; //用户公钥
	private byte[] userId; //用户id数据内容
	
	
	/**
	 * 初始化Concrete_9B对象
	 * @param encType 算法类型
	 * @param keyLen 密钥长度
	 * @param publicKey 用户公钥
	 * @param userId 用户id数据内容
	 */
	public Concrete_9B(int encType, int keyLen, byte[] publicKey, byte[] userId) {
		super();
		this.encType = encType;
		this.keyLen = keyLen;
		this.publicKey = publicKey;
		this.userId = userId;
	}

	/**
	 * 检查参数
	 * @throws HSMException 如果参数有错误会报此异常
	 */
	@Override
	public boolean checkParam() throws HSMException {
		ParameterChecker.checkNum(encType, "encType", 0, 1);
		ParameterChecker.checkObjectNotNull(publicKey, "publicKey");
		ParameterChecker.checkObjectNotNull(userId, "userId");
		return true;
	}

	/**
	 * 生成该对象合法的ICFrameWork用于传输
	 * @return 二进制消息体
	 */
	@Override
	public byte[] getCommand() {
		int pkLen = publicKey.length;
		int userIdLen = userId.length;
		// Four 2-byte fields make up the 8. For example, a 64-byte key and a 16-byte id give 1 + 8
		// + 64 + 16 = 89 bytes.
		int totalSize = 1 + 8 + pkLen + userIdLen;
		ByteBuffer buffer = ByteBuffer.allocate(totalSize);
		buffer.put(ByteArrayUtil.hexString2Bytes("9B"));
		//算法类型
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(encType, 2));
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyLen, 2));
		//公钥长度
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(pkLen, 2));
		//公钥数据
		buffer.put(publicKey);
		//用户id长度
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(userIdLen, 2));
		buffer.put(userId);
		
		buffer.flip();
		byte[] command = new byte[buffer.limit()];
		buffer.get(command);
		buffer.clear();
		return command;
	}
}
