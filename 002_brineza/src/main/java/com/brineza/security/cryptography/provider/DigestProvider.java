/*
 * Abstract digest provider holding a parameter string; setParameters returns this for chaining.
 */
package com.brineza.security.cryptography.provider;

import com.brineza.bouncycastle.operator.DigestCalculatorProvider;

public abstract class DigestProvider
		implements DigestCalculatorProvider, Provider<Digest> {
	protected String parameters;

	public DigestProvider(){}

	public DigestProvider setParameters(String parameters){
		this.parameters = parameters;
		return this;
	}
}
