/*
 * Serialises the 9F04 command, which extends the 9F03 layout with an agreement-data block. The
 * frame is a two-byte opcode, initiator, KGC index, user index, key bits, two length fields, then
 * the user ID and the agreement data. checkParam bounds initiator with 0 and 1 and requires both
 * arrays before getCommand reads their lengths.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

public class Concrete_9F04 extends HSMCommandIC {
    private int initiator;
    private int kgcIndex;
    private int userIndex;
    private int keyBits;
    private byte[] userId;
    private byte[] agreementData;

    public Concrete_9F04(int initiator, int kgcIndex, int userIndex, int keyBits, byte[] userId,byte[] agreementData) {
        this.initiator  = initiator;
        this.kgcIndex   = kgcIndex;
        this.userIndex  = userIndex;
        this.keyBits    = keyBits;
        this.userId     = userId;
        this.agreementData = agreementData;
    }

    @Override
    public boolean checkParam() throws HSMException {
        ParameterChecker.checkNum(initiator, "initiator", 0, 1);
        ParameterChecker.checkObjectNotNull(userId, "userId");
        ParameterChecker.checkObjectNotNull(agreementData, "agreementData");
        return true;
    }

    @Override
    public byte[] getCommand() {
        int userIdLen = this.userId.length;
        int agreementDataLen = this.agreementData.length;
        // 14 is the opcode plus six two-byte fields. A 16-byte user ID and 64 bytes of agreement
        // data give 94 bytes.
        int totalSize = 14 + userIdLen + agreementDataLen;
        ByteBuffer buffer = ByteBuffer.allocate(totalSize);
        buffer.put(ByteArrayUtil.hexString2Bytes("9F04"));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(this.initiator, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(this.kgcIndex, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(this.userIndex, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(this.keyBits, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(userIdLen, 2));
        // Both length prefixes sit together ahead of the data. The receiver splits the tail by
        // reading userIdLen bytes first, then agreementDataLen bytes.
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(agreementDataLen, 2));
        buffer.put(this.userId);
        buffer.put(this.agreementData);
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }
}
