/*
 * Builds command 0x28: a code byte, then the key handle, or two zero bytes when it is null. Three
 * two-byte big-endian fields follow (decType, uiAlgID, key data length), then a two-byte zero
 * field, then the key data. checkParam sets keyDataLen from keyData, so it must run before
 * getCommand or the key data is not sent.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;

import java.nio.ByteBuffer;

public class Concrete_28 extends HSMCommandIC {

    private byte[] keyHandle;
    private int decType;
    private int uiAlgID;
    private byte[] keyData;
    private int keyDataLen = 0;


    public Concrete_28(byte[] keyHandle, int decType, int uiAlgID, byte[] keyData) {
        this.keyHandle = keyHandle;
        this.decType = decType;
        this.uiAlgID = uiAlgID;
        this.keyData = keyData;
    }

    @Override
    public boolean checkParam() throws HSMException {
        // A null or empty keyData leaves keyDataLen at 0, which omits the key data and writes a
        // zero length.
        if (keyData != null && keyData.length > 0){
            keyDataLen = keyData.length;
        }
        return true;
    }

    @Override
    public byte[] getCommand() {
        // The 11 fixed bytes are the code byte, a two-byte handle slot and four two-byte fields;
        // the key data length is added to them.
        int totalSize = 11 + keyDataLen;
        ByteBuffer buffer = ByteBuffer.allocate(totalSize);
        buffer.put(ByteArrayUtil.hexString2Bytes("28"));
        if (keyHandle == null){
            // A null handle is written as two zero bytes, so the later fields keep the same
            // offsets as with a two-byte handle.
            buffer.put(ByteArrayUtil.BigEndian.toByteArray(0, 2));
        }
        else{
            buffer.put(keyHandle);
        }
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(decType, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(uiAlgID, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyDataLen, 2));
        // A constant zero field always sits between the key data length and the key data.
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(0, 2));
        if (keyDataLen > 0){
            buffer.put(keyData);
        }
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }
}
