/*
 * Serialises the 9F03 command: a two-byte opcode, four two-byte parameters (initiator, KGC index,
 * user index, key bits), then a length-prefixed user ID. checkParam bounds initiator with 0 and 1
 * and requires a user ID. kgcIndex, userIndex and keyBits are encoded without checks.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

public class Concrete_9F03 extends HSMCommandIC {
    private int initiator;
    private int kgcIndex;
    private int userIndex;
    private int keyBits;
    private byte[] userId;

    public Concrete_9F03(int initiator, int kgcIndex, int userIndex, int keyBits, byte[] userId) {
        this.initiator = initiator;
        this.kgcIndex = kgcIndex;
        this.userIndex = userIndex;
        this.keyBits = keyBits;
        this.userId = userId;
    }

    @Override
    public boolean checkParam() throws HSMException {
        ParameterChecker.checkNum(initiator, "initiator", 0, 1);
        ParameterChecker.checkObjectNotNull(userId, "userId");
        return true;
    }

    @Override
    public byte[] getCommand() {
        int userIdLen = this.userId.length;
        // 12 is the two-byte opcode plus five two-byte fields, the last being the ID length. A
        // 16-byte user ID produces a 28-byte frame.
        int totalSize = 12 + userIdLen;
        ByteBuffer buffer = ByteBuffer.allocate(totalSize);
        buffer.put(ByteArrayUtil.hexString2Bytes("9F03"));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(this.initiator, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(this.kgcIndex, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(this.userIndex, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(this.keyBits, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(userIdLen, 2));
        buffer.put(this.userId);
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }
}
