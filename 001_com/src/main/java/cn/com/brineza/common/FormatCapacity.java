/*
 * Splits a byte count into binary giga, mega and kilo parts and the remaining bytes, and writes
 * only the parts that are not zero, so 0 gives "".
 */
package cn.com.brineza.common;

/**
 * 文件容量格式化 <br>
 */
public class FormatCapacity {    
    /** 
     * 根据文件大小的字节数量转换为含义单位的文件容量 
     * @param byteCount：字节数量 
     * @return 
     *    以"1G111M523K32B"的格式返回文件容量, 仅返回byteCount中实际存在的单位， 
     *    如byteCount =  11159456 则返回"10M657K928B"
     */  
    public static String FormatDataSize(long byteCount) {
        String result = "";

        // Dividing and taking remainders in turn, 11159456 gives 0G, then 10M with 673696 left,
        // then 657K and 928B.
        long g  = byteCount / (1024 * 1024 * 1024);
    	long gRemain = byteCount % (1024 * 1024 * 1024);
        long m  = gRemain / (1024 * 1024);
    	long mRemain = gRemain % (1024 * 1024);
    	long k  = mRemain / 1024 ;
    	long kRemain = mRemain % 1024;

    	if (g > 0) {
    		result = result + g + "G";
    	}   	
    	if (m > 0) {
    		result = result + m + "M";
    	}    	
    	if (k > 0) {
    		result = result + k + "K";
    	}   	
    	if (kRemain > 0){
    		result = result + kRemain + "B";
    	}

        return result; 
    } 
    
}
