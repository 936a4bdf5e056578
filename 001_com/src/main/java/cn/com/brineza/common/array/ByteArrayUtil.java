/*
 * Static byte helpers for hex text, array copies, splitting data into fixed-size packets, and
 * fixed-width integer and IEEE-754 double encoding. BigEndian and LittleEndian are separate nested
 * holders. BigEndian.toByteArray and toInt round-trip any value that fits in the chosen width, and
 * double2Bytes and byte2Double are inverses.
 */
package cn.com.brineza.common.array;

import java.util.Arrays;

/**
 * 字节数组工具：十六进制转换、复制、分包、大端/小端整数与浮点数转换
 */
public class ByteArrayUtil {

	private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

	/**
	 * 十六进制字符串（大小写均可）转字节数组
	 * @param hex 偶数长度的十六进制字符串
	 * @return 字节数组
	 */
	public static byte[] hexString2Bytes(String hex) {
		// Integer division drops a trailing character, so an odd-length string loses its last
		// digit; for example "ABC" gives {0xAB}.
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("Invalid hex string:[" + hex + "]");
			}
			result[i] = (byte) ((high << 4) | low);
		}
		return result;
	}

	/**
	 * 字节数组转十六进制字符串（大写）
	 * @param data 字节数组
	 * @return 十六进制字符串
	 */
	public static String toHexString(byte[] data) {
		if (null == data) {
			return "";
		}
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// The & 0x0f undoes sign extension: byte 0xFF shifts to -1, then masks to 15, so it
			// prints as "FF".
			sb.append(HEX_CHARS[(b >> 4) & 0x0f]).append(HEX_CHARS[b & 0x0f]);
		}
		return sb.toString();
	}

	public static byte[] copyOf(byte[] original, int newLength) {
		return Arrays.copyOf(original, newLength);
	}

	public static byte[] copyOfRange(byte[] original, int from, int to) {
		return Arrays.copyOfRange(original, from, to);
	}

	/**
	 * 数据分包，最后一包可能较短
	 * @param data 数据
	 * @param packetLength 每包长度
	 * @return 分包后的数据
	 */
	public static byte[][] dataPacketed(byte[] data, int packetLength) {
		// This is ceiling division: 10 bytes in packets of 4 give 3 packets of 4, 4 and 2. Empty
		// data gives no packets, and a packet length of zero throws ArithmeticException.
		int count = (data.length + packetLength - 1) / packetLength;
		byte[][] packets = new byte[count][];
		for (int i = 0; i < count; i++) {
			int from = i * packetLength;
			packets[i] = Arrays.copyOfRange(data, from, Math.min(from + packetLength, data.length));
		}
		return packets;
	}

	/**
	 * 大端（网络字节序）转换
	 */
	public static class BigEndian {

		/**
		 * 整数转大端字节数组，低位字节右对齐，len大于4时前补0
		 * @param value 整数
		 * @param len 数组长度
		 * @return 字节数组
		 */
		public static byte[] toByteArray(int value, int len) {
			byte[] result = new byte[len];
			// Only the four low-order bytes are written, right-aligned: 0x01020304 with len 2
			// gives 03 04, and with len 6 gives 00 00 01 02 03 04.
			for (int i = 0; i < len && i < 4; i++) {
				result[len - 1 - i] = (byte) (value >>> (8 * i));
			}
			return result;
		}

		/**
		 * 大端字节数组转无符号整数
		 * @param data 字节数组
		 * @return 整数
		 */
		public static int toInt(byte[] data) {
			int value = 0;
			for (byte b : data) {
				// Masking stops sign extension, so {0x01, 0x00} gives 256. With more than four
				// bytes, the earliest bytes shift out of the int.
				value = (value << 8) | (b & 0xff);
			}
			return value;
		}

		/**
		 * 字节转无符号整数 0..255
		 */
		public static int toInt(byte b) {
			return b & 0xff;
		}

		/**
		 * double转8字节大端IEEE-754
		 */
		public static byte[] double2Bytes(double value) {
			long bits = Double.doubleToLongBits(value);
			byte[] result = new byte[8];
			for (int i = 0; i < 8; i++) {
				result[7 - i] = (byte) (bits >>> (8 * i));
			}
			return result;
		}

		/**
		 * 8字节大端IEEE-754转double
		 */
		public static double byte2Double(byte[] data) {
			long bits = 0;
			for (byte b : data) {
				bits = (bits << 8) | (b & 0xff);
			}
			return Double.longBitsToDouble(bits);
		}
	}

	/**
	 * 小端转换
	 */
	public static class LittleEndian {

		/**
		 * 整数转小端字节数组，低位字节在前，len大于4时后补0
		 * @param value 整数
		 * @param len 数组长度
		 * @return 字节数组
		 */
		public static byte[] toByteArray(int value, int len) {
			byte[] result = new byte[len];
			// Writes the same bytes as BigEndian, in reverse order: 0x01020304 with len 2 gives 04
			// 03.
			for (int i = 0; i < len && i < 4; i++) {
				result[i] = (byte) (value >>> (8 * i));
			}
			return result;
		}
	}
}
