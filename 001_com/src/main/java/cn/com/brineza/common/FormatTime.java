/*
 * Turns a millisecond duration into hours, minutes and seconds. It writes only the units that are
 * not zero and drops the part under a second, so 999 gives "".
 */
package cn.com.brineza.common;

/**
 * 时长时间格式化 <br>
 */
public class FormatTime {    
    /** 
     * 根据时长时间的毫秒数转换为时长时间 <br> 
     * @param milliseconds：毫秒数
     * @return 
     *    以"1时21分33秒"的格式返回时长时间, 仅返回milliseconds中实际存在的单位，不足一秒的部分忽略， 
     *    如milliseconds =  83864120 则返回"23时17分44秒"
     */  
    public static String formatMilliseconds(long milliseconds) {
        String result = "";

        // Hours are not wrapped at 24: 90000000 ms gives 25时.
        long hour  = milliseconds / (1000 * 60 * 60);
    	long hourRemain = milliseconds % (1000 * 60 * 60);
        long minute  = hourRemain / (1000 * 60);
    	long minuteRemain = hourRemain % (1000 * 60);
    	long second  = minuteRemain / 1000 ;

    	if (hour > 0) {
    		result = result + hour + "时";
    	}   	
    	if (minute > 0) {
    		result = result + minute + "分";
    	}    	
    	if (second > 0) {
    		result = result + second + "秒";
    	}   	

        return result; 
    } 
    
}
