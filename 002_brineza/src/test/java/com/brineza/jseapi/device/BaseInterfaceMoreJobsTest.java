/*
 * Runs the further device jobs once for each BaseInterface implementation: HMAC, re-encryption
 * between keys, keys protected under public keys, key handles, key agreement, certificate checks
 * and parsing, Base64 and ECC key formats, certification requests, USB-key files, PINs, file
 * encryption and slot events. open(device, pin) builds an instance in the same way for the fixture
 * and for tests that need a second one, and close(b) undoes it. fails(Job) asserts that a call
 * throws JseException. Pki uses Bouncy Castle to build an SM2 CA certificate, a user certificate
 * for a device public key and a CRL revoking it, with dates relative to the current time. Some
 * tests branch on JniImpl because the two implementations offer different jobs.
 */
package com.brineza.jseapi.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brineza.jseapi.JseException;
import com.brineza.jseapi.base.data.DateRegion;
import com.brineza.jseapi.base.data.EventType;
import com.brineza.jseapi.base.data.ExchKeyParam;
import com.brineza.jseapi.base.data.Slotinfo;
import com.brineza.jseapi.base.data.SymContext;
import com.brineza.jseapi.base.data.key.HmacKey;
import com.brineza.jseapi.base.data.key.Key;
import com.brineza.jseapi.base.data.key.KeyPair;
import com.brineza.jseapi.base.data.key.PrivateKey;
import com.brineza.jseapi.base.data.key.PublicKey;
import com.brineza.jseapi.base.data.key.SymKey;
import com.brineza.jseapi.base.data.ptr.Context;
import com.brineza.jseapi.base.data.ptr.KeyHandle;
import com.brineza.jseapi.base.data.x509.CRL;
import com.brineza.jseapi.base.data.x509.Cert;
import com.brineza.jseapi.base.data.x509.Chain;
import com.brineza.jseapi.base.data.x509.X509Name;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * The further jobs of the device API (keys, HMAC, key agreement, certificates, USB-key store, files, slots)
 * through both implementations against the middleware stand-in of stubs/device.
 */
@RunWith(Parameterized.class)
public class BaseInterfaceMoreJobsTest {

    private static final byte[] PIN = "11111111".getBytes();
    private static final byte[] DATA = "the quick brown fox jumps over the lazy dog, twice over".getBytes();
    /**
     * One provider instance is passed explicitly to every JCA call, so it is never registered
     * globally.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    /**
     * The long literal keeps products like 400 * DAY from overflowing int: 400 * 86,400,000 is
     * about 3.46e10, above 2^31.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private static final int SIGN_ECC_PUBLIC = KeyHandle.SIGN_ECC_PUBLIC;
    private static final int SIGN_ECC_PRIVATE = KeyHandle.SIGN_ECC_PRIVATE;
    private static final int WRAP_ECC_PRIVATE = KeyHandle.WRAP_ECC_PRIVATE;

    @Parameters(name = "{0}")
    public static Object[] implementations() {
        return new Object[] { "InterProvider", "other" };
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept as text so it can also make the USB-key file name differ between the two runs.
     */
    private final String which;
    private BaseInterface inter;

    public BaseInterfaceMoreJobsTest(String which) {
        this.which = which;
    }

    /** BaseImpl logs in once per instance: logins to try go to an instance not logged in (pin null). */
    private BaseInterface open(int device, byte[] pin) throws JseException {
        BaseInterface picked = InterProvider.createInstanse();
        // "other" swaps JniImpl for JnaImpl, and anything else for JniImpl; any other parameter
        // keeps the picked instance.
        BaseInterface b = which.equals("other") ? picked instanceof JniImpl ? new JnaImpl() : new JniImpl() : picked;
        b.initialize();
        b.openDevice(device);
        // A null PIN leaves the instance opened but not logged in, for tests that try logins
        // themselves.
        if (pin != null) {
            b.loginDevice(pin);
        }
        return b;
    }

    private static void close(BaseInterface b) throws JseException {
        b.closeDevice();
        b.finaliz();
    }

    @Before
    public void open() throws JseException {
        inter = open(3, PIN);
    }

    @After
    public void close() throws JseException {
        close(inter);
    }

    /**
     * An AssertionError from fail is not a JseException, so it passes through and fails the test,
     * as does any other unchecked exception from the job.
     */
    private static void fails(Job job) {
        try {
            job.run();
            fail("no JseException");
        } catch (JseException e) {
            // refused by the device
        }
    }

    /**
     * Unlike Runnable, this lets lambdas call device methods that throw the checked JseException.
     */
    private interface Job {
        void run() throws JseException;
    }

    @Test
    public void hmacOneShotInStepsAndWithKeyType() throws JseException {
        byte[] k = "0123456789abcdef0123".getBytes();
        // Reference value: an HMAC over SM3 with the 20-byte key, computed in Bouncy Castle; the
        // 32-byte output is the SM3 digest size.
        HMac sm3 = new HMac(new SM3Digest());
        sm3.init(new KeyParameter(k));
        sm3.update(DATA, 0, DATA.length);
        byte[] expected = new byte[32];
        sm3.doFinal(expected, 0);

        assertArrayEquals(expected, inter.hmac(new HmacKey(k), DATA));
        assertArrayEquals(expected, inter.hmacWithKeyType(0, new HmacKey(k), DATA));
        Context context = inter.hmacInit(new HmacKey(k));
        // 20 bytes go through update and the other 35 through final.
        inter.hmacUpdate(context, Arrays.copyOfRange(DATA, 0, 20));
        assertArrayEquals(expected, inter.hmacFinal(context, Arrays.copyOfRange(DATA, 20, DATA.length)));

        // Key material is generated for the type-0 public key and imported as a handle. MACs by
        // handle (type 2) and by the raw bytes (type 1) must agree, and must differ from the
        // plain-key MAC.
        Key wrapped = inter.genKey_withType(1, inter.exportPubkey(0));
        KeyHandle handle = inter.importHMACKey(1, new HmacKey(wrapped.getData()));
        byte[] mac = inter.hmacWithKeyType(2, new HmacKey(handle), DATA);
        assertArrayEquals(mac, inter.hmacWithKeyType(1, new HmacKey(wrapped.getData()), DATA));
        assertFalse(Arrays.equals(expected, mac));
        inter.freeKeyHandle(0, handle);
        // After freeKeyHandle the same handle must be refused.
        fails(() -> inter.hmacWithKeyType(2, new HmacKey(handle), DATA));
    }

    @Test
    public void symTransformOneShotAndInSteps() throws JseException {
        SymKey a = (SymKey) inter.genKey();
        SymKey b = (SymKey) inter.genKey();
        // Re-encrypts ciphertext under a into ciphertext under b, checked by decrypting with b.
        byte[] moved = inter.symTransform(0, a, b, inter.symEncrypt(a, DATA));
        assertArrayEquals(DATA, inter.symDecrypt(b, moved));

        // The array of contexts is passed whole to every update and final call.
        SymContext[] contexts = inter.symTransformInit(0, a, b);
        byte[] cipher = inter.symEncrypt(a, DATA);
        ByteArrayOutputStream steps = new ByteArrayOutputStream();
        steps.writeBytes(inter.symTransformUpdate(contexts, Arrays.copyOfRange(cipher, 0, 32)));
        steps.writeBytes(inter.symTransformFinal(contexts, Arrays.copyOfRange(cipher, 32, cipher.length)));
        // The match with moved holds only if encrypting DATA again under a gives the same
        // ciphertext and the transform is repeatable.
        assertArrayEquals(moved, steps.toByteArray());
    }

    @Test
    public void keysProtectedUnderAPublicKey() throws JseException {
        // With Key.NULL, type 1 returns 16 bytes of key data.
        assertEquals(16, inter.genKey_withType(1, Key.NULL).getData().length);
        SymKey forSign = new SymKey(inter.genKey_withType(2, inter.exportPubkey(1)).getData());
        byte[] cipher = inter.symEncrypt(forSign, DATA);
        // The key generated for public key 1, once passed through tranKey to public key 0, must
        // still decrypt what the original key encrypted.
        SymKey moved = inter.tranKey(inter.exportPubkey(0), forSign);
        assertArrayEquals(DATA, inter.symDecrypt(moved, cipher));

        KeyPair pair = inter.genAsymKey(2, 2, inter.exportPubkey(1));
        // The private key of a pair generated for public key 1 is moved under public key 0. The
        // handle's peer bytes then sign data that the pair's public key verifies, and naming the
        // wrong source key must fail.
        KeyHandle held = inter.tranPrivKey(inter.exportPubkey(1), pair.getPrivateKey(), inter.exportPubkey(0));
        byte[] sign = inter.signture_withPriv(new PrivateKey(held.getPeerBytes()), 0, Key.NULL, DATA);
        assertTrue(inter.verify(pair.getPublicKey(), DATA, sign));
        fails(() -> inter.tranPrivKey(inter.exportPubkey(0), pair.getPrivateKey(), inter.exportPubkey(0)));

        // importPrivkey gives a second route to a usable handle for the same private key.
        KeyHandle imported = inter.importPrivkey(pair.getPrivateKey(), 2, 2, inter.exportPubkey(1));
        sign = inter.signture_withPriv(new PrivateKey(imported.getPeerBytes()), 0, Key.NULL, DATA);
        assertTrue(inter.verify(pair.getPublicKey(), DATA, sign));
    }

    @Test
    public void signtureForCAAndWithPrivateKey() throws JseException {
        // A type-1 signature made with the device's own sign public key verifies. Passing the
        // type-0 public key gives a signature that verify refuses.
        assertTrue(inter.verify(inter.exportPubkey(1), DATA, inter.signtureForCA(1, inter.exportPubkey(1), DATA)));
        byte[] otherZ = inter.signtureForCA(1, inter.exportPubkey(0), DATA);
        fails(() -> inter.verify(inter.exportPubkey(1), DATA, otherZ));

        KeyPair pair = inter.genAsymKey(2, 2, inter.exportPubkey(1));
        // The pair's private key signs only when paired with the sign-private handle; the
        // wrap-private handle must be refused.
        byte[] sign = inter.signture_withPriv(pair.getPrivateKey(), 2, new Key(inter.getKeyHandle(SIGN_ECC_PRIVATE)), DATA);
        assertTrue(inter.verify(pair.getPublicKey(), DATA, sign));
        fails(() -> inter.signture_withPriv(pair.getPrivateKey(), 2, new Key(inter.getKeyHandle(WRAP_ECC_PRIVATE)), DATA));
    }

    @Test
    public void importAndExportOfPublicKeysAndCertificates() throws Exception {
        // An imported copy of public key 1 verifies the default signature but not a type-0 one.
        KeyHandle pub = inter.importPubkey(0, inter.exportPubkey(1));
        assertTrue(inter.verify(new PublicKey(pub), DATA, inter.signature(DATA)));
        fails(() -> inter.verify(new PublicKey(pub), DATA, inter.signature_withKeyType(0, DATA)));

        byte[] cert = new Pki(inter.exportPubkey(1)).user;
        // A certificate for public key 1 stored at index 0 must export byte for byte, and
        // non-certificate bytes must be refused.
        inter.importCert(0, new Cert(cert));
        assertArrayEquals(cert, inter.exportCert(0).getData());
        fails(() -> inter.importCert(0, new Cert("not a certificate".getBytes())));
    }

    @Test
    public void keyHandlesAndSetAlg() throws JseException {
        KeyHandle handle = inter.getKeyHandle(SIGN_ECC_PUBLIC);
        assertTrue(inter.verify(new PublicKey(handle), DATA, inter.signature(DATA)));
        inter.freeKeyHandle(0, handle);
        fails(() -> inter.verify(new PublicKey(handle), DATA, inter.signature(DATA)));
        // The test expects handle type 7 to be refused.
        fails(() -> inter.getKeyHandle(7));

        // The OIDs are passed as ASCII text, not DER: the test expects the first to be accepted
        // and the second refused.
        inter.setAlg(0, "1.2.156.10197.1.401".getBytes());
        fails(() -> inter.setAlg(0, "1.3.14.3.2.26".getBytes()));
    }

    @Test
    public void keyAgreementGivesBothSidesOneKey() throws JseException {
        // A second instance on device 4 plays the other side.
        BaseInterface peer = open(4, PIN);
        try {
            byte[] localId = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa".getBytes();
            byte[] peerId = "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb".getBytes();
            ExchKeyParam local = inter.KAA_GenTmpKeyPair(1);
            ExchKeyParam remote = peer.KAA_GenTmpKeyPair(1);
            // Each side passes its own parameters and ID first and the other side's second, with
            // the role argument 1 or 2. The two resulting handles must encrypt and MAC
            // interchangeably.
            KeyHandle localKey = (KeyHandle) inter.KAAExchangeKey(1, 1, 1, local, localId, remote, peerId);
            KeyHandle peerKey = (KeyHandle) peer.KAAExchangeKey(2, 1, 1, remote, peerId, local, localId);
            byte[] cipher = inter.symEncrypt(new SymKey(localKey), DATA);
            assertArrayEquals(DATA, peer.symDecrypt(new SymKey(peerKey), cipher));
            assertArrayEquals(inter.hmacWithKeyType(2, new HmacKey(localKey), DATA),
                    peer.hmacWithKeyType(2, new HmacKey(peerKey), DATA));

            // If the peer claims localId as its own ID, the agreed key must differ.
            KeyHandle otherId = (KeyHandle) peer.KAAExchangeKey(2, 1, 1, remote, localId, local, localId);
            assertFalse(Arrays.equals(inter.hmacWithKeyType(2, new HmacKey(localKey), DATA),
                    peer.hmacWithKeyType(2, new HmacKey(otherId), DATA)));
        } finally {
            close(peer);
        }
    }

    /**
     * Pki dates: from is about 100 days ago, revoked about 50 days ago, and to about 300 days
     * ahead. The user certificate is therefore revoked now, valid the day before revocation, and
     * not yet valid the day before from.
     */
    @Test
    public void certificateChecksWithChainCrlAndDate() throws Exception {
        Pki pki = new Pki(inter.exportPubkey(1));
        Chain chain = new Chain(pki.ca);
        CRL crl = new CRL(pki.crl);
        assertTrue(inter.verifyCert(new Cert(pki.ca), chain, crl));
        fails(() -> inter.verifyCert(new Cert(pki.user), chain, crl));
        assertTrue(inter.verifyCertEx(new Cert(pki.user), chain, crl, new Date(pki.revoked.getTime() - DAY)));
        fails(() -> inter.verifyCertEx(new Cert(pki.user), chain, crl, new Date(pki.revoked.getTime() + DAY)));
        fails(() -> inter.verifyCertEx(new Cert(pki.user), chain, crl, new Date(pki.from.getTime() - DAY)));
        // A chain holding the user certificate instead of the CA must be refused.
        fails(() -> inter.verifyCert(new Cert(pki.user), new Chain(pki.user), crl));

        // Only the self-signed CA certificate is accepted as a root.
        assertTrue(inter.verifyCARootCert(new Cert(pki.ca)));
        fails(() -> inter.verifyCARootCert(new Cert(pki.user)));
    }

    @Test
    public void certificateInformationFromDerAndBase64() throws Exception {
        Pki pki = new Pki(inter.exportPubkey(1));
        Cert cert = new Cert(pki.user);
        // getSnFromCert returns hex, so parsing it in base 16 must give back the serial.
        assertEquals(pki.serial, new BigInteger(inter.getSnFromCert(cert), 16));
        // The expected DN lists the RDNs in reverse of the order used to build the certificate.
        assertEquals("CN=device user,O=成都,C=CN", inter.getDnFromCert(cert));
        assertArrayEquals(inter.exportPubkey(1).getData(), inter.getPubkeyFromCert(cert).getData());
        // The same certificate as Base64 text must give the same public key.
        Cert base64 = new Cert(Base64.getEncoder().encode(pki.user));
        assertArrayEquals(inter.exportPubkey(1).getData(), inter.getPubkeyFromBase64Cert(base64).getData());

        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.US); // DateRegion parses the dates in the JVM's locale
        try {
            // Compared only to the day through DateFormat, so the time of day and time zone
            // handling do not matter. The finally block restores the locale for other tests.
            DateRegion valid = inter.getValidDateFromCert(cert);
            DateFormat day = DateFormat.getDateInstance();
            assertEquals(day.format(pki.from), day.format(valid.getStartDate()));
            assertEquals(day.format(pki.to), day.format(valid.getEndDate()));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void base64AndEccPublicKeyRefAndDer() throws JseException {
        byte[] text = inter.base64Encode(DATA);
        assertArrayEquals(Base64.getEncoder().encode(DATA), text);
        assertArrayEquals(DATA, inter.base64Decode(text));
        // A one-byte input checks the "==" padding.
        assertArrayEquals("QQ==".getBytes(), inter.base64Encode("A".getBytes()));

        byte[] der = inter.exportPubkey(1).getData();
        byte[] ref = inter.ECCPub_der2ref(der);
        // The test expects the reference form of the public key to be 132 bytes. Layout 1 must
        // give different bytes and still round-trip to the same DER.
        assertEquals(132, ref.length);
        assertArrayEquals(der, inter.ECCPub_ref2der(ref));
        byte[] refLE = inter.ECCPub_der2Ref(1, der);
        assertFalse(Arrays.equals(ref, refLE));
        assertArrayEquals(der, inter.ECCPub_ref2Der(1, refLE));
    }

    @Test
    public void genP10SignedByTheKeyItNames() throws Exception {
        X509Name name = new X509Name();
        name._C = "CN";
        name._O = "成都";
        name._CN = "device user";
        name._PW = "secret";
        name._ADD = "1 Road";
        PublicKey pk = inter.exportPubkey(0);
        // genP10's output is parsed back with Bouncy Castle. The subject must hold only C, O and
        // CN, while _PW and _ADD must appear as PKCS#9 challengePassword and unstructuredAddress
        // attributes.
        PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(inter.genP10(name, pk, inter.getCodeFormat(), 0, 1));

        assertEquals(new X500Name("C=CN,O=成都,CN=device user"), p10.getSubject());
        assertArrayEquals(pk.getData(), p10.getSubjectPublicKeyInfo().getEncoded());
        // The request must be signed by the key it carries, public key 0.
        assertTrue(p10.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC)
                .build(p10.getSubjectPublicKeyInfo())));
        assertEquals("secret", attribute(p10, PKCSObjectIdentifiers.pkcs_9_at_challengePassword));
        assertEquals("1 Road", attribute(p10, PKCSObjectIdentifiers.pkcs_9_at_unstructuredAddress));
    }

    private static String attribute(PKCS10CertificationRequest p10, org.bouncycastle.asn1.ASN1ObjectIdentifier oid) {
        // Reads the first value of the first attribute with this OID as a string; a missing
        // attribute throws instead of returning null.
        return ((ASN1String) p10.getAttributes(oid)[0].getAttrValues().getObjectAt(0)).getString();
    }

    @Test
    public void usbKeyFileStoreAndInfo() throws Exception {
        // The parameter name keeps the two runs on different files.
        String file = "notes-" + which;
        assertEquals(11, inter.UK_WriteFile(file, 0, "hello world".getBytes()));
        // Writing 5 bytes at offset 6 replaces "world" with "there".
        inter.UK_WriteFile(file, 6, "there".getBytes());
        // Asking for 100 bytes from offset 6 must return only the 5 that exist.
        assertEquals("there", new String(inter.UK_ReadFile(file, 6, 100L)));
        assertEquals("hello", new String(inter.UK_ReadFile(file, 0, 5L)));
        fails(() -> inter.UK_ReadFile("no such file", 0, 5L));

        BaseInterface second = open(3, null);
        try {
            // A wrong login on the second instance lowers the count read through inter from 10 to
            // 9, and the right PIN restores it.
            fails(() -> second.loginDevice("22222222".getBytes()));
            assertEquals(9, inter.UK_getRetryCount());
            second.loginDevice(PIN);
            assertEquals(10, inter.UK_getRetryCount());
        } finally {
            close(second);
        }

        byte[] cert = new Pki(inter.exportPubkey(1)).user;
        // A certificate imported at index 1 must come back through UK_ExportCert(1).
        inter.importCert(1, new Cert(cert));
        assertArrayEquals(cert, inter.UK_ExportCert(1).getData());
    }

    @Test
    public void emptyFileNameIsAnInvalidParameter() {
        try {
            inter.UK_WriteFile("", 0, DATA);
            fail("no JseException");
        } catch (JseException e) {
            // The message is passed as the assertion text so a mismatch shows it.
            assertTrue(e.getMessage(), e.getMessage().contains("invalid parameter"));
        }
    }

    @Test
    public void pinChangeAndLoginWithAnApplication() throws JseException {
        byte[] newPin = "12341234".getBytes();
        BaseInterface other = open(3, null);
        try {
            // The finally block puts the original PIN back even if the login with the new PIN
            // throws, so later tests can still log in.
            inter.modifyPin(PIN, newPin);
            try {
                other.loginDevice(newPin);
            } finally {
                inter.modifyPin(newPin, PIN);
            }
            fails(() -> inter.modifyPin(newPin, PIN));
            close(open(3, PIN)); // a right PIN ends the run of wrong ones
        } finally {
            close(other);
        }
        BaseInterface app = open(3, null);
        BaseInterface key = open(3, null);
        try {
            app.loginDevice_withApp("app".getBytes(), PIN);
            app.signature(DATA);
            // Device 4 reports "SE00000004" as its serial name, so an instance on device 3 must
            // refuse that ID and accept inter's own key ID.
            fails(() -> key.loginUsbKey("SE00000004", PIN));
            key.loginUsbKey(inter.UK_getKeyId(), PIN);
            key.signature(DATA);
        } finally {
            close(app);
            close(key);
        }
    }

    @Test
    public void fileEncryption() throws Exception {
        File plain = tmp.newFile();
        Files.write(plain.toPath(), DATA);
        String in = plain.getPath();
        String out = tmp.getRoot() + "/enc";
        String back = tmp.getRoot() + "/dec";
        SymKey key = (SymKey) inter.genKey();
        inter.fileEncrypt(key, in, out);
        // fileEncrypt's output must be the one-shot ciphertext of the whole file.
        assertArrayEquals(DATA, inter.symDecrypt(key, Files.readAllBytes(new File(out).toPath())));
        // convertFileProtect mode 0 decrypts a file, and mode 1 encrypts one, giving the same
        // bytes as fileEncrypt.
        inter.convertFileProtect(0, key, out, back);
        assertArrayEquals(DATA, Files.readAllBytes(new File(back).toPath()));
        inter.convertFileProtect(1, key, in, back);
        assertArrayEquals(Files.readAllBytes(new File(out).toPath()), Files.readAllBytes(new File(back).toPath()));

        if (inter instanceof JniImpl) { // JnaImpl offers only fileEncrypt and convertFileProtect
            inter.fileDecrypt(key, out, back);
            assertArrayEquals(DATA, Files.readAllBytes(new File(back).toPath()));
            assertArrayEquals(inter.digest(DATA), inter.fileHash(in));

            Cert sender = new Cert(new Pki(inter.exportPubkey(1)).user);
            // Decryption succeeds with a certificate for public key 1 but must fail with one for
            // public key 0.
            inter.fileEnc(3, 3, PIN, key, in, out);
            inter.fileDec(3, key, sender, out, back);
            assertArrayEquals(DATA, Files.readAllBytes(new File(back).toPath()));
            Cert other = new Cert(new Pki(inter.exportPubkey(0)).user);
            fails(() -> inter.fileDec(3, key, other, out, back));
        }
    }

    @Test
    public void deviceEnumerationAndEvents() throws JseException {
        assertTrue(inter.isDevIn(4));
        if (inter instanceof JniImpl) { // JniImpl offers no slots
            return;
        }
        assertFalse(inter.isDevIn(99));
        Slotinfo slot = null;
        // If no slot has ID 3, slot stays null and the next line throws NullPointerException.
        for (Slotinfo s : inter.enumDevice()) {
            slot = s.getSlotId() == 3 ? s : slot;
        }
        assertEquals("SE00000003", slot.getSerialName());
        inter.loginDevice(slot, PIN);
        assertEquals(10, inter.getRetryCount(slot));

        Slotinfo asked = new Slotinfo();
        asked.setSlotId(4);
        // waitDeviceEvent fills in the serial name of the slot it is given.
        inter.waitDeviceEvent(asked, EventType.ON_LINE);
        assertEquals("SE00000004", asked.getSerialName());
        Slotinfo event = asked;
        fails(() -> inter.waitDeviceEvent(event, EventType.OFF_LINE));

        byte[] newPin = "12341234".getBytes();
        // After the PIN change, unlocking slot 4 with these arguments and logging in with the old
        // PIN must both fail.
        inter.setPIN(slot, PIN, newPin);
        fails(() -> inter.unlockPIN(event, PIN, PIN));
        // slot is reassigned in the loop, so the lambda needs this final alias.
        Slotinfo three = slot;
        fails(() -> inter.loginDevice(three, PIN));
        // Using the code "88888888", the test expects the unlock to reset the PIN to PIN and
        // report 10, and the login after it restores the state later tests need.
        assertEquals(10, inter.unlockPIN(slot, "88888888".getBytes(), PIN));
        inter.loginDevice(slot, PIN);
    }

    /** An SM2 CA, a certificate it issued for a given public key, and a CRL of the CA revoking it. */
    private static final class Pki {
        /**
         * Midnight of the current epoch day, less 100 days, plus 12 hours.
         */
        final Date from = new Date((System.currentTimeMillis() / DAY - 100) * DAY + DAY / 2);
        final Date to = new Date(from.getTime() + 400 * DAY);
        final Date revoked = new Date(from.getTime() + 50 * DAY);
        /**
         * nanoTime masked to 47 bits, so the serial is always positive and usually new for each
         * Pki.
         */
        final BigInteger serial = BigInteger.valueOf(System.nanoTime() & 0x7fffffffffffL);
        final byte[] ca;
        final byte[] user;
        final byte[] crl;

        Pki(PublicKey subject) throws Exception {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", BC);
            gen.initialize(new ECGenParameterSpec("sm2p256v1"));
            java.security.KeyPair caKeys = gen.generateKeyPair();
            // One signer signs the CA certificate, the user certificate and the CRL.
            ContentSigner signer = new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(caKeys.getPrivate());
            X500Name caName = new X500Name("CN=stand-in CA,C=CN");
            // The CA certificate is self-signed, with a critical basic constraint marking it as a
            // CA.
            ca = new JcaX509v3CertificateBuilder(caName, BigInteger.ONE, from, to, caName, caKeys.getPublic())
                    .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                    .build(signer).getEncoded();
            // The device key's bytes are parsed as an X.509 SubjectPublicKeyInfo.
            java.security.PublicKey pk = KeyFactory.getInstance("EC", BC)
                    .generatePublic(new X509EncodedKeySpec(subject.getData()));
            user = new JcaX509v3CertificateBuilder(caName, serial, from, to,
                    new X500Name("C=CN,O=成都,CN=device user"), pk).build(signer).getEncoded();
            X509v2CRLBuilder crlBuilder = new X509v2CRLBuilder(caName, from);
            // The CRL revokes the user serial at the revocation date, with reason keyCompromise.
            crlBuilder.addCRLEntry(serial, revoked, CRLReason.keyCompromise);
            crl = crlBuilder.build(signer).getEncoded();
        }
    }
}
