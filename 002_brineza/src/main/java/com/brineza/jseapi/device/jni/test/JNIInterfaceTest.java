/*
 * A console harness that drives the native JNIInterface through device sessions: initialize, open
 * slot 3, log in with a fixed PIN, run a crypto call, and for most tests close the handle again.
 * Each output buffer is 1024 bytes, paired with a one-element int array that carries that capacity
 * in and the written length out; resizeArray then trims the buffer to that length. Return codes
 * are printed, and only jSignature and jGenRandom throw on a nonzero result. main runs testRandom
 * alone.
 */
package com.brineza.jseapi.device.jni.test;

import com.brineza.jseapi.device.jni.JNIInterface;

public class JNIInterfaceTest {

	/**
	 * The other test methods are not called from here.
	 */
	public static void main(String[] args) throws Exception {
		testRandom();
	}
	
	/**
	 * Return codes are only printed, so a failed open still returns devHandle[0], which stays 0
	 * unless jopenDevice writes it.
	 */
	public static long openDev() {
		JNIInterface face = new JNIInterface();
		int rst;

		rst = face.jinitialize();
		System.out.println("jinitialize: " + rst);

		long[] devHandle = new long[1];
		rst = face.jopenDevice(3, devHandle);
		System.out.println("jloginDevice: " + rst);

		String pinData = "11111111";
		rst = face.jloginDevice(devHandle[0], pinData.getBytes());
		System.out.println("jloginDevice: " + rst);
		
		return devHandle[0];
	}
	
	public static void closeDev(long handle) {
		JNIInterface face = new JNIInterface();
		int rst;

		rst = face.jcloseDevice(handle);
		System.out.println("jopenDevice: " + rst);
	}
	
	/**
	 * keyUsage is passed straight through; the result has pkLen[0] bytes, or is null if the native
	 * call reports a negative length.
	 */
	public static byte[] exportPk(long handle,int keyUsage) {
		JNIInterface face = new JNIInterface();
		int rst;
		
		byte[] pk = new byte[1024];
		int[] pkLen = new int[1];
		// pkLen告诉这个pk有多长,接口函数内部要修改这个值
		pkLen[0] = pk.length;
		rst = face.jExportPubkey(handle, keyUsage, pk, pkLen);
		// If jExportPubkey leaves pkLen untouched, the length stays 1024 and the whole zero-padded
		// buffer is returned.
		pk = resizeArray(pk,pkLen[0]);
		System.out.println("jExportPubkey: " + rst);
		
		return pk;
	}
	
	public static byte[] genSymKey(long handle) {
		JNIInterface face = new JNIInterface();
		int rst;
		
		byte[] key = new byte[1024];
		int[] keyLen = new int[1];
		// 告诉这个key有多长,接口函数内部要修改这个值
		keyLen[0] = key.length;
		rst = face.jGenKey(handle, key, keyLen);
		// 截取为实际返回的长度
		key = resizeArray(key,keyLen[0]);
		System.out.println("jGenKey: " + rst);
		
		return key;
	}
	
	public static void testOpenCloseDev() {
		long handle = openDev();
		closeDev(handle);
	}
	
	public static void testSignVerify() throws Exception {
		JNIInterface face = new JNIInterface();
		int rst;

		rst = face.jinitialize();
		System.out.println("jinitialize: " + rst);

		long[] devHandle = new long[1];
		rst = face.jopenDevice(3, devHandle);
		System.out.println("jopenDevice: " + rst);

		String pinData = "11111111";
		rst = face.jloginDevice(devHandle[0], pinData.getBytes());
		System.out.println("jloginDevice: " + rst);
		
		// 签名
		byte[] sign = new byte[1024];
		int[] signLen = new int[1];
		signLen[0] = 1024;
		// Signs 125 zero bytes; signLen goes in as 1024 and comes back as the signature length, so
		// a 64-byte signature leaves sign with 64 bytes.
		rst = face.jSignature(devHandle[0], new byte[125], sign, signLen);
		sign = resizeArray(sign,signLen[0]);
		if(rst != 0)
			throw new Exception();
		System.out.println("jSignature: " + rst);

		// 导出公钥
		byte[] pk = new byte[1024];
		int[] pkLen = new int[1];
		pkLen[0] = pk.length;
		// Key usage 0 here, whereas the encryption tests export with usage 1.
		rst = face.jExportPubkey(devHandle[0], 0, pk, pkLen);
		pk = resizeArray(pk,pkLen[0]);
		System.out.println("jExportPubkey: " + rst);
		
		//验签
		rst = face.jverify(devHandle[0], pk, new byte[125], sign);
		System.out.println("jverify: " + rst);
		
		// closeDevice
		rst = face.jcloseDevice(devHandle[0]);
		System.out.println("jopenDevice: " + rst);
	}
	
	/**
	 * 测试非对称加解密
	 * @throws Exception
	 */
	public static void testAsymEncDec() throws Exception {
		JNIInterface face = new JNIInterface();
		long devHandle = openDev();
		int rst;
		
		// The key exported with usage 1 encrypts 123 zero bytes; jAsymDecrypt then receives only
		// the trimmed ciphertext, not the 1024-byte buffer.
		byte[] pk = exportPk(devHandle,1);
		
		//加密
		byte[] outdata = new byte[1024];
		int[] outdataLen = new int[1];
		outdataLen[0] = outdata.length;
		rst = face.jAsymEncrypt(devHandle, pk, new byte[123], outdata, outdataLen);
		outdata = resizeArray(outdata,outdataLen[0]);
		System.out.println("jAsymEncrypt: " + rst);
		
		//解密
		byte[] srcdata = new byte[1024];
		int[] srcLen = new int[1];
		srcLen[0] = srcdata.length;
		rst = face.jAsymDecrypt(devHandle, outdata, srcdata, srcLen);
		System.out.println("jAsymDecrypt: " + rst);
		srcdata = resizeArray(srcdata,srcLen[0]);
	}
	
	public static void testRandom() throws Exception {
		JNIInterface face = new JNIInterface();
		int rst;
		
		// initialize
		rst = face.jinitialize();
		System.out.println("jinitialize: " + rst);
		
		// open device
		long[] devHandle = new long[1];
		rst = face.jopenDevice(3, devHandle);
		System.out.println("jopenDevice: " + rst);
		
		// login device
		String pinData = "11111111";
		rst = face.jloginDevice(devHandle[0], pinData.getBytes());
		System.out.println("jloginDevice: " + rst);
		
		// genRandom
		byte[] rand = new byte[1024];
		int[] randLen = new int[1];
		randLen[0] = 1024;
		// Asks for 23 random bytes while randLen carries the 1024-byte capacity; a nonzero code
		// throws before jcloseDevice is reached.
		rst = face.jGenRandom(devHandle[0], 23, rand, randLen);
		if(rst != 0)
			throw new Exception();
		System.out.println("jGenRandom: " + rst);
		
		// closeDevice
		rst = face.jcloseDevice(devHandle[0]);
		System.out.println("jopenDevice: " + rst);
	}
	/**
	 * 测试加解密（使用非对称加解密接口）
	 * @throws Exception
	 */
	public static void symEncDec() throws Exception {
		// Runs the same steps as testAsymEncDec, using jAsymEncrypt and jAsymDecrypt.
		JNIInterface face = new JNIInterface();
		long devHandle = openDev();
		int rst;
		
		byte[] pk = exportPk(devHandle,1);
		
		//加密
		byte[] outdata = new byte[1024];
		int[] outdataLen = new int[1];
		outdataLen[0] = outdata.length;
		rst = face.jAsymEncrypt(devHandle, pk, new byte[123], outdata, outdataLen);
		outdata = resizeArray(outdata,outdataLen[0]);
		System.out.println("jAsymEncrypt: " + rst);
		
		//解密
		byte[] srcdata = new byte[1024];
		int[] srcLen = new int[1];
		srcLen[0] = srcdata.length;
		rst = face.jAsymDecrypt(devHandle, outdata, srcdata, srcLen);
		System.out.println("jAsymDecrypt: " + rst);
		srcdata = resizeArray(srcdata,srcLen[0]);
	}
	
	/**
	 * 扩展或者缩小原数组到新的长度,新长度为负时返回null
	 * 
	 * @param src		原数组
	 * @param newsize	新长度
	 * @return			新数组
	 */
	public static byte[] resizeArray(byte[] src,int newsize) {
		// A size of zero passes this check and yields an empty array.
		if(newsize < 0)
			return null;
		byte[] rst = new byte[newsize];
		
		// Copies the shorter length, so growing pads with zeros and shrinking truncates: a
		// 1024-byte src with newsize 71 keeps its first 71 bytes.
		int copyLen = newsize < src.length ? newsize : src.length;
		
		System.arraycopy(src, 0, rst, 0, copyLen);
		return rst;
	}
}
