/*
 * Builds command 0x2A, which is only the code byte followed by the key handle bytes as given. The
 * buffer has a fixed capacity of 65536 bytes, so the handle must fit in the 65535 bytes left after
 * the code byte. flip and the copy return just the 1 + keyHandle.length bytes written.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;

import java.nio.ByteBuffer;

public class Concrete_2A extends HSMCommandIC {

    private byte[] keyHandle;

    public Concrete_2A(byte[] keyHandle){
        this.keyHandle = keyHandle;
    }

    @Override
    public boolean checkParam() throws HSMException {
        return true;
    }

    @Override
    public byte[] getCommand() {
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        buffer.put(ByteArrayUtil.hexString2Bytes("2A"));
        buffer.put(keyHandle);
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }
}
