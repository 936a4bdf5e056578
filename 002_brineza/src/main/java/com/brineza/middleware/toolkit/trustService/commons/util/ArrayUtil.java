/*
 * Byte-array checks; isEmpty treats null and a zero-length array alike.
 */
package com.brineza.middleware.toolkit.trustService.commons.util;

public class ArrayUtil {

  /** null或者长度为0 */
  public static boolean isEmpty(byte[] array) {
    return array == null || array.length == 0;
  }
}
