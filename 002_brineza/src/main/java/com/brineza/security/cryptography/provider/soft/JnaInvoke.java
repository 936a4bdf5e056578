package com.brineza.security.cryptography.provider.soft;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface JnaInvoke extends Library {
    /**
     * Loaded on first use of INSTANCE; if the native library cannot be found, interface
     * initialization fails with an error.
     */
    JnaInvoke INSTANCE = (JnaInvoke) Native.loadLibrary("sm2", JnaInvoke.class);

    /**
     * @param ppEccKey       椭圆曲线密钥（入参）
     * @param rRandomBigInit 随机数（入参）
     */
    void ECC_InitParameter(byte[] ppEccKey, byte[] rRandomBigInit);

    /**
     * 生成密钥对
     * @param Pkey  公钥
     * @param pDkey  私钥
     * @param rRaRandomHexString 随机数  16进制字符串
     */
    void ECC_GenerateKeyPair(byte[] Pkey, byte[] pDkey, byte[] rRaRandomHexString);

    /**
     * Output arrays are passed to native code as raw buffers and written in place. The caller must
     * allocate them large enough, because no length travels with them.
     */
    void ECDSA_Signature(byte[] EccKey, byte[] signPrivatekey, byte[] UserId, byte[] sign);

    int ECDSA_Verification(byte[] EccKey, byte[] signPublickKey, byte[] UserId, byte[] sign);

    int ECB_EN_MOD(byte[] signPublickKey, byte[] PlainText, byte[] cipherText);

    /**
     *
     * @param PlainText      		输入需要加密的明文数据
     * @param signPublickKey        输入签名公钥
     * @param nLen                   输入明文长度
     * @param cipherText        	输出密文数据
     * @param EccKey                输出EccKey椭圆曲线密钥 加密过程中 产生
     */
    int ECES_Encryption(byte[] PlainText, byte[] signPublickKey, int nLen, byte[] cipherText, byte[] EccKey);

    /**
     *
     * @param cipherText      		输入需要解密的密文数据
     * @param signPrivateKey        输入签名私钥
     * @param nLen                   输入密文长度
     * @param PlainText        	输出明文数据
     * @param EccKey                输入EccKey椭圆曲线密钥
     */
    int ECES_Decryption(byte[] cipherText, byte[] signPrivateKey, int nLen,
                        byte[] PlainText, byte[] EccKey);

    /**
     *
     * @param signPublickKey        输入签名密钥
     * @param PlainText      		输入数据
     * @param cipherText        	输出数据
     */
    void ECB_DE_MOD(byte[] signPublickKey, byte[] PlainText, byte[] cipherText);
}
