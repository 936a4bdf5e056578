/*
 * Closed set of signing modes: the private constructor allows only the XZMS7_XZMS8 instance.
 */
package com.brineza.jseapi.base.data.algMode;

/**
 * 签名算法模式
 *
 */
public class SignAlgMode extends AlgMode {
    private SignAlgMode(String algName) {
        super(algName);
    }

    public static final SignAlgMode XZMS7_XZMS8 = new SignAlgMode(AlgModeName.XZMS7_XZMS8);
}
