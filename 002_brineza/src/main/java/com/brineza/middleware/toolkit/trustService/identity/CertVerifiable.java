package com.brineza.middleware.toolkit.trustService.identity;

import com.brineza.middleware.toolkit.trustService.identity.support.vo.VerifyIdentityCertResult;

/**
 * @ClassName: CertVerifiable
 * 证书验证
 */
public interface CertVerifiable {
    /**
     * @Title: verifyCert
     * 验证证书
     * @param @param cert DER编码的证书
     * @param @return
     * @return VerifyIdentityCertResult
     */
    public VerifyIdentityCertResult verifyCert(byte[] cert);
    /**
     * @Title: verifyCert
     * 验证证书
     * @param @param cert DER编码的证书
     * @param @param isVerifySignature 用户认证中心返回XML的验签
     * @param @return
     * @return VerifyIdentityCertResult
     */
    public VerifyIdentityCertResult verifyCert(byte[] cert,boolean isVerifySignature);
}
