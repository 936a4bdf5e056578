package com.brineza.jseapi.base.data;

/**
 * 大明文分成两段
 *
 */
public class DataPair {
    /**
     * 接口文档上的data_A
     */
    private byte[] A;
    /**
     * 接口文档上的data_B
     */
    private byte[] B;

    /**
     * 接口文档上的DataPair
     * @param A
     * 			接口文档上的data_A
     * @param B
     * 			接口文档上的data_B
     */
    public DataPair(byte[] A,byte[] B) {
        // Both arrays are kept by reference, so later changes by the caller show through the
        // getters.
        this.A = A;
        this.B = B;
    }

    public byte[] getFirstData() {
        return A;
    }

    public byte[] getSecData() {
        return B;
    }
}
