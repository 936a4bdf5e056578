/*
 * Builds command 0x37: a code byte, then keyIndex, a constant 6 and the hash length as two-byte
 * big-endian fields, then hashData. Only keyIndex and hashData come from the caller, and
 * checkParam accepts any input.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;

import java.nio.ByteBuffer;

public class Concrete_37 extends HSMCommandIC {

    private int keyIndex;
    private byte[] hashData;

    public Concrete_37(int keyIndex, byte[] hashData){
        this.keyIndex = keyIndex;
        this.hashData = hashData;
    }

    @Override
    public boolean checkParam() throws HSMException {
        return true;
    }

    @Override
    public byte[] getCommand() {
        int hashLen = hashData.length;
        // The 7 fixed bytes are the code byte plus three two-byte fields, so a 32-byte hash yields
        // a 39-byte command.
        int totalSize = 7 + hashLen;
        ByteBuffer buffer = ByteBuffer.allocate(totalSize);
        buffer.put(ByteArrayUtil.hexString2Bytes("37"));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(6, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(hashLen, 2));
        buffer.put(hashData);
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }
}
