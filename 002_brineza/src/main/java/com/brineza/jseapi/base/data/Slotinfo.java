/*
 * Mutable holder of slot details filled through setters; each field starts null, or 0 for the slot
 * id, until it is set.
 */
package com.brineza.jseapi.base.data;

/**
 * 设备信息
 *
 */
public class Slotinfo{
    private String _name =null;
    private String _serialNumber = null;
    private int _slotId = 0;
    private String _signcertDn = null;
    private String _signcertSn = null;
    private byte[] _reserved = null;

    public void setName(String name){
        _name = name;
    }

    /**
     * Writes _serialNumber despite the method name; getSerialName reads the same field.
     */
    public void setSerialName(String setSerialName){
        _serialNumber = setSerialName;
    }

    public void setSlotId(int slotId){
        _slotId = slotId;
    }

    public void setSigncertDn(String dn){
        _signcertDn = dn;
    }

    public void setSigncertSn(String sn){
        _signcertSn = sn;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show through getReserve.
     */
    public void setReserve(byte[] reserve){
        _reserved = reserve;
    }

    public String getName(){
        return _name;
    }

    public String getSerialName(){
        return _serialNumber;
    }

    public int getSlotId(){
        return _slotId;
    }

    public String getSigncertDn(){
        return _signcertDn;
    }

    public String getSigncertSn(){
        return _signcertSn;
    }

    public byte[] getReserve(){
        return _reserved;
    }

}
