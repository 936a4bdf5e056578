/*
 * Unchecked exception the utilities throw for empty arguments and for failures in the device, file
 * and encoding work, with or without a cause.
 */
package com.brineza.middleware.toolkit.trustService.commons.exception;

public class TrustServiceException extends RuntimeException {
    private static final long serialVersionUID = 4331502585097412947L;

    public TrustServiceException(String msg){
        super(msg);
    }

    public TrustServiceException(String msg,Throwable e){
        super(msg, e);
    }
}
