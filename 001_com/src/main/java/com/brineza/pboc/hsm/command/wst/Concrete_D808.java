/*
 * Builds the byte message for command D808. It starts with the two-byte command code and the
 * algorithm ID, then a key handle or a zero placeholder. When algID is 2 a public key and user ID
 * block follows, then an optional length-prefixed secret key, and for algID 5 an IV. When algID is
 * 2, checkParam must run before getCommand, because it fills the default user ID that getCommand
 * then encodes.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.util.CommonUtil;

import java.nio.ByteBuffer;

public class Concrete_D808  extends HSMCommandIC {
    private int algID; //算法索引 1密钥验证  2 SM2密钥  3 RSA 4 SESAME密钥    5 SM4密钥     6 AES密钥  7 DES密钥
    private byte[] keyHandle;
    private byte[] publicKey;
    private String userId;
    private byte[] pucSecKey;
    private byte[] pucIV;
    public Concrete_D808(int algID,byte[] keyHandle, byte[] publicKey, String userId, byte[] pucSecKey,  byte[] pucIV) {
        this.algID=algID;
        this.keyHandle = keyHandle;
        this.publicKey = publicKey;
        this.userId = userId;
        this.pucSecKey = pucSecKey;
        this.pucIV = pucIV;
    }

    @Override
    public boolean checkParam() throws HSMException {
        // Only algID 2 is checked here, and a null or empty userId is replaced with "12345678".
        if(algID==2){
            if(null==publicKey){
                throw new IllegalArgumentException("publicKey can not be empty");
            }

            if(CommonUtil.isEmpty(userId)){
                userId="12345678";
            }
        }

        return true;
    }

    @Override
    public byte[] getCommand() {
        //申明发送报文的容器
        ByteBuffer message =ByteBuffer.allocate(65536);
        message.put(ByteArrayUtil.hexString2Bytes("D808"));

        //put the data to the byte buffer
        byte[] data = ByteArrayUtil.BigEndian.toByteArray(algID,2);
        message.put(data);
        // The key handle is written raw, without a length field, and two zero bytes stand in when
        // it is absent.
        if(null!=keyHandle){
            message.put(keyHandle);
        }else{
            message.put(ByteArrayUtil.BigEndian.toByteArray(0,2));
        }
        // Both two-byte lengths come before both values. For example, algID 2 with no key handle,
        // a 64-byte public key, the default 8-byte userId and no pucSecKey gives 2+2+2+2+2+64+8+2
        // = 84 bytes.
        if(algID==2){
            message.put(ByteArrayUtil.BigEndian.toByteArray(publicKey.length, 2));
            message.put(ByteArrayUtil.BigEndian.toByteArray(userId.getBytes().length, 2));
            message.put(publicKey);
            message.put(userId.getBytes());
        }
        if(pucSecKey!=null){
            message.put(ByteArrayUtil.BigEndian.toByteArray(pucSecKey.length, 2));
            message.put(pucSecKey);
        }else{
            message.put(ByteArrayUtil.BigEndian.toByteArray(0, 2));
        }
        if(algID==5){
            message.put(pucIV);
        }

        //change the position of the data in the byte buffer
        message.flip();

        //put the data to the byte array and return
        byte[] writeBytes = new byte[message.limit()];
        // After flip the limit equals the number of bytes written, so the returned array holds
        // only the message and not the whole 65536-byte buffer; a message larger than that
        // capacity throws BufferOverflowException during the puts.
        message.get(writeBytes, 0, writeBytes.length);
        message.clear();
        return writeBytes;
    }
}
