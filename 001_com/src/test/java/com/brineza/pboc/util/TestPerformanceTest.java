/*
 * Runs TestPerformance in a child JVM with the test class path, points it at the properties file
 * through the HSMAPI_INFO variable, and answers its console prompts one by one. The test encrypts
 * a file with menu 1 and answer 1, then decrypts the result with answer 2 and expects the first
 * line back, while an HsmStub stays open for both runs. Each run must exit with status 0 within 60
 * seconds.
 */
package com.brineza.pboc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.hsm.HsmStub;

/** The console program as its user runs it: its own JVM with the shipped conf/hsminfo0901.properties, the HSM stand-in at that address. */
public class TestPerformanceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Menu 1 on the file at path with the SM2 key of index 3; each answer is typed once its prompt shows (each prompt reads with a Scanner of its own). */
    private static void run(String path, String encOrDec, String resultPath) throws Exception {
        String[] dialog = {"Input your choice:", "1", "decryption : ", path, "Input your choice : ", encOrDec, "SM2 Index : ", "3",
                "save the result :", resultPath};
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), TestPerformance.class.getName());
        // The resource must be a plain file on the class path, because its URI is turned into a
        // File path.
        builder.environment().put("HSMAPI_INFO", new File(TestPerformanceTest.class.getResource("/conf/hsminfo0901.properties").toURI()).getPath());
        builder.redirectErrorStream(true);
        Process process = builder.start();
        StringBuffer out = new StringBuffer();
        // Output is drained on its own thread so the child never blocks on a full pipe and prompts
        // can be searched while answers are written; StringBuffer is synchronized for this
        // sharing.
        Thread reader = new Thread(() -> {
            try (Reader r = new InputStreamReader(process.getInputStream())) {
                for (int c; (c = r.read()) != -1;) {
                    out.append((char) c);
                }
            } catch (IOException e) {
                // the process ended
            }
        });
        reader.start();
        long end = System.currentTimeMillis() + 60000;
        try (Writer in = new OutputStreamWriter(process.getOutputStream())) {
            int from = 0;
            for (int i = 0; i < dialog.length; i += 2) {
                // Searching from the end of the last prompt matched keeps an earlier prompt from
                // answering a later one with the same text.
                while (out.indexOf(dialog[i], from) < 0) {
                    assertTrue(out.toString(), process.isAlive() && System.currentTimeMillis() < end);
                    Thread.sleep(20);
                }
                from = out.indexOf(dialog[i], from) + dialog[i].length();
                in.write(dialog[i + 1] + "\n");
                in.flush();
            }
            // Closing the writer after this ends the child's input, and destroyForcibly in finally
            // stops a child that hung or failed an assertion.
            assertTrue(out.toString(), process.waitFor(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS));
        } finally {
            process.destroyForcibly();
        }
        reader.join(5000);
        assertEquals(out.toString(), 0, process.exitValue());
    }

    @Test
    public void sm2EncryptsAFileThenDecryptsItBack() throws Exception {
        File plain = tmp.newFile(), cipher = new File(tmp.getRoot(), "cipher"), back = new File(tmp.getRoot(), "back");
        Files.write(plain.toPath(), "one line for the HSM".getBytes());
        try (HsmStub hsm = new HsmStub("127.0.0.1", 6666)) {
            run(plain.getPath(), "1", cipher.getPath());
            run(cipher.getPath(), "2", back.getPath());
        }
        assertEquals("one line for the HSM", Files.readAllLines(back.toPath()).get(0));
    }
}
