/*
 * Encodes command D824 from a key index, an algorithm ID, an optional public key, a 32-byte data
 * value, a 32-byte user ID and a signature. The header carries four lengths, for the public key,
 * data, user ID and signature, and the body follows in the same order. The buffer is sized
 * exactly: 14 bytes (the code plus six two-byte fields) plus the variable parts.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

public class Concrete_D824 extends HSMCommandIC {
    private int algId;
    private int keyIndex;
    private byte[] publicKey;
    private byte[] data;
    private byte[] signData;
    private byte[] userId;

    public Concrete_D824(int algId, int keyIndex, byte[] publicKey, byte[] data, byte[] signData, byte[] userId) {
        this.algId = algId;
        this.keyIndex = keyIndex;
        this.publicKey = publicKey;
        this.data = data;
        this.signData = signData;
        this.userId = userId;
    }



    @Override
    public boolean checkParam() throws HSMException {
        // data and userId must each be non-null and exactly 32 bytes, as in D823.
        ParameterChecker.checkObjectNotNull(data,"data");
        ParameterChecker.checkArgument(data.length==32,"data length must be 32");

        ParameterChecker.checkObjectNotNull(userId,"userId");
        ParameterChecker.checkArgument(userId.length==32,"userId length must be 32");

        return true;
    }

    @Override
    public byte[] getCommand() {
        //Declares the container for sending packets
        int pubKey_len = null==publicKey?0:publicKey.length;
        int userId_len = userId.length;
        int sign_len = signData.length;
        int dgst_len = data.length;
        // For example, with no public key and a 64-byte signature the message is 14+0+64+32+32 =
        // 142 bytes.
        int ms_len = 14 + pubKey_len + sign_len+dgst_len+userId_len;

        ByteBuffer message = ByteBuffer.allocate(ms_len);
        message.put(ByteArrayUtil.hexString2Bytes("D824"));
        message.put(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2));
        message.put(ByteArrayUtil.BigEndian.toByteArray(algId, 2));
        //field lengths
        message.put(ByteArrayUtil.BigEndian.toByteArray(pubKey_len, 2));
        message.put(ByteArrayUtil.BigEndian.toByteArray(dgst_len, 2));
        message.put(ByteArrayUtil.BigEndian.toByteArray(userId_len, 2));
        message.put(ByteArrayUtil.BigEndian.toByteArray(sign_len, 2));

        // A null public key leaves its length field at zero and adds no bytes.
        if(null!=publicKey){
            message.put(publicKey);
        }


        message.put(data).put(userId).put(signData);

        //change the position of the data in the byte buffer
        message.flip();

        //put the data to the byte array and return

        byte[] writeBytes = new byte[message.limit()];
        // flip sets the limit to the number of bytes written, which equals ms_len.
        message.get(writeBytes, 0, writeBytes.length);

        ///clear buffer
        message.clear();

        return writeBytes;
    }
}
