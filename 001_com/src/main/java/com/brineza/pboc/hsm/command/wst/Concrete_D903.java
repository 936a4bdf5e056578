/*
 * Builds the D903 frame: opcode, two-byte mode, four-byte blob length, then the blob bytes.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

/**
 * @Description ECC非对称解密
 */
public class Concrete_D903 extends HSMCommandIC {


    private int mode;//公钥保护类型

    private byte[] blob;//待解密数据块

    public Concrete_D903(int mode, byte[] blob) {
        this.mode = mode;
        this.blob = blob;
    }

    @Override
    public boolean checkParam() throws HSMException {
        ParameterChecker.checkObjectNotNull(blob,"blob");
        return true;
    }

    @Override
    public byte[] getCommand() {
        int blobLen = this.blob.length;
        // The length field here is four bytes, not two as in the sibling commands. A 100-byte blob
        // gives 2 + 2 + 4 + 100 = 108 bytes.
        int totalLen = 2 + 2 + 4 + blobLen;
        ByteBuffer buffer = ByteBuffer.allocate(totalLen);
        buffer.put(ByteArrayUtil.hexString2Bytes("D903")).put(ByteArrayUtil.BigEndian.toByteArray(this.mode,2))
                .put(ByteArrayUtil.BigEndian.toByteArray(blobLen,4))
                .put(this.blob);

        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();

        return command;
    }
}
