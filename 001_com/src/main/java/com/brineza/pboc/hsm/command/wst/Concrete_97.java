/*
 * Encodes the request with command byte 97: a command byte followed by the KGC index as a 2-byte
 * field, three bytes in all. checkParam restricts the index to 0..9 before getCommand writes it.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

public class Concrete_97 extends HSMCommandIC {
	private int kgcIndex; //认证中心标号
	
	/**
	 * 初始化Concrete_97对象
	 * @param kgcIndex 认证中心标号
	 */
	public Concrete_97(int kgcIndex) {
		super();
		this.kgcIndex = kgcIndex;
	}

	/**
	 * 检查参数
	 * @throws HSMException 如果参数有错误会报此异常
	 */
	@Override
	public boolean checkParam() throws HSMException {
		ParameterChecker.checkNum(kgcIndex, "kgcIndex", 0, 9);
		return true;
	}

	/**
	 * 生成该对象合法的ICFrameWork用于传输
	 * @return 二进制消息体
	 */
	@Override
	public byte[] getCommand() {
		// getCommand does not check kgcIndex itself. The 0..9 limit holds only when checkParam has
		// been called first.
		int totalSize = 1 + 2;
		ByteBuffer buffer = ByteBuffer.allocate(totalSize);
		buffer.put(ByteArrayUtil.hexString2Bytes("97"));
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(kgcIndex, 2));
		
		buffer.flip();
		byte[] command = new byte[buffer.limit()];
		buffer.get(command);
		buffer.clear();
		return command;
	}
}
