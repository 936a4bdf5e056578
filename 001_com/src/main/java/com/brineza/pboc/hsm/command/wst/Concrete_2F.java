/*
 * Builds command 0x2F from a key index, an optional public key and DEInput. The layout is a code
 * byte, five two-byte big-endian fields, the key if present, then DEInput, all in a fixed
 * 65536-byte buffer trimmed by flip. checkParam is the only place publicKeyLen is set, so it must
 * run before getCommand for the key to be included.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;

import java.nio.ByteBuffer;

public class Concrete_2F extends HSMCommandIC {

    private int keyIndex;
    private byte[] publicKey;
    private int publicKeyLen = 0;
    private byte[] DEInput;

    public Concrete_2F(int keyIndex, byte[] publicKey, byte[] DEInput) {
        this.keyIndex = keyIndex;
        this.publicKey = publicKey;
        this.DEInput = DEInput;
    }

    @Override
    public boolean checkParam() throws HSMException {
        // A null publicKey keeps publicKeyLen at 0.
        if (null != publicKey) {
            publicKeyLen = publicKey.length;
        }
        return true;
    }

    @Override
    public byte[] getCommand() {
        int DEInputLen = DEInput.length;

        ByteBuffer buffer = ByteBuffer.allocate(65536);
        // keyIndex fills both of the first two fields, followed by a constant zero field, then the
        // key length and the input length.
        buffer.put(ByteArrayUtil.hexString2Bytes("2F"))
                .put(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2))
                .put(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2))
                .put(ByteArrayUtil.BigEndian.toByteArray(0, 2))
                .put(ByteArrayUtil.BigEndian.toByteArray(publicKeyLen, 2))
                .put(ByteArrayUtil.BigEndian.toByteArray(DEInputLen, 2));

        // With length 0, whether from a null key, an empty key or checkParam not having run, no
        // key bytes are written and DEInput follows the header directly.
        if (publicKeyLen > 0) {
            buffer.put(publicKey);
        }

        buffer.put(DEInput);
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }
}
