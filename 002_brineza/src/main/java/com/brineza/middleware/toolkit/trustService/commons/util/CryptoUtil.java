/*
 * Wraps a hardware crypto device behind static helpers for signing, verification, PKCS#10 request
 * generation, digests and random numbers. There are two access paths. A BaseInterface is opened
 * through InterProvider and logged in with the PIN, and is used for raw signatures, verification,
 * digests, device randomness and public-key export. A WjbDevice is used for PKCS#7 and for signing
 * the XML request. Both paths read the shared static algorithm name, device id and PIN, which init
 * replaces for all later calls. Each device-backed operation opens its own handle and releases it
 * in a finally block, so no handle outlives a call.
 */
package com.brineza.middleware.toolkit.trustService.commons.util;

import com.brineza.bouncycastle.asn1.x500.X500Name;
import com.brineza.bouncycastle.openssl.MiscPEMGenerator;
import com.brineza.bouncycastle.pkcs.PKCS10CertificationRequest;
import com.brineza.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import com.brineza.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import com.brineza.bouncycastle.util.encoders.Base64;
import com.brineza.bouncycastle.util.io.pem.PemWriter;
import com.brineza.jseapi.JseException;
import com.brineza.jseapi.base.data.key.PublicKey;
import com.brineza.jseapi.device.BaseInterface;
import com.brineza.jseapi.device.InterProvider;
import com.brineza.middleware.toolkit.cryptography.cipher.signer.SimpleSigner;
import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.security.cryptography.PublicKeyFactory;
import com.brineza.security.cryptography.provider.BaseSigner;
import com.brineza.security.cryptography.provider.Device;
import com.brineza.security.cryptography.provider.wjb.WjbDevice;
import com.brineza.security.cryptography.x509.X509Certificate;
import com.brineza.security.exception.BrinezaCryptographyException;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CryptoUtil{
    
    /**
     * Device settings shared by every open call; init overwrites them, so calls made afterwards
     * use the new values process-wide.
     */
    private static String deviceAlgname="WjbEcc";
    private static int deviceId=3;
    private static String devicePin="11111111";
    /**
     * Message for the exception thrown when required input is empty.
     */
    private static String ERROR="参数为空，请检查";
    
    /**
     * Releases a Device if one was opened; a failure to free is printed and swallowed, so it
     * cannot replace the result or exception of the calling method.
     */
    private static void closeDevice(Device device){
        if (device != null) {
            try {
                device.free();
            } catch (BrinezaCryptographyException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Closes the device before finalizing the interface, reversing the open order; a JseException
     * is printed and not rethrown, and if closeDevice fails then finaliz is skipped.
     */
    private static void closeInterface(BaseInterface baseInterface){
        if (baseInterface != null) {
            try {
                baseInterface.closeDevice();
                baseInterface.finaliz();     
            } catch (JseException e) {
                e.printStackTrace();
            }
        }
    }

    private static Device openDevice(){
        try{
            // The second argument joins id and PIN with an ampersand, e.g. id 3 gives "3&"
            // followed by the PIN.
            Device device= new WjbDevice(deviceAlgname,String.format("%s&%s",deviceId,devicePin));
            return device;
        } catch (BrinezaCryptographyException e) {
            throw new TrustServiceException("初始化Device失败",e);
        }
    }
    
    /**
     * Steps run in this order: create, initialize, open the configured device id, then log in with
     * the PIN bytes; any JseException is wrapped in TrustServiceException.
     */
    private static BaseInterface openInterface(){
        try{
            BaseInterface inter=InterProvider.createInstanse();
            inter.initialize();
            inter.openDevice(deviceId);
            inter.loginDevice(devicePin.getBytes());
            return inter;
        } catch (JseException e) {
            throw new TrustServiceException("初始化BaseInterface失败",e);
        }
    }
    
    /**
     * Only a non-blank algname and pin are accepted; id is taken as given. On blank input the
     * inner exception is caught by the same catch block and rethrown wrapped in the general
     * initialization error.
     */
    public static void init(String algname,int id,String pin){
        try{
            if (!StringUtil.isNullOrBlank(algname) && !StringUtil.isNullOrBlank(pin)) {
                deviceAlgname=algname;
                deviceId=id;
                devicePin=pin;
                return;
            }      
            throw new TrustServiceException(ERROR);      
        }
        catch(Exception e){
            throw new TrustServiceException("初始化出错",e);
        }
    }
    
    /**
     * 设备口令（init设置）
     */
    public static String getDevicePin(){
        return devicePin;
    }
    
    /**
     * Verifies a raw signature using the public key from a DER certificate: the certificate's
     * public key info encoding is handed to the interface's verify. If any of the three arrays is
     * empty, the empty-parameter error is thrown instead of returning false.
     */
    public static boolean verifySignature(byte[] cert,byte[] data,byte[] signatureData){
        if (!ArrayUtil.isEmpty(cert)
                && !ArrayUtil.isEmpty(data)
                && !ArrayUtil.isEmpty(signatureData)) {
            BaseInterface inter=null;   
            try {
                inter = openInterface();
                X509Certificate x509cert=new X509Certificate(cert);
                boolean b=inter.verify(new PublicKey(x509cert.getPublicKeyInfo().getEncoded()), data, signatureData);
                return b;
            } catch (Exception ex) {
                throw new TrustServiceException("验签失败:"+ex.getMessage(),ex);
            }
            finally{
                closeInterface(inter);
            }
        }
        throw new TrustServiceException(ERROR);
    }
    
    /**
     * Verifies a PKCS#7 signature, supplying the single given certificate as the list BaseSigner
     * checks against; unlike verifySignature, cert is the last argument.
     */
    public static boolean VerifyPKCS7Signature(byte[] data,byte[] signatureData,byte[] cert ){
        if (!ArrayUtil.isEmpty(data)
                && !ArrayUtil.isEmpty(signatureData) 
                && !ArrayUtil.isEmpty(cert) ) {
            Device device=null;
            try {
                device=openDevice();
                List<X509Certificate> certs=new ArrayList<X509Certificate>();
                certs.add(new X509Certificate(cert));
                boolean result= new BaseSigner(device).VerifyPKCS7Signature(data, signatureData, certs);
                return result;
            } catch (Exception e) {
                throw new TrustServiceException("验签失败:"+e.getMessage(),e);
            }
            finally{
                closeDevice(device);
            }
        }
        throw new TrustServiceException(ERROR);
    }

    /**
     * Signs with whatever key the logged-in interface uses; this method selects no key or
     * certificate.
     */
    public static byte[] sign(byte[] data){
        if (!ArrayUtil.isEmpty(data)) {
            BaseInterface inter=null;
            try {
                inter=openInterface();     
                byte[] signatureData=inter.signature(data);
                return signatureData;
            } catch (Exception ex) {
                throw new TrustServiceException("签名失败:"+ex.getMessage(),ex);
            }
            finally{         
                closeInterface(inter);
            }    
        }
        throw new TrustServiceException(ERROR);
    }
    
    /**
     * Builds a PKCS#7 signature through BaseSigner on a fresh Device; the trailing null, flags and
     * 1 are passed through unchanged.
     */
    public static byte[] signPKCS7(byte[] data,byte[] cert){
        if (!ArrayUtil.isEmpty(data) 
                && !ArrayUtil.isEmpty(cert)) {
            Device device=null;
            try {
                device=openDevice();
                byte[] signatureData= new BaseSigner(device).genPKCS7Signature(data,cert, null, false, false, 1);
                return signatureData;
            } catch (Exception e) {
                throw new TrustServiceException("签名失败:"+e.getMessage(),e);
            }
            finally{
                closeDevice(device);
            }
        }
        throw new TrustServiceException(ERROR);
    }
    
    /**
     * Output encodings for genP10: raw DER bytes, PEM text bytes, or the signed XML envelope.
     */
    public static enum P10Format {
        der,pem,xml
    }
    
    
    public static enum CertUsage {
        /**
         * 签名证书
         */
        sign(0),
        /**
         * 加密证书
         */
        enc(1);
        
        /**
         * Passed to Device.generateSignature when the XML request is signed, selecting which
         * device private key signs it.
         */
        int code;
        
        private CertUsage(int code) {
            this.code=code;
        }
        public int getCode() {
            return code;
        }
    }
    


    /**
     * Produces DER, so the enc usage it passes has no effect; certUsage is only read on the XML
     * branch.
     */
    @Deprecated
    public static byte[] genP10(String subjectName){
        return genP10(subjectName, P10Format.der, CertUsage.enc);
    }
    
    /**
     * Builds the subject from an X.500 string, takes the public key exported from the device, and
     * signs the request with SimpleSigner before optionally converting the DER; a null format
     * falls through to DER.
     */
    public static byte[] genP10(String subjectName, P10Format p10Format, CertUsage certUsage){
        BaseInterface inter=null;
       try {
           inter = openInterface();   
           X500Name subject = new X500Name(subjectName);
           SimpleSigner s = new SimpleSigner();
           // The exportPubkey(1) data is turned into a public key object that the JCA builder
           // accepts.
           PKCS10CertificationRequestBuilder requestBuilder = new JcaPKCS10CertificationRequestBuilder(subject,PublicKeyFactory.CreatePublicKey(inter.exportPubkey(1).getData()));

           PKCS10CertificationRequest req1 = requestBuilder.build(s);
           byte[] p10=req1.getEncoded();

           if (p10Format!=null && p10Format != P10Format.der) {
               if (p10Format == P10Format.pem) {
                   p10 = convertDer2Pem(p10);
               } else if (p10Format == P10Format.xml) {
                   p10 = generateXmlCertRequest(p10,certUsage);
               }
           }
           return p10;
       } catch (Exception e) {
           throw new TrustServiceException("生成P10出错:"+e.getMessage(),e);
       }
       finally{
           closeInterface(inter);
       }  
    }
    
    /**
     * Re-parses the DER bytes as a PKCS#10 request and writes them through PemWriter; closing the
     * writer flushes the PEM text before it is read back, and the result is encoded with the
     * platform default charset.
     */
    private static  byte[] convertDer2Pem(byte[] data) throws IOException {
        
        PKCS10CertificationRequest p10request=new PKCS10CertificationRequest(data);
        
        StringWriter stringWriter = new StringWriter();  
        PemWriter pemWriter = new PemWriter(stringWriter);
        pemWriter.writeObject(new MiscPEMGenerator(p10request));
        pemWriter.close();
        stringWriter.close();
        String pem = stringWriter.toString();        
        return pem.getBytes();
    }
    
    
    /**
     * 生成xml格式的p10请求
     * @return
     * @throws Exception 
     */
    private static byte[] generateXmlCertRequest(byte[] p10, CertUsage certUsage) throws Exception {
        // The envelope is built in stages: head holds the device id and export time, and blocks
        // hold the Base64 request with empty public-key fields. The head and blocks text is signed
        // by the device before the sign element is added.
        Date now = new Date();
        String charset = "UTF-8"; 
        String keyType = "DZZWNW";
        String hashAlgOid = "1.2.156.197.1.1000.7";
        String signAlgOid =  "1.2.156.197.1.1000.11";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
        
        //封装xml文档
        StringBuffer start = new StringBuffer(
            "<?xml version=\"1.0\" encoding=\""+charset+"\"?><cr00903 xmlns=\"http://www.311pki.com/2015/01/311pkiSchema\">");
        StringBuffer headNode = new StringBuffer("");
        StringBuffer blockNode = new StringBuffer("");
        StringBuffer signNode = new StringBuffer("");
        StringBuffer end = new StringBuffer("</cr00903>");
        
        //构建工作站编号、时间信息
        headNode.append("<head>");
        headNode.append("<dev_id>").append(deviceId).append("</dev_id>");
        headNode.append("<export_date>").append(sdf.format(now)).append("</export_date>");
        headNode.append("</head>");
        //构建签名证书p10、保护类型
        blockNode.append("<blocks>");
        blockNode.append("<sign_cert_req_p10>").append(Base64.toBase64String(p10)).append("</sign_cert_req_p10>");
        blockNode.append("<sign_pubkey>");
        blockNode.append("<keyValue>").append("").append("</keyValue>");
        blockNode.append("<popInput>").append("").append("</popInput>");
        blockNode.append("<alg_hash>").append("").append("</alg_hash>");
        blockNode.append("<alg_sign>").append("").append("</alg_sign>");
        blockNode.append("<popValue>").append("").append("</popValue>");
        blockNode.append("</sign_pubkey>");
        blockNode.append("<key_type>").append(keyType).append("</key_type>");
        blockNode.append("<prtkey>").append("").append("</prtkey>");
        blockNode.append("</blocks>");
        // Appending blockNode mutates headNode, so headNode now holds both head and blocks; this
        // combined text is what gets signed, and the same buffer is later placed into the
        // document.
        String source = headNode.append(blockNode).toString();

        byte[] signatureByte = null;          
        Device device=null;
        try {
            // The source is signed as UTF-8 bytes; only UnsupportedEncodingException is caught,
            // which leaves signatureByte null, while other exceptions propagate to genP10 and are
            // wrapped there.
            device=openDevice();    
            //签名方式: 00-用签名私钥签名， 01-用加密私钥签名
            signatureByte = device.generateSignature(source.getBytes("utf-8"),certUsage.getCode());
        } catch (UnsupportedEncodingException e) {
        }
        finally{
            closeDevice(device);
        }       
        // A null result, from the caught encoding error or from the device, stops a request from
        // being returned without a signature.
        if (null == signatureByte) {
            throw new TrustServiceException("组装xml格式的p10请求失败！");
        }
        //进行base64转换
        String signatureValue = Base64.toBase64String(signatureByte);
        
        signNode.append("<sign>");
        // These OIDs are written as fixed text, not read from the device as getSignAlgOid does.
        signNode.append("<alg_hash>").append(hashAlgOid).append("</alg_hash>");
        signNode.append("<alg_sign>").append(signAlgOid).append("</alg_sign>");
        signNode.append("<signvalue>").append(signatureValue).append("</signvalue>");
        signNode.append("</sign>");
        
        // Final order is the declaration and root, head, blocks, sign, then the closing tag.
        start.append(headNode).append(signNode).append(end);
        return start.toString().getBytes();
    }
    
    
    /**
     * 获取签名算法的OID
     * @return
     */
    public static String getSignAlgOid(){
        // Asks the device for its signature algorithm id; any failure, including failing to open
        // the device, returns the fixed default OID instead of throwing.
        Device device=null;
        try {
            device=openDevice();
            return device.getSignAlgId();
        } catch (Exception e) {
            return "1.2.156.197.1.1000.11";
        }
        finally{
            closeDevice(device);
        } 
    }


    //----------------------------------随机数-------------------------------------------
    /**
     * 生成随机数,返回字符串形式
     * @return
     */
    public static  String generateRandom() {
        
        // Encodes 64 random bytes as Base64, giving 88 characters: 64 bytes make 22 four-character
        // groups, the last one padded.
        return  new String(Base64.encode(generateRandomBytes())) ;
    }
    
    /** 
     * 基于SecureRandom生成随机数
     * 
     */  
    public static byte[] generateRandomBytes(){
        // A new SecureRandom on each call; the length is fixed at 64 bytes.
        SecureRandom random = new SecureRandom();
        byte[] nonce = new byte[64];  
        random.nextBytes(nonce);
        return nonce;
    } 
    
    /**
     *   设备生成随机数
     * @param len
     * @return
     */
    public static byte[] generateRandomBytesFromDevice(int len){
        // Randomness comes from the device rather than SecureRandom, and len is passed straight to
        // genRandom; failures are wrapped with the same message text genP10 uses.
        BaseInterface inter=null;
        try {
            inter = openInterface();
            return inter.genRandom(len);
        } catch (Exception e) {
            throw new TrustServiceException("生成P10出错:"+e.getMessage(),e);
        }
        finally{
            closeInterface(inter);
        } 
    }
    
    
    
  //----------------------------------消息摘要-------------------------------------------
    public static byte[] digest(byte[] data){
        // Empty input is rejected before the device is opened, so no handle is created for it.
        if (ArrayUtil.isEmpty(data)){
            throw new TrustServiceException(ERROR);
        }
        BaseInterface inter=null;
        try {
            inter = openInterface();
            // The digest algorithm is whatever the interface applies; none is named here.
            byte[] digest = inter.digest(data); 
            return digest;
        } catch (Exception ex) {
            throw new TrustServiceException("计算摘要出错:"+ex.getMessage(),ex);
        }
        finally { 
            closeInterface(inter);
        }  
    }

    
}
