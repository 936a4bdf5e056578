/*
 * JAXB binds the fields directly (FIELD access), so result, signature and error become child
 * elements of verifyidentityticketresp. verifyStatus and verifySignStatus are transient, so they
 * never appear in XML and keep their defaults 0 and -2 after unmarshalling until a caller sets
 * them.
 */
package com.brineza.middleware.toolkit.trustService.identity.support.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * 身份票据验证的第一层应答：result为verifyidentityticketresult的base64(客户端解码后替换为XML)
 */
@XmlRootElement(name = "verifyidentityticketresp")
@XmlAccessorType(XmlAccessType.FIELD)
public class VerifyMiddleResult
{
  /**
   * With FIELD access and no name given, the element names are the field names, so renaming a
   * field changes the XML it reads and writes.
   */
  @XmlElement
  private String result;
  @XmlElement
  private String signature;
  @XmlElement
  private String error;
  // 验证状态：0 成功，-1 失败
  @XmlTransient
  private int verifyStatus = 0;
  // 验签状态：0 成功，-1 失败，-2 未验签
  @XmlTransient
  private int verifySignStatus = -2;
  
  public String getResult()
  {
    return this.result;
  }
  
  public void setResult(String result)
  {
    this.result = result;
  }
  
  public String getSignature()
  {
    return this.signature;
  }
  
  public void setSignature(String signature)
  {
    this.signature = signature;
  }
  
  public String getError()
  {
    return this.error;
  }
  
  public void setError(String error)
  {
    this.error = error;
  }
  
  public int getVerifyStatus()
  {
    return this.verifyStatus;
  }
  
  public void setVerifyStatus(int verifyStatus)
  {
    this.verifyStatus = verifyStatus;
  }
  
  public int getVerifySignStatus()
  {
    return this.verifySignStatus;
  }
  
  public void setVerifySignStatus(int verifySignStatus)
  {
    this.verifySignStatus = verifySignStatus;
  }
  
  /**
   * Prints the transient status fields as well as the XML ones.
   */
  public String toString()
  {
    return "VerifyMiddleResult [result=" + this.result + ", signature=" + this.signature + ", error=" + this.error
        + ", verifyStatus=" + this.verifyStatus + ", verifySignStatus=" + this.verifySignStatus + "]";
  }
}
