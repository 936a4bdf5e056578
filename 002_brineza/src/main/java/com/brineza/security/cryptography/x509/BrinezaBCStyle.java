/*
 * Encodes country and serial-number attribute values as UTF8String when names are built with this
 * style; every other attribute falls through to BCStyle's own string encoding.
 */
package com.brineza.security.cryptography.x509;

import com.brineza.bouncycastle.asn1.ASN1Encodable;
import com.brineza.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.brineza.bouncycastle.asn1.DERUTF8String;
import com.brineza.bouncycastle.asn1.x500.style.BCStyle;

public class BrinezaBCStyle extends BCStyle{
	
	
	 @Override
	 protected ASN1Encodable encodeStringValue(
	            ASN1ObjectIdentifier oid,
	            String        value)
	        {
	        	 if (oid.equals(C) || oid.equals(SN))
		            {
		                return new DERUTF8String(value);
		            }
	        
	            return super.encodeStringValue(oid, value);
	        }

}
