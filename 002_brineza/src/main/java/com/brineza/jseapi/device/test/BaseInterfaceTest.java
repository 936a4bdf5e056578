/*
 * Exercises a BaseInterface device binding by running one operation at a time and printing a
 * success or failure line for each. main runs only testOne, which opens a JnaImpl device, prints
 * error descriptions and closes it. The full sequence runs from testUI: it reads a device id from
 * standard input, opens the device, logs in and calls test. Most check routines catch their own
 * exceptions and print an upper-cased message, so one failing operation usually does not stop the
 * next. Multi-part operations are checked by cutting a zero-filled buffer into 16-byte pieces for
 * Init/Update/Final calls and comparing the result, via equals and append, with the single-call
 * result.
 */
package com.brineza.jseapi.device.test;

import com.brineza.bouncycastle.util.encoders.DecoderException;
import com.brineza.bouncycastle.util.encoders.Base64;
import com.brineza.jseapi.JseException;
import com.brineza.jseapi.base.data.DateRegion;
import com.brineza.jseapi.base.data.EventType;
import com.brineza.jseapi.base.data.ExchKeyParam;
import com.brineza.jseapi.base.data.Slotinfo;
import com.brineza.jseapi.base.data.SymContext;
import com.brineza.jseapi.base.data.key.HmacKey;
import com.brineza.jseapi.base.data.key.Key;
import com.brineza.jseapi.base.data.key.KeyPair;
import com.brineza.jseapi.base.data.key.PublicKey;
import com.brineza.jseapi.base.data.key.SymKey;
import com.brineza.jseapi.base.data.ptr.Context;
import com.brineza.jseapi.base.data.ptr.KeyHandle;
import com.brineza.jseapi.base.data.ptr.Pointer;
import com.brineza.jseapi.base.data.x509.CRL;
import com.brineza.jseapi.base.data.x509.Cert;
import com.brineza.jseapi.base.data.x509.Chain;
import com.brineza.jseapi.base.data.x509.X509Name;
import com.brineza.jseapi.device.BaseImpl;
import com.brineza.jseapi.device.BaseInterface;
import com.brineza.jseapi.device.InterProvider;
import com.brineza.jseapi.device.JnaImpl;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;

/**
 * Holds only static routines; no instance state is shared between them, and every device object is
 * passed in as a BaseInterface argument.
 */
public class BaseInterfaceTest
{
    public static void main(String[] args) throws Exception
    {
        testOne();
    }

    /**
     * The device lifecycle order used throughout: initialize, openDevice, then the operations,
     * then closeDevice before finaliz. Teardown runs in reverse of setup.
     */
    private static void testOne() throws Exception {
        BaseInterface inter = new JnaImpl();
        inter.initialize();
        inter.openDevice(105);
        getErrorInfo(inter);
        inter.closeDevice();
        inter.finaliz();
    }

    /**
     * Reads a device id from the console and runs the whole suite against it, then calls itself
     * again for the next id; entering "q" in any letter case closes the reader and ends the loop.
     */
    private static void testUI() throws Exception
    {
        System.out.println("input the device id :");
        BufferedReader read = new BufferedReader(new InputStreamReader(System.in));
        String line = read.readLine();
        // The input is lower-cased before the comparison, so both "q" and "Q" stop the loop.
        if (line.toLowerCase().equals("q")) {
            read.close();
            return;
        }
        int dev = 0;
        try {
            dev = Integer.parseInt(line);
        } catch (Exception e)
        {
            System.out.println("输入非法命令字符");
            testUI();
        }
        
        final int devId = dev;
        // The instance comes from InterProvider here, not from a direct JnaImpl construction as in
        // testOne.
        BaseInterface inter = InterProvider.createInstanse();
        inter.initialize();
        inter.openDevice(devId);
        // The suite runs only after logging in with the fixed eight-digit PIN that the other login
        // calls in this class also use.
        inter.loginDevice("11111111".getBytes());
        test(inter);
        inter.closeDevice();
        inter.finaliz();
        System.out.println("测试完成");
        testUI();
    }

    /**
     * Runs the checks in a fixed order against one opened, logged-in device. exchKey builds two
     * more instances and opens them on the same device id. slot runs last because it closes and
     * reopens the device and then blocks on device events. base64 is not wrapped in its own try,
     * so an exception from it leaves test and skips every later check.
     */
    public static void test(BaseInterface inter)
            throws JseException, IOException
    {
        base64(inter);
        testRandom(inter);
        getKeyHanlde(inter);
        genSymKey(inter);    
        signVerify(inter);
        asymEncDec(inter);
        symEncDec(inter);
        hash(inter);
        hmac(inter);
        genHmackey(inter);
        exchKey(InterProvider.createInstanse(),InterProvider.createInstanse(),inter);
        verifyCert(inter);
        KeyHandleOper(inter);
        parseCert(inter);
        UKOper(inter);
        formatTransform(inter);
        getErrorInfo(inter);
        slot(inter);
    }

    /**
     * 设备是否在线
     * 
     * @param inter
     * @throws JseException
     */
    private static void devIsConnected(BaseInterface inter)
            throws JseException
    {
        try
        {
            // Asks whether device 3 is present; the boolean is printed as returned, and any
            // exception is printed instead of propagating.
            boolean rst = inter.isDevIn(3);
            System.out.println("devIsConnected successed:"+rst);
        } catch (Exception e)
        {
            System.out.println(("devIsConnected : " + e.getMessage()).toUpperCase());
        }
    }

    /**
     * Closes and reopens the current device, enumerates its slots, logs into the first slot, then
     * blocks twice: first until that slot goes offline, then until any new slot comes online.
     */
    private static void slot(BaseInterface inter) throws JseException
    {
        try
        {
            // 2、枚举设备
            int id = ( (BaseImpl) inter).getDevId();
            inter.closeDevice();
            inter.openDevice(id);
            Slotinfo[] slots = inter.enumDevice();
            // An empty array only prints a message; the slots[0] access at login then throws, and
            // the catch at the end of the method prints it.
            if (slots.length>0){
                System.out.println("slots[0] name:"+slots[0].getName());
                System.out.println("slots[0] serialName:"+slots[0].getSerialName());
                System.out.println("slots[0] signCertDN:"+slots[0].getSigncertDn());
                System.out.println("slots[0] signCertSN:"+slots[0].getSigncertSn());
                System.out.println("slots[0] slotId:"+slots[0].getSlotId());
            }else
                System.out.println("enumDevice failed");

            // 3、第一个登录
            inter.loginDevice(slots[0], "11111111".getBytes());
            System.out.println("slot login success");

            // 线程会卡在当前这句话，直到slots[0]下线（通过主动拔卡，或者挑用closeDev切断设备链接）
            System.out.println("wait for slot off line: serialnum:"
                    + slots[0].getSerialName());
            // Blocks the calling thread until the off-line event for slots[0] arrives.
            inter.waitDeviceEvent(slots[0], EventType.OFF_LINE);
            System.out.println("wait for slot off line sucess!");

            // 线程会卡在当前这厂商，直到有新设备进入设备列表
            System.out.println("wait for slot on line: ");
            // A fresh Slotinfo is passed in, and its serial name is read after the on-line wait
            // returns.
            Slotinfo s = new Slotinfo();
            inter.waitDeviceEvent(s, EventType.ON_LINE);
            System.out.println("wait for slot on line: serialnum:"
                    + s.getSerialName());

        } catch (Exception e)
        {
            System.out.println(("slot : " + e.getMessage()).toUpperCase());
        }

    }

    /**
     * Changes the PIN from 11111111 to 22222222. Every other login in this class uses 11111111.
     * Only JseException is caught here.
     */
    private static void modifyPin(BaseInterface inter) throws JseException
    {
        try
        {
            inter.modifyPin("11111111".getBytes(), "22222222".getBytes());
        } catch (JseException e)
        {
            System.out.println(("modifyPin:" + e.getMessage()).toUpperCase());
        }
    }

    /**
     * Requests 123 random bytes. Both a null result and an exception are reported as failure.
     */
    private static void testRandom(BaseInterface inter) throws JseException
    {
        
        try
        {
            byte[] rand = inter.genRandom(123);
            if (rand == null)
                System.out.println("genRandom failed".toUpperCase());
            else
                System.out.println("genRandom successed");
        } catch (Exception e)
        {
            System.out.println("genRandom failed "+e.getMessage());
        }
        
    }

    /**
     * Generates a key of type 1 with Key.NULL as the protecting key. It returns the key data,
     * which may be null, or returns null if an exception occurred.
     */
    private static byte[] genSymKey(BaseInterface inter) throws JseException
    {
        try
        {
            Key key = inter.genKey_withType(1, Key.NULL);
            if (key.getData() == null)
                System.out.println("genSymKey failed");
            else
                System.out.println("genSymKey successed");
            return key.getData();   
        } catch (Exception e)
        {
            System.out.println(("genSymKey failed "+e.getMessage()).toUpperCase());
            return null;
        }
        
    }

    /**
     * Exports public key 0 and passes it to genAsymKey with both integer arguments set to 2; a
     * null pair counts as failure.
     */
    private static void genAsymkey(BaseInterface inter) throws JseException
    {
        try
        {
            PublicKey pk = inter.exportPubkey(0);
            KeyPair pair = inter.genAsymKey(2, 2, pk);
            if ( pair == null)
                System.out.println("产生非对称密钥对失败！");
            else
                System.out.println("产生非对称密钥对成功！");
        } catch (Exception e)
        {
            System.out.println(("genAsymkey :" + e.getMessage()).toUpperCase());
        }
    }

    /**
     * Checks that an HMAC computed through an imported key handle matches one computed from the
     * raw key bytes, over 122 zero bytes.
     */
    private static void genHmackey(BaseInterface inter) throws JseException
    {
        try
        {
            byte[] data = new byte[122];
            PublicKey pk = inter.exportPubkey(0);
            // The key is generated under exported public key 0, so k.getData() holds whatever form
            // genKey_withType returns for that protecting key.
            Key k = inter.genKey_withType(1, pk);
            int isCipher = 1;
            // Device 3 takes isCipher 0; every other device takes 1. The same flag is used for the
            // import and for the raw-key HMAC below.
            if ((((BaseImpl)inter).getDevId()) == 3)
            {
                isCipher = 0;
            }
            KeyHandle handle = inter.importHMACKey(isCipher, new HmacKey(k.getData()));
            // Key type 2 selects the handle-based path. The handle is freed right after this call,
            // before the second HMAC is computed from the raw bytes.
            byte[] hmacRst = inter.hmacWithKeyType(2, new HmacKey(handle), data);
            inter.freeKeyHandle(0, handle);
            byte[] hmacRst1 = inter.hmacWithKeyType(isCipher, new HmacKey(k.getData()),
                    data);
            if(equals(hmacRst,hmacRst1))
                System.out.println("genHmacKey 计算成功 ");
            else
                System.out.println("genHmacKey 计算失败");
          
        } catch (Exception e)
        {
            System.out.println(("genHmacKey:" + e.getMessage()).toUpperCase());
        }
    }

    /**
     * Obtains key handle 16 and releases it with freeKeyHandle(0, ...). Any exception is reported
     * as a combined get/free failure.
     */
    private static void getKeyHanlde(BaseInterface inter)throws JseException
    {
        try
        {
            KeyHandle handle = inter.getKeyHandle(16);
            inter.freeKeyHandle(0, handle);
            
            if (handle == null)
                System.out.println("获取密钥句柄失败");
            else
                System.out.println("获取密钥句柄成功");
        } catch (Exception e)
        {
            System.out.println("keyHandle 获取释放失败".toUpperCase());
        }
    }

    /**
     * Looks up and prints the descriptions of three error codes. Any exception from the lookups is
     * printed instead.
     */
    private static void getErrorInfo(BaseInterface inter)
            throws JseException
    {
        try
        {
            String errorInfo = inter.getErrorDesc(11374);
            System.out.println("11372:" + inter.getErrorDesc(8));
            System.out.println("11374:" + errorInfo);
            System.out.println("109999:" + inter.getErrorDesc(109999));
        } catch (Exception e)
        {
            System.out.println(("getErrorInfo:"+e.getMessage()).toUpperCase());
        }
    }

    /**
     * Runs four independent sign/verify cases, each with its own try. Only JseException is caught,
     * so any other exception leaves the method.
     */
    private static void signVerify(BaseInterface inter)
            throws JseException
    {
        byte[] sign = null;
        boolean verifyRet = false;

        try
        {
            // Signs 159 zero bytes with key type 0 and verifies against exported public key 0;
            // only a true result prints.
            sign = inter.signature_withKeyType(0, new byte[159]);
            verifyRet = inter.verify(inter.exportPubkey(0), new byte[159], sign);
            if (verifyRet)
                System.out.println("signature_withKeyType KEY_USAGE_SIGN success : " 
                                     + verifyRet);
            
        } catch (JseException e)
        {
            System.out.println("signature_withKeyType KEY_USAGE_SIGN failed".toUpperCase());
        }
        try
        {
            // Repeats the check with key type 1 and public key 1. If this block throws, sign still
            // holds the signature from the first block.
            sign = inter.signature_withKeyType(1, new byte[123]);
            verifyRet = inter.verify(inter.exportPubkey(1), new byte[123], sign);
            if (verifyRet)
                System.out.println("signature_withKeyType is "
                        + verifyRet + "");
            
           
        } catch (JseException e)
        {
            System.out.println("signature_withKeyType KEY_USAGE_ENC failed".toUpperCase());
        }
        // Negative case: verifies the stored signature against 111 bytes instead of the signed
        // data. A true result is the test failure, and a JseException counts as success.
        try{
            verifyRet = inter.verify(inter.exportPubkey(1), new byte[111], sign);
            if (verifyRet)
                System.out.println(("verify exception(srcdata error) test failed : " + verifyRet).toUpperCase());
        }catch(JseException e){
            System.out.println("signVerify exception(srcdata error) successed");
        }
        // Negative case: uses public key 0 against the signature made in the second block, so the
        // key does not match.
        try{
            verifyRet = inter.verify(inter.exportPubkey(0), new byte[123], sign);
            if (verifyRet)
                System.out.println(("verify exception(publicKey error) test failed : " + verifyRet).toUpperCase());
        }catch(JseException e){
            System.out.println("signVerify exception(publicKey error) successed");
        }
    }

    /**
     * Round-trips 2048 zero bytes through public-key encryption and plain asymDecrypt, then 123
     * zero bytes through asymDecrypt_withKeyType(0, ...). Both use exported public key 0 and sit
     * in separate tries.
     */
    private static void asymEncDec(BaseInterface inter)
            throws JseException
    {
        try
        {
            PublicKey pk = inter.exportPubkey(0);
            byte[] encedData = inter.asymEncrypt(pk, new byte[2048]);
            byte[] srcData = inter.asymDecrypt(encedData);
            if ( equals(srcData, (new byte[2048])))
                System.out.println("asymDecrypt successed");
            else
                System.out.println("asymDecrypt failed");
        } catch (Exception e)
        {
            System.out.println(("asymEncDec exception:" + e.getMessage()).toUpperCase());
        }
        
        try
        {
            PublicKey signPKey = inter.exportPubkey(0);
            byte[] encedData1 = inter.asymEncrypt(signPKey, new byte[123]);
            byte[] srcData1 = inter.asymDecrypt_withKeyType(0, encedData1);
            if (equals(srcData1, ( new byte[123])))
                System.out.println("asymDecrypt_withKeyType successed");
            else
                System.out.println("asymDecrypt_withKeyType failed");
        } catch (Exception e)
        {
            System.out.println(("asymEncDecWithKeyType exception:" + e.getMessage()).toUpperCase());
        }

    }

    /**
     * Tests symmetric encryption, first in one call and then in three stages with
     * Init/Update/Final.
     */
    private static void symEncDec(BaseInterface inter)
            throws JseException
    {
        try
        {
            // discrete encryption and decryption
            SymKey wKey = (SymKey) inter.genKey();
            byte[] symEncedData = inter.symEncrypt(wKey, new byte[123]);
            byte[] decedData = inter.symDecrypt(wKey, symEncedData);
            if ( equals(decedData, ( new byte[123])))
                System.out.println("symEncDec successed");
            else
                System.out.println("symEncDec failed");

            // three segment encryption and decryption
            // trans key
            SymKey transKey = inter.tranKey(inter.exportPubkey(1), wKey);
            byte[] src = new byte[123];
            int seperLen = 16;
            // Worked split for 123 bytes: arrays = 123/16 = 7 full pieces (112 bytes) go to
            // Update, and lastLen = 123 - 112 = 11 bytes go to Final.
            int arrays = src.length / seperLen;
            int lastLen = src.length - (arrays * seperLen);
            byte[] encData = new byte[0];
            SymContext context = inter.symEncryptInit(transKey);
            byte[] temp;
            byte[] tempEncedData;
            for (int i = 0; i < arrays; i++ )
            {
                temp = new byte[seperLen];
                System.arraycopy(src, i * seperLen, temp, 0, seperLen);
                tempEncedData = inter.symEncryptUpate(context, temp);
                encData = append(encData, tempEncedData);
            }
            temp = new byte[lastLen];
            // The source offset src.length - lastLen is the position just after the last full
            // piece, so Final receives the remaining bytes.
            System.arraycopy(src, (src.length - temp.length), temp, 0,
                    temp.length);
            byte[] finalEncedData = inter.symEncryptFinal(context, temp);
            encData = append(encData, finalEncedData);
            context = inter.symDecyrptInit(transKey);
            // Decryption treats the ciphertext as whole 16-byte blocks. It sends arrays - 1 blocks
            // to Update and the final 16 bytes to Final. For example, 128 bytes of ciphertext give
            // 7 Update calls and one 16-byte Final.
            arrays = encData.length / seperLen;
            lastLen = seperLen;
            byte[] decData = new byte[0];
            for (int i = 0; i < arrays - 1; i++ )
            {
                temp = new byte[seperLen];
                System.arraycopy(encData, i * seperLen, temp, 0, seperLen);
                byte[] tempDecedData = inter.symDecryptUpate(context, temp);
                decData = append(decData, tempDecedData);
            }
            temp = new byte[lastLen];
            System.arraycopy(encData, (encData.length - temp.length), temp, 0,
                    temp.length);
            byte[] finalDecdData = inter.symDecryptFinal(context, temp);
            decData = append(decData, finalDecdData);
            if ( equals(decData, (new byte[123])))
                System.out.println("symEncDec 3segment successed");
            else
                System.out.println("symEncDec 3segment failed");

        } catch (Exception e)
        {
            System.out.println(("symEncDec exception:" + e.getMessage()).toUpperCase());
        }
    }

    /**
     * Builds a subject name, exports public key 0, reads the device code format and requests a
     * PKCS#10 request. No exception is caught here.
     */
    private static void genP10(BaseInterface inter)
            throws JseException
    {
        X509Name name = new X509Name();
        name._C = "中华人民共和国";
        name._CN = "xxxx";
        name._ST = "四川省";
        name._L = "成都市";
        name._O = "30所";
        name._OU = "1部";
        PublicKey pk = inter.exportPubkey(0);
        int codeFormat = inter.getCodeFormat();
        byte[] p10 = inter.genP10(name, pk, codeFormat, 1, 1);
        System.out.println(new String(p10));

        if ( p10 != null)
            System.out.println("genP10 successed");
        else
            System.out.println("genP10 failed".toUpperCase());
    }

    /**
     * Checks that a 1025-byte digest fed in pieces matches the one-call digest. src and the
     * one-shot input are separate arrays, but both are all zeros.
     */
    private static void hash(BaseInterface inter)
            throws JseException
    {
        try
        {
            // three segment digest
            byte[] src = new byte[1025];
            byte[] hash = inter.digest(new byte[1025]);        
            int seperLen = 16;
            // Worked split: 1025/16 = 64 pieces of 16 bytes (1024 bytes) go to digestUpdate, and
            // the remaining 1 byte goes to digestFinal.
            int arrays = src.length / seperLen;
            int lastLen = src.length - (arrays * seperLen);
            byte[] decData = new byte[0];
            
            Context context = inter.digestInit();
            byte[] temp;
            for (int i = 0; i < arrays; i++ )
            {
                temp = new byte[seperLen];
                System.arraycopy(src, i * seperLen, temp, 0, seperLen);
                inter.digestUpdate(context, temp);
            }
            temp = new byte[lastLen];
            System.arraycopy(src, (src.length - temp.length), temp, 0,
                    temp.length);
            byte[] finalHashData = inter.digestFinal(context, temp);
            if ( equals(finalHashData, hash))
                System.out.println("hash successed");
            else
                System.out.println("hash failed".toUpperCase());
        } catch (Exception e)
        {
            System.out.println(("hash:" + e.getMessage()).toUpperCase());
        }

    }

    /**
     * Checks that a multi-part HMAC equals the one-call hmac over 123 zero bytes. The key choice
     * depends on the device id read through the BaseImpl cast.
     */
    private static void hmac(BaseInterface inter1)
            throws JseException
    {
        try
        {
            BaseImpl inter = (BaseImpl) inter1;
            byte[] src = new byte[123];
            int isCipher = 1;
            HmacKey macKey = null;
            // Device 3 uses a 64-byte zero key with isCipher 0; other devices use key bytes
            // generated under public key 0 with isCipher 1.
            if ( inter.getDevId() == 3)
            {
                macKey = new HmacKey(new byte[64]);
                isCipher = 0;
            } else
            {
                PublicKey pk = inter.exportPubkey(0);
                macKey = new HmacKey(inter.genKey_withType(1, pk).getData());
            }

            // The handle round trip (import, HMAC by handle, free) only has to complete without an
            // exception; its HMAC value is not kept.
            KeyHandle handle = inter.importHMACKey(isCipher, macKey);
            inter.hmacWithKeyType(2, new HmacKey(handle), src);
            inter.freeKeyHandle(0, handle);
            byte[] hmac = inter.hmac(macKey, src);
            // three segment mac
            int seperLen = 16;
            // Same split as the other staged tests: 123 bytes give 7 Update pieces of 16 and an
            // 11-byte Final.
            int arrays = src.length / seperLen;
            int lastLen = src.length - (arrays * seperLen);
            Context context = inter.hmacInit(macKey);
            byte[] temp;
            for (int i = 0; i < arrays; i++ )
            {
                temp = new byte[seperLen];
                System.arraycopy(src, i * seperLen, temp, 0, seperLen);
                inter.hmacUpdate(context, temp);
            }
            temp = new byte[lastLen];
            System.arraycopy(src, (src.length - temp.length), temp, 0,
                    temp.length);
            byte[] finalMacData = inter.hmacFinal(context, temp);
            if ( equals(finalMacData, hmac))
                System.out.println("hmac successed");
            else
                System.out.println("hmac failed".toUpperCase());
        } catch (Exception e)
        {
            System.out.println(("hamc exception:" + e.getMessage()).toUpperCase());
        }

    }

    /**
     * Loads a certificate, a chain and a CRL from relative paths with backslash separators, then
     * verifies the certificate twice: once plainly and once against the current time. Any
     * exception prints the failure line.
     */
    private static void verifyCert(BaseInterface inter) throws JseException, IOException
    {

        try
        {
            Cert cert = new Cert(fileRead(".\\test\\Cert.cer"));
            Chain chain = new Chain(fileRead(".\\jseapi\\test\\chain"));
            CRL crl = new CRL(fileRead(".\\test\\crl.crl"));
            inter.verifyCert(cert, chain, crl);
            inter.verifyCertEx(cert, chain, crl, new Date());
            System.out.println("sucessed");
        } catch (Exception e)
        {
            System.out.println(("failed : "+e.getMessage()).toUpperCase());
        }
       
    }

    /**
     * Simulates key agreement between two sessions opened on the same device id as temp. It checks
     * that both sides derive matching keys, first through HMAC and then through symmetric
     * encryption.
     */
    private static void exchKey(BaseInterface localInter, BaseInterface peerInter, BaseInterface temp)
            throws JseException
    {
        // 使用两个设备模拟密钥交换
        byte localId[] = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa".getBytes();
        // Each side has a 32-byte identifier. The local side passes its own id first, and the peer
        // side passes the two ids the other way round.
        byte peerId[] = "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb".getBytes();

        ExchKeyParam local = null;
        ExchKeyParam peer = null;
        Pointer keyLocal = null;
        Pointer keyPeer = null;
        Pointer keyLocal_sym = null;
        Pointer keyPeer_sym = null;

        try
        {
            // A failure in this setup is only printed, so the later steps still run and report
            // their own exceptions.
            localInter.initialize();
            localInter.openDevice( ((BaseImpl) temp).getDevId());
            localInter.loginDevice("11111111".getBytes());
            peerInter.initialize();
            peerInter.openDevice( ((BaseImpl) temp).getDevId());
            peerInter.loginDevice("11111111".getBytes());
        } catch (Exception e) {
            System.out.println(("KAA_GenTmpKeyPair Exception ："+e.getMessage()).toUpperCase());
        }

        int keyUsage = 1;
        try {
            // Both sides create temporary key parameters with key usage 1. Each is then handed to
            // the other side's exchange call.
            local = localInter.KAA_GenTmpKeyPair(keyUsage);
            peer = peerInter.KAA_GenTmpKeyPair(keyUsage);
            System.out.println("KAA_GenTmpKeyPair success ：");
        } catch (Exception e) {
            System.out.println(("KAA_GenTmpKeyPair Exception ："+e.getMessage()).toUpperCase());
        }

        try {
            // ----Local -- HASH,acceptMode = 1-----------
            keyLocal = localInter.KAAExchangeKey(1, 0, keyUsage, local, localId, peer, peerId);
            // ------Peer---HASH,acceptMode=2-----------
            keyPeer = peerInter.KAAExchangeKey(2, 0, keyUsage, peer, peerId, local, localId);
            byte[] hmacLocal = localInter.hmacWithKeyType(2, new HmacKey( (KeyHandle) keyLocal),
                    new byte[2048]);
            byte[] hmacPeer = peerInter.hmacWithKeyType(2, new HmacKey( (KeyHandle) keyPeer),
                    new byte[2048]);
            // Equal HMACs over 2048 zero bytes show that the two handles hold the same key. Both
            // handles are freed afterwards in this success path.
            if (equals(hmacPeer, hmacLocal))
                System.out.println("exchKey hmac successed");
            else
                System.out.println("exchKey hmac failed".toUpperCase());
            localInter.freeKeyHandle(0, keyLocal);
            peerInter.freeKeyHandle(0, keyPeer);
        } catch (Exception e) {
            System.out.println(("exchKey hmac Exception ："+e.getMessage()).toUpperCase());
        }

        try {
          // ----Local -- SYM,acceptMode = 1-----------
            keyLocal_sym = localInter.KAAExchangeKey(1, 1, keyUsage, local, localId, peer, peerId);
            // ------Peer---SYM,acceptMode=2-----------
            keyPeer_sym = peerInter.KAAExchangeKey(2, 1, keyUsage, peer, peerId, local, localId);

            byte[] src = new byte[]{0x61, 0x61, 0x61, 0x61, 0x61, 0x61, 0x61, 0x61};

            byte[] symEncData = localInter.symEncrypt(new SymKey( (KeyHandle) keyLocal_sym), src);
            byte[] symDecData = peerInter.symDecrypt(new SymKey( (KeyHandle) keyPeer_sym), symEncData);
            if (equals(symDecData, src))
                System.out.println("exchKey sym successed");
            else
                System.out.println("exchKey sym failed".toUpperCase());
            localInter.freeKeyHandle(0, keyLocal_sym);
            peerInter.freeKeyHandle(0, keyPeer_sym);

        } catch (Exception e) {
            // This failure branch is the only place the temporary key-pair handles are released
            // and the two extra instances closed and finalized. A failure during the release is
            // printed and the close still runs.
            System.out.println(("exchKey sym exception ："+e.getMessage()).toUpperCase());
            try {
                localInter.freeKeyHandle(0, local.getTempPrivateKeyHandle());
                localInter.freeKeyHandle(0, local.getTempPubKeyHandle());
                peerInter.freeKeyHandle(0, peer.getTempPrivateKeyHandle());
                peerInter.freeKeyHandle(0, peer.getTempPubKeyHandle());
            } catch (Exception e1) {
                System.out.println(("freeKeyHandle failed ："+e1.getMessage()).toUpperCase());
            }
            localInter.closeDevice();
            localInter.finaliz();
            peerInter.closeDevice();
            peerInter.finaliz();
            return;
        }

      
    }


    /**
     * Round-trips 123 zero bytes through base64Encode and base64Decode. Exceptions are not caught
     * here and propagate to the caller.
     */
    private static void base64(BaseInterface inter) 
            throws JseException
    {
        byte[] src = new byte[123];
        byte[] encode = inter.base64Encode(src);
        byte[] decode = inter.base64Decode(encode);
        if ( !equals(decode, src))
            System.out.println("base64 failed");
        else
            System.out.println("base64 successed");
    }

    private static void parseCert(BaseInterface inter) 
            throws JseException, IOException
    {
        String s1 = "MIICajCCAfegAwIBAgIIMBMzEAAAADYwCgYIKoEcz1UBhDQwRDERMA8GA1UEAwwI5Zub5bedQ0Ex";
        String s2 = "DzANBgNVBAgMBuWbm+W3nTEeMBwGA1UEBgwV5Lit5Y2O5Lq65rCR5YWx5ZKM5Zu9MB4XDTE2MDUw";
        String s3 = "NDE2MDAwMFoXDTI2MDUwNTE1NTk1OVowgZMxHjAcBgNVBAYMFeS4reWNjuS6uuawkeWFseWSjOWb";
        String s4 = "vTEPMA0GA1UECAwG55yB5Lu9MQ8wDQYDVQQHDAbln47luIIxDzANBgNVBAoMBuWNleS9jTEPMA0G";
        String s5 = "A1UECwwG6YOo6ZeoMQ8wDQYDVQQDDAblkI3np7AxHDAaBgkqhkiG9w0BCQEWDW1haWxAbWFpbC5j";
        String s6 = "b20weTATBgcqhkjOPQIBBggqgRzPVQGDUANiAASikcpXxK+m19Kv74bJ90PYNCzlggdtUZ1+tM3o";
        String s7 = "O5aVQ3kUZ2goUzOuiyQRjbt2GzSfG8Nn0XIAm2ZWyyR+TSO43g5yHKHuLf3V1ZnR/usIGki5G6Ku";
        String s8 = "XsGn/zu38Nkp72ajYzBhMAkGA1UdEwQCMAAwCwYDVR0PBAQDAgbAMEcGA1UdJQRAMD4GCCsGAQUF";
        String s9 = "BwMDBgorBgEEAYI3FAICBggrBgEFBQcDAgYIKwYBBQUHAwkGCCsGAQUFBwMIBggrBgEFBQcDBDAK";
        String s10 = "BggqgRzPVQGENANhAEWeui2EkJ16nQGi9d7WkARcmxvgljXm3wooDydwYeKFjwTCpn/f25CCWHS7";
        String s11 = "OYAKTd3Zt+u1SPcQYN+t5HMfI911BvvmG2tWuO4qmluWhE4PI9cX1ogjK4FXMaoegVdLlw==";
        // The eleven fragments are joined in order into one Base64 string. Base64.decode then
        // yields the certificate bytes.
        String s = s1 +s2+s3+s4+s5+s6+s7+s8+s9+s10+s11;
        Cert cert = null;

        try
        {
            cert = new Cert(Base64.decode(s));
        } catch (DecoderException e)
        {
            // A decoding failure becomes a JseException thrown out of the method, unlike the
            // parsing failures below, which are only printed.
            throw new JseException("获取证书数据失败");
        }

        try {
            String dn = inter.getDnFromCert(cert);
            System.out.println("dn:"+dn);
            String sn = inter.getSnFromCert(cert);
            System.out.println("serialNum:"+sn);
            // Reads DN, serial number, public key and validity dates from the binary certificate,
            // one after another.
            inter.getPubkeyFromCert(cert);
            DateRegion dateRe = inter.getValidDateFromCert(cert);
            System.out.println("startDate:"+dateRe.getStartDate().toString());
            System.out.println("endDate:"+dateRe.getEndDate().toString());
            // Wraps the Base64 text of the same certificate in a Cert so that
            // getPubkeyFromBase64Cert can be tested against the encoded form.
            Cert certBase64 = new Cert(inter.base64Encode(cert.getData()));
            PublicKey pk = inter.getPubkeyFromBase64Cert(certBase64);
            if ( pk == null)
                System.out.println("getPubkeyFromBase64Cert failed".toUpperCase());
            System.out.println("parse Cert successed!");
        } catch (Exception e) {
            System.out.println(("parseCert failed："+e.getMessage()).toUpperCase());
        }

    }

    /**
     * Four token operations, each in its own try so that one failure does not skip the others.
     */
    private static void UKOper(BaseInterface inter)
            throws JseException
    {
        try
        {
            inter.UK_ExportCert(0);
        } catch (Exception e) {
            System.out.println("UK_ExportCert : "+e.getMessage());
        }

        try {
            String id = inter.UK_getKeyId();
            System.out.println("id :"+id);
        } catch (Exception e) {
            System.out.println(("UK_getKeyId : "+e.getMessage()).toUpperCase());
        }

        try {
            int retryCount = inter.UK_getRetryCount();
            System.out.println("retryCount : "+retryCount);
        } catch (Exception e) {
            System.out.println(("UK_getRetryCount : "+e.getMessage()).toUpperCase());
        }

        try {
            // Writes 12 zero bytes at offset 0 of the token file "test2" and reads 12 back. A
            // mismatch is thrown as JseException so the same catch reports it.
            inter.UK_WriteFile("test2", 0, new byte[12]);
            byte[] read = inter.UK_ReadFile("test2", 0, 12L);
            if ( !equals(read, new byte[12]))
                throw new JseException("UK write read data not equal");
        } catch (Exception e) {
            System.out.println("UK_WriteFile  UK_ReadFile Exception"+e.getMessage());
        }

    }
    /**
     * Logs in, generates a key and calls convertFileProtect in mode 1 from test.txt into
     * convertFile.txt.
     */
    private static void transportFile(BaseInterface inter) throws JseException{
        inter.loginDevice("11111111".getBytes());
        Key key = inter.genKey();
        inter.convertFileProtect(1, new SymKey(key.getData()), ".\\test\\test.txt", ".\\test\\convertFile.txt");
    }
    /**
     * Encrypts test.txt with a type-2 key generated under public key 1, then reads the output
     * back. It runs it through the staged transform twice, in mode 1 and then mode 0, decrypts the
     * result with the same key and prints it as text.
     */
    private static void symTrans(BaseInterface inter) throws JseException, IOException
    {
        // encrypt the file
        inter.loginDevice("11111111".getBytes());
        Key key = inter.genKey_withType(2, inter.exportPubkey(1));
        inter.fileEncrypt(new SymKey(key.getData()), ".\\test\\test.txt",
                ".\\test\\convertFile.txt");

        inter.genKey_withType(3, inter.exportPubkey(1));
        byte[] data = fileRead(".\\test\\convertFile.txt");
        // The same key bytes serve as both the old and the new key for both transforms.
        byte[] transData = symTrans(inter, new SymKey(key.getData()), new SymKey(key.getData()), 1, data);
        byte[] transData1 = symTrans(inter, new SymKey(key.getData()), new SymKey(key.getData()), 0,
                transData);

        byte[] decData1 = inter.symDecrypt(new SymKey(key.getData()), transData1);

        System.out.println(new String(decData1));
    }

    /**
     * Feeds data through symTransformInit/Update/Final in 32-byte pieces and concatenates every
     * output in order.
     */
    private static byte[] symTrans(BaseInterface inter, SymKey key, SymKey newKey,
            int transMode, byte[] data)
            throws JseException
    {
        // discrete symTran
        SymContext[] contexts = inter.symTransformInit(transMode, key, newKey);
        int arrayLen = 32;
        byte temp[] = new byte[arrayLen];
        // (data.length - 1)/32 keeps the final piece between 1 and 32 bytes for non-empty data.
        // For example, 64 bytes give 1 Update and a 32-byte Final, and 65 bytes give 2 Updates and
        // a 1-byte Final. Empty data gives 0/32 = 0 and an empty Final.
        int arrays = (data.length - 1) / arrayLen;
        int lastArrayLen = data.length - (arrayLen * arrays);
        byte[] transData = new byte[0];
        for (int i = 0; i < arrays; i++ )
        {
            // temp is reused across iterations because each copy fills all 32 bytes.
            System.arraycopy(data, i * arrayLen, temp, 0, arrayLen);
            byte[] decData = inter.symTransformUpdate(contexts, temp);
            transData = append(transData, decData);
        }
        temp = new byte[lastArrayLen];
        System.arraycopy(data, arrays * arrayLen, temp, 0, lastArrayLen);
        byte[] lastDecData = inter.symTransformFinal(contexts, temp);
        transData = append(transData, lastDecData);
        return transData;
    }



    /**
     * Encrypts and then decrypts test.txt through two output files, prints the Base64 of its hash,
     * and checks that the decrypted file matches the input byte for byte.
     */
    private static void fileOper(BaseInterface inter)
            throws JseException
    {
        String pin = "11111111";
        Key key = inter.genKey();
        String infile = ".\\test\\test.txt";
        String encedFile = ".\\test\\encryptedFile.txt";
        String decedFile = ".\\test\\decryptedFile.txt";
        inter.fileEncrypt(new SymKey(key.getData()), infile, encedFile);
        inter.fileDecrypt(new SymKey(key.getData()), encedFile, decedFile);
        byte[] hashData = inter.fileHash(".\\test\\test.txt");
        System.out.println("fileHash successed: ");
        System.out.println(new String(inter.base64Encode(hashData)));
        try
        {
            byte[] inFileData = fileRead(infile);
            byte[] decedFileData = fileRead(decedFile);
            if ( equals(inFileData, decedFileData))
                System.out.println("fileEncDec Successed");
            else
                System.out.println("fileEncDec failed".toUpperCase());
        } catch (Exception e)
        {
            // I/O failures while reading the files back are rethrown as JseException with the same
            // message.
            throw new JseException(e.getMessage());
        }

    }

    /**
     * Converts exported public key 0 from DER to the reference form and back, once with the plain
     * calls and once with the index-0 variants. Success means only that no exception occurred.
     */
    private static void formatTransform(BaseInterface inter)
            throws JseException
    {
        try
        {
            PublicKey pk = inter.exportPubkey(0);
            byte[] pkRef = inter.ECCPub_der2ref(pk.getData());
            inter.ECCPub_ref2der(pkRef);
            byte[] pkRef1 = inter.ECCPub_der2Ref(0, pk.getData());
            inter.ECCPub_ref2Der(0, pkRef1);
            
            System.out.println("formatTransform successed");
        } catch (Exception e)
        {
            System.out.println(("formatTransform Exception:"+e.getMessage()).toUpperCase());
        }
       
    }

    /**
     * Generates a key pair under public key 1 and signs 123 zero bytes with its private key and
     * key handle 18. It then verifies with the generated public key; the boolean from verify is
     * not examined, so only an exception marks failure.
     */
    private static void KeyHandleOper(BaseInterface inter) throws JseException
    {
        try
        {
            PublicKey pk = inter.exportPubkey(1);
            KeyPair keypair = inter.genAsymKey(2, 2, pk);
            KeyHandle keyHandle = inter.getKeyHandle(18);
            System.out.println(keyHandle.getPeer());
            byte[] sign = inter.signture_withPriv(keypair.getPrivateKey(),2,
                                new Key(keyHandle), new byte[123]);
            inter.verify(keypair.getPublicKey(),new byte[123],sign);
            System.out.println("KeyHandleOper successed!");
        } catch (Exception e)
        {
            System.out.println(("KeyHandleOper Key_USAGE_ENC Exception"+e.getMessage()).toUpperCase());
        }
       
    }
    

    /**
     * Logs in to the application named "1" with the fixed PIN. Exceptions propagate to the caller.
     */
    private static void loginWithApp(BaseInterface inter) throws JseException
    {
        String appName = "1";
        String pin = "11111111";
        inter.loginDevice_withApp(appName.getBytes(), pin.getBytes());
        System.out.println("loginWithApp success!");
    }


    /**
     * Returns a new array holding src followed by append; neither input is modified. Each call
     * copies both arrays, so building n pieces by repeated append copies O(n²) bytes in total.
     */
    private static byte[] append(byte[] src,
            byte[] append)
    {
        byte[] rst = new byte[src.length + append.length];
        System.arraycopy(src, 0, rst, 0, src.length);
        System.arraycopy(append, 0, rst, src.length, append.length);
        return rst;
    }

    /**
     * Reads a file into memory in 1024-byte chunks. It stops at the first read that returns fewer
     * than 1024 bytes.
     */
    private static byte[] fileRead(String filepath) throws IOException
    {
        FileInputStream fr = new FileInputStream(filepath);
        byte[] rst = new byte[0];
        while (true)
        {
            byte temp[] = new byte[1024];
            int r = fr.read(temp);
            // For a 2500-byte file, the reads return 1024, 1024 and 452, so 2500 bytes are kept.
            // For exactly 2048 bytes, the third read returns -1, Math.max turns it into an empty
            // piece, and 2048 bytes are kept.
            if (r < temp.length)
            {
                // read returns -1 at end of stream
                byte t[] = new byte[Math.max(r, 0)];
                System.arraycopy(temp, 0, t, 0, t.length);
                rst = append(rst, t);
                break;
            } else
                rst = append(rst, temp);
        }
        fr.close();
        return rst;
    }
    
    
    /**
     * Times writing four passes of 1 GiB in 128-byte zero blocks to one file and prints the
     * elapsed milliseconds.
     */
    private static void writeFileTest() throws IOException{
        // 1024*1024*1024 = 1073741824 still fits in an int. 1073741824/128 = 8388608 blocks per
        // pass, so 4 passes write 4 GiB in total.
        int size = 1024*1024*1024;
        OutputStream output = null;
        output = new FileOutputStream("d://test//test");
        Date begin = new Date();
        System.out.println(begin);
        int blockSize = 128;
        int arrays = size/blockSize;
        for (int t=0;t<4;t++) {
            for (int i=0;i<arrays;i++) {
                output.write(new byte[blockSize]);
            }
        }
        output.close();
        Date end = new Date();
        System.out.println(end.getTime()-begin.getTime());
    }
    
    /**
     * Times reading the same path in 256-byte blocks: 1073741824/256 = 4194304 reads per pass.
     * Four passes cover 4 GiB, the size the write test produces. The count returned by each read
     * is ignored.
     */
    private static void readFileTest() throws IOException{
        int size = 1024*1024*1024;
        InputStream output = null;
        output = new FileInputStream("d://test//test");
        Date begin = new Date();
        System.out.println(begin);
        int blockSize = 256;
        int arrays = size/blockSize;
        for (int t=0;t<4;t++) {
            for (int i=0;i<arrays;i++) {
                output.read(new byte[blockSize]);
            }
        }
        output.close();
        Date end = new Date();
        System.out.println(end.getTime()-begin.getTime());
    }

    private static void fileEncDec(BaseInterface inter) throws JseException, IOException
    {
        String infile = new String("d:\\test\\disk1.exe");
        String encedFile = new String("d:\\test\\encData");
        inter.genKey();
    }
    /**
     * 
     * 比较两个byte数组是否相同
     * 
     * @param a
     *            数组1
     * @param b
     *            数组2
     * @return
     */
    public static boolean equals(byte[] a, byte[] b)
    {
        // Two null arrays count as equal. One null and one non-null array fall through to the
        // final false.
        if (a == null && b == null)
        {
            return true;
        }
        if (a != null && b != null)
        {
            if (a.length != b.length)
            {
                return false;
            } else
            {
                int i = 0;
                // Compares from the last index down and breaks at the first difference. i reaches
                // -1 only if every position matched.
                for (i = a.length - 1; i >= 0; i-- )
                {
                    if (a[i] != b[i])
                    {
                        break;
                    }
                }
                // Two empty arrays never enter the loop, so i is -1 and they compare equal.
                if (i < 0)
                {
                    return true;
                } else
                {
                    return false;
                }
            }
        }
        return false;

    }

}
