/*
 * Maps algorithm OID strings to registered Digest objects and hands out fresh digests built from
 * them. The map is static, so a registration through any instance is seen by all, and two entries
 * are added when the class loads. Lookups call CreateNewDigest on the registered object, so
 * callers receive a new digest rather than the registered one.
 */
package com.brineza.security.cryptography.provider.wjb;

import com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.brineza.bouncycastle.operator.DigestCalculator;
import com.brineza.bouncycastle.operator.OperatorCreationException;
import com.brineza.security.cryptography.provider.Digest;
import com.brineza.security.exception.ProviderException;
import com.brineza.security.exception.BrinezaCryptographyException;

import java.util.HashMap;

public class DigestProvider extends
		com.brineza.security.cryptography.provider.DigestProvider {

	private static HashMap<String, Digest> digests = new HashMap<String, Digest>();
	static {
		digests.put("1.2.156.197.1.1000.7", new Ecc384Digest());
		digests.put("1.3.14.3.2.26", new Sha1Digest());
	}

	/**
	 * Any exception during lookup yields null, and so does an unknown OID.
	 */
	@Override
	public DigestCalculator get(AlgorithmIdentifier digestAlgorithmIdentifier)
			throws OperatorCreationException {
		try {
			return getObject(digestAlgorithmIdentifier.getAlgorithm().getId());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The first registration wins; a second one for the same OID is ignored without error.
	 */
	@Override
	public void regist(String oid, Digest object) throws ProviderException {
		if (!digests.containsKey(oid))
			digests.put(oid, object);
	}

	@Override
	public void remove(String oid) throws ProviderException {
		if (digests.containsKey(oid))
			digests.remove(oid);
	}

	/**
	 * Passes the parameters field inherited from the base provider.
	 */
	@Override
	public Digest getObject(String oid) throws ProviderException,
			BrinezaCryptographyException {
		if (digests.containsKey(oid))
			return digests.get(oid).CreateNewDigest(parameters);
		else
			return null;
	}

	@Override
	public Digest getObject(String oid, Object params)
			throws BrinezaCryptographyException {
		if (digests.containsKey(oid))
			return digests.get(oid).CreateNewDigest(params);
		else
			return null;
	}

}
