/*
 * Checks FileUtilities reading and writing text and bytes in a temporary folder, printInputStream
 * on multibyte text, and XmlUtilities' round trip of a TrustServiceResponse and its handling of an
 * external entity.
 */
package com.brineza.middleware.toolkit.trustService.commons.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brineza.middleware.toolkit.trustService.commons.data.TrustServiceResponse;
import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 工具类：文件、XML
 */
public class UtilitiesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void printInputStreamKeepsCharactersAcrossChunks() throws Exception {
		// 511 single-byte characters put the first three-byte UTF-8 character at bytes 511 to 513,
		// so a read split at 512 bytes would cut it; the output must still equal the input.
		char[] fill = new char[511];
		Arrays.fill(fill, 'a');
		String text = new String(fill) + "中文结尾";
		assertEquals(text, FileUtilities.printInputStream(new ByteArrayInputStream(text.getBytes("UTF-8"))));
	}

	@Test
	public void fileReadAndWrite() throws Exception {
		String name = new File(folder.getRoot(), "gbk.txt").getPath();
		// The second call appends. The text read drops the newline while the byte read keeps it,
		// so read(name, charset) does not return the file verbatim.
		FileUtilities.write(name, "第一行\n", "GBK", false);
		FileUtilities.write(name, "第二行", "GBK", true);
		assertEquals("第一行第二行", FileUtilities.read(name, "GBK"));
		assertArrayEquals("第一行\n第二行".getBytes("GBK"), FileUtilities.read(name));

		String bin = new File(folder.getRoot(), "bin").getPath();
		FileUtilities.write(bin, new byte[] { 0, -1, 7 });
		assertArrayEquals(new byte[] { 0, -1, 7 }, FileUtilities.read(bin));
		try {
			// A missing file surfaces as a TrustServiceException whose message starts 未找到文件.
			FileUtilities.read(bin + ".absent", "UTF-8");
			fail();
		} catch (TrustServiceException e) {
			assertTrue(e.getMessage().startsWith("未找到文件"));
		}
	}

	@Test
	public void xmlRoundTripAndNoExternalEntities() throws Exception {
		// The reason contains < and &, so the round trip shows they are escaped and restored; the
		// declaration has to name GBK, the charset passed in.
		String xml = XmlUtilities.serialize(new TrustServiceResponse(2, "<失败&>"), "GBK");
		assertTrue(xml, xml.contains("encoding=\"GBK\""));
		TrustServiceResponse back = XmlUtilities.deserialize(TrustServiceResponse.class, xml.getBytes("GBK"), "GBK");
		assertEquals(2, back.getStatus());
		assertEquals("<失败&>", back.getFailReason());

		File secret = folder.newFile("secret.txt");
		FileUtilities.write(secret.getPath(), "secret", "UTF-8", false);
		// The DOCTYPE declares an entity that reads secret.txt. The test passes if the parsed
		// reason lacks the file's text or if the document is refused.
		String evil = "<?xml version=\"1.0\"?><!DOCTYPE result [<!ENTITY x SYSTEM \"" + secret.toURI()
				+ "\">]><result><status>0</status><failReason>&x;</failReason></result>";
		try {
			TrustServiceResponse r = XmlUtilities.deserialize(TrustServiceResponse.class, evil);
			assertTrue(r.getFailReason() == null || !r.getFailReason().contains("secret"));
		} catch (TrustServiceException refused) {
			// refusing the document is as good
		}
	}
}
