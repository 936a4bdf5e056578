/*
 * Checked exception carrying a message, used for the library's cryptographic failures.
 */
package com.brineza.security.exception;

public class BrinezaCryptographyException extends Exception {

    private static final long serialVersionUID = -4859069217311265507L;

    public BrinezaCryptographyException(String mes) {
        super(mes);
    }

    public BrinezaCryptographyException() {
        super();
    }

}
