package com.brineza.jseapi.base.data;

/**
 * 数据：密钥、证书、证书链、CRL的父类
 *
 */
public class Data {
    /**
     * 数据
     */
    private byte[] data;

    /**
     * 数据
     * @param data
     * 			byte[]
     */
    public Data(byte[] data) {
        // The array is kept as given, not copied. It may be null, as in Key.NULL.
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
