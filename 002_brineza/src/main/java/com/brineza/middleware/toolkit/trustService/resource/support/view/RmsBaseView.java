/*
 * Shared state for resource views: the resource's ID in the management system, its status code,
 * and a map of extension attributes keyed by OID. Subclasses fill these fields directly in their
 * constructors and read them back when rebuilding a Resource.
 */
package com.brineza.middleware.toolkit.trustService.resource.support.view;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description: 资源视图模型对象的父类
 */
public class RmsBaseView {

	/** 资源管理系统中的ID */
	protected String rmsId;

	/** 状态：0 使用，1 停用，2 注销 */
	protected int status;

	/** 扩展属性：OID -> 值 */
	protected Map<String, String> extInfo = new HashMap<String, String>();

	public String getRmsId() {
		return rmsId;
	}

	public void setRmsId(String rmsId) {
		this.rmsId = rmsId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Returns the live map, so changes the caller makes show up in the next Resource built from
	 * this view.
	 */
	public Map<String, String> getExtInfo() {
		return extInfo;
	}

	/**
	 * Replaces the map outright; passing null leaves toString, and any code that puts into
	 * extInfo, without a map.
	 */
	public void setExtInfo(Map<String, String> extInfo) {
		this.extInfo = extInfo;
	}

}
