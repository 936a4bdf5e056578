/*
 * Holds the details of one timestamp token. The constructor copies them out of a parsed
 * TimeStampToken, and setters allow any field to be replaced later. The constructor never sets
 * hashAlgorithmName, certificate, signedData or signature, so they stay null unless set by hand.
 * Serial numbers are kept as hex strings.
 */
package com.brineza.middleware.toolkit.trustService.timestamp.support.vo;

import com.brineza.bouncycastle.tsp.TimeStampToken;
import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

/**
 * 时间戳信息
 */
public class Timestamp {
	
	/**
	 * 此时间戳的唯一序列号
	 */
	private String SerialNumber;
	
	/**
	 * 哈希算法名称
	 */
	private String hashAlgorithmName;
	
	/**
	 * 哈希算法OID
	 */
	private String hashAlgorithmOid;
	
	/**
	 * 哈希值
	 */
	private byte[] hashedMessage;
	
	/**
	 * 签发时间
	 */
	private Date issueTime;
	
	/**
	 * 签发者序列号
	 */
	private String issuerSerialNumber;
	
	/**
	 * 签发者主题
	 */
	private String issuerSubject;
	
	/**
	 * 时间戳token
	 */
	private byte[] timestampToken;
	
	/**
	 * 数字证书
	 */
	private byte[] certificate;
	
	/**
	 * 签名值中的被签名部分
	 */
	private byte[] signedData;
	
	/**
	 * 签名值
	 */
	private byte[] signature;
	
	public Timestamp(final TimeStampToken timeStampToken){
		// BigInteger.toString(16) gives lowercase hex with no leading zeros, e.g. 255 becomes
		// "ff".
		this.SerialNumber = timeStampToken.getTimeStampInfo().getSerialNumber().toString(16);
		this.hashAlgorithmOid = timeStampToken.getTimeStampInfo().getMessageImprintAlgOID().getId();
		this.hashedMessage = timeStampToken.getTimeStampInfo().getMessageImprintDigest();
		this.issueTime = timeStampToken.getTimeStampInfo().getGenTime();
		// Serial number of the signer certificate named in the token's SignerInfo. It is not the
		// token's own serial number.
		this.issuerSerialNumber = timeStampToken.getSID().getSerialNumber().toString(16);
		// The TSA name in TSTInfo is optional, so issuerSubject is null when the token omits it.
		if(timeStampToken.getTimeStampInfo().getTsa() != null){
			this.issuerSubject = timeStampToken.getTimeStampInfo().getTsa().getName().toString();
		}else{
			this.issuerSubject = null;
		}
		
		try{
			// Keeps the complete DER encoding of the token, so it can later be sent to verify. An
			// IOException here is wrapped as an unchecked TrustServiceException.
			this.timestampToken = timeStampToken.getEncoded();
		}catch(IOException e){
			throw new TrustServiceException("timeStampToken 转化为 Timestamp 出错！", e);
		}
	}

	@Override
	public String toString() {
		// Byte arrays are printed element by element, so a full token makes a very long string.
		return "Timestamp [SerialNumber=" + SerialNumber + ", hashAlgorithmName=" + hashAlgorithmName
				+ ", hashAlgorithmOid=" + hashAlgorithmOid + ", hashedMessage=" + Arrays.toString(hashedMessage)
				+ ", issueTime=" + issueTime + ", issuerSerialNumber=" + issuerSerialNumber + ", issuerSubject="
				+ issuerSubject + ", timestampToken=" + Arrays.toString(timestampToken) + ", certificate="
				+ Arrays.toString(certificate) + ", signedData=" + Arrays.toString(signedData) + ", signature="
				+ Arrays.toString(signature) + "]";
	}
	
	public String getSerialNumber() {
		return SerialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		SerialNumber = serialNumber;
	}

	public String getHashAlgorithmName() {
		return hashAlgorithmName;
	}

	public void setHashAlgorithmName(String hashAlgorithmName) {
		this.hashAlgorithmName = hashAlgorithmName;
	}

	public String getHashAlgorithmOid() {
		return hashAlgorithmOid;
	}

	public void setHashAlgorithmOid(String hashAlgorithmOid) {
		this.hashAlgorithmOid = hashAlgorithmOid;
	}

	public byte[] getHashedMessage() {
		return hashedMessage;
	}

	public void setHashedMessage(byte[] hashedMessage) {
		this.hashedMessage = hashedMessage;
	}

	public Date getIssueTime() {
		return issueTime;
	}

	public void setIssueTime(Date issueTime) {
		this.issueTime = issueTime;
	}

	public String getIssuerSerialNumber() {
		return issuerSerialNumber;
	}

	public void setIssuerSerialNumber(String issuerSerialNumber) {
		this.issuerSerialNumber = issuerSerialNumber;
	}

	public String getIssuerSubject() {
		return issuerSubject;
	}

	public void setIssuerSubject(String issuerSubject) {
		this.issuerSubject = issuerSubject;
	}

	public byte[] getTimestampToken() {
		return timestampToken;
	}

	public void setTimestampToken(byte[] timestampToken) {
		this.timestampToken = timestampToken;
	}

	public byte[] getCertificate() {
		return certificate;
	}

	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}

	public byte[] getSignedData() {
		return signedData;
	}

	public void setSignedData(byte[] signedData) {
		this.signedData = signedData;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}
}
