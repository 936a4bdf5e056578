/*
 * Turns an X500Name into a lookup from attribute names such as CN or OU to the string values of
 * that attribute. A static table maps each known DNType name to its dotted OID; parsing maps each
 * OID in the name back through that table, falling back to the OID string itself for unknown
 * types. Results are read through getDnValue or flattened by toString, and the original X500Name
 * is kept for callers that need it.
 */
package com.brineza.security.cryptography.x509;

import com.brineza.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.brineza.bouncycastle.asn1.x500.AttributeTypeAndValue;
import com.brineza.bouncycastle.asn1.x500.RDN;
import com.brineza.bouncycastle.asn1.x500.X500Name;
import com.brineza.security.exception.BrinezaCryptographyException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DN {

	/**
	 * Shared by all instances and filled once by the static block; getDnKey reverses it by
	 * scanning values.
	 */
	private static Hashtable<String, String> DnIds = new Hashtable<String, String>();
	private X500Name name = null;

	public DN(X500Name name)
			throws BrinezaCryptographyException {
		this.name = name;
		// Field initializers run before this constructor body, so dnValues already exists when
		// Parse fills it.
		Parse(name);
	}

	/**
	 * DN 各项的值，key 为 CN、ST 等类型名，未知类型以 OID 字符串为 key
	 */
	private Hashtable<String, String[]> dnValues = new Hashtable<String, String[]>();

	static {
		// Each key is a DNType constant and each value the dotted OID that getDnKey compares with
		// oid.toString().
		DnIds.put(DNType.CN, "" + "2.5.4.3");
		DnIds.put(DNType.SURNAME, "" + "2.5.4.4");
		DnIds.put(DNType.SERIALNUMBER, "" + "2.5.4.5");
		DnIds.put(DNType.C, "" + "2.5.4.6");
		DnIds.put(DNType.L, "" + "2.5.4.7");
		DnIds.put(DNType.ST, "" + "2.5.4.8");
		DnIds.put(DNType.STREET, "" + "2.5.4.9");
		DnIds.put(DNType.O, "" + "2.5.4.10");
		DnIds.put(DNType.OU, "" + "2.5.4.11");
		DnIds.put(DNType.T, "" + "2.5.4.12");
		DnIds.put(DNType.POSTALCODE, "" + "2.5.4.17");
		DnIds.put(DNType.PHONE, "" + "2.5.4.20");
		DnIds.put(DNType.G, "" + "2.5.4.42");
		DnIds.put(DNType.I, "" + "2.5.4.43");
		DnIds.put(DNType.UID, "" + "2.5.4.45");
		DnIds.put(DNType.DNQUALIFIER, "" + "2.5.4.46");
		DnIds.put(DNType.E, "" + "1.2.840.113549.1.9.1");
		DnIds.put(DNType.UNSTRUCTUREDNAME, "" + "1.2.840.113549.1.9.2");
		DnIds.put(DNType.UNSTRUCTUREDputRESS, "" + "1.2.840.113549.1.9.8");
		DnIds.put(DNType.DC, "" + "0.9.2342.19200300.100.1.25");
	}

	private void Parse(X500Name name)
			throws BrinezaCryptographyException {
		if (name == null) {
			throw new BrinezaCryptographyException("输入的数据为空");
		}
		ASN1ObjectIdentifier[] oids = name.getAttributeTypes();
		String key = null;
		List<String> values = new ArrayList<String>();
		for (ASN1ObjectIdentifier oid : oids) {
			RDN[] rdns = name.getRDNs(oid);
			key = getDnKey(oid.toString());
			// Unknown types are stored under their dotted OID, so getDnValue("1.2.3") finds an
			// attribute with that type.
			if (key == null) {
				key = oid.toString();
			}
			for (RDN rdn : rdns) {
				AttributeTypeAndValue[] typeAndValues = rdn.getTypesAndValues();
				for (AttributeTypeAndValue t : typeAndValues) {
					// Values keep RDN order, so a name with two OU parts yields a two-element
					// array.
					values.add(t.getValue().toString());
				}
			}
			String[] vs = new String[values.size()];
			// toArray copies into vs, so clearing the shared list afterwards leaves the stored
			// array intact; without the clear, one type's values would spill into the next.
			dnValues.put(key, values.toArray(vs));
			key = null;
			values.clear();		
		}

	}

	/**
	 * All table OIDs are distinct, so at most one key matches and Hashtable iteration order does
	 * not matter.
	 */
	private String getDnKey(String id) {
		Set<String> keys = DnIds.keySet();
		for (String key : keys) {
			if (DnIds.get(key).equals(id)) {
				return key;
			}
		}
		return null;
	}

	/**
	 * Keys are case-sensitive, so "cn" does not match "CN"; absent keys give null and present ones
	 * give the stored array itself.
	 */
	public String[] getDnValue(String dn) {
		if (dnValues.containsKey(dn)) {
			return dnValues.get(dn);
		}
		return null;
	}

	public X500Name getX500Name() {
		return name;
	}

	@Override
	public String toString() {
		// Hashtable order is unspecified, so entries may not follow the DN's order; e.g. CN=[a]
		// and OU=[x,y] give "CN=a;OU=x,y" or "OU=x,y;CN=a".
		Iterator<Map.Entry<String, String[]>> iter = dnValues.entrySet().iterator();
		StringBuilder rst = new StringBuilder();
		Map.Entry<String, String[]> entry = null;
		while (iter.hasNext()) {
			entry = iter.next();
			rst.append(entry.getKey());
			rst.append("=");
			for (int i = 0; i < entry.getValue().length; i++) {
				rst.append(entry.getValue()[i]);
				rst.append(",");
			}
			rst.deleteCharAt(rst.length() - 1);
			rst.append(";");
		}
		// Only drops the final ";" when something was appended; an empty map yields "".
		if (rst.length() > 0) {
			rst.deleteCharAt(rst.length() - 1);
		}
		return rst.toString();
	}

}
