package com.brineza.security.cryptography.provider.soft;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface JnaAlgrithmInvoke extends Library {
    /**
     * The native library is loaded when the interface is first initialized, so a missing library
     * fails there rather than at the call.
     */
    JnaAlgrithmInvoke INSTANCE = (JnaAlgrithmInvoke) Native.loadLibrary("algrithm_dll", JnaAlgrithmInvoke.class);

    /**
     *
     * @param digestData      		摘要数据
     * @param digestDataLen        摘要数据长度
     * @param digestAlgo            摘要算法
     * @param hashOut        摘要结果
     */
    void algrithm(byte[] digestData, int digestDataLen, int digestAlgo, byte[] hashOut);
}
