/*
 * Unchecked exception for failing to obtain a connection configuration, offering the usual message
 * and cause constructors without adding state.
 */
package com.brineza.pboc.loadBlance.exception;

/**
 * Can not obtain connection configuration exception
 *
 */
public class NoClusterAvailableException extends RuntimeException {


    public NoClusterAvailableException() {

    }

    public NoClusterAvailableException(String message) {
        super(message);
    }

    public NoClusterAvailableException(String message, Throwable e) {
        super(message, e);
    }

    public NoClusterAvailableException(Throwable e) {
        super(e);
    }
}
