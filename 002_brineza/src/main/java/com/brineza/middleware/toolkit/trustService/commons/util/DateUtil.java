/*
 * Formats the current time with the given SimpleDateFormat pattern; a fresh formatter is built on
 * each call.
 */
package com.brineza.middleware.toolkit.trustService.commons.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    
  public static String format(String pattern) {
    DateFormat fomatter = new SimpleDateFormat(pattern); 
    String result = fomatter.format(new Date());
    return result;
  }
}
