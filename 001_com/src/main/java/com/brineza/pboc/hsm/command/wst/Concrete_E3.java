/*
 * Builds a short key generation command: the E3 code followed by keyBits as a two-byte field.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.command.HSMCommandIC;

import java.nio.ByteBuffer;

/**
 * 生成密钥
 *
 * 生成密钥
 * 
 *
 */
public class Concrete_E3 extends HSMCommandIC {
	/**
	 * 密钥位数
	 */
	private int keyBits;

	/**
	 * 构造函数
	 * @param keyBits 密钥位数
	 */
	public Concrete_E3(int keyBits) {
		this.keyBits = keyBits;
	}

	@Override
	public byte[] getCommand() {
		// 申请空间
		ByteBuffer buffer = ByteBuffer.allocate(4);
		// 命令类型
		buffer.put(ByteArrayUtil.hexString2Bytes("E3"));
		// 密钥位数
		buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyBits, 2));
		// 取结果
		buffer.flip();
		// flip trims the result to the bytes actually written, which can be fewer than the four
		// allocated.
		byte[] command = new byte[buffer.limit()];
		buffer.get(command);
		buffer.clear();
		return command;
	}
}
