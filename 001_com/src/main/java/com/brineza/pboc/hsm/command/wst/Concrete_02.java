/*
 * Command made of the single fixed byte 02; everything else is inherited from HSMCommandIC.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.command.HSMCommandIC;

/**
 * 获取设备信息（心跳）
 *
 */
public class Concrete_02 extends HSMCommandIC {

	@Override
	public byte[] getCommand() {
		return ByteArrayUtil.hexString2Bytes("02");
	}

}
