/*
 * Closed set of hash modes: the private constructor allows only the XZMS7 instance.
 */
package com.brineza.jseapi.base.data.algMode;

/**
 * Hash算法模式
 *
 */
public class HashAlgMode extends AlgMode {
    private HashAlgMode(String algName) {
        super(algName);
    }

    public static final HashAlgMode XZMS7 = new HashAlgMode(AlgModeName.XZMS7);
}
