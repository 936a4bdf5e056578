/*
 * Immutable pairing of a symmetric key handle with its Context, both Pointer subclasses, fixed at
 * construction with no null checks.
 */
package com.brineza.jseapi.base.data;

import com.brineza.jseapi.base.data.ptr.Context;
import com.brineza.jseapi.base.data.ptr.KeyHandle;

/**
 * 对称密钥句柄与上下文
 *
 */
public class  SymContext {

    private KeyHandle symkeyHandle;

    private Context context;

    public SymContext(KeyHandle keyHandle,Context context) {
        this.symkeyHandle = keyHandle;
        this.context = context;

    }

    public KeyHandle getSymKeyHandle() {
        return symkeyHandle;
    }

    public Context getContext() {
        return context;
    }
}
