/*
 * Marker interface with no methods, which FileCipherMode implements.
 */
package com.brineza.jseapi.business;

public interface CipherMode {




}
