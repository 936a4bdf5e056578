/*
 * Builds the D908 frame for a list of three-coordinate points. It writes the opcode, mode, a
 * four-byte point count and three fixed length fields of 8, then each point's x, y and z encodings
 * in list order.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.hsm.entity.XYZPointEntity;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * @Description SM2非对称加密
 */
public class Concrete_D908 extends HSMCommandIC {


    private int mode;//公钥保护类型

    //x坐标 y坐标 z坐标存List
    private List<XYZPointEntity> requestEntity;

    public Concrete_D908(int mode, List<XYZPointEntity> requestEntity) {
        this.mode = mode;
        this.requestEntity = requestEntity;
    }

    @Override
    public byte[] getCommand() {
        // The capacity is a fixed 64 KiB. A 14-byte header plus 24 bytes per point allows at most
        // 2730 points before put throws BufferOverflowException.
        ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
        buffer.put(ByteArrayUtil.hexString2Bytes("D908")).put(ByteArrayUtil.BigEndian.toByteArray(this.mode,2))
                .put(ByteArrayUtil.BigEndian.toByteArray(this.requestEntity.size(),4))
                .put(ByteArrayUtil.BigEndian.toByteArray(8,2))
                .put(ByteArrayUtil.BigEndian.toByteArray(8,2))
                .put(ByteArrayUtil.BigEndian.toByteArray(8,2));
        for (XYZPointEntity entity:this.requestEntity) {
            byte[] xBytes = ByteArrayUtil.BigEndian.double2Bytes(entity.getX());
            byte[] yBytes = ByteArrayUtil.BigEndian.double2Bytes(entity.getY());
            byte[] zBytes = ByteArrayUtil.BigEndian.double2Bytes(entity.getZ());

            buffer.put(xBytes);
            buffer.put(yBytes);
            buffer.put(zBytes);
        }

        // flip limits the copy to the written bytes, so the returned frame is 14 + 24 × the number
        // of points long.
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();

        return command;
    }
}
