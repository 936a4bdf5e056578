/*
 * Encodes command D823 from a key index, an algorithm ID, an optional private key, a 32-byte data
 * value and a 32-byte user ID. checkParam enforces both 32-byte sizes. getCommand sizes the buffer
 * exactly: a 12-byte header (the code plus five two-byte fields) plus the three variable parts.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

public class Concrete_D823 extends HSMCommandIC {
    private int algId;
    private int keyIndex;
    private byte[] privateKey;
    private byte[] userId;
    private byte[] data;

    public Concrete_D823(int algId, int keyIndex, byte[] privateKey, byte[] userId, byte[] data) {
        this.algId = algId;
        this.keyIndex = keyIndex;
        this.privateKey = privateKey;
        this.userId = userId;
        this.data = data;
    }

    @Override
    public boolean checkParam() throws HSMException {
        // data and userId must each be non-null and exactly 32 bytes, and ParameterChecker rejects
        // anything else before encoding.
        ParameterChecker.checkObjectNotNull(data,"data");
        ParameterChecker.checkArgument(data.length==32,"data length must be 32");

        ParameterChecker.checkObjectNotNull(userId,"userId");
        ParameterChecker.checkArgument(userId.length==32,"userId length must be 32");

        return true;
    }

    @Override
    public byte[] getCommand() {
        //Declares the container for sending packets
        int priKey_len = null==privateKey?0:privateKey.length;
        int dgst_len = data.length;
        int userId_len = userId.length;

        // For example, with no private key the message is 12+0+32+32 = 76 bytes.
        int ms_len = 12 + priKey_len + dgst_len+userId_len;



        ByteBuffer message = ByteBuffer.allocate(ms_len);
        message.put(ByteArrayUtil.hexString2Bytes("D823"));
        message.put(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2));
        message.put(ByteArrayUtil.BigEndian.toByteArray(algId, 2));
        // A zero length is written when privateKey is null, and then no key bytes follow.
        message.put(ByteArrayUtil.BigEndian.toByteArray(priKey_len, 2));
        message.put(ByteArrayUtil.BigEndian.toByteArray(dgst_len, 2));
        message.put(ByteArrayUtil.BigEndian.toByteArray(userId_len, 2));
        if(null!=privateKey){
            message.put(privateKey) ;
        }
        // data comes before userId, matching the order of their length fields.
        message.put(data).put(userId);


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
