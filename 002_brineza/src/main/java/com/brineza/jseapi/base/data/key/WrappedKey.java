/*
 * Key bytes tagged with a protection type and a protection algorithm code, both fixed at
 * construction.
 */
package com.brineza.jseapi.base.data.key;

/**
 * 被保护密钥
 *
 */
public class WrappedKey extends Key {

    /**
     * 被保护密钥
     */
    public static final int WRAPPED = 1;

    /**
     * 明文密钥
     */
    public static final int PLAIN = 2;

    /**
     * RSA算法
     */
    public static final int RSA = 1;

    /**
     * ECC
     */
    public static final int ECC384 = 2;

    /**
     * 被保护密钥
     * @param data
     *          密钥的明文或者密文
     */
    public WrappedKey(byte[] data) {
        // Defaults: proType becomes WRAPPED (1) and proAlgType becomes PLAIN (2), so
        // getProtectType returns 1 and getProAlgType returns 2.
        this(data, WRAPPED, PLAIN);
    }

    /**
     * @param proType
     * @param proAlgType
     */
    public WrappedKey(byte[] data, int proType, int proAlgType) {
        // Argument order is proType then proAlgType, and the one-argument form depends on that
        // order.
        super(data);
        this.proAlgType = proAlgType;
        this.proType = proType;
    }

    /**
     * 保护密钥类型
     */
    private int proType;
    /**
     * 接口文档上的pro_alg_type
     */
    private int proAlgType;


    public int getProtectType(){
        return proType;
    }


    public int getProAlgType(){
        return proAlgType;
    }
}
