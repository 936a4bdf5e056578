package com.brineza.bouncycastle.jce.provider;

import java.security.Provider;

/**
 * JCA provider "WST": an X.509 CertificateFactory that parses SM2 certificates
 * (curve sm2p256v1, signature SM3WithSM2), which the relocated BouncyCastle 1.51 does not know.
 * It hands on to the X.509 factory of bcprov-jdk18on.
 */
public class WstBouncyCastleProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public static final String PROVIDER_NAME = "WST";

    public WstBouncyCastleProvider() {
        super(PROVIDER_NAME, "1.0", "WST Security Provider: X.509 certificates with SM2 keys");
        // The class is named as a string, so bcprov-jdk18on must be on the classpath when the
        // factory is requested.
        put("CertificateFactory.X.509", "org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory");
    }
}
