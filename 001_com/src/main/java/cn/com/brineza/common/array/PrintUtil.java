package cn.com.brineza.common.array;

import java.io.UnsupportedEncodingException;

public class PrintUtil {

    //helper to print byte[] in decimal and hex
    public static void printValue(final String title, final byte[] data) {
        System.out.print("    bytes in Decimal:{");

        boolean isFirst = true;
        for (final byte inByte : data) {
            // Bytes are signed here, so 0xff prints as -1.
            System.out.print((isFirst ? "" : ",") + inByte);
            isFirst = false;
        }
        System.out.println("}");

        System.out.print("    bytes in Hex    :{");
        isFirst = true;
        for (final byte inByte : data) {
            // The mask maps a negative byte to 0..255, so -1 prints as 0xff, not 0xffffffff. There
            // is no zero padding, so 10 prints as 0xa.
            System.out.print((isFirst ? "0x" : ",0x") + Integer.toHexString(inByte & 0xff));
            isFirst = false;
        }
        System.out.println("}");
    }
    
    //helper to print byte[] in decimal
    public static void printValue(final byte[] data) {
        System.out.print("    bytes in Decimal:{");

        boolean isFirst = true;
        for (final byte inByte : data) {
            System.out.print((isFirst ? "" : ",") + inByte);
            isFirst = false;
        }
        System.out.println("}");
    }

	public static void PrintValueHex(byte[] data) {
        System.out.print("    bytes in Hex:{");

        boolean isFirst = true;
        for (final byte inByte : data) {
            //If given data is signed, which means '& 0xff' is needed
            System.out.print((isFirst ? "0x" : ",0x") + Integer.toHexString(inByte & 0xff));
            isFirst = false;
        }
        System.out.println("}");
	}
	
	//helper to print the UTF-8 bytes of a string in decimal and hex
    public static void printValue(final String title, final String data) {
		try {
			// Prints the UTF-8 encoding, so one non-ASCII character can give several bytes.
			printValue(title, data.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    }
    
    //prints both decimal and hexadecimal values of a given int
    public static void printValue(final String title, final int data) {
        System.out.println(title + " " +
            "\n   int              : " + data);
        // A negative int prints in two's complement, e.g. -1 gives 0xffffffff.
        System.out.println("   int in Hex       : 0x" + Integer.toHexString(data));
    }

}
