/*
 * Tests BasicTools against fixed examples for escaping and its reverse, splitting, membership,
 * number and charset conversion, truncation and random strings.
 */
package cn.com.brineza.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BasicToolsTest {
	private final BasicTools tools = new BasicTools();

	@Test
	public void escapesSplitsAndConverts() throws Exception {
		String source = "<a href='x'>\"b c\"&\n";
		String escaped = tools.escape(source);
		assertEquals("&lt;a&nbsp;href=&apos;x&apos;&gt;&quot;b&nbsp;c&quot;&amp;<br>", escaped);
		assertEquals(source, tools.unEscape(escaped));
		// A trailing empty field is dropped, but an empty field in the middle is kept.
		assertArrayEquals(new String[] { "a", "", "b" }, tools.split("a,,b,", ","));
		assertTrue(tools.judgeISBelongTo("x|yy|z", "|", "yy"));
		assertEquals("贰零贰肆", tools.converIntToCNStr(2024));
		assertEquals("abc...", tools.getSubString("abcdef", 3));
		// The GBK bytes are decoded as ISO-8859-1, and the conversion must give back the original
		// text.
		assertEquals("中文", tools.convertISO8859ToGBK(new String("中文".getBytes("GBK"), "ISO-8859-1")));
		assertTrue(tools.getRandomNum(6).matches("[0-9]{6}"));
	}

	@Test
	public void randomStringDrawsFromTheWholeSource() {
		String random = tools.getRandom(2000);
		assertTrue(random.matches("[a-zA-Z0-9]{2000}"));
		// Over 2000 characters, the output should include late lowercase letters, digits and
		// uppercase. This shows the whole alphabet is used.
		assertTrue(random.matches(".*[t-z].*") && random.matches(".*[0-9].*") && random.matches(".*[A-Z].*"));
	}
}
