/*
 * Binds the same two inherited fields under a root element named signatureContent instead of
 * verifyresult.
 */
package com.brineza.middleware.toolkit.trustService.timestamp.support.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="signatureContent")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class TimestampVerifyResultNew extends TimestampVerifyResult{

}
