/*
 * Verifies a raw signature against a certificate's public key through the device interface,
 * running the open, login, verify and close sequence itself instead of going through CryptoUtil.
 * Only the PIN is read from CryptoUtil; the device number is fixed at 3, so an id set through
 * CryptoUtil.init is not followed.
 */
package com.brineza.middleware.toolkit.trustService.commons.util;

import com.brineza.bouncycastle.util.encoders.Base64;
import com.brineza.jseapi.JseException;
import com.brineza.jseapi.base.data.key.PublicKey;
import com.brineza.jseapi.device.BaseInterface;
import com.brineza.jseapi.device.InterProvider;
import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.security.cryptography.x509.X509Certificate;

@Deprecated 
public class PKIUtilities {
    
    public static boolean  verifySign(byte[] cert,byte[] data,byte[] signatureData) throws TrustServiceException, JseException{
        BaseInterface inter=null;
        try{
            //1.获取已安装dll的密码设备的对象
            inter=InterProvider.createInstanse();
            //2.初始化
            inter.initialize();
            //3.打开指定编号密码设备
            inter.openDevice(3);
            //4.输入密码
            inter.loginDevice(CryptoUtil.getDevicePin().getBytes() );
            //5.验证签名，证书可以是Base64编码或原始DER
            byte[] certdata = null;
            // The certificate may arrive as Base64 text or raw DER: decoding is tried first, and
            // any exception falls back to the original bytes.
            try {
                certdata=Base64.decode(cert);
            } catch (Exception e) {
                certdata=cert;
            }
            X509Certificate x509cert=new X509Certificate(certdata);
            boolean b = inter.verify(new PublicKey(x509cert.getPublicKeyInfo().getEncoded()), data, signatureData);
            return b;
        }
        catch(Exception ex){
            throw new TrustServiceException("验签失败，"+ex.getMessage(),ex);
        }
        finally{
            // Unlike CryptoUtil.closeInterface, errors from closeDevice or finaliz are not caught
            // here and leave the method as JseException.
            if (inter != null) {
                inter.closeDevice();
                inter.finaliz();
            }
        }
        
    }
    
    
    /**
     * Calls verifySign with nulls and prints any resulting exception.
     */
    public static void main(String[] args) {
        try {
            verifySign(null, null, null);
        } catch (TrustServiceException e) {
            e.printStackTrace();
        } catch (JseException e) {
            e.printStackTrace();
        }
    }
}
