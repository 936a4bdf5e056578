/*
 * Two-byte command D8 17 with no parameters; hsmGetKeyCapacity reads the four 2-byte counts in its
 * reply.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.command.HSMCommandIC;

/**
 * 查询密钥容量
 * 应答：0x54、RSA密钥容量(2)、SM2密钥容量(2)、KEK密钥容量(2)、SM9密钥容量(2)
 */
public class Concrete_D817 extends HSMCommandIC {

    @Override
    public byte[] getCommand() {
        return ByteArrayUtil.hexString2Bytes("D817");
    }
}
