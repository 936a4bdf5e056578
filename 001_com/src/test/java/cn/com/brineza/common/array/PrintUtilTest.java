/*
 * Sends System.out into a UTF-8 buffer while PrintUtil.printValue runs, puts the old stream back
 * in finally, and compares the captured lines.
 */
package cn.com.brineza.common.array;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PrintUtilTest {
	@Test
	public void printsBytesInDecimalAndUnsignedHex() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			PrintUtil.printValue("title", new byte[] { 1, 0x2f, (byte) 0x80 });
		} finally {
			System.setOut(old);
		}
		String nl = System.lineSeparator();
		// The title argument is not printed; (byte) 0x80 shows as -128 in decimal but 0x80 in hex,
		// and 1 as 0x1 with no zero padding.
		assertEquals("    bytes in Decimal:{1,47,-128}" + nl + "    bytes in Hex    :{0x1,0x2f,0x80}" + nl,
				out.toString("UTF-8"));
	}
}
