package com.brineza.middleware.toolkit.trustService.resource.support.enums;

/**
 * @Description: 资源类型，名称即报文中的type/resourcetype(不区分大小写)
 */
public enum ResourceTypeEnum {
	/** 资源管理系统 */
	RMS,
	/** 用户 */
	User,
	/** 组织机构 */
	Organization,
	/** 应用 */
	Application,
	/** 网络资源 */
	Network,
	/** 授权信息 */
	Information,
	/** 其他资源 */
	Other
}
