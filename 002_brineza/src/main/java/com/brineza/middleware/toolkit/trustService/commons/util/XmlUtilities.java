/*
 * Converts JAXB-annotated objects to and from XML text. serialize builds a JAXB context from the
 * object's runtime class, turns on formatted output and sets the declared encoding; the
 * one-argument overload passes "UTF-8". The two byte-array deserialize overloads decode the bytes
 * into a String, using UTF-8 or the given charset, and then call the String overload. The String
 * overload unmarshals through a StAX reader that has DTD and external-entity support switched off.
 * Every failure is rethrown as TrustServiceException.
 */
package com.brineza.middleware.toolkit.trustService.commons.util;

import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

/**
 * 对象和Xml转换工具类
 * <p>对象使用JAXB注解</p>
 */
public class XmlUtilities {

	/**
	 * obj到xml转换
	 * @throws TrustServiceException 
	 * 			<ol><li>当进行对象序列化时出现异常</li></ol>
	 */
	public static String serialize(Object obj, String encoding){
		String result = null;
		try {
			// A new context is built on each call from obj.getClass(), so a null obj fails inside
			// the try and surfaces as TrustServiceException.
			JAXBContext context = JAXBContext.newInstance(obj.getClass());
			Marshaller marshaller = context.createMarshaller();
			StringWriter writer = new StringWriter();

			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			// JAXB_ENCODING only sets the encoding named in the XML declaration, because the
			// output goes to a Java String; whoever turns the result into bytes must use the same
			// charset.
			marshaller.setProperty(Marshaller.JAXB_ENCODING, encoding);
			marshaller.marshal(obj, writer);
			result = writer.toString();
			
		} catch (Exception e) {
			// Only the cause's message text is carried over; the cause itself and its stack trace
			// are not attached.
			throw new TrustServiceException("对象序列化出错:" + e.getMessage());
		}
		return result;
	}
	
	public static String serialize(Object obj){
		return serialize(obj,"UTF-8");
	}
	
	/**
	 * xml到Obj转换
	 * @param clazz
	 * 			<p>需要转换的对象类型</p>
	 * @param xml
	 * 			<p>需要转换的Xml</p>
	 * @throws TrustServiceException 
	 * 			<ol><li>当进行对象反序列化时出现异常</li></ol>
	 */
	@SuppressWarnings("unchecked")
	public static <T> T deserialize(Class<T> clazz,String xml){
		T entity = null;
		try {
			JAXBContext context = JAXBContext
					.newInstance(clazz);
			Unmarshaller unmarshaller = context.createUnmarshaller();
			
			// 禁用DTD和外部实体，防止XXE
			XMLInputFactory xif = XMLInputFactory.newInstance();
			// Both properties are set on the factory before the reader is created, so the
			// unmarshaller only sees a reader that rejects DTDs and does not resolve external
			// entities.
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader xsr = xif.createXMLStreamReader(new StringReader(xml));
			
			entity = (T) unmarshaller.unmarshal(xsr);
		} catch (Exception e) {
			// The message holds the whole input XML and the target class name, so its length grows
			// with the payload.
			throw new TrustServiceException("xml反序列化出错:" + e.getMessage() + ", 数据内容为：" + xml + ", 对象为:"
				+ clazz.getName());
		}
		return entity;
	}
	
	/**
	 * xml到Obj转换
	 * @param clazz
	 * 			<p>需要转换的对象类型</p>
	 * @param xml
	 * 			<p>需要转换的Xml</p>
	 * <p>返回转换好的对象</p>
	 */
	public static <T> T deserialize(Class<T> clazz,byte[] xml){
		//使用UTF-8字符集
		String xmlStr = null;
		try {
			// "UTF-8" is always supported by the JVM, so this catch cannot fire in practice; a
			// parse failure comes from the delegated call instead.
			xmlStr = new String(xml, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new TrustServiceException("不支持编码:" + "UTF-8");
		}
		T entity = null;
		entity = XmlUtilities.deserialize(clazz, xmlStr);
		return entity;
	}
	
	/**
	 * 字节流到Obj转换
	 * <p>返回转换好的对象</p>
	 */
	public static <T> T deserialize(Class<T> clazz,byte[] xml,String charsetName){
		String xmlStr = null;
		try {
			// An unknown charsetName throws UnsupportedEncodingException, which becomes a
			// TrustServiceException naming that charset; a null charsetName would throw
			// NullPointerException instead, outside this catch.
			xmlStr = new String(xml, charsetName);
		} catch (UnsupportedEncodingException e) {
			throw new TrustServiceException("不支持编码:" + charsetName);
		}
		T entity = null;
		entity = XmlUtilities.deserialize(clazz, xmlStr);
		return entity;
	}
	
	
}
