/*
 * Holds one public and one private key exactly as passed to the constructor; nothing checks that
 * the two belong together.
 */
package com.brineza.security.cryptography;

/**
 * 密钥对相关
 */
public class KeyPair {
	private PublicKey publicKey;
	private PrivateKey privateKey;
	public KeyPair(PublicKey pk,PrivateKey sk)
	{
		this.privateKey = sk;
		this.publicKey = pk;
	}
	public PublicKey getPublicKey() {
		return publicKey;
	}
	public PrivateKey getPrivateKey()
	{
		return this.privateKey;
	}
}
