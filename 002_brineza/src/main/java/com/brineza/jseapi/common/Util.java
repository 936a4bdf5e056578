package com.brineza.jseapi.common;

/**
 * 工具类
 *
 */
public class Util {

    /**
     * 比较两个字节数组
     * @param a
     * @param b
     * @return 内容相同返回true
     */
    public static boolean equals(byte[] a, byte[] b) {
        // Compares content, not identity. Two nulls are equal, but one null is not.
        return java.util.Arrays.equals(a, b);
    }
}
