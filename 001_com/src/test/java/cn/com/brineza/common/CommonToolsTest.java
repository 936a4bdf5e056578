/*
 * Tests the formatting helpers against worked numbers. It also tests the yes/no prompt, by
 * replacing System.in and System.out with in-memory streams and checking the printed text.
 */
package cn.com.brineza.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CommonToolsTest {
	@Test
	public void formatsSizesAndDurations() {
		// 11159456 is 10 × 1048576 with 673696 left. That remainder is 657 × 1024 with 928 left.
		assertEquals("10M657K928B", FormatCapacity.FormatDataSize(11159456L));
		assertEquals("2G1K", FormatCapacity.FormatDataSize(2L * 1024 * 1024 * 1024 + 1024));
		// 83864120 ms is 83864 s, with the leftover milliseconds dropped. That is 23 h (82800 s),
		// then 17 min 44 s.
		assertEquals("23时17分44秒", FormatTime.formatMilliseconds(83864120L));
		// 3605999 ms gives 1 h 0 min 5 s, and the zero minute part is left out.
		assertEquals("1时5秒", FormatTime.formatMilliseconds(3605999L));
	}

	@Test
	public void formatsHexLinesWithTheirAscii() {
		assertEquals("12345#67890#1#", FormatString.format("12345678901", 5, "#", false));
		assertEquals("4142434445464748        |        ABCDEFGH\n61        |        a\n",
				FormatString.format("414243444546474861", 16, null, true));
	}

	@Test
	public void convertsNumbersToFixedLengthHex() throws Exception {
		// 100 is 0x64, padded to 4 bytes, which is 8 hex digits.
		assertTrue("00000064".equalsIgnoreCase(IntStringToHexString.intStringToHexString("100", 4)));
		assertTrue("0001".equalsIgnoreCase(IntStringToHexString.intStringToHexString("1", 2)));
		assertTrue("0000000a".equalsIgnoreCase(IntStringToHexString.hexStringToHexString("0A", 4)));
		assertThrows(Exception.class, () -> IntStringToHexString.intStringToHexString("65536", 4));
	}

	@Test
	public void asksAgainUntilYesOrNo() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The real streams are restored in finally, so later tests still use the console.
		InputStream oldIn = System.in;
		PrintStream oldOut = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			System.setIn(terminal("x\ny\n"));
			assertTrue(IsContinue.isContinue("go?", "again"));
			System.setIn(terminal("N\n"));
			assertFalse(IsContinue.isContinue("go?", "again"));
		} finally {
			System.setIn(oldIn);
			System.setOut(oldOut);
		}
		// "x" makes the prompt print "again" and ask again, and "y" answers yes. The second call
		// reads "N" after one prompt.
		assertEquals("go?again" + System.lineSeparator() + "go?go?", out.toString("UTF-8"));
	}

	/** Gives one line per read, as a console does. */
	private static InputStream terminal(String lines) {
		// Each read returns at most one line and reports nothing available. So a reader on
		// System.in cannot take the next answer early.
		return new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				int n = 0;
				int c;
				while (n < len && (c = read()) != -1) {
					b[off + n++] = (byte) c;
					if (c == '\n') {
						break;
					}
				}
				// -1 only when no byte was read, which means the input has ended.
				return n == 0 ? -1 : n;
			}

			@Override
			public synchronized int available() {
				return 0;
			}
		};
	}

	@Test
	public void nullBecomesEmpty() {
		assertEquals("", NullUtil.transfer((String) null));
		assertArrayEquals(new byte[0], NullUtil.transfer((byte[]) null));
		assertEquals("a", NullUtil.transfer("a"));
	}
}
