/*
 * Builds command 0x27: a code byte, then the key handle bytes as given, with no length prefix.
 * Next come decType, uiAlgID, keyBits and the public key length as two-byte big-endian fields,
 * then the public key when present. checkParam rewrites keyBits and fills pubKeyLen, so it has to
 * run before getCommand. Otherwise keyBits goes out unscaled and the key is left out.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;

import java.nio.ByteBuffer;

public class Concrete_27 extends HSMCommandIC {

    private byte[] keyHandle;
    private int decType;
    private int keyBits;
    private int uiAlgID;
    private byte[] pubKey;
    private int pubKeyLen = 0;


    public Concrete_27(byte[] keyHandle, int decType, int keyBits, int uiAlgID, byte[] pubKey) {
        this.keyHandle = keyHandle;
        this.decType = decType;
        this.keyBits = keyBits;
        this.uiAlgID = uiAlgID;
        this.pubKey = pubKey;
    }

    @Override
    public boolean checkParam() throws HSMException {
        // keyBits is divided by 8 and multiplied back only when the quotient is below 8. So 256
        // becomes 32, while 32 gives 4 and returns to 32. The field is overwritten, so a second
        // call works on the new value: 512 becomes 64, then 8.
        keyBits = keyBits / 8;
        if (keyBits < 8) {
            keyBits = keyBits * 8;
        }
        // A null or empty pubKey keeps pubKeyLen at 0, so the length field is zero and no key
        // bytes follow.
        if (pubKey != null && pubKey.length > 0){
            pubKeyLen = pubKey.length;
        }
        return true;
    }

    @Override
    public byte[] getCommand() {
        int keyHandleLen = keyHandle.length;
        // The 9 fixed bytes are the code byte plus four two-byte fields; the handle and key
        // lengths are added to them.
        int totalSzie = 9 + keyHandleLen + pubKeyLen;
        ByteBuffer buffer = ByteBuffer.allocate(totalSzie);
        buffer.put(ByteArrayUtil.hexString2Bytes("27"));
        buffer.put(keyHandle);
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(decType, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(uiAlgID, 2));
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
