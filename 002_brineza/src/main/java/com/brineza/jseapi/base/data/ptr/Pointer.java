/*
 * Holds a long called peer and converts it to and from byte arrays in the host's native byte
 * order. The byte[] constructor decodes through Bytes2Long, and getPeerBytes encodes back. Both
 * reverse the bytes on little-endian hosts, so a round trip restores any non-negative peer.
 */
package com.brineza.jseapi.base.data.ptr;

import java.math.BigInteger;
import java.nio.ByteOrder;

/**
 * Context，KeyHandle的父类
 *
 */
public class  Pointer {
    /**
     * peer
     */
    private long peer;

    /**
     * Rounding unit for getPeerBytes: the output length is always a multiple of this many bytes.
     */
    private int pointer_split_size=4;
    /**
     * peer
     * @param peer
     * 		long
     */
    public Pointer(long peer) {
        this.peer = peer;
    }

    /**
     * peer
     * @param peerBytes
     * 		byte[]
     */
    public Pointer(byte[] peerBytes) {
        this.peer = Bytes2Long(peerBytes);
    }

    /**
     * @return long
     */
    public long getPeer() {
        return peer;
    }

    public byte[] getPeerBytes() {
        // Example: peer 1 gives [01]; (1+3)/4 = 1, so rst has 4 bytes, [00,00,00,01], reversed to
        // [01,00,00,00] on a little-endian host. Peer 2^32 gives 5 bytes, so 8 are returned.
        byte[] bytes = BigInteger.valueOf(peer).toByteArray();
        // 结果长度向上取整为pointer_split_size的倍数，高位补零
        int arrays = (bytes.length+pointer_split_size-1)/pointer_split_size;
        byte[] rst = new byte[arrays*pointer_split_size];
        System.arraycopy(bytes, 0, rst, rst.length-bytes.length, bytes.length);
        if (!isBigEndian())
            reverseBytes(rst);
        return rst;
    }




    /**************
     * 一些主要的私有方法
     *************/


    private long Bytes2Long(byte[] bytes)
    {
        if (bytes != null){

            // Works on a copy so that reversing on little-endian hosts leaves the caller's array
            // untouched.
            byte[] temp = new byte[bytes.length];
            System.arraycopy(bytes, 0, temp, 0, bytes.length);

            if (!isBigEndian())
                reverseBytes(temp);

            // An empty array throws NumberFormatException here; more than 8 bytes keeps only the
            // low 64 bits.
            BigInteger big = new BigInteger(temp);
            return big.longValue();
        }
        return 0;
    }

    private boolean isBigEndian(){
        //取得本机字节
        return ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
    }

    private void reverseBytes(byte[] bytes){
        if(bytes != null){
            for (int i = 0;i<bytes.length/2;i++){

                swap(bytes,i,bytes.length-1-i);

            }
        }
    }

    private void swap(byte[] bytes,int i,int j){
        if (bytes != null && i>=0 && j>=0 && i<bytes.length && j<bytes.length){
            byte temp = bytes[j];
            bytes[j]=bytes[i];
            bytes[i]=temp;
        }
    }
}
