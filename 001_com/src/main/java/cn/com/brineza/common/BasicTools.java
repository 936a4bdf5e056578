/*
 * Plain string helpers on an instance: charset re-encoding, a letter-and-digit check, a splitter,
 * entity escaping for XML, mapping digits to capital numerals, random codes, token membership,
 * truncation and turning "null" into "". The instance fields hold only constant lookup data, so
 * one instance can be reused across calls. escape and unEscape pass text through avoid with the
 * same character pairs, in opposite directions, and judgeISBelongTo builds on split.
 */
package cn.com.brineza.common;

import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

/**
 * <p>Title: BasicTools</p>
 * <p>Description: 字符串处理工具类
 */

public class BasicTools {

	// 常用字符定义
	private String[] lt = { "<", "&lt;" };
	/**
	 * Each pair holds the raw text at index 0 and its escaped form at index 1; escape rewrites
	 * index 0 into index 1 and unEscape rewrites it back.
	 */
	private String[] gt = { ">", "&gt;" };
	private String[] amp = { "&", "&amp;" };
	private String[] apos = { "'", "&apos;" };
	private String[] quot = { "\"", "&quot;" };
	private String[] enter = { "\n", "<br>" };
	private String[] space = { " ", "&nbsp;" };
	
	/**
	 * 随机码源
	 */
	private String randomSource = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/**
	 * 将字符从GBK编码转换为ISO8859-1编码
	 * @param aimStr
	 * @return
	 */
	public String convertGBKToISO8859(String aimStr) {
		String result = null;
		try {
			// A null input or a single space gives "", not null. If the charset lookup fails, a
			// message is printed and null is returned.
			if (aimStr == null || aimStr.equals(" ")) {
				return "";
			}
			// Encodes the text to GBK bytes and reads those bytes back as ISO-8859-1, one char per
			// byte, so a two-byte GBK character becomes two chars.
			result = new String(aimStr.getBytes("GBK"), "ISO-8859-1");
		} catch (UnsupportedEncodingException ex) {
			System.err.println("将字符从GBK编码转换为ISO-8859-1编码异常！");
		}
		return result;
	}
	
	/**
	 * 将字符从GBK编码转换为UTF-8编码
	 * @param aimStr
	 * @return
	 */
	public String convertGBKToUTF8(String aimStr) {
		String result = null;
		try {
			if (aimStr == null || aimStr.equals(" ")) {
				return "";
			}
			// Same byte reinterpretation as above, except that the GBK bytes are decoded as UTF-8.
			result = new String(aimStr.getBytes("GBK"), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			System.err.println("将字符从GBK编码转换为UTF-8编码异常！");
		}
		return result;
	}
	
	/**
	 * 将字符从ISO-8859-1编码转换为GBK编码
	 * @param aimStr
	 * @return
	 */
	public String convertISO8859ToGBK(String aimStr) {
		String result = null;
		try {
			// Here only null or "" short-circuits; a lone space is converted.
			if (aimStr == null || aimStr.equals("")) {
				return "";
			}
			// Reverses the ISO-8859-1 step: each char below 256 gives back one byte, and the byte
			// sequence is decoded as GBK.
			result = new String(aimStr.getBytes("ISO-8859-1"), "GBK");
		} catch (UnsupportedEncodingException ex) {
			System.err.println("将字符从ISO-8859-1编码转换为GBK编码异常！");
		}
		return result;
	}
	
	/**
	 * 将字符从UTF-8编码转换为GBK编码
	 * @param aimStr
	 * @return
	 */
	public String convertUTF8ToGBK(String aimStr) {
		// Unlike the other converters, result starts as "", so a charset failure returns "" rather
		// than null.
		String result = "";
		if (aimStr == null || aimStr.equals("")) {
			return "";
		}
		try {
			result = new String(aimStr.getBytes("UTF-8"), "GBK");
		} catch (UnsupportedEncodingException ex) {
			System.err.println("将字符从UTF-8编码转换为GBK编码异常！");
		}
		return result;
	}

	// 判断字符串是否只由字母、数字组成
	public boolean judgeIsOnlyCharAndNum(String validStr) {
		// Compares bytes in the platform default encoding against 48-57 ('0'-'9'), 65-90 ('A'-'Z')
		// and 97-122 ('a'-'z'). An empty string returns true and a null input throws.
		boolean result = true;
		byte[] tempByte = validStr.getBytes();
		for (int i = 0; i < validStr.length(); i++) {
			if ((tempByte[i] < 48 || tempByte[i] > 57)
					&& (tempByte[i] < 65 || tempByte[i] > 90)
					&& (tempByte[i] < 97 || tempByte[i] > 122)) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * 用途：String 的 split()
	 * @param sourceStr 源字符串
	 * @param symbol 字符串切割符号
	 * @return
	 */
	public String[] split(String sourceStr,String symbol){
		String[] result=null;
		int index=0;
		String tempStr=sourceStr;
		int length =  symbol.length();
		Vector<String> v=new Vector<String>();
		// Cuts tempStr at the first occurrence of symbol again and again; for example "a,,b," with
		// "," gives "a", "", "b", and the empty tail is not kept.
		for(;;){
			index=tempStr.indexOf(symbol);
			if(index==-1){
				if(tempStr.length()!=0){					
					v.add(tempStr);
				}
				// Only a leading empty piece is removed, so ",a" gives ["a"]; empty pieces in the
				// middle stay.
				if( v.size()>0 && v.get(0).length()==0){
					v.remove(0);
				}
				result=new String[v.size()];
				for(int i=0;i<v.size();i++){
					result[i]=v.get(i);
				}
				 return result;
			}
			v.add(tempStr.substring(0,index));
			tempStr=tempStr.substring(index+length);
		}
	}
	
	/**
	 * 用途：对特殊字符串进行转义（ XML格式使用）
	 * @param source 源字符串
	 * @return
	 */
	public String escape(String source) {
		String temp = source;
		if (temp == null) {
			temp = "";
		}
		// & must be replaced first; otherwise the & inside entities written by the later steps
		// would be escaped again, turning < into &amp;lt;.
		temp = avoid(amp[0], amp[1], temp);
		temp = avoid(lt[0], lt[1], temp);
		temp = avoid(gt[0], gt[1], temp);
		temp = avoid(apos[0], apos[1], temp);
		temp = avoid(quot[0], quot[1], temp);
		temp = avoid(enter[0], enter[1], temp);
		temp = avoid(space[0], space[1], temp);
		return temp;
	}
	
	/**
	 * 用途：对转义字符串进行逆转义（ XML格式使用）
	 * @param dest 需要逆转义字符
	 * @return
	 */
	public String unEscape(String dest) {
		String temp = dest;
		// dest must not be null, since avoid calls replaceAll on it. &amp; is restored after &lt;
		// and &gt;, so "&amp;lt;" comes out as "&lt;".
		temp = avoid(lt[1], lt[0], temp);
		temp = avoid(gt[1], gt[0], temp);
		temp = avoid(apos[1], apos[0], temp);
		temp = avoid(quot[1], quot[0], temp);
		temp = avoid(amp[1], amp[0], temp);
		temp = avoid(enter[1], enter[0], temp);
		temp = avoid(space[1], space[0], temp);
		return temp;
	}

	/**
	 * 用途：字符串替换
	 * @param ch 需要替换字符串
	 * @param replace 替换字符串
	 * @param dest 目标字符串
	 * @return
	 */
	private String avoid(String ch, String replace, String dest) {
		// ch is a regular expression and replace a replacement string, so '$' or '\' in either
		// would be interpreted; the pairs in this class contain neither.
		return dest.replaceAll(ch, replace);
	}

	/**
	 * 将数字转换为中文大写表示
	 * @param intNum
	 * @return
	 */
	public String converIntToCNStr(int intNum) {
		String result = "";
		String tempStr = Integer.toString(intNum);
		// Maps each decimal digit to its capital numeral with no place units, so 105 gives 壹零伍.
		// intNum must not be negative: the '-' sign fails Integer.valueOf and throws
		// NumberFormatException.
		for (int j = 0; j < tempStr.length(); j++) {
			char tempChar = tempStr.charAt(j);
			int tempInt = Integer.valueOf(String.valueOf(tempChar));
			switch (tempInt) {
			case 0:
				result += "零";
				break;
			case 1:
				result += "壹";
				break;
			case 2:
				result += "贰";
				break;
			case 3:
				result += "叁";
				break;
			case 4:
				result += "肆";
				break;
			case 5:
				result += "伍";
				break;
			case 6:
				result += "陆";
				break;
			case 7:
				result += "柒";
				break;
			case 8:
				result += "捌";
				break;
			case 9:
				result += "玖";
				break;
			}
		}
		return result;
	}
	
	/**
	 * 获取指定长度的随机数字串
	 * @param length
	 * @return
	 */
	public String getRandomNum(int length){
		String result="";
		Random rand= new Random();
		// Appends length digits from 0-9, so leading zeros are kept and a length of 0 or less
		// gives "".
		for(int i=0; i<length; i++){
			int numInt=rand.nextInt(10);
			String numStr=String.valueOf(numInt);
			result +=numStr;
		}
		result=result.trim();
		return result;
	}
	
	/**
	 * 从预设的字符源中获取随机值
	 * @param length
	 * @return
	 */
	public String getRandom(int length){
		String result="";
		int len=randomSource.length();
		Random rand=new Random();
		for(int i=0; i<length; i++){
			String str="";
			// nextInt(len) yields 0 to len-1, all valid indexes into the 62 letters and digits of
			// randomSource.
			int num =rand.nextInt(len);
			int _num=0;
			if(num+_num>len){
				str=String.valueOf(randomSource.charAt(len));
			}else{
				int tmp=num+_num;
				str=String.valueOf(randomSource.charAt(tmp));
			}
			result += str;
		}
		result=result.trim();
		return result;
	}
	
	/**
	 * 判断subStr是否属于mainStr
	 * @param mainStr
	 * @param symbol
	 * @param subStr
	 * @return
	 */
	public boolean judgeISBelongTo(String mainStr, String symbol, String subStr){
		boolean result=false;
		
		// Splits mainStr on symbol and compares subStr with each piece using equals, so "ab" is
		// found in "x,ab" with "," but not in "x,abc".
		String[] mainStrArray=this.split(mainStr, symbol);
		
		for(int i=0; i<mainStrArray.length; i++){
			if( subStr.equals(mainStrArray[i]) ){
				result=true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * 获取字符串的一部分 <BR>
	 *  当原字符串的长度大于length，获取到length长度的子串并追加"..."
	 * @param text 原字符串
	 * @param length 需要获取的长度
	 * @return 如果超过length，返回length的字符串，否则返回原字符串
	 */
	public String getSubString(String text, int length){
		if(text == null){
			return "";
		}else if(text.length() > length) {
			return text.substring(0, length) + "...";
		} else {
			return text;
		}
	}
	
	/**
	 * 将null、"null"或空字符串转换为空字符串
	 * @param sourceStr
	 * @return 转换后的字符串
	 */
	public String convertNULLToZero(String sourceStr){
		String result="";
		// The comparison ignores case, so "NULL" also becomes ""; any other text, including
		// blanks, is returned unchanged.
		if((sourceStr==null)||(sourceStr.equalsIgnoreCase("null"))||(sourceStr.length()<=0)){
			 result="";
		}else{
			result=sourceStr;
		}
		return result;
	}
}
