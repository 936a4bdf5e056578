/*
 * Base for algorithm mode constants: a fixed name string, creatable only by subclasses or this
 * package.
 */
package com.brineza.jseapi.base.data.algMode;

/**
 * 算法模式
 *
 */
public class AlgMode {
    protected AlgMode(String algName) {
        this.algName = algName;
    }
    /**
     * 算法名称
     */
    private String algName;

    public String getAlgName() {
        return algName;
    }
}
