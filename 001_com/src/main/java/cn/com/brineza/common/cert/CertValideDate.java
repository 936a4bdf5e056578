/*
 * Mutable holder of a certificate validity window; the Date objects are stored and returned as
 * they are, so changing one changes the holder.
 */
package cn.com.brineza.common.cert;

import java.util.Date;

/**
 * 证书有效期
 */
public class CertValideDate {

	private Date notBefore;

	private Date notAfter;

	public Date getNotBefore() {
		return notBefore;
	}

	public void setNotBefore(Date notBefore) {
		this.notBefore = notBefore;
	}

	public Date getNotAfter() {
		return notAfter;
	}

	public void setNotAfter(Date notAfter) {
		this.notAfter = notAfter;
	}
}
