/*
 * Formats and parses dates, either for the moment captured when the object is built or for a Date
 * passed in. Each instance keeps one Calendar taken from its SimpleDateFormat. Each private field
 * getter first moves that calendar to the given Date, then reads one field and pads it to two
 * digits, or three for milliseconds; the public formatters join these parts. Because every getter
 * changes the shared calendar, calls on one instance must not overlap between threads. The CN
 * methods only slice a string already in the ENTime layout, and the convert methods build a new
 * SimpleDateFormat per call.
 */
package cn.com.brineza.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * <p>Title: DateTimeTools</p>
 * <p>Description: 处理日期时间
 */
public class DateTimeTools {
	/**
	 * 日期时间格式
	 */
	public static final String DATETIMEFORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * 日期格式
	 */
	public static final String DATEFORMAT = "yyyy-MM-dd";
	
	/**
	 * Taken from the format's own Calendar, so it uses the default time zone and locale; every
	 * getCurrentX call overwrites its time.
	 */
	private Calendar calendar = null;
    private DateFormat dateFormat = null;
    /**
     * The moment used by the no-argument formatters. It is set once, when the object is built, and
     * is not refreshed, so later calls on the same instance return that same moment.
     */
    private java.util.Date date = null;
	
    /**
     * 获取实时时间
     */
    public DateTimeTools() {
    	dateFormat = new SimpleDateFormat();
        calendar = dateFormat.getCalendar();
        // Captures the current time once; build a new instance to read a later time.
        date = this.getSystemDate();
    }
    
    /**
     * 获取指定时间
     */
    public DateTimeTools(long time) {
    	dateFormat = new SimpleDateFormat();
        calendar = dateFormat.getCalendar();
        // time is read as milliseconds since the epoch, as in new Date(long).
        this.setDate(new Date(time));
    }
    
    /**
     * 用途：获取date时间戳
     * @return
     */
    private long getTime(){
    	return date.getTime();
    }
    
    /**
     * 用途：设置date时间戳
     * @param d
     */
    private void setDate(java.util.Date d){
    	// A non-null argument is copied, so later changes to the caller's Date do not reach this
    	// instance; with null, the existing date is copied instead, which needs date already set.
    	if(d == null)
    		date = new Date(this.getTime());
    	else
    		date = new Date(d.getTime());
    }
    
    /**
     * 用途：获取系统时间
     * 
     * @return
     */
    private java.util.Date getSystemDate() {
        return new Date();
    }

    /**
     * 用途：获取当前年份(带世纪)
     * 
     * @return
     */
    private String getCurrentYear(Date d) {
        String result = "";
        // Every getter sets the shared calendar before reading it, so the value read belongs to d
        // and not to an earlier call.
        calendar.setTime(d);
        int yearInt = calendar.get(Calendar.YEAR);
        result = String.valueOf(yearInt);
        return result;
    }

    /**
     * 用途：获取当前月份(精确到月)
     * 
     * @return
     */
    private String getCurrentMonth(Date d) {
        String result = "";
        calendar.setTime(d);
        // Calendar.MONTH counts from 0, so 1 is added: January reads as 0 and becomes "01".
        int monthInt = calendar.get(Calendar.MONTH) + 1;
        result = String.valueOf(monthInt);
        if (result.length() == 1) {
            result = "0" + result;
        }
        return result;
    }

    /**
     * 用途：获取当前日(精确到日)
     * 
     * @return
     */
    private String getCurrentDay(Date d) {
        String result = "";
        calendar.setTime(d);
        // Calendar.DATE is the day of the month, 1-31.
        int dayInt = calendar.get(Calendar.DATE);
        result = String.valueOf(dayInt);
        if (result.length() == 1) {
            result = "0" + result;
        }
        return result;
    }

    /**
     * 用途：获取当前小时(24小时制)
     * 
     * @return
     */
    private String getCurrentHour(Date d) {
        // 24 小时制
        String result = "";
        calendar.setTime(d);
        // HOUR_OF_DAY gives 0-23, so 9 in the morning becomes "09" and 9 in the evening "21".
        int hourInt = calendar.get(Calendar.HOUR_OF_DAY);
        result = String.valueOf(hourInt);
        if (result.length() == 1) {
            result = "0" + result;
        }
        return result;
    }

    /**
     * 用途：获取当前分钟
     * 
     * @return
     */
    private String getCurrentMinute(Date d) {
        String result = "";
        calendar.setTime(d);
        int minuteInt = calendar.get(Calendar.MINUTE);
        result = String.valueOf(minuteInt);
        if (result.length() == 1) {
            result = "0" + result;
        }
        return result;
    }

    /**
     * 用途：获取当前秒
     * 
     * @return
     */
    private String getCurrentSecond(Date d) {
        String result = "";
        calendar.setTime(d);
        int secondInt = calendar.get(Calendar.SECOND);
        result = String.valueOf(secondInt);
        if (result.length() == 1) {
            result = "0" + result;
        }
        return result;
    }
    
    // 获取毫秒数，补足为3位
    private String getCurrentMillSecond(Date d) {
        String result = "";
        calendar.setTime(d);
        int millSecondInt = calendar.get(Calendar.MILLISECOND);
        result = String.valueOf(millSecondInt);
        // Pads to three digits: 7 becomes "007", 45 becomes "045", and 123 stays as it is.
        if (result.length() == 1) {
        	result = "00"+result;
        }else if(result.length() == 2){
        	result = "0"+result;
        }
        return result;
    }

    /**
     * 根据当前日期获取星期几 
     * @param d
     * @return
     */
    public String getCurrentWeekInfo(Date d) {
        String result = "";
        calendar.setTime(d);
        // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), and each value maps to its Chinese
        // weekday name.
        int weekDayInt = calendar.get(Calendar.DAY_OF_WEEK);
        switch (weekDayInt) {
        case Calendar.SUNDAY:
            result = "星期日";
            break;
        case Calendar.MONDAY:
            result = "星期一";
            break;
        case Calendar.TUESDAY:
            result = "星期二";
            break;
        case Calendar.WEDNESDAY:
            result = "星期三";
            break;
        case Calendar.THURSDAY:
            result = "星期四";
            break;
        case Calendar.FRIDAY:
            result = "星期五";
            break;
        case Calendar.SATURDAY:
            result = "星期六";
            break;
        }
        return result;
    }

    /**
     * 用途：获取yyyy-MM-dd HH:mm:ss 格式
     * 
     * @return
     */
    public String getLongENTime() {
        String result = "";
        // Reads the moment captured when the object was built, not the current time.
        Date d=date;
        result = this.getCurrentYear(d) + "-"
                + this.getCurrentMonth(d) + "-" + this.getCurrentDay(d)
                + " " + this.getCurrentHour(d) + ":"
                + this.getCurrentMinute(d) + ":" + this.getCurrentSecond(d);
        return result;
    }
    
    /**
     * 用途：获取yyyy-MM-dd HH:mm:ss,SSS 格式
     * @return
     */
    public String _getLongENTime(){
    	String result ="";
    	Date d=date;
		// Adds "," and the three-digit milliseconds to the getLongENTime layout; _getLongCNTime
		// slices this form.
		result = this.getCurrentYear(d) + "-"
                + this.getCurrentMonth(d) + "-"  + this.getCurrentDay(d)
                + " " + this.getCurrentHour(d) + ":"
                + this.getCurrentMinute(d) + ":" + this.getCurrentSecond(d)+","+getCurrentMillSecond(d);
		return result ;
	}

    /**
     * 用途：将指定日期转换为yyyy-MM-dd HH:mm:ss 格式
     * @param date
     * @return
     */
    public String getLongENTime(Date date) {
        String result = "";
        // Same output as getLongENTime() but for the given Date, which shadows the field. A null
        // date throws from Calendar.setTime.
        result = this.getCurrentYear(date) + "-"
                + this.getCurrentMonth(date) + "-" + this.getCurrentDay(date)
                + " " + this.getCurrentHour(date) + ":"
                + this.getCurrentMinute(date) + ":"
                + this.getCurrentSecond(date);
        return result;
    }
    
    /**
     * 用途：将指定日期转换为yyyy-MM-dd HH:mm:ss,SSS 格式
     * @param date
     * @return
     */
    public String _getLongENTime(Date date){
    	String result ="";
		// Same as _getLongENTime() but for the given Date.
		result = this.getCurrentYear(date) + "-"
                + this.getCurrentMonth(date) + "-"  + this.getCurrentDay(date)
                + " " + this.getCurrentHour(date) + ":"
                + this.getCurrentMinute(date) + ":" + this.getCurrentSecond(date)+","+getCurrentMillSecond(date);
		return result ;
	}
    /**
     * 用途：获取yyyy-MM-dd 格式
     * 
     * @return
     */
    public String getShortENTime() {
        String result = "";
        Date d=date;
        // Only the first three parts of the long form, for the captured moment.
        result = this.getCurrentYear(d) + "-"
                + this.getCurrentMonth(d) + "-" + this.getCurrentDay(d);
        return result;
    }

    /**
     * 用途：将指定日期转换为yyyy-MM-dd 格式
     * @param date
     * @return
     */
    public String getShortENTime(Date date) {
        String result = "";
        result = this.getCurrentYear(date) + "-"
                + this.getCurrentMonth(date) + "-" + this.getCurrentDay(date);
        return result;
    }

    /**
     * 获取中文日期
     * 
     * @param sourceTime
     * @return
     */
    public String getShortCNTime(String sourceTime) {
        String result = "";
        String yearStr = "";
        String monthStr = "";
        String dayStr = "";
        String tempStr = sourceTime;
        // Slices fixed positions of the yyyy-MM-dd layout: year at 0-3, month at 5-6, day at 8-9.
        // The separators are not checked, and fewer than 10 chars makes substring throw.
        yearStr = tempStr.substring(0, 4);
        monthStr = tempStr.substring(5, 7);
        dayStr = tempStr.substring(8, 10);
        result = yearStr + "年" + monthStr + "月" + dayStr + "日";
        return result;
    }

    /**
     * 获取中文日期时间
     * 
     * @param sourceTime
     * @return
     */
    public String getLongCNTime(String sourceTime) {
        String result = "";
        String tempStr = sourceTime;
        String yearStr = "";
        String monthStr = "";
        String dayStr = "";
        String hourStr = "";
        String minuteStr = "";
        String secondStr = "";
        // Adds hour 11-12, minute 14-15 and second 17-18 to the slicing in getShortCNTime,
        // matching the getLongENTime layout; fewer than 19 chars throws.
        yearStr = tempStr.substring(0, 4);
        monthStr = tempStr.substring(5, 7);
        dayStr = tempStr.substring(8, 10);
        hourStr = tempStr.substring(11, 13);
        minuteStr = tempStr.substring(14, 16);
        secondStr = tempStr.substring(17, 19);
        result = yearStr + "年" + monthStr + "月" + dayStr + "日 " + hourStr
                + "时" + minuteStr + "分" + secondStr + "秒";
        return result;
    }
    
    public String _getLongCNTime(String sourceTime) {
    	  String result = "";
          String tempStr = sourceTime;
          String yearStr = "";
          String monthStr = "";
          String dayStr = "";
          String hourStr = "";
          String minuteStr = "";
          String secondStr = "";
          String minSecond="";
          yearStr = tempStr.substring(0, 4);
          monthStr = tempStr.substring(5, 7);
          dayStr = tempStr.substring(8, 10);
          hourStr = tempStr.substring(11, 13);
          minuteStr = tempStr.substring(14, 16);
          secondStr = tempStr.substring(17, 19);
          // Everything from index 20 on, after the comma, is taken as milliseconds, matching the
          // ",SSS" suffix that _getLongENTime writes.
          minSecond = tempStr.substring(20);
          result = yearStr + "年" + monthStr + "月" + dayStr + "日 " + hourStr
                  + "时" + minuteStr + "分" + secondStr + "秒"+","+minSecond+"毫秒";
          return result;
    }

    
    /**
     * 将日期类型对象转换为字符串
     * @param date		日期对象
     * @param formatText	字符串格式
     * @return
     */
    public String convertDateToStr(java.util.Date date, String formatText){
    	// A null argument returns "" at once; a failure in formatting, such as an invalid pattern,
    	// prints a message and also returns "".
    	if(date==null||formatText==null){
    		return "";
    	}
    	String result="";
    	try{
    		SimpleDateFormat dateformat=new SimpleDateFormat(formatText);
    		result=dateformat.format(date);
    	}catch(Exception ex){
    		System.err.println("将日期型对象转换为字符串异常！");
    	}
    	return result;
    }
    
    /**
     * 将日期类型对象转换为yyyy-MM-dd形式的字符串
     * @param date
     * @return
     */
    public String converDateToStr(java.util.Date date){
    	if(date==null){
    		return "";
    	}
    	String result="";
    	try{
    		// Same as convertDateToStr with the DATEFORMAT pattern.
    		SimpleDateFormat dateformat=new SimpleDateFormat(DATEFORMAT);
    		result=dateformat.format(date);
    	}catch(Exception ex){
    		System.err.println("将日期型对象转换为字符串异常！");
    	}
    	return result;
    }
    
    /**
     * 将日期类型对象转换为yyyy-MM-dd HH:mm:ss形式的字符串
     * @param date
     * @return
     */
    public String convertDateTimeToStr(java.util.Date date){
    	if(date==null){
    		return "";
    	}
    	String result="";
    	try{
    		// Same as convertDateToStr with the DATETIMEFORMAT pattern.
    		SimpleDateFormat dateformat=new SimpleDateFormat(DATETIMEFORMAT);
    		result=dateformat.format(date);
    	}catch(Exception ex){
    		System.err.println("将日期型对象转换为字符串异常！");
    	}
    	return result;
    }
    
    
    /**
     * 将字符串转换为yyyy-MM-dd形式的日期型对象
     * @param str
     * @return
     */
    public java.util.Date convertStrToDate(String str){
    	if(str==null||str.length()<=0){
    		return null;
    	}
    	Date result=null;
    	try{
    		SimpleDateFormat dateformat=new SimpleDateFormat(DATEFORMAT);
    		// parse reads from the start of str and leaves trailing text unread, so a date-time
    		// string also parses here without its time. Text that cannot be parsed prints a
    		// message and returns null.
    		result=dateformat.parse(str);
    	}catch(Exception ex){
    		System.err.println("将字符串转换为日期型对象异常！");
    	}
    	return result;
    }
    
    /**
     * 将字符串换转为yyyy-MM-dd HH:mm:ss形式的日期型对象
     * @param str
     * @return
     */
    public java.util.Date convertStrToDateTime(String str){
    	if(str==null||str.length()<=0){
    		return null;
    	}
    	Date result=null;
    	try{
    		SimpleDateFormat dateformat=new SimpleDateFormat(DATETIMEFORMAT);
    		// Both the date and the time parts are needed; null or empty input returns null
    		// without a message.
    		result=dateformat.parse(str);
    	}catch(Exception ex){
    		System.err.println("将字符串转换为日期型对象异常！");
    	}
    	return result;
    }
    
    /**
     * 将字符串根据指定的日期型格式转换为日期型对象
     * @param str
     * @param dateFormat
     * @return
     */
    public java.util.Date converStrToDate(String str,String dateFormat){
    	if(str==null||str.length()<=0||dateFormat==null||dateFormat.length()<=0){
    		return null;
    	}
    	Date result=null;
    	try{
    		// The parameter dateFormat shadows the field of the same name; both a bad pattern and
    		// text that cannot be parsed end in null after the message.
    		SimpleDateFormat dateformat=new SimpleDateFormat(dateFormat);
    		result=dateformat.parse(str);
    	}catch(Exception ex){
    		System.err.println("将字符串转换为日期型对象异常！");
    	}
    	return result;
    }
}
