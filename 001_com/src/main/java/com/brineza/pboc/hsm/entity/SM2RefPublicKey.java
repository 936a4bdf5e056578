/*
 * Holds an SM2 public point as x and y coordinates in 64-byte buffers with a bit count; SetValue
 * fills them and getBytes packs them into a 68-byte form.
 */
package com.brineza.pboc.hsm.entity;

import com.brineza.pboc.util.DataConverUtil;

public class SM2RefPublicKey {
	private final  int SM2REF_MAX_LEN = 64;

    public   int length;
    public   int    bits;
    private byte[]   x  ;
    private  byte[]    y  ;

    public SM2RefPublicKey(){
    	x = new byte[SM2REF_MAX_LEN];
    	y = new byte[SM2REF_MAX_LEN];
    }
    public int getLength() {
        return length;
    }


    public int getBits() {
        return bits;
    }



    public byte[] getX() {
        return x;
    }

    public byte[] getY() {
        return y;
    }

    public byte[] getBytes()
    {
        // Bytes 0..3 hold the bit count, 4..35 the first 32 bytes of x, and 36..67 the first 32
        // bytes of y.
        byte[] temp = new byte[68]; // 长度4 + X坐标32 + Y坐标32。
        byte[] bit = DataConverUtil.int2bytes(bits);

        System.arraycopy(bit, 0, temp, 0, 4);
        System.arraycopy(x, 0, temp, 4, 32);
        System.arraycopy(y, 0, temp, 36, 32);
        return temp;
    }

    public int SetValue(int ModuleLen, byte[] px, byte[] py)
    {
        length = 132;
        bits = ModuleLen;

        // Inputs longer than 64 bytes are cut to 64. Shorter ones overwrite only the leading bytes
        // and leave the rest as it was.
        if(px.length >= SM2REF_MAX_LEN)
        {
            System.arraycopy(px, 0, x, 0, SM2REF_MAX_LEN);
        }
        else {
            System.arraycopy(px, 0, x, 0, px.length);
        }

        if(py.length >= SM2REF_MAX_LEN)
        {
            System.arraycopy(py, 0, y, 0, SM2REF_MAX_LEN);
        }
        else {
            System.arraycopy(py, 0, y, 0, py.length);
        }

        return 0;
    }
}
