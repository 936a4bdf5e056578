/*
 * Builds the D904 frame for several blobs at once. It writes the opcode, two-byte mode and
 * four-byte blob count, then, for each blob in list order, a four-byte length followed by its
 * bytes.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * @Description ECC非对称解密
 */
public class Concrete_D904 extends HSMCommandIC {


    private int mode;//公钥保护类型

    private List<byte[]> blobList;//待解密数据块

    public Concrete_D904(int mode, List<byte[]> blobList) {
        this.mode = mode;
        this.blobList = blobList;
    }

    @Override
    public boolean checkParam() throws HSMException {

        return true;
    }

    @Override
    public byte[] getCommand() {
        int num = blobList.size();
        // Eight header bytes, then 4 plus the length for each blob. Blobs of 10 and 20 bytes give
        // 8 + 14 + 24 = 46. An empty list gives an 8-byte frame with count 0.
        int totalLen = 2 + 2 + 4;
        for (byte[] data:this.blobList) {
            totalLen += 4;
            totalLen += data.length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(totalLen);
        buffer.put(ByteArrayUtil.hexString2Bytes("D904")).put(ByteArrayUtil.BigEndian.toByteArray(this.mode,2))
                .put(ByteArrayUtil.BigEndian.toByteArray(num,4));
        // This loop writes the same list the sizing loop measured, so the list must not change
        // between the two loops.
        for (byte[] data:this.blobList) {
            buffer.put(ByteArrayUtil.BigEndian.toByteArray((data.length),4));
            buffer.put(data);
        }
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();

        return command;
    }
}
