/*
 * Two-byte command D9 02 with no parameters; hsmGetLocationBoundary decodes its reply into x and y
 * doubles.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.command.HSMCommandIC;

/**
 * 获取坐标变换的位置边界
 * 应答：0x54、xLen(2)、yLen(2)、x、y
 */
public class Concrete_D902 extends HSMCommandIC {

    @Override
    public byte[] getCommand() {
        return ByteArrayUtil.hexString2Bytes("D902");
    }
}
