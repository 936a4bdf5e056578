/*
 * Builds the request with command byte 92. It carries an encryption scheme selector, a
 * length-prefixed public key, the user id and data lengths, and then the user id and data bytes.
 * checkParam limits encType to 0 or 1 and requires all three arrays to be non-null, because
 * getCommand reads each array's length without checking it again.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

public class Concrete_92 extends HSMCommandIC {
	private int encType; //加密方案：0或1
	private byte[] publicKey; //公钥
	private byte[] data; //待加密数据
	private byte[] userId; //用户id数据内容
	
	
	
	/**
	 * 初始化Concrete_92对象
	 * @param encType 加密方案：0或1
	 * @param publicKey 公钥
	 * @param userId 用户id数据内容
	 * @param data 待加密数据
	 */
	public Concrete_92(int encType, byte[] publicKey, byte[] userId, byte[] data) {
		super();
		this.encType = encType;
		this.publicKey = publicKey;
		this.data = data;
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
		ParameterChecker.checkObjectNotNull(data, "data");
		ParameterChecker.checkObjectNotNull(userId, "userId");
		
		return true;
	}

	/**
	 * 生成该对象合法的ICFrameWork用于传输
	 * @return 二进制消息体
	 */
	@Override
	public byte[] getCommand() {
		int dataLen = data.length;
		int pkLen = publicKey.length;
		int userIdLen = userId.length;
		// The buffer is sized from these lengths. The flip below trims the returned array to the
		// bytes actually written.
		int totalSize = 9 + userIdLen + pkLen + userIdLen + dataLen;
		ByteBuffer buffer = ByteBuffer.allocate(totalSize);
		buffer.put(ByteArrayUtil.hexString2Bytes("92"));
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(encType, 2));
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(pkLen, 2));
		buffer.put(publicKey);
		// The key is followed directly by its own length, but the user id and data lengths are
		// written together ahead of both bodies. A reader must take both lengths before either
		// payload.
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(userIdLen, 2));
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(dataLen, 2));
		buffer.put(userId);
		buffer.put(data);
		
		buffer.flip();
		byte[] command = new byte[buffer.limit()];
		buffer.get(command);
		buffer.clear();
		return command;
	}

}
