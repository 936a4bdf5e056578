/*
 * Checked exception for this API that only carries a message string, handed straight to Exception.
 */
package com.brineza.jseapi;

/**
 * jse错误
 *
 */

public class JseException extends Exception {
    private static final long serialVersionUID = -1973720498145743668L;

    /**
     * jse错误
     * @param errorInfo
     *          错误信息
     */

    public JseException(String errorInfo) {
        super(errorInfo);
    }
}
