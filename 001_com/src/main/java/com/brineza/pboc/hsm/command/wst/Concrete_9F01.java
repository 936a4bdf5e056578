/*
 * Serialises the 9F01 command with the same layout as the 9F00 frame: two-byte opcode, algorithm
 * ID, the raw key handle, KGC index, user ID length and user ID. checkParam bounds kgcIndex with 0
 * and 9 and requires a user ID. keyHandle must also be non-null, since getCommand takes its
 * length.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

public class Concrete_9F01 extends HSMCommandIC {
    private int algId;
    private byte[] keyHandle;
    private int kgcIndex;
    private byte[] userId;

    public Concrete_9F01(int algId, byte[] keyHandle, int kgcIndex, byte[] userId) {
        this.algId = algId;
        this.keyHandle = keyHandle;
        this.kgcIndex = kgcIndex;
        this.userId = userId;
    }

    @Override
    public boolean checkParam() throws HSMException {
        ParameterChecker.checkNum(kgcIndex, "kgcIndex", 0, 9);
        ParameterChecker.checkObjectNotNull(userId, "userId");
        return true;
    }

    @Override
    public byte[] getCommand() {
        int userIdLen = this.userId.length;
        // Opcode and three two-byte fields make 8. For example, a 32-byte handle plus an 8-byte ID
        // yields a 48-byte frame.
        int totalSize = 8 + userIdLen + keyHandle.length;
        ByteBuffer buffer = ByteBuffer.allocate(totalSize);
        buffer.put(ByteArrayUtil.hexString2Bytes("9F01"));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(this.algId, 2));
        buffer.put(this.keyHandle);
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(this.kgcIndex, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(userIdLen, 2));
        buffer.put(this.userId);
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }
}
