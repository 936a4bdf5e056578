/*
 * JAXB binding for a certverifyresp element with a single child, certverifyresult, exposed as a
 * plain string through getResult and setResult.
 */
package com.brineza.middleware.toolkit.trustService.identity.support.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "certverifyresp")
@XmlAccessorType(XmlAccessType.FIELD)
public class VerifyCertMiddleResult
{
  /**
   * Field access means the element name comes from this field, not from the getResult/setResult
   * pair.
   */
  @XmlElement
  private String certverifyresult;
  
  public String getResult()
  {
    return this.certverifyresult;
  }
  
  public void setResult(String result)
  {
    this.certverifyresult = result;
  }
  
  public String toString()
  {
    return "VerifyCertMiddleResult [certverifyresult=" + this.certverifyresult + "]";
  }
}
