/*
 * Assembles command D80D from an algorithm ID, an optional key index, an optional public key and
 * user ID, an optional encrypted key and IV, and the ciphertext. checkParam enforces the per-algID
 * inputs only when keyIndex is null, so supplying an index lets the caller omit that key material.
 * For algID 2 it also fills a default user ID that getCommand encodes, so it should run first. The
 * layout is not fixed: each optional block appears only when its value is present, and the
 * length-prefixed data always ends the message.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;
import com.brineza.pboc.util.CommonUtil;

import java.nio.ByteBuffer;

public class Concrete_D80D extends HSMCommandIC {
    private int algID;//算法ID(SM2CheckSign=2,SM4PreProcess=5,AESFreeDecrypt=6)
    private Integer keyIndex;//密钥索引(0,100]
    private byte[] publicKey;//用户公钥(可空)
    private String userId;//用户ID
    private byte[] pucSecKey;//数据加密密钥密文(可空)
    private byte[] iv;//SM4解密参数(可空)
    private byte[] data;//数据密文

    public Concrete_D80D(int algID, Integer keyIndex, byte[] publicKey, String userId, byte[] pucSecKey, byte[] iv, byte[] data) {
        this.algID = algID;
        this.keyIndex = keyIndex;
        this.publicKey = publicKey;
        this.userId = userId;
        this.pucSecKey = pucSecKey;
        this.iv = iv;
        this.data = data;
    }

    @Override
    public boolean checkParam() throws HSMException {

        // Without a stored key index, algID 2 requires a caller-supplied public key, and an empty
        // userId becomes "12345678".
        if(algID==2&&null==keyIndex){
            ParameterChecker.checkObjectNotNull(publicKey, "publicKey");
            if(CommonUtil.isEmpty(userId)){
                userId="12345678";
            }
        }

        // Without an index, algIDs 5 and 6 require pucSecKey, and algID 5 also requires an IV.
        if((algID==5||algID==6)&&null==keyIndex){
            ParameterChecker.checkObjectNotNull(pucSecKey, "pucSecKey");
        }
        if(algID==5&&null==keyIndex){
            ParameterChecker.checkObjectNotNull(iv, "iv");
        }


        ParameterChecker.checkObjectNotNull(data, "data");

        return true;
    }

    @Override
    public byte[] getCommand() {
        int data_len = data.length;
        int public_Key_len = null==publicKey?0:publicKey.length;
        int userId_len = null==userId?0:userId.length();

        //Declares the container for sending packets
        ByteBuffer message =ByteBuffer.allocate(65536);

        message.put(ByteArrayUtil.hexString2Bytes("D80D"));
        message.put(ByteArrayUtil.BigEndian.toByteArray(algID, 2));
        // 1. add the key index
        if(null!=keyIndex){
            // When there is no index, no field is written at all, not even a zero placeholder.
            message.put(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2));
        }
        // 2. public Key length , public key, user Id length , userId
        if (public_Key_len > 0){
            message.put(ByteArrayUtil.BigEndian.toByteArray(public_Key_len, 2));
            message.put(publicKey);
        }
        if (userId_len > 0){
            message.put(ByteArrayUtil.BigEndian.toByteArray(userId_len, 2));
            message.put(userId.getBytes());
        }
        //5. SM4 algorithm parameters 6. AES algorithm parameters
        if(algID==5||algID==6){
            // With a secret key, the block is a two-byte zero, the key length and the key; without
            // one, it is just the two-byte zero.
            if(null!=pucSecKey){
                message.put(ByteArrayUtil.BigEndian.toByteArray(0, 2)) ;//SM4必须为0

                message.put(ByteArrayUtil.BigEndian.toByteArray(pucSecKey.length, 2));
                message.put(pucSecKey);
            }else{
                message.put(ByteArrayUtil.BigEndian.toByteArray(0, 2));
            }

        }
        ///8. SM4 algorithm parameters
        if(algID==5 &&null==keyIndex) {
            message.put(iv);
        }
        // 11. add the encrypted Data length
        message.put(ByteArrayUtil.BigEndian.toByteArray(data_len, 2));
        //12. add the encrypted data
        message.put(data);

        //change the position of the data in the byte buffer
        message.flip();

        //put the data to the byte array and return
        byte[] writeBytes = new byte[message.limit()];
        // flip sets the limit to the bytes written, so the copy holds only the message and not the
        // whole 65536-byte buffer.
        message.get(writeBytes, 0, writeBytes.length);
        ///clear buffer
        message.clear();

        return writeBytes;
    }
}
