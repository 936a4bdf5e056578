/*
 * Builds the D905 frame from a mode and two double coordinates: opcode, mode, the encoded lengths
 * of x and y, then the encoded x and y.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.command.HSMCommandIC;

import java.nio.ByteBuffer;

/**
 * @Description ECC非对称加密
 */
public class Concrete_D905 extends HSMCommandIC {


    private int mode;//公钥保护类型

    private double x;//公钥x坐标

    private double y;//公钥y坐标

    public Concrete_D905(int mode, double x, double y) {
        this.mode = mode;
        this.x = x;
        this.y = y;
    }

    @Override
    public byte[] getCommand() {
        byte[] xBytes = ByteArrayUtil.BigEndian.double2Bytes(this.x);
        byte[] yBytes = ByteArrayUtil.BigEndian.double2Bytes(this.y);

        int xBytesLen = xBytes.length;
        int yBytesLen = yBytes.length;
        // Two bytes for the opcode and six for mode and the two length fields. With 8-byte
        // encodings the frame is 24 bytes.
        int totalLen = 2 + 6 + xBytesLen + yBytesLen;
        ByteBuffer buffer = ByteBuffer.allocate(totalLen);
        buffer.put(ByteArrayUtil.hexString2Bytes("D905")).put(ByteArrayUtil.BigEndian.toByteArray(this.mode,2))
                .put(ByteArrayUtil.BigEndian.toByteArray(xBytesLen,2))
                .put(ByteArrayUtil.BigEndian.toByteArray(yBytesLen,2))
                .put(xBytes).put(yBytes);
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();

        return command;
    }
}
