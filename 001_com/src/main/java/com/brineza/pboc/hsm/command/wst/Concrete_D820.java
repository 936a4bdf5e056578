package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

/**
 * D820 frame: code, context length, format, IPKIndex, context.
 */
public class Concrete_D820 extends HSMCommandIC {
    private int format;// 客户端签名数据组织格式 =1：算法ID（2）+ 哈希ID（2）+ 签名数据总长（2）+ UserID长（2）+签名公钥长（2）+证书长（2）+untill chainID（2）+{UserID（M）,签名公钥（N©+证书（K）+签名(Len)}.={2：算法ID（2）+ 哈希ID（2）+ 签名数据总长（2）+ UserID长（2）+签名公钥长（2）+证书长（2）+untill chainID（2）+{UserID（M）,签名公钥（N©+证书（K）+签名(Len)}
    private int IPKIndex;// 公钥验证密钥索引：0，数字证书中获取,（0,100]IPK存储索引
    private byte[] context;//  签名数据详见format说明

    public Concrete_D820(int format, int IPKIndex, byte[] context) {
        this.format = format;
        this.IPKIndex = IPKIndex;
        this.context = context;
    }

    @Override
    public boolean checkParam() throws HSMException {
        ParameterChecker.checkObjectNotNull(context,"context");
        // format may only be 1 or 2. IPKIndex is sent unchecked.
        ParameterChecker.checkArgument(format==1||format==2,"Invalidate Parameter by format");
        return true;
    }

    @Override
    public byte[] getCommand() {
        //Declares the container for sending packets
        int ms_len = 8+ context.length;
        // The 8 is the code plus three 2-byte fields. A 200-byte context gives 208 bytes.
        ByteBuffer message = ByteBuffer.allocate(ms_len);

        message.put(ByteArrayUtil.hexString2Bytes("D820"));
        byte[] context_len = ByteArrayUtil.BigEndian.toByteArray(context.length, 2);

        // 1. add the context length
        message.put(context_len);
        // The context length is placed before format and IPKIndex, so it sits at offset 2 and not
        // next to the context it describes.
        message.put(ByteArrayUtil.BigEndian.toByteArray(format, 2));
        message.put(ByteArrayUtil.BigEndian.toByteArray(IPKIndex, 2));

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
