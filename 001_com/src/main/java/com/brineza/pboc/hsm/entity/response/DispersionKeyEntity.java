/*
 * Result of dispersing a root key: the derived application key encrypted under a KEK and under a
 * public key. Each value is set separately and is null until set.
 */
package com.brineza.pboc.hsm.entity.response;

/**
 * 分散根密钥
 */
public class DispersionKeyEntity {

    /**
     * 分散后的应用密钥，KEK加密
     */
    private byte[] keyByKek;
    /**
     * 分散后的应用密钥，PK加密
     */
    private byte[] keyByPk;

    public byte[] getKeyByKek() {
        return keyByKek;
    }

    public void setKeyByKek(byte[] keyByKek) {
        this.keyByKek = keyByKek;
    }

    public byte[] getKeyByPk() {
        return keyByPk;
    }

    public void setKeyByPk(byte[] keyByPk) {
        this.keyByPk = keyByPk;
    }
}
