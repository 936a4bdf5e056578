/*
 * Gathers the forms in which a symmetric application key is returned: its length, the key under a
 * KEK, its check value, and copies under KDK dispersion, an SM2 public key and an RSA public key.
 * Each field is independent and has its own setter. A field that was never set stays null, or 0
 * for keyLen, so callers must check which forms a given response filled.
 */
package com.brineza.pboc.hsm.entity.response;

public class SymKeyCipherEntity {

    /**
     * 返回的对称密钥长度
     */
    private int keyLen;

    /**
     * KEK下的应用密钥
     */
    private byte[] keyByKek;

    /**
     * 应用密钥的校验值
     */
    private byte[] checkValue;

    /**
     * KDK分散下的应用密钥
     */
    private byte[] keyByKdk;

    /**
     * SM2公钥加密的应用密钥
     */
    private byte[] keyBySm2Pk;

    /**
     * RSA公钥加密的应用密钥
     */
    private byte[] keyByRsaPk;

    public byte[] getKeyByKek() {
        return keyByKek;
    }

    public void setKeyByKek(byte[] keyByKek) {
        this.keyByKek = keyByKek;
    }

    public byte[] getCheckValue() {
        return checkValue;
    }

    public void setCheckValue(byte[] checkValue) {
        this.checkValue = checkValue;
    }

    public byte[] getKeyByKdk() {
        return keyByKdk;
    }

    public void setKeyByKdk(byte[] keyByKdk) {
        this.keyByKdk = keyByKdk;
    }

    public byte[] getKeyBySm2Pk() {
        return keyBySm2Pk;
    }

    public void setKeyBySm2Pk(byte[] keyBySm2Pk) {
        this.keyBySm2Pk = keyBySm2Pk;
    }

    public byte[] getKeyByRsaPk() {
        return keyByRsaPk;
    }

    public void setKeyByRsaPk(byte[] keyByRsaPk) {
        this.keyByRsaPk = keyByRsaPk;
    }

    public int getKeyLen() {
        return keyLen;
    }

    public void setKeyLen(int keyLen) {
        this.keyLen = keyLen;
    }
}
