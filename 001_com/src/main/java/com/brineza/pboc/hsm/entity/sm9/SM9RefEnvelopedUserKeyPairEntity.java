/*
 * Plain mutable holder for the parts of an SM9 enveloped user key pair: a version, a symmetric
 * algorithm ID, and byte arrays for the user private key, encryption master public key, user ID
 * and key cipher. The full constructor and setters store the array references they receive, and
 * the getters return those same references, so changing an array after passing it in or reading it
 * changes the entity's contents.
 */
package com.brineza.pboc.hsm.entity.sm9;

public class SM9RefEnvelopedUserKeyPairEntity {
    private int version;
    private int symAlgID;
    private byte[] userPrivateKey;
    private byte[] encMastPublicKey;
    private byte[] userId;
    private byte[] keyCipher;


    /**
     * Leaves both ints at 0 and every array null until the setters fill them.
     */
    public SM9RefEnvelopedUserKeyPairEntity() {
    }

    public SM9RefEnvelopedUserKeyPairEntity(int version, int symAlgID, byte[] userPrivateKey, byte[] encMastPublicKey, byte[] userId, byte[] keyCipher) {
        this.version = version;
        this.symAlgID = symAlgID;
        this.userPrivateKey = userPrivateKey;
        this.encMastPublicKey = encMastPublicKey;
        this.userId = userId;
        this.keyCipher = keyCipher;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getSymAlgID() {
        return symAlgID;
    }

    public void setSymAlgID(int symAlgID) {
        this.symAlgID = symAlgID;
    }

    public byte[] getUserPrivateKey() {
        return userPrivateKey;
    }

    public void setUserPrivateKey(byte[] userPrivateKey) {
        this.userPrivateKey = userPrivateKey;
    }

    public byte[] getEncMastPublicKey() {
        return encMastPublicKey;
    }

    public void setEncMastPublicKey(byte[] encMastPublicKey) {
        this.encMastPublicKey = encMastPublicKey;
    }

    public byte[] getUserId() {
        return userId;
    }

    public void setUserId(byte[] userId) {
        this.userId = userId;
    }

    public byte[] getKeyCipher() {
        return keyCipher;
    }

    public void setKeyCipher(byte[] keyCipher) {
        this.keyCipher = keyCipher;
    }
}
