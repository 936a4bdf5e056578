/*
 * Builds command E9: one tag byte, the device ID bytes with no length prefix, a two-byte
 * big-endian data length, then the data. checkParam checks nothing, so both arrays must be
 * non-null or getCommand throws NullPointerException when reading their lengths.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;

import java.nio.ByteBuffer;

/**
 * 指令名&gt;E9&lt;两个参数&gt;byteDeviceID，data&lt;
 *
 */
public class Concrete_E9 extends HSMCommandIC {
    private byte[] byteDeviceID;
    private byte[] data;

    public Concrete_E9(byte[] byteDeviceID, byte[] data) {

        this.byteDeviceID = byteDeviceID;
        this.data = data;

    }

    @Override
    public boolean checkParam() throws HSMException {
        return true;
    }

    @Override
    public byte[] getCommand() {
        int dataLen = data.length;
        int byteDeviceIDLen = byteDeviceID.length;

        // 3 = tag byte plus the two-byte data length; the device ID carries no length field of its
        // own, so only its position marks it.
        ByteBuffer buffer = ByteBuffer.allocate(3 + dataLen + byteDeviceIDLen);

        //指令标识
        buffer.put(ByteArrayUtil.hexString2Bytes("E9"));

        //设备ID
        buffer.put(byteDeviceID);

        //数据长度 大端模式
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(dataLen, 2));

        //数据
        buffer.put(data);

        buffer.flip();
        byte[] returnByte = new byte[buffer.limit()];
        buffer.get(returnByte);
        buffer.clear();
        return returnByte;
    }

}
