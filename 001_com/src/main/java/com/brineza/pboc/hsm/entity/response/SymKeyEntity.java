/*
 * Mutable pair of session-key handle and key ciphertext. The setters store the given arrays, and
 * the getters return the same references, which are null until set.
 */
package com.brineza.pboc.hsm.entity.response;

/**
 * 会话密钥 {keyHandle | keyCipher}
 */
public class SymKeyEntity {

    /**
     * 密钥句柄
     */
    private byte[] keyHandle;
    /**
     * 密钥密文
     */
    private byte[] keyCipher;

    public byte[] getKeyHandle() {
        return keyHandle;
    }

    public void setKeyHandle(byte[] keyHandle) {
        this.keyHandle = keyHandle;
    }

    public byte[] getKeyCipher() {
        return keyCipher;
    }

    public void setKeyCipher(byte[] keyCipher) {
        this.keyCipher = keyCipher;
    }
}
