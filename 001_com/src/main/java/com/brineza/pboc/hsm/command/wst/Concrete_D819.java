/*
 * Encodes command D819 from a key type and a store index, followed by fields chosen by type. Type
 * 1 adds a modulus size, a four-byte exponent and the password bytes. Type 2 adds a modulus size
 * and the password bytes, and type 3 adds two one-byte values. Any other type value matches none
 * of the branches and yields only the code, type and index. Passwords carry no length field, so
 * their size is known only from where the message ends.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.command.HSMCommandIC;

import java.nio.ByteBuffer;

public class Concrete_D819 extends HSMCommandIC {
    private int keyType; ///密钥类型：1-RSA密钥对，2-EC密钥对，3-数据加密密钥
    private int index;//store index
    private int RSAKeyModule;//1024  1152  2048
    private int RSAKeyExponent;//0x3
    private String RSAKeyPassword;// password
    private int ECCKeyModule;//ECC 256 pem SM2 192 ECC 521
    private String ECCKeyPassword;//password
    private int KEKKeyLength;
    private int KEYVerify;

    public Concrete_D819(int keyType, int index, int RSAKeyModule, int RSAKeyExponent, String RSAKeyPassword, int ECCKeyModule, String ECCKeyPassword, int KEKKeyLength, int KEYVerify) {
        this.keyType = keyType;
        this.index = index;
        this.RSAKeyModule = RSAKeyModule;
        this.RSAKeyExponent = RSAKeyExponent;
        this.RSAKeyPassword = RSAKeyPassword;
        this.ECCKeyModule = ECCKeyModule;
        this.ECCKeyPassword = ECCKeyPassword;
        this.KEKKeyLength = KEKKeyLength;
        this.KEYVerify = KEYVerify;
    }

    @Override
    public byte[] getCommand() {
        //Declares the container for sending packets
        ByteBuffer message =ByteBuffer.allocate(65536);
        message.put(ByteArrayUtil.hexString2Bytes("D819"));
        // The type takes one byte and the index two. With keyType 3 the message is therefore
        // 2+1+2+1+1 = 7 bytes.
        message.put(ByteArrayUtil.BigEndian.toByteArray(keyType, 1));
        message.put(ByteArrayUtil.BigEndian.toByteArray(index, 2));

        if(keyType==1){
            message.put(ByteArrayUtil.BigEndian.toByteArray(RSAKeyModule, 2));
            // The exponent takes four bytes, while the modulus sizes take two.
            message.put(ByteArrayUtil.BigEndian.toByteArray(RSAKeyExponent, 4));
            message.put(RSAKeyPassword.getBytes());
        }
        if(keyType==2){
            message.put(ByteArrayUtil.BigEndian.toByteArray(ECCKeyModule, 2));
            message.put(ECCKeyPassword.getBytes());
        }
        if(keyType==3){
            message.put(ByteArrayUtil.BigEndian.toByteArray(KEKKeyLength, 1));
            message.put(ByteArrayUtil.BigEndian.toByteArray(KEYVerify, 1));
        }

        //change the position of the data in the byte buffer
        message.flip();

        //put the data to the byte array and return
        byte[] writeBytes = new byte[message.limit()];
        // flip trims the output to the bytes actually written, so the returned array matches the
        // encoded length.
        message.get(writeBytes, 0, writeBytes.length);
        ///clear buffer
        message.clear();

        return writeBytes;
    }
}
