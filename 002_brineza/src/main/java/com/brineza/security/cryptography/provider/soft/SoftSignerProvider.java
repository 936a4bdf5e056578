/*
 * Registry of signers keyed by OID, kept in a static table that every provider instance shares. A
 * signer is registered once per OID and handed out through copy(), and that copy is initialised
 * with parameters when some are given.
 */
package com.brineza.security.cryptography.provider.soft;

import com.brineza.security.cryptography.provider.Signer;
import com.brineza.security.cryptography.provider.SignerProvider;
import com.brineza.security.exception.ProviderException;
import com.brineza.security.exception.SignerException;
import com.brineza.security.exception.BrinezaCryptographyException;

import java.util.Hashtable;

/**
 * 软证书签名
 */
public class SoftSignerProvider extends SignerProvider {
    private static Hashtable<String,Signer> proNameSignerTab = new Hashtable<String,Signer>();

    @Override
    public void regist(String oid, Signer object)
            throws ProviderException, BrinezaCryptographyException {
        // Registering an OID that is already present throws, leaving the first signer in place.
        if(!proNameSignerTab.containsKey(oid))
        {
            proNameSignerTab.put(oid, object);
        }
        else
        {
            throw new BrinezaCryptographyException(String.format("没有注册该  %s 签名器 ", oid));
        }
    }

    @Override
    public void remove(String oid) throws ProviderException {
        // Removing an OID that is not registered does nothing.
        if(proNameSignerTab.containsKey(oid))
        {
            proNameSignerTab.remove(oid);
        }
    }

    @Override
    public Signer getObject(String oid) throws ProviderException,
            BrinezaCryptographyException, SignerException {
        // Uses the parameters field inherited from SignerProvider.
        return getObject(oid,parameters);
    }
    @Override
    public Signer getObject(String oid,Object params) throws BrinezaCryptographyException, ProviderException, SignerException {
        if(proNameSignerTab.containsKey(oid))
        {
            // With null params the copy is returned without calling initial.
            if(params!=null)
            {
                return proNameSignerTab.get(oid).copy().initial(params);
            }
            else
                return proNameSignerTab.get(oid).copy();
        }

        else
        {
            throw new BrinezaCryptographyException(String.format("没有注册该 %s 签名器", oid));
        }
    }
}
