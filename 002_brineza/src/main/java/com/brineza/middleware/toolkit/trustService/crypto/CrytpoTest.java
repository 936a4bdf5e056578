/*
 * Prints the bytes that CryptoUtil.genP10 returns for a sample semicolon-separated distinguished
 * name, with format xml and usage enc, and makes no assertions.
 */
package com.brineza.middleware.toolkit.trustService.crypto;

import com.brineza.middleware.toolkit.trustService.commons.util.CryptoUtil;

import org.junit.Test;

public class CrytpoTest {
	
	@Test
	public void testGenP10(){
		String dn ="OU = 产品研发中心;O = 示例单位;L = 示例市;S = 示例省;C = 中华人民共和国; E = test@test.com ;CN = 业务应用系统名称";
		
		CryptoUtil.P10Format format = CryptoUtil.P10Format.xml;
		CryptoUtil.CertUsage usage = CryptoUtil.CertUsage.enc;
		
		System.out.println(new String(CryptoUtil.genP10(dn, format, usage)));
	}

}
