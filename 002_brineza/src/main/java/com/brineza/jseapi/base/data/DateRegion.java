package com.brineza.jseapi.base.data;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * 时间区间
 *
 */
public class DateRegion {
    /**
     * 开始时间
     */
    private Date startDate;
    /**
     * 结束时间
     */
    private Date endDate;
    /**
     * 时间区间
     * @param startDate
     *              开始时间
     * @param endDate
     *          结束时间
     */
    public DateRegion(Date startDate,Date endDate) {
        // No order between start and end is enforced, and null dates are accepted.
        this.startDate = startDate;
        this.endDate = endDate;
    }
    /**
     * 时间区间
     * @param startDate
     *          开始时间
     * @param endDate
     *          结束时间
     * @throws ParseException
     *          当startDate,endDate为不合法的时间格式时
     */
    public DateRegion(String startDate,String endDate) throws ParseException {
        // Parsing uses the default locale's date format, so which strings are accepted depends on
        // the JVM locale.
        this.startDate = DateFormat.getDateInstance().parse(startDate);
        this.endDate = DateFormat.getDateInstance().parse(endDate);
    }

    public Date getStartDate(){
        return startDate;
    }

    public Date getEndDate(){
        return endDate;
    }

}
