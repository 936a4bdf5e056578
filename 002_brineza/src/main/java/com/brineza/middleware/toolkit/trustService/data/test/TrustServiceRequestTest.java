/*
 * Exercises the same nested format from the other side. Each file-based test reads XML, builds a
 * TrustServiceMessage, decodes its signature-content bytes into a SignatureContent or
 * TrustServiceResponse, and prints the parts. The serialize-style tests build a response, wrap it
 * in SignatureContent and a message, and print the XML. None of the tests assert anything, so a
 * test fails only when an exception is thrown, such as a missing file or a parse error.
 */
package com.brineza.middleware.toolkit.trustService.data.test;

import com.brineza.bouncycastle.util.encoders.Base64;
import com.brineza.middleware.toolkit.trustService.authorization.support.vo.Permission;
import com.brineza.middleware.toolkit.trustService.commons.data.SignatureContent;
import com.brineza.middleware.toolkit.trustService.commons.data.TrustServiceMessage;
import com.brineza.middleware.toolkit.trustService.commons.data.TrustServiceResponse;
import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.commons.util.FileUtilities;
import com.brineza.middleware.toolkit.trustService.commons.util.XmlUtilities;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.Resource;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.junit.Test;

public class TrustServiceRequestTest {
	@Test
	public void transFromFile_resouce() throws TrustServiceException
	{
	
		String path = "W:\\xml\\Application-env.xml";
		
		String  path1 = "W:\\xml\\Information-env.xml";
		String  path2 = "W:\\xml\\Network-env.xml";
		String  path3 = "W:\\xml\\Organization-env.xml";
		String  path4 = "W:\\xml\\RMS-env.xml";
		String  path5 = "W:\\xml\\User-env.xml";
		
		
		
		// Only path1 is read; the other paths are declared but unused.
		String xmlString = FileUtilities.read(path1, "utf-8");
		TrustServiceMessage tsr = new TrustServiceMessage(xmlString);
		byte[] sigCon = tsr.getSignatureContent();
		// The charset passed here must match the one used to encode the signature content inside
		// the message, or non-ASCII text is garbled.
		SignatureContent signatureContent = new SignatureContent(sigCon,"utf-8");
		SignatureContent.Content c = signatureContent.getContent();
		List<Resource> rss = c.getResources().getResourceList();
		System.out.println(c.getResources());
		for (Resource rc : rss)
		{
			// Prints only how many properties each resource has, not their values.
			System.out.println(rc.getProperties().size());
		}
		
		System.out.println(signatureContent);
	}
	
	@Test
	public void transFromFile_response() throws TrustServiceException
	{
	
		
		String  path4 = "R:\\tester\\message\\response.xml";
		
		
		
		
		
		String xmlString = FileUtilities.read(path4, "utf-8");
		TrustServiceMessage tsm = new TrustServiceMessage(xmlString);
		byte[] sigCon = tsm.getSignatureContent();
		// Here the response sits inside a message, so it is built from the message's
		// signature-content bytes rather than from the raw file.
		TrustServiceResponse tsr = new TrustServiceResponse(sigCon);
		System.out.println(tsr);
	}

	@Test
	public void transFromFile_response2()
	{
		
		
		String  path4 = "R:\\tester\\message\\response2.xml";
		
		
		
		
		
		String xmlString = FileUtilities.read(path4, "utf-8");
		// This file is parsed straight into a TrustServiceResponse with no enclosing
		// TrustServiceMessage, unlike transFromFile_response.
		TrustServiceResponse tsr = new TrustServiceResponse(xmlString);
		System.out.println(tsr);
	}
	
	@Test
	public void testBase64()
	{
		// "aaaa".getBytes() uses the platform charset, but for ASCII text that matches the UTF-8
		// decoding below, so the round trip prints "aaaa".
		byte[] encodebyte =Base64.encode("aaaa".getBytes());
		try {
			System.out.println(new String(Base64.decode(encodebyte),"utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	@Test
	public void testSerialize()
	{
		TrustServiceMessage tsm = new TrustServiceMessage();
		tsm.setType(0);
		tsm.setVersion("1.0");
		// The first print shows the message before any signature content is set.
		System.out.println(XmlUtilities.serialize(tsm));
		
		TrustServiceResponse tsr = new TrustServiceResponse();
		tsr.setStatus(1);		
		SignatureContent sc = new SignatureContent();
		sc.setContent(new SignatureContent.Content(tsr));
		System.out.println(XmlUtilities.serialize(sc));
		
		
		
		String  sigStr = XmlUtilities.serialize(sc);
		System.out.println(sigStr);
		// getBytes() uses the platform default charset, whereas XmlUtilities.serialize declared
		// UTF-8, so non-ASCII content can mismatch on platforms whose default is not UTF-8.
		tsm.setSignatureContent(sigStr.getBytes());
		
		System.out.println("trustserviceMsg:\n"+XmlUtilities.serialize(tsm));
	}
	@Test
	public void transFromFile_information() throws TrustServiceException
	{
	
		String path = "W:\\xml\\Application-env.xml";
		
		String  path1 = "W:\\xml\\Information-env.xml";
		String  path2 = "W:\\xml\\Network-env.xml";
		String  path3 = "W:\\xml\\Organization-env.xml";
		String  path4 = "W:\\xml\\RMS-env.xml";
		String  path5 = "W:\\xml\\User-env.xml";
		
		
		
		String xmlString = FileUtilities.read(path1, "utf-8");
		TrustServiceMessage tsr = new TrustServiceMessage(xmlString);
		byte[] sigCon = tsr.getSignatureContent();
		SignatureContent signatureContent = new SignatureContent(sigCon,"utf-8");
		SignatureContent.Content c = signatureContent.getContent();
		List<Resource> rss = c.getResources().getResourceList();
		System.out.println(c.getResources());
	
		for (Resource rc : rss)
		{
			// Each resource's signature-content bytes are parsed as a Permission, the same nesting
			// that deserilizePolicy uses.
			Permission permission = new Permission(rc.getSignatureContent());
		
			
			System.out.println(permission);
		}
		
		
		
		
	}
	
	@Test
	public void testTrsMsg()
	{
		
		
		
		
		String  path2 = "C:\\Users\\Administrator\\Desktop\\11.xml";
		
		
		
		
		String xmlString = FileUtilities.read(path2, "utf-8");
		
		try {
			TrustServiceMessage tsr = new TrustServiceMessage(xmlString);
			
			
			
			byte[] sigCon = tsr.getSignatureContent();
			SignatureContent signatureContent = new SignatureContent(sigCon,"utf-8");
			SignatureContent.Content c = signatureContent.getContent();
			
			// This call's result is discarded; the next line calls it again to print the list.
			c.getResources().getResourceList();
			System.out.println(c.getResources().getResourceList());
		} catch (TrustServiceException e) {
			// A parse failure is only printed, so this test passes even when the message cannot be
			// parsed.
			e.printStackTrace();
		}
	}
	
	@Test
	public void testResponse()
	{
		TrustServiceResponse tsResponse = new TrustServiceResponse();
		// A status of 0 paired with a fail reason builds a sample message only; nothing here
		// checks what status 0 means.
		tsResponse.setStatus(0);
		tsResponse.setFailReason("消息接受失败及原因");
		
		TrustServiceMessage tsrResponseMsg = new TrustServiceMessage();
		SignatureContent sigResponse = new SignatureContent();
		sigResponse.setContent(new SignatureContent.Content(tsResponse));
		// Unlike testSerialize, setType and setVersion are never called, so the outer message
		// prints without those values.
		tsrResponseMsg.setSignatureContent(sigResponse.toBytes("utf-8"));
		System.out.println(new String(tsrResponseMsg.toBytes("utf-8")));
	}
	
}
