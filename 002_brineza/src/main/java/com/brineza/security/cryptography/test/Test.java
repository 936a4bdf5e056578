/*
 * Empty entry point: running main does nothing and returns.
 */
package com.brineza.security.cryptography.test;

public class Test {

	public static void main(String[] args) throws Exception {
	}
}
