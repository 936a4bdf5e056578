/*
 * Drives a device interface from InterProvider through login, PIN change and key exchange
 * scenarios, printing each outcome to standard output. Each scenario follows the same call order:
 * initialize, open a device by index, log in with a PIN, do the work, then closeDevice and
 * finaliz. The key exchange scenario uses two interface instances logged into the same device. It
 * agrees a key between them and checks that both sides produce matching HMAC results and that an
 * encrypt and decrypt round trip returns the plaintext.
 */
package com.brineza.jseapi.device.test;

import com.brineza.jseapi.JseException;
import com.brineza.jseapi.base.data.ExchKeyParam;
import com.brineza.jseapi.base.data.key.HmacKey;
import com.brineza.jseapi.base.data.key.SymKey;
import com.brineza.jseapi.base.data.ptr.KeyHandle;
import com.brineza.jseapi.base.data.ptr.Pointer;
import com.brineza.jseapi.device.BaseInterface;
import com.brineza.jseapi.device.InterProvider;

public class BugTest {

	public static void main(String[] args) throws Exception {
		InterProvider.createInstanse();
	}
	
	/**
	 * Logs in with an application name as well as the PIN; both strings are passed as bytes in the
	 * platform default encoding.
	 */
	private static void loginWithApp(BaseInterface inter) throws JseException{
		inter.initialize();
		int deviceIndex = 3;
		inter.openDevice(deviceIndex);
		String appName = "1";
		String pin = "11111111";
		inter.loginDevice_withApp(appName.getBytes(), pin.getBytes());
		inter.closeDevice();
		inter.finaliz();
		System.out.println("loginWithApp success!");
	}
	
	/**
	 * Works on two fresh instances rather than the passed one and keeps both logged into device 3
	 * at once before closing either.
	 */
	private static void iniFin(BaseInterface inter) throws JseException{
		BaseInterface inter1 = InterProvider.createInstanse();
		BaseInterface inter2 = InterProvider.createInstanse();
		inter1.initialize();
		inter1.openDevice(3);
		inter1.loginDevice("11111111".getBytes());
		inter2.initialize();
		inter2.openDevice(3);
		inter2.loginDevice("11111111".getBytes());
		
		inter1.closeDevice();
		inter1.finaliz();
		inter2.closeDevice();
		inter2.finaliz();
	}

	/**
	 * Changes the PIN and then changes it back, so the device ends with the PIN it started with;
	 * the second call must pass the new PIN as the old one. A JseException is printed rather than
	 * thrown, so once a step fails the remaining steps, including closeDevice, are skipped.
	 */
	private static void modifyPin(BaseInterface inter) throws JseException{
		try{
			inter.initialize();
			inter.openDevice(3);
			inter.loginDevice("11111111".getBytes());
			inter.modifyPin("11111111".getBytes(), "22222222".getBytes());
			
			inter.modifyPin("22222222".getBytes(), "11111111".getBytes());
			inter.closeDevice();
			inter.finaliz();
		}catch(JseException e){
			System.out.println("modifyPin:"+e.getMessage());
		}
	}
	
	private static void exchKey() throws JseException{
		byte[] localId = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa".getBytes();
		byte[] peerId = "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb".getBytes();
		BaseInterface localInter = InterProvider.createInstanse();
		BaseInterface peerInter = InterProvider.createInstanse();
		localInter.initialize();
		localInter.openDevice(4);
		localInter.loginDevice("11111111".getBytes());
		peerInter.initialize();
		peerInter.openDevice(4);
		peerInter.loginDevice("11111111".getBytes());
		// These are declared before the try blocks so that the cleanup in the last catch block can
		// reach the temporary key pairs.
		ExchKeyParam local = null;
		ExchKeyParam peer = null;
		Pointer keyLocal = null;
		Pointer keyPeer = null;
		Pointer keyLocal_sym = null;
		Pointer keyPeer_sym = null;
		int keyUsage = 1;
		try{
			// If generation fails, the exception is only printed and local and peer stay null, so
			// the exchanges below fail inside their own try blocks.
			local = localInter.KAA_GenTmpKeyPair(keyUsage);
			peer = peerInter.KAA_GenTmpKeyPair(keyUsage);
			System.out.println("KAA_GenTmpKeyPair success ：");
		}catch(Exception ex){
			System.out.println("KAA_GenTmpKeyPair Exception ："+ex.getMessage());
		}
		//测试使用hmac协商的密钥进行hmac结果是否相同
		try{
			// The two sides pass 1 and 2 as the first argument and swap their own and peer
			// parameters and identifiers. Each side therefore derives the key from its own
			// temporary pair and the other side's. The second argument is 0 here and 1 in the
			// symmetric test.
			keyLocal = localInter.KAAExchangeKey(1, 0, keyUsage, local, localId, peer, peerId);
			keyPeer = peerInter.KAAExchangeKey(2, 0, keyUsage, peer, peerId, local, localId);
			// A new Java array is all zeros, so both sides MAC the same 2048 bytes; equal results
			// show that the two derived keys match.
			byte[] data = new byte[2048];
			byte[] hmacLocal = localInter.hmacWithKeyType(2, new HmacKey((KeyHandle) keyLocal), data);
			byte[] hmacPeer = peerInter.hmacWithKeyType(2, new HmacKey((KeyHandle) keyPeer), data);
			if(BaseInterfaceTest.equals(hmacPeer, hmacLocal)){
				System.out.println("exchKey hmac successed");
			}else{
				System.out.println("exchKey hmac failed");
			}
			localInter.freeKeyHandle(0,keyLocal);
			peerInter.freeKeyHandle(0,keyPeer);
		}catch(Exception ex){
			System.out.println("exchKey hmac Exception ："+ex.getMessage());
		}
		//测试使用对称算法协商的密钥加解密是否相同
		try{
			keyLocal_sym = localInter.KAAExchangeKey(1, 1, keyUsage, local, localId, peer, peerId);
			keyPeer_sym = peerInter.KAAExchangeKey(2, 1, keyUsage, peer, peerId, local, localId);
			// This is the 8-byte plaintext; decrypting on the peer side with its own derived key
			// must give it back unchanged.
			byte[] src = new byte[]{'a','a','a','a','a','a','a','a'};
			byte[] symEncData = localInter.symEncrypt(new SymKey((KeyHandle) keyLocal_sym), src);
			byte[] symDecData = peerInter.symDecrypt(new SymKey((KeyHandle) keyPeer_sym), symEncData);
			if(BaseInterfaceTest.equals(symDecData, src)){
				System.out.println("exchKey sym successed");
			}else{
				System.out.println("exchKey sym failed");
			}
			localInter.freeKeyHandle(0,keyLocal_sym);
			peerInter.freeKeyHandle(0,keyPeer_sym);
		}catch(Exception ex){
			System.out.println("exchKey sym exception ："+ex.getMessage());
			// Frees the private and public handles of both temporary pairs, then closes both
			// devices. A failure while freeing is printed and does not stop the close.
			try{
				localInter.freeKeyHandle(0,local.getTempPrivateKeyHandle());
				localInter.freeKeyHandle(0,local.getTempPubKeyHandle());
				peerInter.freeKeyHandle(0,peer.getTempPrivateKeyHandle());
				peerInter.freeKeyHandle(0,peer.getTempPubKeyHandle());
			}catch(Exception fh_ex){
				System.out.println("freeKeyHandle failed ："+fh_ex.getMessage());
			}
			localInter.closeDevice();
			localInter.finaliz();
			peerInter.closeDevice();
			peerInter.finaliz();
		}
	}
}
