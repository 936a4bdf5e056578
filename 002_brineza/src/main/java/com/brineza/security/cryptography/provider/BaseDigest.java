/*
 * Implements Digest by handing collected data to a Device. Bytes written to the inherited stream
 * are hashed with device.hash when getDigest runs, and the device also supplies the algorithm
 * identifier.
 */
package com.brineza.security.cryptography.provider;

import com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.brineza.security.exception.BrinezaCryptographyException;

import java.io.OutputStream;

public class BaseDigest extends Digest {
    private Device device;

    public BaseDigest(Device device){
        this.device = device;
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return AlgorithmIdentifier.getInstance(device.hashAlgId);
    }

    @Override
    public OutputStream getOutputStream() {
        return stream;
    }

    @Override
    public byte[] getDigest() {
        try {
            return device.hash(getData());
        }catch (Exception e) {
            return null;
        }
    }

    @Override
    public Digest intializeParameters(Object parameters) throws BrinezaCryptographyException {
        if (parameters != null) {
            if(parameters instanceof Device) {
                if(device != null)  device.free();
                device = (Device) parameters;
            }else {
                throw new BrinezaCryptographyException(String.format("BaseDigest 不支持的初始化参数类型 %s", parameters.getClass().getName()));
            }
        }

        return this;
    }

    @Override
    public Digest CreateNewDigest(Object parameters) throws BrinezaCryptographyException {
        // A fresh Device is built from this one's algorithm name and parameters. If parameters is
        // itself a Device, intializeParameters frees that fresh one and keeps the given device
        // instead.
        return new BaseDigest(device.create(device.algName, device.parameters)).intializeParameters(parameters);
    }
}
