package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

/**
 * D80A frame: code, 2-byte context length, context.
 */
public class Concrete_D80A extends HSMCommandIC {
    private byte[] context;

    public Concrete_D80A(byte[] context) {
        this.context = context;
    }

    @Override
    public boolean checkParam() throws HSMException {
        ParameterChecker.checkObjectNotNull(context, "context");
        return true;
    }

    @Override
    public byte[] getCommand() {
        //Declares the container for sending packets
        int ms_len = 4+ context.length;
        // The 4 is the 2-byte code plus the 2-byte length. A 100-byte context gives a 104-byte
        // message.
        ByteBuffer message = ByteBuffer.allocate(ms_len);

        message.put(ByteArrayUtil.hexString2Bytes("D80A"));
        byte[] context_len = ByteArrayUtil.BigEndian.toByteArray(context.length, 2);

        // 1. add the context length
        message.put(context_len);
        //2. add the context
        message.put(context);
        //change the position of the data in the byte buffer
        message.flip();
        //put the data to the byte array and return
        byte[] writeBytes = new byte[message.limit()];
        message.get(writeBytes, 0, writeBytes.length);
        ///clear buffer
        message.clear();

        return writeBytes;
    }
}
