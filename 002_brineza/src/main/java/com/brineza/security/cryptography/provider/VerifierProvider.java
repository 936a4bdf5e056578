/*
 * Keeps a static table from provider names to VerifierProvider instances, seeded with a
 * SoftVerifierProvider under "SOFT" and kept apart from the signer table in SignerProvider.
 * getInstanse returns the stored instance itself, so a key set through update or a parameter set
 * through setParameter stays on it for later callers of the same name. clone is abstract, and each
 * subclass must produce the other instance.
 */
package com.brineza.security.cryptography.provider;

import com.brineza.bouncycastle.operator.ContentVerifierProvider;
import com.brineza.security.cryptography.PublicKey;
import com.brineza.security.cryptography.provider.soft.SoftVerifierProvider;
import com.brineza.security.exception.ProviderException;

import java.util.Hashtable;

/**
 * VerifierProvider
 */
public abstract class VerifierProvider implements Provider<Verifier>, ContentVerifierProvider {
    /**
     * 公钥
     */
    protected PublicKey pubkey;

    /**
     * 参数
     */
    protected Object parameters;

    private static Hashtable<String, VerifierProvider> proNameProviderTab = new Hashtable<String, VerifierProvider>();

    static {
        proNameProviderTab.put("SOFT", new SoftVerifierProvider());
    }

    /**
     * A duplicate name is ignored, which keeps the first provider registered under it.
     */
    public static void registProvider(String providerName, VerifierProvider provider) {
        if (!proNameProviderTab.containsKey(providerName)) {
            proNameProviderTab.put(providerName, provider);
        }
    }

    public static void removeProvider(String providerName) {
        if (proNameProviderTab.containsKey(providerName)) {
            proNameProviderTab.remove(providerName);
        }
    }

    public static VerifierProvider getInstanse(String providerName) throws ProviderException {
        if (proNameProviderTab.containsKey(providerName)) {
            return proNameProviderTab.get(providerName);
        }
        // An unknown name throws rather than returning null, and the name goes into the
        // exception's argument array.
        throw new ProviderException(0, new String[]{providerName});
    }

    /**
     * 复制
     *
     * @return
     */
    @Override
    public abstract VerifierProvider clone();

    /**
     * 设置参数
     *
     * @param parameters 参数
     */
    public VerifierProvider setParameter(Object parameters) {
        this.parameters = parameters;
        return this;
    }

    /**
     * 设置公钥
     *
     * @param pubkey 公钥
     */
    public VerifierProvider update(PublicKey pubkey) {
        this.pubkey = pubkey;
        return this;
    }
}
