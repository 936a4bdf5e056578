/*
 * String checks that delegate to commons-lang StringUtils: isEmpty is true for null and "",
 * isNullOrBlank is also true for whitespace such as " ", and isNotNullAndBlank is its negation.
 */
package com.brineza.middleware.toolkit.trustService.commons.util;

import org.apache.commons.lang.StringUtils;

public class StringUtil {

  /** null或者只有空白字符 */
  public static boolean isNullOrBlank(String str) {
    return StringUtils.isBlank(str);
  }

  /** null或者长度为0 */
  public static boolean isEmpty(String str) {
    return StringUtils.isEmpty(str);
  }

  public static boolean isNotNullAndBlank(String str) {
    return !isNullOrBlank(str);
  }
}
