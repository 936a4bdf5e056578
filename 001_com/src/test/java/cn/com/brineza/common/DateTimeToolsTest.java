/*
 * Checks DateTimeTools against one fixed local time, 2024-03-05 07:08:09.042. It covers the
 * English and Chinese long and short formats, the weekday name, a round trip through a string and
 * back, a change from one pattern to another, and a null result for text that does not parse.
 */
package cn.com.brineza.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class DateTimeToolsTest {
	@Test
	public void formatsAndParsesDateTimes() {
		Calendar calendar = new GregorianCalendar(2024, Calendar.MARCH, 5, 7, 8, 9);
		calendar.set(Calendar.MILLISECOND, 42);
		Date date = calendar.getTime();
		DateTimeTools tools = new DateTimeTools(date.getTime());
		assertEquals("2024-03-05 07:08:09", tools.getLongENTime());
		assertEquals("2024-03-05 07:08:09,042", tools._getLongENTime());
		assertEquals("2024-03-05", tools.getShortENTime());
		assertEquals("星期二", tools.getCurrentWeekInfo(date));
		assertEquals("2024年03月05日", tools.getShortCNTime("2024-03-05"));
		assertEquals("2024年03月05日 07时08分09秒,042毫秒", tools._getLongCNTime(tools._getLongENTime()));
		// The round trip drops the milliseconds, so the parsed time is 42 ms before the original.
		assertEquals(date.getTime() - 42, tools.convertStrToDateTime(tools.convertDateTimeToStr(date)).getTime());
		assertEquals("05/03/2024", tools.convertDateToStr(tools.converStrToDate("20240305", "yyyyMMdd"), "dd/MM/yyyy"));
		assertNull(tools.convertStrToDate("not a date"));
	}
}
