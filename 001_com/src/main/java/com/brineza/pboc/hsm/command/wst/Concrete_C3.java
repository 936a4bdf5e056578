/*
 * Builds the C3 command that requests a range of a file. The frame is the opcode, the padded file
 * name, the raw name length, and the start and end offsets as two-byte fields. checkParam requires
 * the name and a non-negative start with an end strictly beyond it. It runs before getCommand.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;
import com.brineza.pboc.util.CommonUtil;

import java.nio.ByteBuffer;

public class Concrete_C3 extends HSMCommandIC {
    private byte[] fileName;
    private int readStartOffset;
    private int readEndOffset;

    public Concrete_C3(byte[] fileName, int readStartOffset, int readEndOffset) {
        this.fileName = fileName;
        this.readStartOffset = readStartOffset;
        this.readEndOffset = readEndOffset;
    }

    @Override
    public boolean checkParam() throws HSMException {
        ParameterChecker.checkObjectNotNull(this.fileName, "fileName");
        ParameterChecker.checkArgument(this.readStartOffset >= 0, "Illegal argument with readStartOffset");
        // Strictly greater means an empty range such as start 5, end 5 is rejected, while start 0,
        // end 1 passes.
        ParameterChecker.checkArgument(this.readEndOffset > this.readStartOffset, "Illegal argument with readEndOffset");
        return true;
    }

    @Override
    public byte[] getCommand() {
        byte[] paddingResult = CommonUtil.fileNamePadding(this.fileName);
        int paddingResultLen = paddingResult.length;
        int fileNameLen = this.fileName.length;

        // 7 is the opcode plus three two-byte fields. A 32-byte padded name yields 39 bytes. The
        // chained puts below fill the buffer exactly.
        int totalSize = 7 + paddingResultLen;
        ByteBuffer readBuffer = ByteBuffer.allocate(totalSize);
        readBuffer.put(ByteArrayUtil.hexString2Bytes("C3"))
                .put(paddingResult)
                .put(ByteArrayUtil.BigEndian.toByteArray(fileNameLen, 2))
                .put(ByteArrayUtil.BigEndian.toByteArray(this.readStartOffset, 2))
                .put(ByteArrayUtil.BigEndian.toByteArray(this.readEndOffset, 2));

        readBuffer.flip();
        byte[] command = new byte[readBuffer.limit()];
        readBuffer.get(command);
        readBuffer.clear();
        return command;
    }
}
