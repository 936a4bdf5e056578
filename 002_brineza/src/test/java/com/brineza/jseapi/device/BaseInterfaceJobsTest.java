/*
 * Runs the core device jobs once for each BaseInterface implementation: refusing to sign before
 * login, error-text lookup, ending the middleware, signing and verifying, digests, random bytes,
 * and symmetric and asymmetric encryption. JUnit's Parameterized runner builds the class twice,
 * with "InterProvider" or "other", and create() turns that into either the instance InterProvider
 * returns or the opposite one of JniImpl and JnaImpl. Before each test the fixture initializes,
 * opens device 3 and logs in, and afterwards it closes and calls finaliz in reverse order. A test
 * that needs a second instance opens and closes that instance itself.
 */
package com.brineza.jseapi.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brineza.jseapi.JseException;
import com.brineza.jseapi.base.data.SymContext;
import com.brineza.jseapi.base.data.key.PublicKey;
import com.brineza.jseapi.base.data.key.SymKey;
import com.brineza.jseapi.base.data.ptr.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * The core jobs of the device API through both implementations (the one InterProvider picks on this machine,
 * and the other one), against the middleware stand-in of stubs/device.
 */
@RunWith(Parameterized.class)
public class BaseInterfaceJobsTest {

    private static final byte[] PIN = "11111111".getBytes();
    /**
     * 55 bytes long, which is not a multiple of 16, so the stepwise cipher tests always end with a
     * short final piece.
     */
    private static final byte[] DATA = "the quick brown fox jumps over the lazy dog, twice over".getBytes();
    /**
     * The test expects getErrorDesc to map this code to the text "PIN incorrect".
     */
    private static final int PIN_INCORRECT = 0x0A000024;

    @Parameters(name = "{0}")
    public static Object[] implementations() {
        // Each value becomes the runner's test-name suffix through "{0}" and is passed to the
        // constructor.
        return new Object[] { "InterProvider", "other" };
    }

    private final boolean other;
    private BaseInterface inter;

    public BaseInterfaceJobsTest(String which) {
        // Any value other than "other" selects the implementation InterProvider picks.
        this.other = which.equals("other");
    }

    private BaseInterface create() throws JseException {
        BaseInterface picked = InterProvider.createInstanse();
        if (!other) {
            return picked;
        }
        // The picked instance is only used for its type and is never initialized: JniImpl swaps to
        // JnaImpl, and anything else swaps to JniImpl.
        return picked instanceof JniImpl ? new JnaImpl() : new JniImpl();
    }

    @Before
    public void open() throws JseException {
        // initialize must come before openDevice, and openDevice before loginDevice.
        inter = create();
        inter.initialize();
        inter.openDevice(3);
        inter.loginDevice(PIN);
    }

    @After
    public void close() throws JseException {
        // Undoes open() in reverse order, so the device is closed before the middleware is
        // finalized.
        inter.closeDevice();
        inter.finaliz();
    }

    @Test
    public void signingWithoutLoginIsRefusedAndErrorsNamedByGetErrorDesc() throws JseException {
        // A second instance opened on the same device but never logged in, so signature is
        // expected to throw.
        BaseInterface second = create();
        second.initialize();
        second.openDevice(3);
        try {
            second.signature(DATA);
            fail("signed without login");
        } catch (JseException e) {
            // not logged in
        } finally {
            // Runs even when fail raises an AssertionError, so the extra initialize is always
            // matched by a finaliz.
            second.closeDevice();
            second.finaliz();
        }
        assertEquals("PIN incorrect", inter.getErrorDesc(PIN_INCORRECT));
    }

    @Test
    public void balancedFinalizeEndsTheMiddleware() throws JseException {
        inter.closeDevice();
        inter.finaliz();
        try {
            // A new instance without initialize: once the fixture's finaliz has run, openDevice is
            // expected to throw.
            create().openDevice(3);
            fail("device opened after the last finaliz");
        } catch (JseException e) {
            // middleware not initialized
        }
    }

    @Test
    public void signAndVerifyWithTheExportedKey() throws JseException {
        // The default signature must verify under public key type 1, and the type-0 signature
        // under key type 0.
        byte[] sign = inter.signature(DATA);
        assertTrue(inter.verify(inter.exportPubkey(1), DATA, sign));
        byte[] encSign = inter.signature_withKeyType(0, DATA);
        assertTrue(inter.verify(inter.exportPubkey(0), DATA, encSign));

        // Three negative cases: the last bit of the signature flipped, different data, and a
        // type-0 signature checked against the type-1 key.
        byte[] changed = sign.clone();
        changed[changed.length - 1] ^= 1;
        assertVerifyFails(inter.exportPubkey(1), DATA, changed);
        assertVerifyFails(inter.exportPubkey(1), "other data".getBytes(), sign);
        assertVerifyFails(inter.exportPubkey(1), DATA, encSign);
    }

    /**
     * verify must report a mismatch by throwing; a plain false return would reach fail and fail
     * the test.
     */
    private void assertVerifyFails(PublicKey pk, byte[] data, byte[] sign) {
        try {
            inter.verify(pk, data, sign);
            fail("verified");
        } catch (JseException e) {
            // signature verification failed
        }
    }

    @Test
    public void digestIsSm3OneShotAndInSteps() throws JseException {
        byte[] abc = inter.digest("abc".getBytes(StandardCharsets.US_ASCII));
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", hex(abc));

        Context context = inter.digestInit();
        inter.digestUpdate(context, Arrays.copyOfRange(DATA, 0, 10));
        inter.digestUpdate(context, Arrays.copyOfRange(DATA, 10, 33));
        // 10 + 23 bytes go through update and the remaining 22 through final; the chained result
        // must equal the one-shot digest of all 55 bytes.
        assertArrayEquals(inter.digest(DATA), inter.digestFinal(context, Arrays.copyOfRange(DATA, 33, DATA.length)));
    }

    @Test
    public void randomHasTheAskedLength() throws JseException {
        byte[] a = inter.genRandom(23);
        assertEquals(23, a.length);
        // Two draws of the same length must differ, so a fixed or repeated output is caught.
        assertFalse(Arrays.equals(a, inter.genRandom(23)));
    }

    @Test
    public void sessionKeyEncryptsAndDecryptsOneShotAndInSteps() throws JseException {
        SymKey key = (SymKey) inter.genKey();
        byte[] cipher = inter.symEncrypt(key, DATA);
        // Only the first 55 bytes are compared, because the ciphertext may be longer than the
        // plaintext.
        assertFalse(Arrays.equals(DATA, Arrays.copyOf(cipher, DATA.length)));
        assertArrayEquals(DATA, inter.symDecrypt(key, cipher));

        SymContext enc = inter.symEncryptInit(key);
        ByteArrayOutputStream steps = new ByteArrayOutputStream();
        // With 55 bytes the loop runs for i = 0, 16 and 32 and stops at 48, since 64 < 55 is
        // false.
        for (int i = 0; i + 16 < DATA.length; i += 16) {
            steps.writeBytes(inter.symEncryptUpate(enc, Arrays.copyOfRange(DATA, i, i + 16)));
        }
        // 55 / 16 * 16 = 48, so final gets the last 7 bytes; the concatenated steps must equal the
        // one-shot ciphertext.
        steps.writeBytes(inter.symEncryptFinal(enc, Arrays.copyOfRange(DATA, DATA.length / 16 * 16, DATA.length)));
        assertArrayEquals(cipher, steps.toByteArray());

        SymContext dec = inter.symDecyrptInit(key);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // Decryption is split at 32 bytes, independent of the block loop above.
        plain.writeBytes(inter.symDecryptUpate(dec, Arrays.copyOfRange(cipher, 0, 32)));
        plain.writeBytes(inter.symDecryptFinal(dec, Arrays.copyOfRange(cipher, 32, cipher.length)));
        assertArrayEquals(DATA, plain.toByteArray());

        SymKey otherKey = (SymKey) inter.genKey();
        // Under a wrong key the test accepts either an exception or output different from DATA.
        try {
            assertFalse(Arrays.equals(DATA, inter.symDecrypt(otherKey, cipher)));
        } catch (JseException e) {
            // padding error under the wrong key
        }
    }

    @Test
    public void asymmetricEncryptAndDecryptWithTheDeviceKey() throws JseException {
        // The payload is encrypted to the type-0 public key; both the default and the explicit
        // type-0 decrypt must recover it, and type 1 must throw.
        byte[] cipher = inter.asymEncrypt(inter.exportPubkey(0), DATA);
        assertArrayEquals(DATA, inter.asymDecrypt(cipher));
        assertArrayEquals(DATA, inter.asymDecrypt_withKeyType(0, cipher));
        try {
            inter.asymDecrypt_withKeyType(1, cipher);
            fail("decrypted with the sign key");
        } catch (JseException e) {
            // decryption failed
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            // %02x on a Byte adds 256 to negative values, so each byte always gives two lowercase
            // digits, for example -16 gives "f0".
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }
}
