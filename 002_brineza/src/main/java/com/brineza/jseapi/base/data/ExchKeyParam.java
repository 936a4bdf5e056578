/*
 * Bundles the inputs of a key exchange: two Pointer handles and two PublicKey values, all set by
 * the constructor with no null checks. Only the plain public key can be replaced afterwards,
 * through setPublicKey. The two handles and the temporary public key stay fixed for the object's
 * life. The static int codes name usages and caller roles, but no field here stores them.
 */
package com.brineza.jseapi.base.data;

import com.brineza.jseapi.base.data.key.PublicKey;
import com.brineza.jseapi.base.data.ptr.Pointer;

/**
 * 协商密钥
 *
 */
public class ExchKeyParam {
    /**
     * hmac参数
     */
    public final static int EXCHKEY_USEAGE_HMAC = 0x0;
    /**
     * Usage codes run 0 to 3 and caller codes run 1 to 2, so a bare int of 1 or 2 cannot show
     * which set it came from.
     */
    public final static int EXCHKEY_USEAGE_TRANS = 0x1;
    /**
     * 会话密钥保存到内存中
     */
    public final static int EXCHKEY_USEAGE_MEM = 0x2;
    /**
     * 保存会话密钥种子到USB存储
     */
    public final static int EXCHKEY_USAGE_SYMSEED = 0x3;
    /**
     * 第一次协商密钥协商发起方
     */
    public final static int CALLER_LOCAL = 0x1;
    /**
     * 第一次协商密钥协商收到请求方
     */
    public final static int CALLER_PEER = 0x2;

    private Pointer tempPubKeyHandle;
    private Pointer tempPrivateKeyHandle;
    private PublicKey tempPublicKey;
    private PublicKey publicKey;

    /**
     * 协商密钥
     * @param tempPubKeyHandle
     *          tempPubKeyHandle会话密钥协商过程中采用的临时密钥句柄
     * @param tempPrivateKeyHandle
     *          会话密钥协商过程中采用的临时密钥句柄
     * @param tempPublicKey
     *            会话密钥协商过程中采用的临时的公钥
     * @param publicKey
     *          对方公钥
     */
    public ExchKeyParam(Pointer tempPubKeyHandle,Pointer tempPrivateKeyHandle,PublicKey tempPublicKey,PublicKey publicKey) {
        this.tempPubKeyHandle = tempPubKeyHandle;
        this.tempPrivateKeyHandle = tempPrivateKeyHandle;
        this.tempPublicKey = tempPublicKey;
        this.publicKey = publicKey;
    }

    public Pointer getTempPubKeyHandle() {
        return tempPubKeyHandle;
    }

    public Pointer getTempPrivateKeyHandle() {
        return tempPrivateKeyHandle;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public PublicKey getTempPubKey() {
        return tempPublicKey;
    }

    public void setPublicKey(PublicKey pk) {
        publicKey = pk;
    }
}
