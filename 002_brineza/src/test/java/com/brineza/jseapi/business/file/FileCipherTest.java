/*
 * Runs each FileCipher mode over a 5000-byte random file and checks the files it writes. Before
 * each test a BaseInterface from InterProvider is initialized, opened on device 3 and logged in;
 * after each test it is closed and finalized. run() passes one params object to a new FileCipher,
 * calls init, then calls bolckUpdate until it returns false. Every output starts with a FileHeader
 * of fixed length, which header() parses back. assertFails expects a JseException whose message
 * contains the given text.
 */
package com.brineza.jseapi.business.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.brineza.jseapi.JseException;
import com.brineza.jseapi.base.data.key.Key;
import com.brineza.jseapi.base.data.key.PublicKey;
import com.brineza.jseapi.business.file.hash.FileHashVerifierParams;
import com.brineza.jseapi.business.file.hash.FileHasherParams;
import com.brineza.jseapi.business.file.sign.FileSignerParams;
import com.brineza.jseapi.business.file.sign.FileVerifierParams;
import com.brineza.jseapi.business.file.sym.FileSymSignerCipherParams;
import com.brineza.jseapi.business.file.sym.FileSymVerifierParams;
import com.brineza.jseapi.business.file.sym.FileTransporterParams;
import com.brineza.jseapi.device.BaseInterface;
import com.brineza.jseapi.device.InterProvider;
import com.brineza.jseapi.device.JniImpl;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each mode of FileCipher on a file of several blocks, against the middleware stand-in of stubs/device.
 */
public class FileCipherTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set up again in open() before every test; the empty-file test replaces inter with a JniImpl.
     */
    private BaseInterface inter;
    private byte[] data;
    private String plain;

    @Before
    public void open() throws Exception {
        inter = InterProvider.createInstanse();
        inter.initialize();
        inter.openDevice(3);
        inter.loginDevice("11111111".getBytes());
        data = new byte[5000];
        // A fixed seed gives the same 5000 bytes on every run, so a failure can be reproduced.
        new Random(17).nextBytes(data);
        plain = write("plain", data);
    }

    @After
    public void close() throws JseException {
        inter.closeDevice();
        inter.finaliz();
    }

    @Test
    public void hashThenVerifyAndAChangedFileFails() throws Exception {
        String hashed = path("hashed");
        run(new FileHasherParams(plain, hashed));
        // Hashing writes the header and then the data unchanged: 5000 bytes plus the header
        // length.
        assertEquals(FileHeader.getHeaderLength() + data.length, new File(hashed).length());
        // The header must hold the device's digest of the whole data, not of a single block.
        assertArrayEquals(inter.digest(data), header(hashed).getHash());
        run(new FileHashVerifierParams(hashed));

        // Offset 3000 into the body lies inside the data, so verification recomputes a different
        // digest and reports "摘要值不匹配" (digest mismatch).
        flipByte(hashed, FileHeader.getHeaderLength() + 3000);
        assertFails(new FileHashVerifierParams(hashed), "摘要值不匹配");
    }

    @Test
    public void signThenVerifyAndAnotherKeyFails() throws Exception {
        String signed = path("signed");
        // With null as the third argument, the signature verifies under exportPubkey(1).
        run(new FileSignerParams(plain, signed, null));
        run(new FileVerifierParams(signed, inter.exportPubkey(1)));

        // The empty expected text accepts any JseException, so only the failure is checked, not
        // its message.
        assertFails(new FileVerifierParams(signed, inter.exportPubkey(0)), "");
    }

    @Test
    public void encryptWithSignThenDecryptWithVerifyGivesTheFileBack() throws Exception {
        Key key = inter.genKey();
        String enc = path("enc");
        String back = path("back");
        run(new FileSymSignerCipherParams(plain, enc, key, null));
        byte[] cipher = Files.readAllBytes(new File(enc).toPath());
        // The header's encLen must equal the number of body bytes after the header.
        assertEquals(header(enc).encLen(), cipher.length - FileHeader.getHeaderLength());
        // The first 5000 body bytes must differ from the plain data, so the body is really
        // encrypted.
        assertFalse(Arrays.equals(data, Arrays.copyOfRange(cipher, FileHeader.getHeaderLength(),
                FileHeader.getHeaderLength() + data.length)));

        run(new FileSymVerifierParams(enc, back, key, inter.exportPubkey(1)));
        assertArrayEquals(data, Files.readAllBytes(new File(back).toPath()));

        // A changed cipher byte must be caught by the digest, not silently decrypted into wrong
        // output.
        flipByte(enc, FileHeader.getHeaderLength() + 2000);
        assertFails(new FileSymVerifierParams(enc, path("back2"), key, inter.exportPubkey(1)), "摘要值不匹配");
    }

    @Test
    public void transportMovesAnEncryptedFileToANewKey() throws Exception {
        Key key = inter.genKey();
        Key newKey = inter.genKey();
        String enc = path("enc");
        String moved = path("moved");
        String back = path("back");
        run(new FileSymSignerCipherParams(plain, enc, key, null));
        // The transporter re-encrypts the file under newKey, so only newKey opens the result and
        // the old key must fail.
        run(new FileTransporterParams(enc, moved, key, newKey));

        run(new FileSymVerifierParams(moved, back, newKey, inter.exportPubkey(1)));
        assertArrayEquals(data, Files.readAllBytes(new File(back).toPath()));
        assertFails(new FileSymVerifierParams(moved, path("back2"), key, inter.exportPubkey(1)), "");
    }

    @Test
    public void anEmptyFileGoesThroughAndOlderLongerOutputFilesAreReplaced() throws Exception {
        close(); // JnaImpl (x86) refuses empty data (ArgumentsUtil.JudgePkiDatas): an empty file goes through JniImpl
        inter = new JniImpl();
        inter.initialize();
        inter.openDevice(3);
        inter.loginDevice("11111111".getBytes());
        Key key = inter.genKey();
        // enc and back already hold 5000 bytes, so an empty result proves that outputs are
        // truncated and not overwritten in place.
        String enc = write("enc", data);
        String back = write("back", data);
        run(new FileSymSignerCipherParams(write("empty", new byte[0]), enc, key, null));
        run(new FileSymVerifierParams(enc, back, key, inter.exportPubkey(1)));
        // An empty plain file must come back as an empty file after encryption with signature and
        // decryption with verification.
        assertEquals(0, new File(back).length());
    }

    private void run(FileCipherParams params) throws JseException, IOException {
        try {
            FileCipher cipher = new FileCipher(inter);
            cipher.init(params);
            // bolckUpdate returns true while blocks remain, so the empty body just drives the file
            // through block by block.
            while (cipher.bolckUpdate()) {
                // next block
            }
        } finally {
            // The params are cleared in finally, so this happens even when a mode throws.
            params.clear();
        }
    }

    private void assertFails(FileCipherParams params, String message) throws IOException {
        try {
            run(params);
            // fail throws an AssertionError, which the JseException catch below does not catch, so
            // a run that passes fails the test.
            fail("passed");
        } catch (JseException e) {
            if (!e.getMessage().contains(message)) {
                // A JseException with a different message is rethrown as an AssertionError, with
                // the original kept as its cause.
                throw new AssertionError(e.getMessage(), e);
            }
        }
    }

    private FileHeader header(String file) throws Exception {
        // Only the first getHeaderLength bytes of the file are given to the FileHeader parser.
        return new FileHeader(Arrays.copyOf(Files.readAllBytes(new File(file).toPath()), FileHeader.getHeaderLength()));
    }

    private static void flipByte(String file, long pos) throws IOException {
        // Reads a byte and writes it back with its lowest bit flipped; the second seek is needed
        // because read moved the position one byte forward.
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.seek(pos);
            int b = f.read();
            f.seek(pos);
            f.write(b ^ 1);
        }
    }

    private String path(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    private String write(String name, byte[] content) throws IOException {
        File f = new File(folder.getRoot(), name);
        Files.write(f.toPath(), content);
        return f.getPath();
    }
}
