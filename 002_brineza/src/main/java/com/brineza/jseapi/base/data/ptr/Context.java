/*
 * Pointer subclass for a context value, built from a long or from bytes read in native byte order.
 */
package com.brineza.jseapi.base.data.ptr;

public class Context extends Pointer{
    public Context(long peer) {
        super(peer);
    }
    public Context(byte[] peerBytes) {
        super(peerBytes);
    }
}
