/*
 * Reports provider and signer or verifier registry errors, where each integer code maps to a fixed
 * message in a static table keyed by the code's decimal string. Both constructors look the message
 * up by code, and one also formats it with the given parameters.
 */
package com.brineza.security.exception;

import java.util.Hashtable;

public class ProviderException extends Exception {

    public static final int NoSuchProvider = 0;//不存在该provider
    public static final int NoImplenmentMethod = 1;
    public static final int NoExistSigner = 16;//不存在该签名器
    public static final int ExistSigner = 17; //已存在该签名器
    public static final int NoExistVerifier = 32;//不存在该验签器
    public static final int ExistVerifier = 33; //存在该验签器
    private static Hashtable<String, String> errorInfos = new Hashtable<String, String>();
    private static final long serialVersionUID = 1L;

    static {
        errorInfos.put(String.valueOf(NoSuchProvider), "不存在该provider");
        errorInfos.put(String.valueOf(NoImplenmentMethod), "没有实现该方法");
        errorInfos.put(String.valueOf(NoExistSigner), "不存在该签名器");
        errorInfos.put(String.valueOf(ExistSigner), "已存在该签名器");
        errorInfos.put(String.valueOf(NoExistVerifier), "不存在该验签器");
        errorInfos.put(String.valueOf(ExistVerifier), "存在该验签器");
    }

    public ProviderException(int errcode, Object[] params) {
        // The stored text is used as the format string for params; the one-argument constructor
        // below gives a null message for a code missing from the table.
        super(String.format(errorInfos.get(String.valueOf(errcode)), params));
    }

    public ProviderException(int errcode) {
        super(errorInfos.get(String.valueOf(errcode)));
    }
}
