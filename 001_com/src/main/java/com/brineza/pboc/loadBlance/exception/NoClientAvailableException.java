/*
 * Unchecked exception for failing to obtain a usable client, with the four standard message and
 * cause constructors.
 */
package com.brineza.pboc.loadBlance.exception;

public class NoClientAvailableException extends RuntimeException {

    public NoClientAvailableException() {

    }

    public NoClientAvailableException(String message) {
        super(message);
    }

    public NoClientAvailableException(String message, Throwable e) {
        super(message, e);
    }

    public NoClientAvailableException(Throwable e) {
        super(e);
    }


}
