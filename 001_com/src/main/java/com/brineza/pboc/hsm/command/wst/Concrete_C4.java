/*
 * Builds the C4 command for a named file. The frame is the one-byte opcode, the name as returned
 * by CommonUtil.fileNamePadding, then the raw name length as a two-byte field. checkParam requires
 * the name, which getCommand dereferences.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;
import com.brineza.pboc.util.CommonUtil;

import java.nio.ByteBuffer;

public class Concrete_C4 extends HSMCommandIC {
    private byte[] fileName;

    public Concrete_C4(byte[] fileName) {
        this.fileName = fileName;
    }

    @Override
    public boolean checkParam() throws HSMException {
        ParameterChecker.checkObjectNotNull(this.fileName, "fileName");
        return true;
    }

    @Override
    public byte[] getCommand() {
        byte[] paddingResult = CommonUtil.fileNamePadding(this.fileName);
        int paddingResultLen = paddingResult.length;
        int fileNameLen = this.fileName.length;

        // 3 is the opcode byte plus the two-byte name length. A 32-byte padded name gives 35
        // bytes.
        int totalSize = 3 + paddingResultLen;
        ByteBuffer buffer = ByteBuffer.allocate(totalSize);
        buffer.put(ByteArrayUtil.hexString2Bytes("C4"));
        buffer.put(paddingResult);
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(fileNameLen, 2));
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }
}
