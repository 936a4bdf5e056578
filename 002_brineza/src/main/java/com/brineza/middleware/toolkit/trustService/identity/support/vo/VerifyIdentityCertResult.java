/*
 * Binds a certverifyresult XML document to Java objects with JAXB. Each parsing constructor turns
 * its input into a string and calls transFromXml. That method deserializes a second instance
 * through XmlUtilities and copies its version, resultinfo and signdata into this one. The
 * resultinfo element is held as raw text, and the nested ResultInfo type is filled only through
 * setResultVo. verifySignStatus and error are never read by the parsing path and keep their
 * initial values until set.
 */
package com.brineza.middleware.toolkit.trustService.identity.support.vo;

import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.commons.util.XmlUtilities;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "certverifyresult")
@XmlAccessorType(XmlAccessType.FIELD)
public class VerifyIdentityCertResult
{
  /**
   * Version is an attribute of the root element, not a child element.
   */
  @XmlAttribute
  private String version;
  @XmlElement(name = "resultinfo")
  private String resultinfo;
  /**
   * It has no annotation, but field access still maps it. transFromXml never copies it, so after
   * parsing it is null until setResultVo is called.
   */
  private VerifyIdentityCertResult.ResultInfo resultVo;
  /**
   * JAXB carries byte arrays as Base64 text in the element body.
   */
  @XmlElement
  private byte[] signdata;
  /**
   * Starts at -2 and changes only through setVerifySignStatus, because parsing leaves it alone.
   */
  private int verifySignStatus = -2;
  private String error = "";
  
  public String getVersion()
  {
    return this.version;
  }
  
  public void setVersion(String version)
  {
    this.version = version;
  }
  
  public VerifyIdentityCertResult.ResultInfo getResultVo()
  {
    return this.resultVo;
  }
  
  public void setResultVo(VerifyIdentityCertResult.ResultInfo resultVo)
  {
    this.resultVo = resultVo;
  }
  
  public String getResultinfo()
  {
    return this.resultinfo;
  }
  
  public void setResultinfo(String resultinfo)
  {
    this.resultinfo = resultinfo;
  }
  
  public byte[] getSigndata()
  {
    return this.signdata;
  }
  
  public void setSigndata(byte[] signdata)
  {
    this.signdata = signdata;
  }
  
  public int getVerifySignStatus()
  {
    return this.verifySignStatus;
  }
  
  public void setVerifySignStatus(int verifySignStatus)
  {
    this.verifySignStatus = verifySignStatus;
  }
  
  public String getError()
  {
    return this.error;
  }
  
  public void setError(String error)
  {
    this.error = error;
  }
  
  public VerifyIdentityCertResult() {}
  
  /**
   * Decodes the bytes as UTF-8, which every JVM must support, so the encoding catch is not
   * expected to run.
   */
  public VerifyIdentityCertResult(byte[] xml)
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
      // Replaces the detailed message from transFromXml, which includes the raw XML, with a fixed
      // text and no cause, so callers see only this generic error.
      throw new TrustServiceException("VerifyIdentityCertResult序列化出错");
    }
  }
  
  /**
   * Works like the UTF-8 constructor but uses the caller's charset name; an unknown name is
   * reported with that name in the message.
   */
  public VerifyIdentityCertResult(byte[] xml, String encoding)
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
      throw new TrustServiceException("VerifyIdentityCertResult序列化出错");
    }
  }
  
  public VerifyIdentityCertResult(String xml)
  {
    try
    {
      transFromXml(xml);
    }
    catch (TrustServiceException e)
    {
      throw new TrustServiceException("VerifyIdentityCertResult序列化出错");
    }
  }
  
  /**
   * Any failure inside, including the null that deserialize gives for empty or malformed input, is
   * rewrapped with the exception text and the full XML string.
   */
  private void transFromXml(String xml)
  {
    try
    {
      VerifyIdentityCertResult result = 
        (VerifyIdentityCertResult)XmlUtilities.deserialize(VerifyIdentityCertResult.class, xml);
      if (result == null) {
        throw new TrustServiceException("数据格式不正确或数据为空");
      }
      // Only these three fields are copied; everything else in the parsed copy is discarded.
      this.version = result.getVersion();
      this.resultinfo = result.getResultinfo();
      this.signdata = result.getSigndata();
    }
    catch (Exception ex)
    {
      throw new TrustServiceException("序列化请求数据错误, " + ex.getMessage() + ", 数据内容为：" + xml, ex);
    }
  }
  
  /**
   * The resultinfo label prints resultVo, not the raw resultinfo string, and signdata prints as an
   * array reference rather than its bytes.
   */
  public String toString()
  {
    return 
      "VerifyIdentityCertResult [version=" + this.version + ", verifySignStatus=" + this.verifySignStatus + ", resultinfo=" + this.resultVo + ", signdata=" + this.signdata + ", error=" + this.error + "]";
  }
  
  /**
   * Models the details of a resultinfo element; its byte-array fields travel as Base64 text.
   */
  @XmlRootElement(name = "resultinfo")
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class ResultInfo
  {
    @XmlAttribute
    private String version;
    @XmlElement
    public String result;
    @XmlElement
    public String resultdesc;
    @XmlElement
    public String requesttime;
    @XmlElement
    public String verifytime;
    @XmlElement
    public byte[] requestercert;
    @XmlElement
    public byte[] verifiercert;
    /**
     * The list is wrapped, so each entry is a cert child inside a single verifiercertchain
     * element.
     */
    @XmlElementWrapper(name = "verifiercertchain")
    @XmlElement(name = "cert")
    public List<byte[]> verifiercertchain;
    @XmlElement
    public String sigoid;
    
    /**
     * Starting with an empty list means getCerts on a new instance returns an empty list rather
     * than null.
     */
    public ResultInfo()
    {
      this.verifiercertchain = new ArrayList();
    }
    
    public String getVersion()
    {
      return this.version;
    }
    
    public void setVersion(String version)
    {
      this.version = version;
    }
    
    public String getResult()
    {
      return this.result;
    }
    
    public void setResult(String result)
    {
      this.result = result;
    }
    
    public String getResultdesc()
    {
      return this.resultdesc;
    }
    
    public void setResultdesc(String resultdesc)
    {
      this.resultdesc = resultdesc;
    }
    
    public String getRequesttime()
    {
      return this.requesttime;
    }
    
    public void setRequesttime(String requesttime)
    {
      this.requesttime = requesttime;
    }
    
    public String getVerifytime()
    {
      return this.verifytime;
    }
    
    public void setVerifytime(String verifytime)
    {
      this.verifytime = verifytime;
    }
    
    public byte[] getRequestercert()
    {
      return this.requestercert;
    }
    
    public void setRequestercert(byte[] requestercert)
    {
      this.requestercert = requestercert;
    }
    
    public byte[] getVerifiercert()
    {
      return this.verifiercert;
    }
    
    public void setVerifiercert(byte[] verifiercert)
    {
      this.verifiercert = verifiercert;
    }
    
    /**
     * Despite the name, it returns the verifiercertchain list itself, so changes made through it
     * affect this object.
     */
    public List<byte[]> getCerts()
    {
      return this.verifiercertchain;
    }
    
    public void setCerts(List<byte[]> verifiercertchain)
    {
      this.verifiercertchain = verifiercertchain;
    }
    
    public String getSigoid()
    {
      return this.sigoid;
    }
    
    public void setSigoid(String sigoid)
    {
      this.sigoid = sigoid;
    }
    
    /**
     * Byte arrays and the list of arrays print as object references, not their contents.
     */
    public String toString()
    {
      return 
        "ResultInfo [result=" + this.result + ", resultdesc=" + this.resultdesc + ", requesttime=" + this.requesttime + ", verifytime=" + this.verifytime + ", requestercert=" + this.requestercert + ", verifiercert=" + this.verifiercert + ", verifiercertchain=" + this.verifiercertchain + ", sigoid=" + this.sigoid + "]";
    }
  }
}
