/*
 * Builds command 0x30: a code byte, then keyIndex, keyBits and the sponsorID length as two-byte
 * big-endian fields, then sponsorID. keyBits is sent exactly as given, because checkParam here
 * does no rescaling. A null sponsorID throws NullPointerException in getCommand.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;

import java.nio.ByteBuffer;

public class Concrete_30 extends HSMCommandIC {

    private int keyIndex;
    private int keyBits;
    private byte[] sponsorID;

    public Concrete_30(int keyIndex, int keyBits, byte[] sponsorID) {
        this.keyIndex = keyIndex;
        this.keyBits = keyBits;
        this.sponsorID = sponsorID;
    }

    @Override
    public boolean checkParam() throws HSMException {
        return true;
    }

    @Override
    public byte[] getCommand() {
        int sponsorIDLen = sponsorID.length;
        // The 7 fixed bytes are the code byte plus three two-byte fields. totalSize therefore
        // equals what is written, e.g. a 16-byte sponsorID gives a 23-byte command.
        int totalSize = 7 + sponsorIDLen;
        ByteBuffer buffer = ByteBuffer.allocate(totalSize);
        buffer.put(ByteArrayUtil.hexString2Bytes("30"));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyBits, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(sponsorIDLen, 2));
        buffer.put(sponsorID);
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }
}
