/*
 * Exercises a native security device library through JNA. Each static method initializes the
 * library, opens a device by number and, in most methods, logs in with a PIN before running one
 * operation: device info, PIN change, asymmetric or symmetric encryption, signing, digest, HMAC,
 * key agreement or file read/write. Inputs go in as PKI_DATA ByValue structures and results come
 * back in ByReference structures. SystemHelper converts those results to byte arrays, or to
 * ByValue structures that feed the next call. The handle that SMS_OpenDevice places in a
 * PointerByReference is passed to every later call, so opening and login must come first. main
 * runs only testExchangeKey.
 */
package com.brineza.jseapi.device.jna.test;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;
import com.brineza.jseapi.JseException;
import com.brineza.jseapi.device.jna.SmesInterface;
import com.brineza.jseapi.device.jna.common.SystemHelper;

/**
 * Holds a set of independent static routines; apart from main's single call, none of them calls
 * another, and they share no fields.
 */
public class Test {
	
	/**
	 * Runs only the two-party key exchange; a JseException from a failed key-handle release
	 * propagates out of main.
	 */
	public static void main(String args[]) throws JseException{
		testExchangeKey();
	}
	
	/**
	 * Opens device 3 and logs in with an eight-character PIN written into the value memory of a
	 * new ByValue. It then requests device information into a ByReference structure; the status
	 * codes are kept in rst but never checked.
	 */
	public static void testGetDevInfo(){
		SmesInterface.INSTANCE.SMS_Initlize();
		PointerByReference ppDevice = new PointerByReference();
		int rst = SmesInterface.INSTANCE.SMS_OpenDevice(3, ppDevice);
		SmesInterface.PKI_DATA.ByValue pin = new SmesInterface.PKI_DATA.ByValue();
		pin.size = 8;
		pin.value.setString(0, "11111111");
		rst = SmesInterface.INSTANCE.SMS_LoginDevice(ppDevice.getValue(), pin);
		SmesInterface.MW_DEVINFO.ByReference devInfo = new SmesInterface.MW_DEVINFO.ByReference();
		rst = SmesInterface.INSTANCE.SMS_GetDevInfo(ppDevice.getPointer(), devInfo);
	}
	
	/**
	 * Opens device 11, logs in with the old PIN, then changes it to the new one. Only the status
	 * of SMS_ModifyPin is checked, and a nonzero code is put into the JseException message, e.g.
	 * "error:5" for code 5.
	 */
	public static void modifyPin() throws JseException{
		SmesInterface.INSTANCE.SMS_Initlize();
		PointerByReference ppDevice = new PointerByReference();
		int rst = SmesInterface.INSTANCE.SMS_OpenDevice(11, ppDevice);
		SmesInterface.PKI_DATA.ByValue oldPin = new SmesInterface.PKI_DATA.ByValue();
		// 8 PIN characters followed by a terminating zero byte
		byte[] oldPinBytes = new byte[]{(byte) '1',(byte) '1',(byte) '1',(byte) '1',
				(byte) '1',(byte) '1',(byte) '1',(byte) '1', 0
		};
		// The replacement PIN uses the same nine-byte layout, with '2' in place of '1'.
		byte[] newPinBytes = new byte[]{(byte) '2',(byte) '2',(byte) '2',(byte) '2',
				(byte) '2',(byte) '2',(byte) '2',(byte) '2', 0
		};
		oldPin = SystemHelper.byteArray2PKIByValue(oldPinBytes);
		// size is forced to 8 so the length covers the PIN characters only: the array holds 9
		// bytes, and the trailing zero is not counted.
		oldPin.size = 8;
		SmesInterface.PKI_DATA.ByValue newPin = SystemHelper.byteArray2PKIByValue(newPinBytes);
		newPin.size = 8;
		rst = SmesInterface.INSTANCE.SMS_LoginDevice(ppDevice.getValue(), oldPin);
		rst = SmesInterface.INSTANCE.SMS_ModifyPin(ppDevice.getValue(),oldPin,newPin);
		if(rst != 0) throw new JseException("error:"+rst);
	}
	
	/**
	 * Exports public key 0 and encrypts 256 zero bytes with it. The ciphertext is then fed to
	 * SMS_AsymDecrypt, and the decrypted output is read back as bytes before the device is closed
	 * and the library finalized.
	 */
	public static void testAsymEnc(){
		SmesInterface.INSTANCE.SMS_Initlize();
		PointerByReference ppDevice = new PointerByReference();
		int rst = SmesInterface.INSTANCE.SMS_OpenDevice(3, ppDevice);
		SmesInterface.PKI_DATA.ByValue pin = new SmesInterface.PKI_DATA.ByValue();
		pin.size = 8;
		pin.value.setString(0, "11111111");
		rst = SmesInterface.INSTANCE.SMS_LoginDevice(ppDevice.getValue(), pin);
		
		SmesInterface.PKI_DATA.ByReference pubKey = new SmesInterface.PKI_DATA.ByReference();
		rst = SmesInterface.INSTANCE.SMS_ExportPubkey(ppDevice.getValue(), 0, pubKey);
		// The exported key length comes from the size the native call reports. The cast below
		// requires the returned value to be a JNA Memory instance.
		int len = pubKey.size;
		byte[] pubData = new byte[len];
		((Memory)pubKey.value).read(0, pubData, 0, len);
		SmesInterface.PKI_DATA.ByValue pKeyValue = new SmesInterface.PKI_DATA.ByValue();
		pKeyValue.size = pubKey.size;
		// Copies the exported key bytes into the memory of a new ByValue, so the key can be passed
		// by value to the encryption call.
		pKeyValue.value.write(0, pubData, 0, pubData.length);
		
		SmesInterface.PKI_DATA.ByValue data = new SmesInterface.PKI_DATA.ByValue();
		byte[] dataBytes = new byte[256];
		data.size = dataBytes.length;
		// Writes 256 zero bytes; data.size is set to the same 256 so the length and the contents
		// match.
		data.value.write(0, dataBytes, 0, 256);
		SmesInterface.PKI_DATA.ByReference pOutData = new SmesInterface.PKI_DATA.ByReference();
		
		rst = SmesInterface.INSTANCE.SMS_AsymEncrypt(ppDevice.getValue(), pKeyValue, data, pOutData);
		// Turns the encryption output into a ByValue so it can serve directly as the decryption
		// input.
		SmesInterface.PKI_DATA.ByValue encData = SystemHelper.PKIByRefer2PKIByValue(pOutData);
		SmesInterface.PKI_DATA.ByReference asymDecData = new SmesInterface.PKI_DATA.ByReference();
		rst = SmesInterface.INSTANCE.SMS_AsymDecrypt(ppDevice.getValue(), encData, asymDecData);
		SystemHelper.PKIByRefer2ByteArray(asymDecData);
		rst = SmesInterface.INSTANCE.SMS_CloseDevice(ppDevice.getValue());
		rst = SmesInterface.INSTANCE.SMS_Finalize();
	}
	
	/**
	 * Signs 123 zero bytes on device 3, exports public key 1, and verifies that signature over the
	 * same inData.
	 */
	public static void testSignVerify(){
		SmesInterface.INSTANCE.SMS_Initlize();
		PointerByReference ppDevice = new PointerByReference();
		int rst = SmesInterface.INSTANCE.SMS_OpenDevice(3, ppDevice);
		SmesInterface.PKI_DATA.ByValue pin = new SmesInterface.PKI_DATA.ByValue();
		pin.size = 8;
		// Replaces the structure's value with a fresh 16-byte native buffer before the PIN string
		// is written into it.
		pin.value = new Memory(16);
		pin.value.setString(0, "111111111");
		rst = SmesInterface.INSTANCE.SMS_LoginDevice(ppDevice.getValue(), pin);
		SmesInterface.PKI_DATA.ByValue inData = SystemHelper.byteArray2PKIByValue(new byte[123]);
		SmesInterface.PKI_DATA.ByReference sign = new SmesInterface.PKI_DATA.ByReference();
		rst = SmesInterface.INSTANCE.SMS_Signture(ppDevice.getValue(), inData, sign);
		SmesInterface.PKI_DATA.ByReference pubKey = new SmesInterface.PKI_DATA.ByReference();
		rst = SmesInterface.INSTANCE.SMS_ExportPubkey(ppDevice.getValue(), 1, pubKey);
		// Both the exported key and the signature are converted from ByReference to ByValue,
		// because SMS_Verify takes them by value.
		SmesInterface.PKI_DATA.ByValue pk = SystemHelper.PKIByRefer2PKIByValue(pubKey);
		SmesInterface.PKI_DATA.ByValue s = SystemHelper.PKIByRefer2PKIByValue(sign);
		rst = SmesInterface.INSTANCE.SMS_Verify(ppDevice.getValue(), pk, inData, s);
		rst = SmesInterface.INSTANCE.SMS_CloseDevice(ppDevice.getValue());
		rst = SmesInterface.INSTANCE.SMS_Finalize();
	}
	
	/**
	 * Generates a key on the device, which comes back in wrappedKey. The same converted key is
	 * then used for both single-call encryption and decryption of 123 zero bytes.
	 */
	public static void testSymTest(){
		SmesInterface.INSTANCE.SMS_Initlize();
		PointerByReference ppDevice = new PointerByReference();
		int rst = SmesInterface.INSTANCE.SMS_OpenDevice(3, ppDevice);
		SmesInterface.PKI_DATA.ByValue pin = new SmesInterface.PKI_DATA.ByValue();
		pin.size = 8;
		pin.value.setString(0, "11111111");
		rst = SmesInterface.INSTANCE.SMS_LoginDevice(ppDevice.getValue(), pin);
		SmesInterface.PKI_DATA.ByReference wrappedKey = new SmesInterface.PKI_DATA.ByReference();
		rst = SmesInterface.INSTANCE.SMS_GenKey(ppDevice.getValue(), wrappedKey);
		SmesInterface.PKI_DATA.ByValue inData = SystemHelper.byteArray2PKIByValue(new byte[123]);
		SmesInterface.PKI_DATA.ByValue wrappedKeyValue = new SmesInterface.PKI_DATA.ByValue();
		// The generated key must be converted to a ByValue because both SMS_SymEncrypt and
		// SMS_SymDecrypt take the key by value.
		wrappedKeyValue = SystemHelper.PKIByRefer2PKIByValue(wrappedKey);
		SmesInterface.PKI_DATA.ByReference encData = new SmesInterface.PKI_DATA.ByReference();
		rst = SmesInterface.INSTANCE.SMS_SymEncrypt(ppDevice.getValue(), wrappedKeyValue, inData, encData);
		SmesInterface.PKI_DATA.ByValue encDataValue = new SmesInterface.PKI_DATA.ByValue();
		encDataValue = SystemHelper.PKIByRefer2PKIByValue(encData);
		SmesInterface.PKI_DATA.ByReference decData = new SmesInterface.PKI_DATA.ByReference();
		rst = SmesInterface.INSTANCE.SMS_SymDecrypt(ppDevice.getValue(), wrappedKeyValue, encDataValue, decData);
		SystemHelper.PKIByRefer2ByteArray(decData);
		rst = SmesInterface.INSTANCE.SMS_CloseDevice(ppDevice.getValue());
		rst = SmesInterface.INSTANCE.SMS_Finalize();
	}
	
	/**
	 * Performs multipart symmetric encryption followed by multipart decryption. Each direction
	 * runs init, a loop of update calls over fixed-size chunks, then one final call with the
	 * leftover bytes; the outputs are laid end to end in a Java array. Encryption uses 32-byte
	 * chunks and decryption uses 64-byte chunks.
	 */
	public static void test3Sym(){
		SmesInterface.INSTANCE.SMS_Initlize();
		PointerByReference ppDevice = new PointerByReference();
		int rst = SmesInterface.INSTANCE.SMS_OpenDevice(3, ppDevice);
		SmesInterface.PKI_DATA.ByValue pin = new SmesInterface.PKI_DATA.ByValue();
		pin.size = 8;
		pin.value.setString(0, "11111111");
		rst = SmesInterface.INSTANCE.SMS_LoginDevice(ppDevice.getValue(), pin);
		SmesInterface.PKI_DATA.ByReference wrappedKey = new SmesInterface.PKI_DATA.ByReference();
		rst = SmesInterface.INSTANCE.SMS_GenKey(ppDevice.getValue(), wrappedKey);
		SmesInterface.PKI_DATA.ByValue wrappedKeyValue = new SmesInterface.PKI_DATA.ByValue();
		wrappedKeyValue = SystemHelper.PKIByRefer2PKIByValue(wrappedKey);
		
		//加密
		byte[] data = new byte[259+8];
		// With 267 input bytes and 32-byte chunks, arrays = 8 full chunks and lastLen = 267 - 256
		// = 11 bytes left over for the final call.
		int seperateLen = 32;
		int arrays = data.length/seperateLen;
		int lastLen = data.length - seperateLen*arrays;
		
		PointerByReference pphSymkey = new PointerByReference();
		PointerByReference ppContext = new PointerByReference();
		// Init fills pphSymkey and ppContext; every update and the final call must pass these same
		// two pointers so they act on one operation.
		rst = SmesInterface.INSTANCE.SMS_SymEncryptInit(ppDevice.getValue(),wrappedKeyValue , pphSymkey, ppContext);
		byte[] temp = new byte[seperateLen];
		int encDataLenArrays = arrays;
		if(lastLen == 0){
		}else{
			encDataLenArrays++;
		}
		// Sizes the ciphertext buffer as 32 * 8 + 16 = 272 bytes, which is the full chunks plus
		// one 16-byte block.
		byte[] encData = new byte[seperateLen * arrays + 128/8];//填充长度默认为128bit
		int blockIndex = 0;
		// blockIndex is declared outside the loop so that afterwards it equals arrays (8). That
		// places the final chunk at input offset 8 * 32 = 256.
		for(blockIndex = 0; blockIndex < arrays; blockIndex++){
			System.arraycopy(data, blockIndex * seperateLen, temp, 0, seperateLen);
			SmesInterface.PKI_DATA.ByValue t = SystemHelper.byteArray2PKIByValue(temp);
			SmesInterface.PKI_DATA.ByReference pOut = new SmesInterface.PKI_DATA.ByReference();
			rst = SmesInterface.INSTANCE.SMS_SymEncryptUpate(ppDevice.getValue(), pphSymkey.getValue(), ppContext.getValue(), t, pOut);
			byte[] r = SystemHelper.PKIByRefer2ByteArray(pOut);
			// Each update's output is placed at offset 32 * blockIndex: 0, 32, and so on up to
			// 224.
			System.arraycopy(r, 0, encData, seperateLen*blockIndex, r.length);
		}
		temp = new byte[lastLen];
		System.arraycopy(data, blockIndex * seperateLen, temp, 0, temp.length);
		SmesInterface.PKI_DATA.ByValue t = SystemHelper.byteArray2PKIByValue(temp);
		SmesInterface.PKI_DATA.ByReference pOut = new SmesInterface.PKI_DATA.ByReference();
		// The final call receives the 11 leftover bytes, and its output is copied from offset 256
		// onward.
		rst = SmesInterface.INSTANCE.SMS_SymEncryptFinal(ppDevice.getValue(), pphSymkey.getValue(), ppContext.getValue(), t, pOut);
		byte[] r = SystemHelper.PKIByRefer2ByteArray(pOut);
		System.arraycopy(r, 0, encData, seperateLen*blockIndex, r.length);
		
		//解密
		PointerByReference pphSymkey1 = new PointerByReference();
		PointerByReference ppContext1 = new PointerByReference();
		// Decryption starts a separate operation with the same wrapped key, using its own
		// key-handle and context holders.
		rst = SmesInterface.INSTANCE.SMS_SymDecyrptInit(ppDevice.getValue(),wrappedKeyValue , pphSymkey1, ppContext1);
		// The ciphertext is split differently: 272 / 64 gives arrays = 4 chunks of 64 bytes, and
		// lastLen = 272 - 256 = 16.
		seperateLen = 64;
		arrays = encData.length/seperateLen;
		byte[] decData = new byte[encData.length];
		lastLen = encData.length - seperateLen*arrays;
		temp = new byte[seperateLen];
		for(blockIndex = 0; blockIndex < arrays; blockIndex++){
			System.arraycopy(encData, blockIndex * seperateLen, temp, 0, seperateLen);
			SmesInterface.PKI_DATA.ByValue t1 = SystemHelper.byteArray2PKIByValue(temp);
			SmesInterface.PKI_DATA.ByReference pOut1 = new SmesInterface.PKI_DATA.ByReference();
			rst = SmesInterface.INSTANCE.SMS_SymDecryptUpate(ppDevice.getValue(), pphSymkey1.getValue(), ppContext1.getValue(), t1, pOut1);
			byte[] r1 = SystemHelper.PKIByRefer2ByteArray(pOut1);
			System.arraycopy(r1, 0, decData, seperateLen*blockIndex, r1.length);
		}
		// The final decryption call receives the last 16 bytes of ciphertext, which start at
		// offset 4 * 64 = 256.
		temp = new byte[lastLen];
		System.arraycopy(encData, blockIndex * seperateLen, temp, 0, temp.length);
		SmesInterface.PKI_DATA.ByValue t1 = SystemHelper.byteArray2PKIByValue(temp);
		SmesInterface.PKI_DATA.ByReference pOut1 = new SmesInterface.PKI_DATA.ByReference();
		rst = SmesInterface.INSTANCE.SMS_SymDecryptFinal(ppDevice.getValue(), pphSymkey1.getValue(), ppContext1.getValue(), t1, pOut1);
		byte[] r1 = SystemHelper.PKIByRefer2ByteArray(pOut1);
		System.arraycopy(r1, 0, decData, seperateLen*blockIndex, r1.length);
		
		rst = SmesInterface.INSTANCE.SMS_CloseDevice(ppDevice.getValue());
		rst = SmesInterface.INSTANCE.SMS_Finalize();
	}
	
	/**
	 * Runs a multipart digest on device 3. Init creates a context, two updates each feed 32 zero
	 * bytes, and the final call adds 16 more. That is 80 input bytes in all, and the result is
	 * read from hash.
	 */
	public static void hash3(){
		SmesInterface.INSTANCE.SMS_Initlize();
		PointerByReference ppDevice = new PointerByReference();
		int rst = SmesInterface.INSTANCE.SMS_OpenDevice(3, ppDevice);
		SmesInterface.PKI_DATA.ByValue pin = new SmesInterface.PKI_DATA.ByValue();
		pin.size = 8;
		pin.value.setString(0, "11111111");
		rst = SmesInterface.INSTANCE.SMS_LoginDevice(ppDevice.getValue(), pin);
		PointerByReference ppContext = new PointerByReference();
		rst = SmesInterface.INSTANCE.SMS_DigestInit(ppDevice.getValue(), ppContext);
		SmesInterface.PKI_DATA.ByValue inData = SystemHelper.byteArray2PKIByValue(new byte[32]);
		rst = SmesInterface.INSTANCE.SMS_DigestUpdate(ppDevice.getValue(), ppContext.getValue(), inData);
		rst = SmesInterface.INSTANCE.SMS_DigestUpdate(ppDevice.getValue(), ppContext.getValue(), inData);
		SmesInterface.PKI_DATA.ByValue lastData = SystemHelper.byteArray2PKIByValue(new byte[16]);
		SmesInterface.PKI_DATA.ByReference hash = new SmesInterface.PKI_DATA.ByReference();
		// The output structure goes to the final call with no buffer of its own in value.
		hash.value = null;
		rst = SmesInterface.INSTANCE.SMS_DigestFinal(ppDevice.getValue(), ppContext.getValue(), lastData, hash);
		SystemHelper.PKIByRefer2ByteArray(hash);
		rst = SmesInterface.INSTANCE.SMS_CloseDevice(ppDevice.getValue());
		rst = SmesInterface.INSTANCE.SMS_Finalize();
	}
	
	/**
	 * Computes an HMAC with key type 0, using a 64-byte zero key over 16 zero bytes. The device is
	 * neither closed nor finalized afterwards.
	 */
	public static void hMacTest(){
		SmesInterface.INSTANCE.SMS_Initlize();
		PointerByReference ppDevice = new PointerByReference();
		int rst = SmesInterface.INSTANCE.SMS_OpenDevice(3, ppDevice);
		SmesInterface.PKI_DATA.ByValue pin = new SmesInterface.PKI_DATA.ByValue();
		pin.size = 8;
		pin.value.setString(0, "11111111");
		rst = SmesInterface.INSTANCE.SMS_LoginDevice(ppDevice.getValue(), pin);
		SmesInterface.PKI_DATA.ByValue key = SystemHelper.byteArray2PKIByValue(new byte[64]);
		SmesInterface.PKI_DATA.ByValue inData = SystemHelper.byteArray2PKIByValue(new byte[16]);
		SmesInterface.PKI_DATA.ByReference pOutdata = new SmesInterface.PKI_DATA.ByReference();
		rst = SmesInterface.INSTANCE.SMS_HMAC_withKeyType(ppDevice.getValue(), 0, key, inData, pOutdata);
		SystemHelper.PKIByRefer2ByteArray(pOutdata);
	}
	
	/**
	 * Base64-encodes a 12-byte buffer without opening a session, then digests 234 zero bytes in a
	 * single SMS_Digest call on device 3 without logging in.
	 */
	public static void hash(){
		SmesInterface.INSTANCE.SMS_Initlize();
		PointerByReference ppDevice = new PointerByReference();
		int rst = SmesInterface.INSTANCE.SMS_OpenDevice(3, ppDevice);
		
		//test base64
		SmesInterface.PKI_DATA.ByValue data = new SmesInterface.PKI_DATA.ByValue();
		// Only 12 of the 16 allocated bytes are declared. Base64 turns 12 bytes into 16
		// characters, well within the 122-byte output buffer.
		data.size = 12;
		data.value = new Memory(16);
		// JNA Structure.write copies the Java-side size and pointer fields into the structure's
		// native memory before the native call reads them.
		data.write();
		SmesInterface.PKI_DATA.ByReference dataOut = new SmesInterface.PKI_DATA.ByReference();
		dataOut.size = 122;
		dataOut.value = new Memory(122);
		// The output structure is also written out, so the native side sees the 122-byte capacity
		// and its buffer pointer.
		dataOut.write();
		rst = SmesInterface.INSTANCE.SMS_Base64Encode(data, dataOut);
		//test base64 end
		
		SmesInterface.PKI_DATA.ByValue pin = new SmesInterface.PKI_DATA.ByValue();
		pin.size = 8;
		pin.value = new Memory(256);
		pin.value.setString(0, "11111111");
		Pointer p = ppDevice.getValue();
		// Prints the device handle that SMS_OpenDevice stored, which is useful for checking
		// whether the open produced a handle.
		System.out.println(p);
		PointerByReference temp = new PointerByReference();
		SmesInterface.PKI_DATA.ByValue inData = SystemHelper.byteArray2PKIByValue(new byte[234]);
		SmesInterface.PKI_DATA.ByReference hash = new SmesInterface.PKI_DATA.ByReference();
		rst = SmesInterface.INSTANCE.SMS_Digest(ppDevice.getValue(), inData, hash);
		byte[] ret = SystemHelper.PKIByRefer2ByteArray(hash);
		rst = SmesInterface.INSTANCE.SMS_CloseDevice(ppDevice.getValue());
		rst = SmesInterface.INSTANCE.SMS_Finalize();
	}
	
	public static void SMS_ConvertFileProtectTest(){
		SmesInterface.INSTANCE.SMS_Initlize();
		PointerByReference ppDevice = new PointerByReference();
	}
	
	/**
	 * Opens two handles on device 3 and logs both in with the same PIN; each acts as one party of
	 * a key agreement. Each party generates a temporary key pair and exports its public key 1,
	 * then derives an exchanged key from its own values and the peer's. The first party encrypts
	 * 64 zero bytes with its key, the second decrypts with its own, and both key handles are
	 * released.
	 */
	public static void testExchangeKey() throws JseException{
		SmesInterface.INSTANCE.SMS_Initlize();
		PointerByReference ppDevice = new PointerByReference();
		int rst = SmesInterface.INSTANCE.SMS_OpenDevice(3, ppDevice);
		SmesInterface.PKI_DATA.ByValue pin = new SmesInterface.PKI_DATA.ByValue();
		pin.size = 8;
		// Allocates 9 bytes: JNA's setString writes the 8 characters plus a terminating zero byte.
		pin.value = new Memory(pin.size+1);
		pin.value.setString(0, "11111111");
		rst = SmesInterface.INSTANCE.SMS_LoginDevice(ppDevice.getValue(), pin);
		
		PointerByReference ppDevice1 = new PointerByReference();
		rst = SmesInterface.INSTANCE.SMS_OpenDevice(3, ppDevice1);
		rst = SmesInterface.INSTANCE.SMS_LoginDevice(ppDevice1.getValue(), pin);
		
		SmesInterface.PKI_DATA.ByReference pPki_hTmpPub = new SmesInterface.PKI_DATA.ByReference();
		// Every output structure is given a 1024-byte native buffer, with size set to that
		// capacity, before the native call fills it.
		pPki_hTmpPub.size = 1024;
		pPki_hTmpPub.value = new Memory(pPki_hTmpPub.size);
		SmesInterface.PKI_DATA.ByReference pPki_hTmpPriv = new SmesInterface.PKI_DATA.ByReference();
		pPki_hTmpPriv.size = 1024;
		pPki_hTmpPriv.value = new Memory(pPki_hTmpPriv.size);
		SmesInterface.PKI_DATA.ByReference pPki_tmpPub = new SmesInterface.PKI_DATA.ByReference();
		pPki_tmpPub.size = 1024;
		pPki_tmpPub.value = new Memory(pPki_tmpPub.size);
		
		// Fills three outputs for the first party; the temporary public key and private handle are
		// then converted to ByValue for the exchange call.
		rst = SmesInterface.INSTANCE.SMS_KAA_GenTmpKeyPair(ppDevice.getValue(), pPki_hTmpPub, pPki_hTmpPriv, pPki_tmpPub);
		byte[] pPki_tmpPub_ = SystemHelper.PKIByRefer2ByteArray(pPki_tmpPub);
		SmesInterface.PKI_DATA.ByValue pPki_hTmpPub_ = SystemHelper.PKIByRefer2PKIByValue(pPki_hTmpPub);
		SmesInterface.PKI_DATA.ByValue pPki_hTmpPriv_ = SystemHelper.PKIByRefer2PKIByValue(pPki_hTmpPriv);
		SmesInterface.PKI_DATA.ByValue pPki_tmpPub__ = SystemHelper.PKIByRefer2PKIByValue(pPki_tmpPub);
		
		SmesInterface.PKI_DATA.ByReference pPki_hTmpPub1 = new SmesInterface.PKI_DATA.ByReference();
		pPki_hTmpPub1.size = 1024;
		pPki_hTmpPub1.value = new Memory(pPki_hTmpPub1.size);
		SmesInterface.PKI_DATA.ByReference pPki_hTmpPriv1 = new SmesInterface.PKI_DATA.ByReference();
		pPki_hTmpPriv1.size = 1024;
		pPki_hTmpPriv1.value = new Memory(pPki_hTmpPriv1.size);
		SmesInterface.PKI_DATA.ByReference pPki_tmpPub1 = new SmesInterface.PKI_DATA.ByReference();
		pPki_tmpPub1.size = 1024;
		pPki_tmpPub1.value = new Memory(pPki_tmpPub1.size);
		
		// Repeats the temporary key generation on the second handle, with its own 1024-byte
		// buffers.
		rst = SmesInterface.INSTANCE.SMS_KAA_GenTmpKeyPair(ppDevice1.getValue(), pPki_hTmpPub1, pPki_hTmpPriv1, pPki_tmpPub1);
		SmesInterface.PKI_DATA.ByValue pPki_hTmpPub1_ = SystemHelper.PKIByRefer2PKIByValue(pPki_hTmpPub1);
		SmesInterface.PKI_DATA.ByValue pPki_hTmpPriv1_ = SystemHelper.PKIByRefer2PKIByValue(pPki_hTmpPriv1);
		SmesInterface.PKI_DATA.ByValue pPki_tmpPub1_ = SystemHelper.PKIByRefer2PKIByValue(pPki_tmpPub1);
		SmesInterface.PKI_DATA.ByReference pubKey = new SmesInterface.PKI_DATA.ByReference();
		pubKey.size = 1024;
		pubKey.value = new Memory(pubKey.size);
		rst = SmesInterface.INSTANCE.SMS_ExportPubkey(ppDevice.getValue(), 1, pubKey);
		SmesInterface.PKI_DATA.ByValue pubKey_ = SystemHelper.PKIByRefer2PKIByValue(pubKey);
		SmesInterface.PKI_DATA.ByReference pubKey1 = new SmesInterface.PKI_DATA.ByReference();
		pubKey1.size = 1024;
		pubKey1.value = new Memory(pubKey1.size);
		rst = SmesInterface.INSTANCE.SMS_ExportPubkey(ppDevice1.getValue(), 1, pubKey1);
		SmesInterface.PKI_DATA.ByValue pubKey1_ = SystemHelper.PKIByRefer2PKIByValue(pubKey1);
		
		SmesInterface.PKI_DATA.ByReference pPki_hExchKey = new SmesInterface.PKI_DATA.ByReference();
		pPki_hExchKey.size = 1024;
		pPki_hExchKey.value = new Memory(pPki_hExchKey.size);
		
		// Builds the first party's 32-byte id while the array holds '1' bytes. The array is then
		// overwritten with '2' bytes to build id1 for the second party.
		byte[] idBytes = new byte[32];
		for(int j = 0; j < idBytes.length; j++){
			idBytes[j] = (byte) '1';
		}
		SmesInterface.PKI_DATA.ByValue id = SystemHelper.byteArray2PKIByValue(idBytes);
		for(int j = 0; j < idBytes.length; j++){
			idBytes[j] = (byte) '2';
		}
		SmesInterface.PKI_DATA.ByValue id1 = SystemHelper.byteArray2PKIByValue(idBytes);
		
		// The first party passes 1 as the first integer argument, along with its own temporary
		// private and public values and id. It also passes the second party's long-term public
		// key, temporary public key and id1.
		rst = SmesInterface.INSTANCE.SMS_KAAExchangeKey(ppDevice.getValue(), 1, 1, 1, pPki_hTmpPriv_, pPki_hTmpPub_, id, pubKey1_, pPki_tmpPub1_, id1, pPki_hExchKey);
		
		SmesInterface.PKI_DATA.ByReference pPki_hExchKey1 = new SmesInterface.PKI_DATA.ByReference();
		pPki_hExchKey1.size = 1024;
		pPki_hExchKey1.value = new Memory(pPki_hExchKey1.size);
		// The mirror call passes 2 instead of 1 as the first integer argument. Its own and peer
		// values are swapped: id1 comes before id, and the first party's public keys are the peer
		// keys.
		rst = SmesInterface.INSTANCE.SMS_KAAExchangeKey(ppDevice1.getValue(), 2, 1, 1, pPki_hTmpPriv1_, pPki_hTmpPub1_, id1, pubKey_, pPki_tmpPub__, id, pPki_hExchKey1);
		
		SmesInterface.PKI_DATA.ByValue pPki_hExchKey_ = SystemHelper.PKIByRefer2PKIByValue(pPki_hExchKey);
		SmesInterface.PKI_DATA.ByValue d = SystemHelper.byteArray2PKIByValue(new byte[64]);
		SmesInterface.PKI_DATA.ByReference r = new SmesInterface.PKI_DATA.ByReference();
		// The ciphertext buffer holds 64 * 8 = 512 bytes for the 64-byte plaintext.
		r.size = 64*8;
		r.value = new Memory(r.size);
		rst = SmesInterface.INSTANCE.SMS_SymEncrypt(ppDevice.getValue(), pPki_hExchKey_, d, r);
		SmesInterface.PKI_DATA.ByValue pPki_hExchKey1_ = SystemHelper.PKIByRefer2PKIByValue(pPki_hExchKey1);
		SmesInterface.PKI_DATA.ByValue encData = SystemHelper.PKIByRefer2PKIByValue(r);
		byte[] encDataBytes = SystemHelper.PKIByRefer2ByteArray(r);
		SmesInterface.PKI_DATA.ByReference r1 = new SmesInterface.PKI_DATA.ByReference();
		// The decryption output buffer holds 32 * 8 = 256 bytes and is filled on the second handle
		// using the second party's exchanged key.
		r1.size = 32*8;
		r1.value = new Memory(r1.size);
		rst = SmesInterface.INSTANCE.SMS_SymDecrypt(ppDevice1.getValue(), pPki_hExchKey1_, encData, r1);
		
		// Each exchanged key is released on the handle that produced it, and any nonzero status
		// stops the method with a JseException.
		rst = SmesInterface.INSTANCE.SMS_FreeKeyHandle(ppDevice.getValue(), 0, pPki_hExchKey);
		if(rst != 0){
			throw new JseException("SMS_FreeKeyHandle");
		}
		rst = SmesInterface.INSTANCE.SMS_FreeKeyHandle(ppDevice1.getValue(), 0, pPki_hExchKey1);
		if(rst != 0){
			throw new JseException("SMS_FreeKeyHandle");
		}
	}
	
	
	/**
	 * Opens device 2 and logs in. It then writes the six bytes 1 to 6 with a null second argument
	 * and offset argument 0, and reads six bytes back through the same arguments.
	 */
	public static void testUKWriteFile(){
		SmesInterface.INSTANCE.SMS_Initlize();
		PointerByReference ppDevice = new PointerByReference();
		int rst = SmesInterface.INSTANCE.SMS_OpenDevice(2, ppDevice);
		SmesInterface.PKI_DATA.ByValue pin = new SmesInterface.PKI_DATA.ByValue();
		pin.size = 8;
		pin.value.setString(0, "11111111");
		rst = SmesInterface.INSTANCE.SMS_LoginDevice(ppDevice.getValue(), pin);
		
		SmesInterface.PKI_DATA.ByReference pkiData = new SmesInterface.PKI_DATA.ByReference();
		// The read target's size is set to 6 before the call, matching the NativeLong(6) length
		// requested below.
		pkiData.size = 6;
		
		byte[] t = new byte[]{1,2,3,4,5,6};
		SmesInterface.PKI_DATA.ByValue pD = SystemHelper.byteArray2PKIByValue(t);
		pD.size = 6;
		rst = SmesInterface.INSTANCE.SMS_UK_WriteFile(ppDevice.getValue(), null, 0, pD);
		rst = SmesInterface.INSTANCE.SMS_UK_ReadFile(ppDevice.getValue(), null, 0, new NativeLong(6), pkiData);
		byte[] result = SystemHelper.PKIByRefer2ByteArray(pkiData);
	}
}
