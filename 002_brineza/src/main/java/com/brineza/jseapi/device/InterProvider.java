/*
 * Creates a new BaseInterface instance on each call, choosing JnaImpl or JniImpl from the
 * lower-cased os.arch property.
 */
package com.brineza.jseapi.device;

import com.brineza.jseapi.JseException;

public class InterProvider {

    public static BaseInterface createInstanse() throws JseException {


        // The test is a substring match: "x86_64", "i386" and "i686" all contain "86", while
        // "aarch64" matches neither test and gets JniImpl.
        final String arch_0x86 = "86";
        final String arch_amd64 = "amd64";
        final String arch_mips = "mips";

        String osName = System.getProperty("os.arch");

        //x86/amd64 平台使用 JNA 实现，其余平台使用 JNI 实现
        if(osName.toLowerCase().contains(arch_0x86) ||
                osName.toLowerCase().contains(arch_amd64))
        {
            return new JnaImpl();

        } else {

            return new JniImpl();
        }
    }

}
