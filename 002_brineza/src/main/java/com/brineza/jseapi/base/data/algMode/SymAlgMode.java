/*
 * Four shared symmetric mode instances, each carrying a padding flag that starts true.
 */
package com.brineza.jseapi.base.data.algMode;

/**
 * 对称算法模式
 *
 */
public class SymAlgMode extends AlgMode {
    /**
     * 算法模块基于内存填充模式
     */
    public static final SymAlgMode MEM_CBC_PADDING = new SymAlgMode(AlgModeName.MEM_CBC_PADDING);
    /**
     * 算法模块在传输后填充模式
     */
    public static final SymAlgMode TRANS_CBC_PADDING = new SymAlgMode(AlgModeName.TRANS_CBC_PADDING);
    /**
     * 验证KEY是否为SM4_ECB无填充
     */
    public static final SymAlgMode XZMS6_EBC_PADDING = new SymAlgMode(AlgModeName.XZMS6_EBC_PADDING);
    /**
     * 验证KEY是否为SM4_CBC填充
     */
    public static final SymAlgMode XZMS6_CBC_PADDING = new SymAlgMode(AlgModeName.XZMS6_CBC_PADDING);
    /**
     * 算法模式
     */
    private SymAlgMode(String algName) {
        super(algName);
    }

    /**
     * Initialized during construction, so each static instance begins with padding on; the
     * instances are shared, so setIsPadding on one changes it for every user.
     */
    private boolean isPadding = true;

    /**
     * Returns this so the call can be chained; protected, so only subclasses or this package can
     * change the flag.
     */
    protected SymAlgMode setIsPadding(boolean padding) {
        isPadding = padding;
        return this;
    }

    protected boolean getIsPadding() {
        return isPadding;
    }

}
