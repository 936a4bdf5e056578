package com.brineza.security.cryptography.x509;

/**
 * DN中项支持的类型
 */

public class DNType {

	/**
	 * CN
	 */
	public static final String CN = "CN";
	/**
	 * surname
	 */
	public static final String SURNAME = "SURNAME";
	/**
	 * 序列号
	 */
	public static final String SERIALNUMBER = "SERIALNUMBER";
	/**
	 * 国家名
	 */
	public static final String C = "C";
	/**
	 * 城市或地区名
	 */
	public static final String L = "L";
	/**
	 * 省份或省直辖区名
	 */
	public static final String ST = "ST";
	/**
	 * 街道或乡镇名（邮寄地址的一部分)
	 */
	public static final String STREET = "STREET";
	/**
	 * 单位(组织机构)名称
	 */
	public static final String O = "O";
	/**
	 * 所在单位名称（单位部门名称）
	 */
	public static final String OU = "OU";
	/**
	 * 按规定的职位称谓列出，在中文证书中不适用
	 */
	public static final String T = "T";
	/**
	 * 邮政编码
	 */
	public static final String POSTALCODE = "POSTALCODE";
	/**
	 * 电话号码
	 */
	public static final String PHONE = "PHONE";
	/**
	 * 名
	 */
	public static final String G = "G";
	/**
	 * 名首字母缩写序列首字母
	 */
	public static final String I = "I";
	/**
	 * 唯一身份标识符
	 */
	public static final String UID = "UID";
	/**
	 * 可辨认名的规范化的字符串
	 */
	public static final String DNQUALIFIER = "DNQUALIFIER";
	/**
	 * 证书所有者的电子邮件地址
	 */
	public static final String E = "E";
	/**
	 * 主机名字
	 */
	public static final String UNSTRUCTUREDNAME = "UNSTRUCTUREDNAME";
	/**
	 * 主机IP地址
	 */
	public static final String UNSTRUCTUREDputRESS = "UNSTRUCTUREDputRESS";
	/**
	 * 域名组件
	 */
	public static final String DC = "DC";


}
