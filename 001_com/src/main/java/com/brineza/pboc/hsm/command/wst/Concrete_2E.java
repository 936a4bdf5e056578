/*
 * Builds command 0x2E: a code byte, then four two-byte big-endian fields, then publicKey followed
 * by DEInput. The fields are keyIndex, uiAlgID and the lengths of publicKey and DEInput. The
 * buffer has a fixed capacity of 65536 bytes, and flip trims the output to the bytes actually
 * written. So the 9-byte header plus both arrays must fit in that capacity. checkParam accepts any
 * input, so a null array throws NullPointerException in getCommand.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;

import java.nio.ByteBuffer;

public class Concrete_2E extends HSMCommandIC {

    private int keyIndex;
    private byte[] publicKey;
    private int uiAlgID;
    private byte[] DEInput;

    public Concrete_2E(int keyIndex, int uiAlgID, byte[] publicKey, byte[] DEInput) {
        this.keyIndex = keyIndex;
        this.uiAlgID = uiAlgID;
        this.publicKey = publicKey;
        this.DEInput = DEInput;
    }

    @Override
    public boolean checkParam() throws HSMException {
        return true;
    }

    @Override
    public byte[] getCommand() {
        int publicKeyLen = publicKey.length;
        int DEInputLen = DEInput.length;

        ByteBuffer buffer = ByteBuffer.allocate(65536);
        buffer.put(ByteArrayUtil.hexString2Bytes("2E"));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(uiAlgID, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(publicKeyLen, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(DEInputLen, 2));

        buffer.put(publicKey);
        buffer.put(DEInput);
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }
}
