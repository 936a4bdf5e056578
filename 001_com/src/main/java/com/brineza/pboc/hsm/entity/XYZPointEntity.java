/*
 * Adds a z coordinate, zero until set, to the inherited x and y.
 */
package com.brineza.pboc.hsm.entity;

/**
 * 三维坐标点
 */
public class XYZPointEntity extends XYPointEntity {

    private double z;

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        this.z = z;
    }
}
