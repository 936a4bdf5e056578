/*
 * Keeps a process-wide table from provider names to SignerProvider instances, seeded with a
 * SoftSignerProvider under "SOFT"; callers register or remove entries by name and fetch one with
 * getInstanse. Lookups hand back the stored instance itself, so parameters set through
 * setParameters are shared by every caller that uses that name.
 */
package com.brineza.security.cryptography.provider;

import com.brineza.security.cryptography.provider.soft.SoftSignerProvider;
import com.brineza.security.exception.ProviderException;

import java.util.Hashtable;

/**
 * SignerProvider
 */
public abstract class SignerProvider implements Provider<Signer> {
    /**
     * 参数
     */
    protected Object parameters;

    /**
     * Static and shared by all callers; Hashtable synchronizes each single call.
     */
    private static Hashtable<String, SignerProvider> proNameProviderTab = new Hashtable<String, SignerProvider>();

    static {
        proNameProviderTab.put("SOFT", new SoftSignerProvider());
    }

    /**
     * First registration wins: a name that is already present is left unchanged.
     */
    public static void registProvider(String providerName, SignerProvider provider) {
        if (!proNameProviderTab.containsKey(providerName)) {
            proNameProviderTab.put(providerName, provider);
        }
    }

    public static void removeProvider(String providerName) {
        if (proNameProviderTab.containsKey(providerName)) {
            proNameProviderTab.remove(providerName);
        }
    }

    public static SignerProvider getInstanse(String providerName) throws ProviderException {
        if (proNameProviderTab.containsKey(providerName)) {
            return proNameProviderTab.get(providerName);
        }
        throw new ProviderException(0, new String[]{providerName});
    }

    /**
     * 设置用于签名的参数
     *
     * @param parameters
     */
    public SignerProvider setParameters(Object parameters) {
        this.parameters = parameters;
        return this;
    }
}
