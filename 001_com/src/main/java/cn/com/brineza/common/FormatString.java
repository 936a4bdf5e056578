/*
 * Breaks a string into lines of a fixed number of characters, each followed by a delimiter, and
 * can add to each line a decoded view that treats it as hex text. The two shorter overloads fill
 * in defaults and call the full format, and main prints sample output.
 */
package cn.com.brineza.common;

import cn.com.brineza.common.array.ByteArrayUtil;

public class FormatString {
	/**
	 * 格式化输出一个字符串 <br>
	 * @param sourceStr			需要格式化的源字符串
	 * @param charactersPerLine	每行显示字符的个数
	 * @param delim				行分隔符，为null时使用"\n"
	 * @param isPrintAscll		是否显示字符的ASCLL
	 * @return String			返回格式化后的字符串
	 */
	public static String format(String sourceStr, int charactersPerLine, String delim, boolean isPrintAscll) {
		if (delim == null) {
			delim = "\n";
		}
		StringBuilder sb = new StringBuilder();
		if (sourceStr == null) {
			return "";
		}
		// The line count is the length divided by charactersPerLine, rounded up: 11 chars at 5 per
		// line gives 3 lines of 5, 5 and 1. An empty string gives 0 lines and returns "".
		// charactersPerLine must be positive.
		int lineCount = (sourceStr.length() / charactersPerLine) + 1;
		if (sourceStr.length() % charactersPerLine == 0) {
			lineCount = lineCount - 1;
		}
		CharSequence tmpString = "";
		for (int i = 0; i < lineCount; i++) {
			if (i + 1 == lineCount) {
				tmpString = sourceStr.subSequence(i * charactersPerLine, sourceStr.length());
			} else {
				tmpString = sourceStr.subSequence(i * charactersPerLine, (i + 1) * charactersPerLine);
			}
			sb.append(tmpString);

			if (isPrintAscll) {
				// The line text goes through ByteArrayUtil.hexString2Bytes; the bytes are decoded
				// with the platform default charset and trimmed, and newlines are shown as '&'.
				String ascllString = (new String(ByteArrayUtil.hexString2Bytes(tmpString.toString()))).trim();
				sb.append("        |        " + ascllString.replaceAll("\n", "&"));
			}
			// A delimiter follows every line, including the last.
			sb.append(delim);
		}
		return sb.toString();
	}
	
	/**
	 * 格式化输出一个字符串 <br>
	 * @param sourceStr			需要格式化的源字符串
	 * @param charactersPerLine	每行显示字符的个数
	 * @return String			返回格式化后的字符串
	 */
	public static String format(String sourceStr, int charactersPerLine) {
		return format(sourceStr, charactersPerLine, null, false);
	}
	
	/**
	 * 格式化输出一个字符串 <br>
	 * 以32个字符格式成行并显示字符串的ASCLL<br>
	 * @param sourceStr			需要格式化的源字符串
	 * @return String			返回格式化后的字符串
	 */
	public static String format(String sourceStr) {
		// Uses lines of 32 characters, "\n" as the delimiter, and the decoded view.
		return format(sourceStr, 32, null, true);
	}
	
	public static void main(String[] args) {
		String temp = "12345678901";
		System.out.println("[" + FormatString.format(temp, 5, "$^%$#@^%$&^%*^&&*dddddddddddddddddd", false) + "]");
		
		temp = "d324068b9302b88496bb05133531c569f61454af933ee83155467b7c3dd6e469";
		System.out.println(FormatString.format(temp));

		System.out.println(FormatString.format(temp, 16));
	}
}
