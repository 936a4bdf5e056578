/*
 * Serialises the 9F02 command: a two-byte opcode, encType, the raw key handle, then two length
 * fields followed by the user ID and public key blocks. checkParam requires all three arrays.
 * encType is written as given, without a range check.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

public class Concrete_9F02 extends HSMCommandIC {
    private int encType;
    private byte[] keyHandle;
    private byte[] publicKey;
    private byte[] userId;

    public Concrete_9F02(int encType, byte[] keyHandle, byte[] publicKey, byte[] userId) {
        this.encType = encType;
        this.keyHandle = keyHandle;
        this.publicKey = publicKey;
        this.userId = userId;
    }

    @Override
    public boolean checkParam() throws HSMException {
        ParameterChecker.checkObjectNotNull(keyHandle, "keyHandle");
        ParameterChecker.checkObjectNotNull(publicKey, "publicKey");
        ParameterChecker.checkObjectNotNull(userId, "userId");
        return true;
    }

    @Override
    public byte[] getCommand() {
        int userIdLen = this.userId.length;
        int pkLen = this.publicKey.length;
        // 8 is the opcode plus encType and the two length fields. A 16-byte handle, 16-byte ID and
        // 64-byte key give 104 bytes.
        int totalSize = 8 + userIdLen + keyHandle.length + publicKey.length;
        ByteBuffer buffer = ByteBuffer.allocate(totalSize);
        buffer.put(ByteArrayUtil.hexString2Bytes("9F02"));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(this.encType, 2));
        buffer.put(this.keyHandle);
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(userIdLen, 2));
        // Both lengths come before both blocks, so the user ID length is first and the ID block
        // precedes the key block.
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(pkLen, 2));
        buffer.put(this.userId);
        buffer.put(this.publicKey);
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }
}
