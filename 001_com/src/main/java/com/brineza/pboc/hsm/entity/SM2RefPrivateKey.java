/*
 * Holds an SM2 private key scalar D and public point coordinates x and y in 64-byte buffers, with
 * a bit count, filled by SetValue and serialised by getBytes. Both SetValue overloads set length
 * to 68 and always return 0. getBytes emits only the bit count and the first 32 bytes of D.
 */
package com.brineza.pboc.hsm.entity;

import com.brineza.pboc.util.DataConverUtil;

public class SM2RefPrivateKey {
    private  final int SM2REF_MAX_LEN = 64;

    public  int  length;
    public  int bits;
    private byte[]   D ;
    private  byte[]    x  ;
    private  byte[]    y  ;

    public SM2RefPrivateKey(){
        D	=new byte[SM2REF_MAX_LEN];
        x	=new byte[SM2REF_MAX_LEN];
        y	=new byte[SM2REF_MAX_LEN];
    }
    public int getLength() {
        return length;
    }


    public int getBits() {
        return bits;
    }



    public byte[] getD() {
        return D;
    }


    public byte[] getX() {
        return x;
    }


    public byte[] getY() {
        return y;
    }

    public byte[] getBytes() {
        // Bytes 0..3 hold the bit count and bytes 4..35 the leading 32 bytes of D; x and y are not
        // included.
        byte[] _temp = new byte[36]; // 长度4 + 密钥32。
        byte[] bbit = new byte[4];
        bbit = DataConverUtil.int2bytes(bits);
        System.arraycopy(bbit, 0, _temp, 0, 4);
        System.arraycopy(D, 0, _temp, 4, 32);
        return _temp;
    }

    public int SetValue(int ModuleLen, byte[] pd)
    {
        length = 68;
        bits = ModuleLen;
        // Copies at most 64 bytes. A shorter input fills only the leading bytes, so a 32-byte
        // scalar lands in D[0..31], exactly where getBytes reads, and the rest keeps its earlier
        // contents.
        if(pd.length >= SM2REF_MAX_LEN)
        {
            System.arraycopy(pd, 0, D, 0, SM2REF_MAX_LEN);
        }
        else {
            System.arraycopy(pd, 0, D, 0, pd.length);
        }

        return 0;
    }

    public int SetValue(int ModuleLen, byte[] pd, byte[] px, byte[] py)
    {
        length = 68;
        bits = ModuleLen;
        if(pd.length >= SM2REF_MAX_LEN)
        {
            System.arraycopy(pd, 0, D, 0, SM2REF_MAX_LEN);
        }
        else {
            System.arraycopy(pd, 0, D, 0, pd.length);
        }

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
