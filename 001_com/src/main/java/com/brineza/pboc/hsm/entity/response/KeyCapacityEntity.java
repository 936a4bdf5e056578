/*
 * Holds key capacity figures for four key kinds, RSA, SM2, KEK and SM9, as plain ints with getters
 * and setters. A count that was never set reads as 0, which looks the same as a real zero.
 */
package com.brineza.pboc.hsm.entity.response;

public class KeyCapacityEntity {
    /**
     * RSA密钥容量
     */
    private int rsaCapacity;
    /**
     * SM2密钥容量
     */
    private int sm2Capacity;
    /**
     * KEK密钥容量
     */
    private int kekCapacity;
    /**
     * SM9密钥容量
     */
    private int sm9Capacity;

    public int getRsaCapacity() {
        return rsaCapacity;
    }

    public void setRsaCapacity(int rsaCapacity) {
        this.rsaCapacity = rsaCapacity;
    }

    public int getSm2Capacity() {
        return sm2Capacity;
    }

    public void setSm2Capacity(int sm2Capacity) {
        this.sm2Capacity = sm2Capacity;
    }

    public int getKekCapacity() {
        return kekCapacity;
    }

    public void setKekCapacity(int kekCapacity) {
        this.kekCapacity = kekCapacity;
    }

    public int getSm9Capacity() {
        return sm9Capacity;
    }

    public void setSm9Capacity(int sm9Capacity) {
        this.sm9Capacity = sm9Capacity;
    }
}
