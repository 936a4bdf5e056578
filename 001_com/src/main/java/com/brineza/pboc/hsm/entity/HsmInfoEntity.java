/*
 * Mutable holder of device information, with every item kept as a String. Each setter stores the
 * given reference unchanged, null included.
 */
package com.brineza.pboc.hsm.entity;

/**
 * 密码机设备信息
 */
public class HsmInfoEntity {

    /**
     * All nine fields start as null and stay null until set. Numeric items such as bufferSize are
     * also kept as text, so any parsing is left to whoever reads them.
     */
    private String issuerName;
    private String deviceName;
    private String deviceSerial;
    private String deviceVersion;
    private String standardVersion;
    private String asymAlgAbility;
    private String symAlgAbility;
    private String hashAlgAbility;
    private String bufferSize;

    public void setIssuerName(String issuerName) {
        this.issuerName = issuerName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public void setStandardVersion(String standardVersion) {
        this.standardVersion = standardVersion;
    }

    public void setAsymAlgAbility(String asymAlgAbility) {
        this.asymAlgAbility = asymAlgAbility;
    }

    public void setSymAlgAbility(String symAlgAbility) {
        this.symAlgAbility = symAlgAbility;
    }

    public void setHashAlgAbility(String hashAlgAbility) {
        this.hashAlgAbility = hashAlgAbility;
    }

    public void setBufferSize(String bufferSize) {
        this.bufferSize = bufferSize;
    }
}
