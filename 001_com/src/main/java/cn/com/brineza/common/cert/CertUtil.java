/*
 * Parses X.509 certificates, from a file path or from a byte array, and returns the subject DN,
 * the serial number or the validity dates; getSubjectEntry then pulls one attribute out of a DN
 * string. Each reader builds its own X.509 CertificateFactory, parses one certificate and closes
 * the stream before reading fields, so no state is shared between calls. The path-based validity
 * reader loads the file into memory and hands the bytes to the array overload. main runs each
 * reader against one fixed file path and prints the results.
 */
package cn.com.brineza.common.cert;

import cn.com.brineza.common.array.ByteArrayUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;

/**
 * 证书工具
 *
 */
public class CertUtil {
	
	/**
	 * 解析证书的DN字段
	 * @param entryName		字段名，如CN、OID.2.5.4.45等
	 * @param subjectDN		客户DN，如CN=Test1,C=CN,L=BeiJing,O=Tast,O=Gov,S=Beijing
	 * @return	字段值，如果找不到，则返回空字符串
	 */
	public static String getSubjectEntry(String entryName,String subjectDN){
		// Appending "=" makes the match cover the whole attribute name, so "C" matches "C=CN" but
		// not "CN=Test1".
		entryName = entryName + "=";
		// Splits on every comma, so a value that itself contains a comma is cut at that comma.
		StringTokenizer st = new StringTokenizer(subjectDN,",");
		while(st.hasMoreTokens()){
			// trim drops the space that can follow each comma, as in "CN=Test1, C=CN".
			String stString = st.nextToken().trim();
			// Case-insensitive prefix test on the original token, so the value keeps its original
			// case: name "cn" with token "CN=Test1" returns "Test1".
			if(stString.regionMatches(true, 0, entryName, 0, entryName.length())){
				return stString.substring(entryName.length(), stString.length());
			}
			stString = stString.toLowerCase();
			if(stString.startsWith(entryName)){
				return stString.substring(entryName.length(), stString.length());
			}
			stString = stString.toUpperCase();
			if(stString.startsWith(entryName)){
				return stString.substring(entryName.length(), stString.length());
			}
		}
		// Returns an empty string rather than null when no token starts with the name.
		return "";
	}
	
	/**
	 * 从证书文件中读DN 
	 * @param filePath	证书文件路径
	 * @return	客户DN，如CN=Test1,C=CN,L=BeiJing,O=Tast,O=Gov,S=Beijing
	 * @throws Exception	
	 */
	public static String getCertDNFromFile(String filePath) throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		File certFile = new File(filePath);
		// Fails before opening anything if the path is missing or names a directory.
		if(!certFile.isFile() || !certFile.exists()){
			throw new Exception("待取DN的数字证书未找到.");
		}
		FileInputStream certFileIS = new FileInputStream(certFile);
		// Reads the first certificate in the stream; the JDK X.509 factory accepts DER or PEM
		// input.
		X509Certificate cert = (X509Certificate) cf.generateCertificate(certFileIS);
		certFileIS.close();
		return cert.getSubjectDN().toString();
	}
	
	/**
	 * 从证书获取DN
	 * @param certBytes	证书数据
	 * @return	客户DN
	 * @throws Exception
	 */
	public static String getCertDNFromFile(byte[] certBytes) throws Exception {
		 CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// A null array is rejected with a generic exception.
		if(certBytes == null){
			throw new Exception("参数不正确");
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(certBytes);
		X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);
		bais.close();
		return cert.getSubjectDN().toString();
	}
	
	/**
	 * 从证书中获取SN
	 * @param certBytes	证书数据
	 * @return	序列号
	 * @throws Exception
	 */
	public static BigInteger getCertSN(byte[] certBytes) throws Exception {
		 CertificateFactory cf = CertificateFactory.getInstance("X.509");
		 if(certBytes == null){
			 throw new Exception("参数不正确");
		 }
		 ByteArrayInputStream bais = new ByteArrayInputStream(certBytes);
		 X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);
		 bais.close();
		 BigInteger sn = cert.getSerialNumber();
		 return sn;
	}
	/**
	 * 从证书文件中读SN 
	 * @param certPath	证书文件路径
	 * @return	序列号
	 * @throws Exception	
	 */
	public static BigInteger getCertSN(String certPath) throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		File certFile = new File(certPath);
		if(!certFile.isFile() || !certFile.exists()){
			throw new Exception("待取SN的数字证书未找到.");
		}
		FileInputStream certFileIS = new FileInputStream(certFile);
		X509Certificate cert = (X509Certificate) cf.generateCertificate(certFileIS);
		certFileIS.close();
		BigInteger sn = cert.getSerialNumber();
		return sn;
	}
	
	/**
	 * 从证书文件中读证书有效期 
	 * @param certPath	证书文件路径
	 * @return	证书有效期 
	 * @throws Exception	
	 */
	public static CertValideDate getCertValideDate(String certPath) throws Exception {
		File certFile = new File(certPath);
		if(!certFile.isFile() || !certFile.exists()){
			throw new Exception("待取SN的数字证书未找到.");
		}
		FileInputStream certFileIS = new FileInputStream(certFile);
		// The buffer is sized by available() and filled by a single read call.
		byte[] certDatas = new byte[certFileIS.available()];
		certFileIS.read(certDatas);
		certFileIS.close();
		// Delegates, so certificate parsing for validity dates happens only in the byte-array
		// overload.
		CertValideDate certValideDate = getCertValideDate(certDatas);
		return certValideDate;
	}
	
	/**
	 * 从内存中读证书有效期
	 * @param certBytes	证书数据
	 * @return	证书有效期
	 * @throws Exception
	 */
	public static CertValideDate getCertValideDate(byte[] certBytes)throws Exception{
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		if(certBytes == null){
			throw new Exception("参数不正确");
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(certBytes);
		X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);
		bais.close();
		// Only the two validity bounds are copied out of the parsed certificate.
		CertValideDate certValideDate = new CertValideDate();
		certValideDate.setNotAfter(cert.getNotAfter());
		certValideDate.setNotBefore(cert.getNotBefore());
		return certValideDate;
	}
	
	public static void main(String[] args) {
		try {
			// Uses a fixed path; each call below opens and parses the same file again.
			String dn = getCertDNFromFile("c:/1.cer");
			System.out.println(dn);
			System.out.println("value=" + getSubjectEntry("cn", dn));
			System.out.println("value=" + getSubjectEntry("OID.2.5.4.45", dn));
			System.out.println("sn=" + getCertSN("c:/1.cer"));
			BigInteger sn = getCertSN("c:/1.cer");
			// toByteArray gives the minimal two's-complement form, so a serial number whose top
			// bit is set gains a leading zero byte.
			byte[] snBytes = sn.toByteArray();
			System.out.println(ByteArrayUtil.toHexString(snBytes));
			System.out.println("Not Before:"+getCertValideDate("c:/1.cer").getNotBefore());
			System.out.println("Not After:"+getCertValideDate("c:/1.cer").getNotAfter());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
