/*
 * String names for algorithm modes, read by the AlgMode subclasses when their shared constants are
 * built.
 */
package com.brineza.jseapi.base.data.algMode;

/**
 * 模式名称
 *
 */
public class AlgModeName {
    /**
     * SM7模块计算杂凑
     */
    public static String XZMS7 = "XZMS7";
    /**
     * SM7模块签名验签
     */
    public static String XZMS7_XZMS8 = "XZMS7_XZMS8";
    /**
     * SM7非对称加解密无填充模式
     */
    public static String XZMS6_EBC_PADDING = "XZMS7_XZMS6_EBC_PADDING";
    /**
     * SM7非对称加解密填充模式
     */
    public static String XZMS6_CBC_PADDING = "XZMS7_XZMS6_CBC_PADDING";
    /**
     * 算法模块基于内存的CBC填充模式
     */
    public static String MEM_CBC_PADDING = "MEM_CBC_PADDING";
    /**
     * 算法模块在传输后的CBC填充模式
     */
    public static String TRANS_CBC_PADDING = "TRANS_CBC_PADDING";

    /**
     * Value used by TransAlgMode.MEM_TRANS_CBC_PADDING. XZMS6_EBC_PADDING and XZMS6_CBC_PADDING
     * hold strings with an extra XZMS7_ prefix, so compare by value, not by field name.
     */
    public static String MEM_TRANS_CBC_PADDING = "MEM_TRANS_CBC_PADDING";///与<算法模式>类中["内存-内存" ([SymAlgMode.MEM_CBC_PADDING,-SymAlgMode.MEM_CBC_PADDING])]对应
}
