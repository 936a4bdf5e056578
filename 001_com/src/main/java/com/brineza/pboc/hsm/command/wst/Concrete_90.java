/*
 * Builds the request with command byte 90. It carries a 2-byte KGC index and a length-prefixed
 * user id. checkParam limits kgcIndex to 0..9 and rejects a null userId. getCommand depends on
 * that check when it reads userId.length.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

public class Concrete_90 extends HSMCommandIC{
	private int kgcIndex;
	private byte[] userId;
	
	/**
	 * 初始化Concrete_90对象
	 * @param kgcIndex 认证中心编号
	 * @param userId 用户id
	 */
	public Concrete_90(int kgcIndex, byte[] userId) {
		super();
		this.kgcIndex = kgcIndex;
		this.userId = userId;
	}

	/**
	 * 检查参数
	 * @throws HSMException 如果参数有错误会报此异常
	 */
	@Override
	public boolean checkParam() throws HSMException {
		ParameterChecker.checkNum(kgcIndex, "kgcIndex", 0, 9);
		ParameterChecker.checkObjectNotNull(userId, "userId");
		return true;
	}

	/**
	 * 生成该对象合法的ICFrameWork用于传输
	 * @return 二进制消息体
	 */
	@Override
	public byte[] getCommand() {
		int userIdLen = userId.length;
		// The size is the command byte, two 2-byte fields and the id itself. For example, a
		// 16-byte id gives 1 + 2 + 2 + 16 = 21 bytes.
		int totalSize = 1 + 2 + 2 + userIdLen;
		ByteBuffer buffer = ByteBuffer.allocate(totalSize);
		buffer.put(ByteArrayUtil.hexString2Bytes("90"));
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(kgcIndex, 2));
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(userIdLen, 2));
		buffer.put(userId);
		
		buffer.flip();
		byte[] command = new byte[buffer.limit()];
		buffer.get(command);
		buffer.clear();
		return command;
	}

}
