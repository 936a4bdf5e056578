/*
 * Checks that a string is a dotted IPv4 address with each part 0 to 255 and no leading zeros.
 */
package com.brineza.pboc.util;

import java.util.regex.Pattern;

/**
 * 正则校验工具
 */
public class RegexUtils {

	private static final Pattern IPV4 = Pattern.compile(
			"^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

	/**
	 * 是否为点分十进制IPv4地址
	 */
	public static boolean isIpV4(String ip) {
		return null != ip && IPV4.matcher(ip).matches();
	}
}
