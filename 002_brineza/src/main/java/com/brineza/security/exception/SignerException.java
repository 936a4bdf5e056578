/*
 * Signer errors built either from free text or from one of two integer codes, whose messages sit
 * in a static table keyed by the code's decimal string; an unknown code gives a null message.
 */
package com.brineza.security.exception;

import java.util.Hashtable;

public class SignerException extends Exception {
    public static final int ParamsNULL = 1;// "SHJ0901B输入的参数为空"
    public static final int ParamsNumError = 2;// "SHJ0901参数个数不正确"

    private static Hashtable<String, String> errorInfos = new Hashtable<String, String>();
    private static final long serialVersionUID = 1L;

    static {
        errorInfos.put(String.valueOf(ParamsNULL), "SHJ0901B输入的参数为空");
        errorInfos.put(String.valueOf(ParamsNumError), "SHJ0901参数个数不正确");
    }

    public SignerException(String errMessage) {
        super(errMessage);
    }

    public SignerException(int errcode) {
        super(errorInfos.get(String.valueOf(errcode)));
    }
}
