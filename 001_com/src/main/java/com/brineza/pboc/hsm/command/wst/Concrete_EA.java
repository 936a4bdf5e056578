/*
 * Builds command EA, a frame made of one tag byte followed directly by the raw device ID with no
 * length field. Nothing is checked, so a null ID fails in getCommand when its length is read.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;

import java.nio.ByteBuffer;

/**
 * 指令名&gt;EA&lt;一个参数&gt;byteDeviceID&lt;
 *
 */
public class Concrete_EA extends HSMCommandIC {
    private byte[] byteDeviceID;

    public Concrete_EA(byte[] byteDeviceID) {
        this.byteDeviceID = byteDeviceID;
    }

    @Override
    public boolean checkParam() throws HSMException {
        return true;
    }

    @Override
    public byte[] getCommand() {

        // One tag byte plus the ID; an empty ID yields a one-byte frame.
        ByteBuffer buffer = ByteBuffer.allocate(1 + byteDeviceID.length);
        buffer.put(ByteArrayUtil.hexString2Bytes("EA"));
        buffer.put(byteDeviceID);
        buffer.flip();
        byte[] returnByte = new byte[buffer.limit()];
        buffer.get(returnByte);
        buffer.clear();
        return returnByte;
    }

}
