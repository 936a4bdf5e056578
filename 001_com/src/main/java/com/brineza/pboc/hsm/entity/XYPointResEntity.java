package com.brineza.pboc.hsm.entity;

/**
 * 坐标转换结果
 */
public class XYPointResEntity extends XYPointEntity {
}
