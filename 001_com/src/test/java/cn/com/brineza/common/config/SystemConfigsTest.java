/*
 * Writes small XML config files into a temporary folder and drives SystemConfigs through them.
 * init takes several paths joined by '|', and the typed getters convert the stored text. An update
 * is written back to the file the entry came from, and a new instance sees it when it reads that
 * file again. The second test collects the failures, each a ConfigException: a name defined in two
 * files, a required entry with an empty value, a boolean that does not parse, an unknown name, and
 * an update whose value fails the entry's chkRExp pattern. That failed update leaves the file
 * unchanged.
 */
package cn.com.brineza.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystemConfigsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Wraps the entries in a configs root with a UTF-8 declaration and returns the path of the new
	 * file.
	 */
	private String write(String fileName, String... entries) throws Exception {
		File file = tmp.newFile(fileName);
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><configs>" + String.join("", entries) + "</configs>";
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	/**
	 * The screen name repeats the name, and the description element is always empty.
	 */
	private static String entry(String name, String isRequired, String value, String chkRExp) {
		return "<config name=\"" + name + "\" isRequired=\"" + isRequired + "\"><screenName>" + name
				+ "</screenName><description/><value>" + value + "</value><chkRExp>" + chkRExp + "</chkRExp></config>";
	}

	@Test
	public void readsTypedValuesFromTwoFilesAndWritesAnUpdateBack() throws Exception {
		String a = write("a.xml", entry("HOST", "true", "127.0.0.1", ""), entry("DEBUG", "false", "1", ""));
		String b = write("b.xml", entry("PORT", "true", "6666", "\\d+"), entry("TIMEOUT", "true", "60000", ""),
				"<config name=\"NOTE\" isRequired=\"false\"/>");
		SystemConfigs configs = new SystemConfigs();
		configs.init(a + "|" + b);
		assertEquals("127.0.0.1", configs.getConfigValueString("HOST"));
		// DEBUG's value 1 reads as true, while yes in the second test is rejected.
		assertTrue(configs.getConfigValueBoolean("DEBUG"));
		assertEquals(6666, configs.getConfigValueInt("PORT"));
		assertEquals(60000L, configs.getConfigValueLong("TIMEOUT"));

		SystemConfigs.Config port = configs.getConfigEntry("PORT");
		port.setValue("7777");
		configs.updateConfigValue(Collections.singletonMap("PORT", port), b);
		SystemConfigs.Config note = configs.getConfigEntry("NOTE");
		note.setValue("no value element before");
		note.update();
		SystemConfigs reread = new SystemConfigs();
		reread.init(b);
		assertEquals(7777, reread.getConfigValueInt("PORT"));
		assertEquals("no value element before", reread.getConfigValueString("NOTE"));
		assertEquals(60000L, reread.getConfigValueLong("TIMEOUT"));
	}

	@Test
	public void rejectsDuplicateNamesEmptyRequiredValuesAndBadValues() throws Exception {
		String a = write("a.xml", entry("PORT", "true", "6666", "\\d+"), entry("DEBUG", "false", "yes", ""));
		String dup = write("dup.xml", entry("PORT", "false", "1", ""));
		String empty = write("empty.xml", entry("HOST", "true", "", ""));
		assertTrue(assertThrows(ConfigException.class, () -> new SystemConfigs().init(a + "|" + dup)).getMessage().contains("PORT"));
		assertTrue(assertThrows(ConfigException.class, () -> new SystemConfigs().init(empty)).getMessage().contains("HOST"));

		SystemConfigs configs = new SystemConfigs();
		configs.init(a);
		assertThrows(ConfigException.class, () -> configs.getConfigValueBoolean("DEBUG"));
		assertThrows(ConfigException.class, () -> configs.getConfigValueString("MISSING"));
		SystemConfigs.Config port = configs.getConfigEntry("PORT");
		port.setValue("66x6");
		assertThrows(ConfigException.class, port::update);
		SystemConfigs reread = new SystemConfigs();
		reread.init(a);
		assertEquals(6666, reread.getConfigValueInt("PORT"));
	}
}
