/*
 * Carries an SM2 public key's bytes together with its format enum. Both are set once in the
 * constructor and have no setters.
 */
package com.brineza.pboc.hsm.entity.request;

import com.brineza.pboc.hsm.constants.sm2.Sm2PublicKeyFormatEnum;

/**
 * SM2公钥请求实体类
 */
public class Sm2PublicKeyRequestEntity {

    /**
     * 公钥数据
     */
    private byte[] publicKey;

    /**
     * 公钥格式
     */
    private Sm2PublicKeyFormatEnum pkFormat;

    public Sm2PublicKeyRequestEntity(byte[] publicKey, Sm2PublicKeyFormatEnum pkFormat) {
        this.publicKey = publicKey;
        this.pkFormat = pkFormat;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public Sm2PublicKeyFormatEnum getPkFormat() {
        return pkFormat;
    }
}
