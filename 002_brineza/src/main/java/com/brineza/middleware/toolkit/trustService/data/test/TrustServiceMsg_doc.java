/*
 * Shows the layered message format. An XML TrustServiceMessage carries signature-content bytes,
 * which parse into a SignatureContent whose content holds the resource list, and each Resource
 * carries its own bytes that parse into a Permission. serialize builds the same layers in reverse
 * for a status-0 response, and the tests run both directions against local files and print the
 * results.
 */
package com.brineza.middleware.toolkit.trustService.data.test;

import com.brineza.middleware.toolkit.trustService.authorization.support.vo.Permission;
import com.brineza.middleware.toolkit.trustService.commons.data.SignatureContent;
import com.brineza.middleware.toolkit.trustService.commons.data.TrustServiceMessage;
import com.brineza.middleware.toolkit.trustService.commons.data.TrustServiceResponse;
import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.commons.util.FileUtilities;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.Resource;

import java.util.List;

import org.junit.Test;

public class TrustServiceMsg_doc {
	/**
	 * 反序列化xml
	 * @param xml
	 * @return
	 * @throws TrustServiceException
	 */
	public List<Resource> deserialize(String xml) throws TrustServiceException
	{
		//解析TrustServiceMessage
		TrustServiceMessage trustServiceMessage = new TrustServiceMessage(xml);
		// A missing signature-content element stops parsing here, before SignatureContent would be
		// built from null.
		if(trustServiceMessage.getSignatureContent()==null)
		{
			throw new IllegalArgumentException("请求消息为空或格式不正确");
		}
		//解析SignatureContent
		SignatureContent signatureContent = new SignatureContent(trustServiceMessage.getSignatureContent());
		// If the content is present but has no resources element, getResources() returns null and
		// the chained call on the next statement throws NullPointerException.
		if(signatureContent.getContent()==null)
		{
			throw new IllegalArgumentException("请求消息中不包括任何资源信息");
		}
		//解析content中的Resource
		
		return signatureContent.getContent().getResources().getResourceList();
	}
	/**
	 * 反序列化Permission
	 * @param resource
	 * @return
	 */
	public List<Permission.Policy> deserilizePolicy(Resource resource)
	{
		// Each resource's own signature-content bytes are parsed a second time, this time as a
		// Permission.
		Permission permission = new Permission(resource.getSignatureContent());
		return permission.getContent();
	}
	
	/**
	 * 序列化
	 */
	public byte[] serialize()
	{
		TrustServiceResponse tsr = new TrustServiceResponse();
		tsr.setStatus(0);
		
		SignatureContent scResult = new SignatureContent();
		// The response is wrapped in SignatureContent.Content, and that SignatureContent is then
		// serialized to UTF-8 bytes and nested inside the outer message.
		scResult.setContent(new SignatureContent.Content(tsr));
		
		TrustServiceMessage tsm = new TrustServiceMessage();
		tsm.setType(0);
		tsm.setSignatureContent(scResult.toBytes("utf-8"));
		System.out.println(new String(tsm.toBytes("utf-8")));
		// toBytes runs a second time here; the bytes printed on the line above are discarded.
		return tsm.toBytes("utf-8");
	}
	@Test
	public void testDeserialize() throws TrustServiceException
	{
		// The absolute Windows paths must exist on the machine that runs the test; path3 is never
		// read.
		String path = "E:\\SVN1.19\\Demo\\message\\application.xml";
		String path1 = "E:\\SVN1.19\\Demo\\message\\user.xml";
		String path2 = "E:\\SVN1.19\\Demo\\message\\information.xml";
		String path3 = "E:\\SVN1.19\\Demo\\message\\organization_error1.xml";
		
		System.out.println(deserialize(FileUtilities.read(path,"utf-8")));
		System.out.println(deserialize(FileUtilities.read(path1,"utf-8")));
		System.out.println(deserialize(FileUtilities.read(path2,"utf-8")));
	}
	
	@Test
	public void testSerialize()
	{
		System.out.println(new String(serialize()));
	}
}
