/*
 * Binds a verifyidentityticketresult XML reply to Java objects with JAXB, including nested
 * userinfo, gatewayinfo, signature and asinfo parts. The parsing constructors turn bytes or a
 * string into text and hand it to transFromXml. That method deserializes a second instance through
 * XmlUtilities and copies fields into this one according to the result code. A code of 1 keeps
 * only the error text, and any other code keeps everything except the error. VerifyIdentity_doc
 * checks getResult before it reads getError or getUserinfo.
 */
package com.brineza.middleware.toolkit.trustService.identity.support.vo;

import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.commons.util.XmlUtilities;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "verifyidentityticketresult")
@XmlAccessorType(XmlAccessType.FIELD)
public class VerifyIdentityTicketResult
{
  /**
   * An attribute of the root element, copied only when the result code is not 1.
   */
  @XmlAttribute
  private String version;
  /**
   * Bound as an int, so an absent result element leaves 0. Both the parsing path and
   * VerifyIdentity_doc treat 0 as the non-error branch.
   */
  @XmlElement
  private int result;
  @XmlElement
  private String challenge;
  /**
   * Copied only when result is 1. For every other code it stays null after parsing, even if the
   * XML carries it.
   */
  @XmlElement
  private String error;
  @XmlElement
  private String time;
  /**
   * Set only when result is not 1, so for code 1 it stays null.
   */
  @XmlElement
  private VerifyIdentityTicketResult.Userinfo userinfo;
  @XmlElement
  private VerifyIdentityTicketResult.Gatewayinfo gatewayinfo;
  @XmlElement
  private VerifyIdentityTicketResult.Signature signature;
  @XmlElement
  private VerifyIdentityTicketResult.Asinfo asinfo;
  
  public String getVersion()
  {
    return this.version;
  }
  
  public void setVersion(String version)
  {
    this.version = version;
  }
  
  public int getResult()
  {
    return this.result;
  }
  
  public void setResult(int result)
  {
    this.result = result;
  }
  
  public String getError()
  {
    return this.error;
  }
  
  public void setError(String error)
  {
    this.error = error;
  }
  
  public String getTime()
  {
    return this.time;
  }
  
  public void setTime(String time)
  {
    this.time = time;
  }
  
  public VerifyIdentityTicketResult.Userinfo getUserinfo()
  {
    return this.userinfo;
  }
  
  public void setUserinfo(VerifyIdentityTicketResult.Userinfo userinfo)
  {
    this.userinfo = userinfo;
  }
  
  public VerifyIdentityTicketResult.Gatewayinfo getGatewayinfo()
  {
    return this.gatewayinfo;
  }
  
  public void setGatewayinfo(VerifyIdentityTicketResult.Gatewayinfo gatewayinfo)
  {
    this.gatewayinfo = gatewayinfo;
  }
  
  public VerifyIdentityTicketResult.Asinfo getAsinfo()
  {
    return this.asinfo;
  }
  
  public void setAsinfo(VerifyIdentityTicketResult.Asinfo asinfo)
  {
    this.asinfo = asinfo;
  }
  
  public VerifyIdentityTicketResult.Signature getSignature()
  {
    return this.signature;
  }
  
  public void setSignature(VerifyIdentityTicketResult.Signature signature)
  {
    this.signature = signature;
  }
  
  public String getChallenge()
  {
    return this.challenge;
  }
  
  public void setChallenge(String challenge)
  {
    this.challenge = challenge;
  }
  
  public VerifyIdentityTicketResult() {}
  
  /**
   * Reads the bytes as UTF-8. Since every JVM must support UTF-8, the first catch is not expected
   * to run.
   */
  public VerifyIdentityTicketResult(byte[] xml)
  {
    try
    {
      String xmlStr = new String(xml, "UTF-8");
      transFromXml(xmlStr);
    }
    catch (UnsupportedEncodingException e)
    {
      throw new TrustServiceException("不支持的编码+[UTF-8]");
    }
    catch (TrustServiceException e)
    {
      // Drops the detailed message from transFromXml, which embeds the raw XML, and throws a fixed
      // text without a cause.
      throw new TrustServiceException("verifyidentityticketresult序列化出错");
    }
  }
  
  /**
   * Uses the caller's charset name; an unsupported name surfaces as a TrustServiceException that
   * names it.
   */
  public VerifyIdentityTicketResult(byte[] xml, String encoding)
  {
    try
    {
      String xmlStr = new String(xml, encoding);
      transFromXml(xmlStr);
    }
    catch (UnsupportedEncodingException e)
    {
      throw new TrustServiceException("不支持的编码+[" + encoding + "]");
    }
    catch (TrustServiceException e)
    {
      throw new TrustServiceException("verifyidentityticketresult序列化出错");
    }
  }
  
  /**
   * For input that is already text, so there is no charset step.
   */
  public VerifyIdentityTicketResult(String xml)
  {
    try
    {
      transFromXml(xml);
    }
    catch (TrustServiceException e)
    {
      throw new TrustServiceException("verifyidentityticketresult序列化出错");
    }
  }
  
  /**
   * Wraps every exception, including the null check below for empty or malformed input, into one
   * carrying the original message and the whole XML string.
   */
  private void transFromXml(String xml)
  {
    try
    {
      VerifyIdentityTicketResult verifyIdentityTicketResult = 
        (VerifyIdentityTicketResult)XmlUtilities.deserialize(VerifyIdentityTicketResult.class, xml);
      if (verifyIdentityTicketResult == null) {
        throw new TrustServiceException("数据格式不正确或数据为空");
      }
      this.result = verifyIdentityTicketResult.getResult();
      // For example, result 1 copies only error. Result 0 or 2 copies signature, time,
      // gatewayinfo, userinfo, version, challenge and asinfo but leaves error null.
      if (getResult() == 1)
      {
        this.error = verifyIdentityTicketResult.getError();
      }
      else
      {
        this.signature = verifyIdentityTicketResult.getSignature();
        this.time = verifyIdentityTicketResult.getTime();
        this.gatewayinfo = verifyIdentityTicketResult.getGatewayinfo();
        this.userinfo = verifyIdentityTicketResult.getUserinfo();
        this.version = verifyIdentityTicketResult.getVersion();
        this.challenge = verifyIdentityTicketResult.getChallenge();
        this.asinfo = verifyIdentityTicketResult.getAsinfo();
      }
    }
    catch (Exception ex)
    {
      throw new TrustServiceException("序列化请求数据错误, " + ex.getMessage() + ", 数据内容为：" + xml, ex);
    }
  }
  
  /**
   * Nested parts print through their own toString, so userinfo, gatewayinfo and asinfo byte arrays
   * show as decimal lists.
   */
  public String toString()
  {
    return 
      "VerifyIdentityTicketResult [version=" + this.version + ", result=" + this.result + ", challenge=" + this.challenge + ", error=" + this.error + ", time=" + this.time + ", userinfo=" + this.userinfo + ", gatewayinfo=" + this.gatewayinfo + ", signature=" + this.signature + ", asinfo=" + this.asinfo + "]";
  }
  
  /**
   * Holds a name, an address and two byte-array fields; the byte arrays travel as Base64 text in
   * the XML.
   */
  @XmlRootElement(name = "asinfo")
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Asinfo
  {
    @XmlElement
    public String name;
    @XmlElement
    public byte[] cert;
    @XmlElement
    public String address;
    @XmlElement
    public byte[] certinfo;
    
    public String getName()
    {
      return this.name;
    }
    
    public void setName(String name)
    {
      this.name = name;
    }
    
    public byte[] getCert()
    {
      return this.cert;
    }
    
    public void setCert(byte[] cert)
    {
      this.cert = cert;
    }
    
    public String getAddress()
    {
      return this.address;
    }
    
    public void setAddress(String address)
    {
      this.address = address;
    }
    
    public byte[] getCertinfo()
    {
      return this.certinfo;
    }
    
    public void setCertinfo(byte[] certinfo)
    {
      this.certinfo = certinfo;
    }
    
    public String toString()
    {
      return 
        "Asinfo [name=" + this.name + ", cert=" + Arrays.toString(this.cert) + ", address=" + this.address + ", certinfo=" + Arrays.toString(this.certinfo) + "]";
    }
  }
  
  /**
   * Binds only two attributes of the signature element; any text content inside it is not mapped.
   */
  @XmlRootElement(name = "signature")
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Signature
  {
    @XmlAttribute
    public String oid;
    @XmlAttribute
    public String desc;
    
    public String getOid()
    {
      return this.oid;
    }
    
    public void setOid(String oid)
    {
      this.oid = oid;
    }
    
    public String getDesc()
    {
      return this.desc;
    }
    
    public void setDesc(String desc)
    {
      this.desc = desc;
    }
    
    public String toString()
    {
      return "Signature [oid=" + this.oid + ", desc=" + this.desc + "]";
    }
  }
  
  /**
   * Holds the user part of the reply. VerifyIdentity_doc uses rmsid as the login account and
   * rejects a reply without it.
   */
  @XmlRootElement(name = "userinfo")
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Userinfo
  {
    @XmlElement
    public String guid;
    @XmlElement
    public String rmsid;
    @XmlElement
    public String name;
    @XmlElement
    public byte[] cert;
    @XmlElement
    public String address;
    @XmlElement
    public String appaccount;
    @XmlElement
    public byte[] certinfo;
    
    public byte[] getCertinfo()
    {
      return this.certinfo;
    }
    
    public void setCertinfo(byte[] certinfo)
    {
      this.certinfo = certinfo;
    }
    
    public String getName()
    {
      return this.name;
    }
    
    public void setName(String name)
    {
      this.name = name;
    }
    
    public String getAddress()
    {
      return this.address;
    }
    
    public void setAddress(String address)
    {
      this.address = address;
    }
    
    public String getGuid()
    {
      return this.guid;
    }
    
    public void setGuid(String guid)
    {
      this.guid = guid;
    }
    
    public String getRmsid()
    {
      return this.rmsid;
    }
    
    public void setRmsid(String rmsid)
    {
      this.rmsid = rmsid;
    }
    
    public String getAppaccount()
    {
      return this.appaccount;
    }
    
    public void setAppaccount(String appaccount)
    {
      this.appaccount = appaccount;
    }
    
    public byte[] getCert()
    {
      return this.cert;
    }
    
    public void setCert(byte[] cert)
    {
      this.cert = cert;
    }
    
    /**
     * Arrays.toString prints each byte array as a bracketed decimal list, and a null array as the
     * text null.
     */
    public String toString()
    {
      return 
        "Userinfo [guid=" + this.guid + ", rmsid=" + this.rmsid + ", name=" + this.name + ", cert=" + Arrays.toString(this.cert) + ", address=" + this.address + ", appaccount=" + this.appaccount + ", certinfo=" + Arrays.toString(this.certinfo) + "]";
    }
  }
  
  /**
   * Has the same element layout as Asinfo (name, cert, address and certinfo), with the byte arrays
   * carried as Base64 text.
   */
  @XmlRootElement(name = "gatewayinfo")
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Gatewayinfo
  {
    @XmlElement
    public String name;
    @XmlElement
    public byte[] cert;
    @XmlElement
    public String address;
    @XmlElement
    public byte[] certinfo;
    
    public String getName()
    {
      return this.name;
    }
    
    public void setName(String name)
    {
      this.name = name;
    }
    
    public byte[] getCert()
    {
      return this.cert;
    }
    
    public void setCert(byte[] cert)
    {
      this.cert = cert;
    }
    
    public String getAddress()
    {
      return this.address;
    }
    
    public void setAddress(String address)
    {
      this.address = address;
    }
    
    public byte[] getCertinfo()
    {
      return this.certinfo;
    }
    
    public void setCertinfo(byte[] certinfo)
    {
      this.certinfo = certinfo;
    }
    
    public String toString()
    {
      return 
        "Gatewayinfo [name=" + this.name + ", cert=" + Arrays.toString(this.cert) + ", address=" + this.address + ", certinfo=" + Arrays.toString(this.certinfo) + "]";
    }
  }
}
