/*
 * Builds command 0x42 for data under a key handle. The layout is a code byte and the handle bytes
 * with no length prefix, then two-byte big-endian fields for the algorithm id, a zero value and
 * the data length. The algorithm id is mapped through DataConverUtil.convertSymAlgId2Hsm. The iv,
 * when present, and then the data follow the header. checkParam rejects a null pucData and passes
 * uiAlgID with pucData to ParameterChecker.checkSymEncDecData.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;
import com.brineza.pboc.util.DataConverUtil;

import java.nio.ByteBuffer;

public class Concrete_42 extends HSMCommandIC {

    private byte[] keyHandle;
    private int uiAlgID;
    private byte[] iv;
    private byte[] pucData;

    public Concrete_42(byte[] keyHandle, int uiAlgID, byte[] iv, byte[] pucData) {
        this.keyHandle = keyHandle;
        this.uiAlgID = uiAlgID;
        this.iv = iv;
        this.pucData = pucData;
    }

    @Override
    public boolean checkParam() throws HSMException {
        ParameterChecker.checkObjectNotNull(pucData, "pucData");
        ParameterChecker.checkSymEncDecData(uiAlgID, pucData);
        return true;
    }

    @Override
    public byte[] getCommand() {
        int pucDataLen = pucData.length;
        // A null iv counts as length 0 and is left out. No header field records the iv size.
        int ivLen = null == iv ? 0 : iv.length;
        int algId = DataConverUtil.convertSymAlgId2Hsm(uiAlgID);
        // The fixed 9 covers the code byte, three two-byte fields and two more bytes. That leaves
        // room for a keyHandle of at most two bytes.
        int totalSize = 9 + ivLen + pucDataLen;
        ByteBuffer buffer = ByteBuffer.allocate(totalSize);
        buffer.put(ByteArrayUtil.hexString2Bytes("42"));
        buffer.put(keyHandle);
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(algId, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(0, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(pucDataLen, 2));
        if (ivLen > 0) {
            buffer.put(iv);
        }
        buffer.put(pucData);
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }
}
