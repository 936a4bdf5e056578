/*
 * Checks how Concrete_03 frames a key index and a password under the length-header flag of the
 * Configuration singleton. The flag is set in each test and reset after it. A password that is
 * null, empty or 7 characters long makes getSendData throw HSMException.
 */
package com.brineza.pboc.hsm.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.wst.Concrete_03;
import com.brineza.pboc.hsm.entity.Configuration;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;

public class HSMCommandICTest {

	@After
	public void resetConfig() {
		Configuration.getInstance().resetConfig();
	}

	private static void initConfig(String hasLength) {
		Configuration.getInstance().initConfig(Collections.singletonList("127.0.0.1"), 0, 1, 1000, 1000, hasLength);
	}

	@Test
	public void sendDataIsFramedByTheConfiguredLengthHeader() {
		// With the flag 1 the frame starts with the body length, 0x000D = 1 + 2 + 2 + 8 = 13
		// bytes.
		initConfig("1");
		// 2-byte big-endian length | 03 | keyIndex U16 | pwdLen U16 | pwd
		assertEquals("000D" + "03" + "0001" + "0008" + "3132333435363738",
				ByteArrayUtil.toHexString(new Concrete_03(1, "12345678").getSendData()));
		// With the flag 0 no length prefix is sent, and index 0x102 goes out big-endian as 01 02.
		resetConfig();
		initConfig("0");
		assertEquals("03" + "0102" + "0008" + "3132333435363738",
				ByteArrayUtil.toHexString(new Concrete_03(0x102, "12345678").getSendData()));
	}

	@Test
	public void badPasswordIsRejectedBeforeSending() {
		initConfig("1");
		for (String password : new String[] { null, "", "1234567" }) {
			try {
				new Concrete_03(1, password).getSendData();
				fail("accepted password " + password);
			} catch (HSMException e) {
				// expected
			}
		}
	}
}
