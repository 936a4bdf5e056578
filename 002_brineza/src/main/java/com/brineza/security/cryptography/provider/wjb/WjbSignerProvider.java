/*
 * Registry of prototype signers keyed by OID string, seeded with one WjbRsaSigner and two
 * WjbEcc384 signers whose algId matches their key. getObject never returns the prototype itself:
 * it copies the registered signer and initializes the copy with the provider's parameters or the
 * given ones. Unknown OIDs throw.
 */
package com.brineza.security.cryptography.provider.wjb;

import com.brineza.security.cryptography.provider.Signer;
import com.brineza.security.cryptography.provider.SignerProvider;
import com.brineza.security.exception.ProviderException;
import com.brineza.security.exception.SignerException;
import com.brineza.security.exception.BrinezaCryptographyException;
import com.brineza.security.util.Util;

import java.util.Hashtable;

public class WjbSignerProvider extends SignerProvider {

	/**
	 * Static, so every provider instance sees the same registrations.
	 */
	private static Hashtable<String, Signer> proNameSignerTab = new Hashtable<String, Signer>();

	static {
		proNameSignerTab.put("1.2.840.113549.1.1.5", new WjbRsaSigner());
		proNameSignerTab.put("1.2.156.197.1.1000.11", new WjbEcc384Signer().setAlgId("1.2.156.197.1.1000.11"));
		proNameSignerTab.put(Util.tooXX_S6_publicRZSign.getId(),
				new WjbEcc384Signer().setAlgId(Util.tooXX_S6_publicRZSign.getId()));
	}
	
	@Override
	public void regist(String oid, Signer genObj) throws ProviderException, BrinezaCryptographyException {
		// put overwrites any signer already registered under oid.
		proNameSignerTab.put(oid, genObj);

	}

	@Override
	public void remove(String oid) throws ProviderException {
		if (proNameSignerTab.containsKey(oid)) {
			proNameSignerTab.remove(oid);
		}
	}

	@Override
	public Signer getObject(String oid)
			throws ProviderException, BrinezaCryptographyException, SignerException {
		if (proNameSignerTab.containsKey(oid)) {
			// The copy is initialized with this provider's parameters, so the registered prototype
			// itself is never initialized here.
			return proNameSignerTab.get(oid).copy().initial(this.parameters);
		}
		throw new BrinezaCryptographyException(String.format("没有注册 %s 算法设备", oid));
	}

	@Override
	public Signer getObject(String oid, Object params) throws BrinezaCryptographyException {
		if (proNameSignerTab.containsKey(oid)) {
			if (params == null) {
				// Null params returns the copy uninitialized; a SignerException from initial is
				// rethrown with the same message.
				return proNameSignerTab.get(oid).copy();
			} else {
				try {
					return proNameSignerTab.get(oid).copy().initial(params);
				} catch (SignerException e) {
					throw new BrinezaCryptographyException(e.getMessage());
				}
			}
		} else {
			throw new BrinezaCryptographyException(String.format("没有注册 %s 算法设备", oid));
		}
	}

}
