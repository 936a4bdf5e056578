/*
 * Builds command 0x40 from a public key index, a key size and optional public key bytes. The
 * layout is a code byte, three two-byte big-endian fields (index, keyBits, key length), then the
 * key. checkParam rescales keyBits and sets pubKeyLen, so it must run before getCommand.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;

import java.nio.ByteBuffer;

public class Concrete_40 extends HSMCommandIC {

    private int pubKeyIndex;
    private int keyBits;
    private byte[] pubKey;
    private int pubKeyLen = 0;


    public Concrete_40(int pubKeyIndex, int keyBits, byte[] pubKey) {
        this.pubKeyIndex = pubKeyIndex;
        this.keyBits = keyBits;
        this.pubKey = pubKey;
    }

    @Override
    public boolean checkParam() throws HSMException {
        // Integer division then a conditional multiply: 1024 becomes 128; 48 gives 6 and returns
        // to 48; 60 gives 7 and returns as 56, because the remainder is lost.
        keyBits = keyBits / 8;
        if (keyBits < 8) {
            keyBits = keyBits * 8;
        }
        // A null or empty pubKey keeps pubKeyLen at 0, so only the 7-byte header is sent.
        if (pubKey != null && pubKey.length > 0){
            pubKeyLen = pubKey.length;
        }
        return true;
    }

    @Override
    public byte[] getCommand() {
        // The 7 fixed bytes are the code byte plus three two-byte fields; the key length is added
        // to them.
        int totalSzie = 7 + pubKeyLen;
        ByteBuffer buffer = ByteBuffer.allocate(totalSzie);
        buffer.put(ByteArrayUtil.hexString2Bytes("40"));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(pubKeyIndex, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyBits, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(pubKeyLen, 2));
        if (pubKeyLen > 0){
            buffer.put(pubKey);
        }
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }
}
