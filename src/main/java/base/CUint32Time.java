/*
 * Packs a local date and time into a non-negative int and unpacks it again, using the bit layout
 * in the header comment: 5 bits of years since 2000, 4 bits of zero-based month, 5 of day, 5 of
 * hour, 6 of minute and 6 of second. Encoders read fields from a Calendar and pass them to
 * g_FormatUInt32Timer. Decoders split the int with the Get*FromUInt32Timer helpers and rebuild a
 * Calendar. Every Calendar comes from the shared m_cLocale. Precision is one second, and only
 * years 2000 through 2031 survive a round trip.
 */
package base;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

//时间格式 (最高位不用)
//-YYYYYMMMMDDDDDHHHHHMMMMMMSSSSSS
public class CUint32Time {
	/**
	 * Each mask covers one field's bits in the packed value, and each shift is how far that field
	 * sits above bit 0.
	 */
	private static final int UINT32TIME_YEARMASK = 0x7C000000;
	private static final int UINT32TIME_YEARSHIFT = 26;
	private static final int UINT32TIME_MONTHMASK = 0x3C00000;
	private static final int UINT32TIME_MONTHSHIFT = 22;
	private static final int UINT32TIME_DAYMASK = 0x3E0000;
	private static final int UINT32TIME_DAYSHIFT = 17;
	private static final int UINT32TIME_HOURMASK = 0x1F000;
	private static final int UINT32TIME_HOURSHIFT = 12;
	private static final int UINT32TIME_MINUTEMASK = 0xFC0;
	private static final int UINT32TIME_MINUTESHIFT = 6;
	private static final int UINT32TIME_SECONDMASK = 0x3F;

	/**
	 * This locale is used for every Calendar built here. It is static, so SetLocale changes it for
	 * all later calls from any caller.
	 */
	private static Locale m_cLocale = Locale.getDefault(Locale.Category.FORMAT);

	public static void SetLocale(Locale l) {
		m_cLocale = l;
	}

	public static int g_GetCurUInt32Timer(Date d) {
		Calendar c = Calendar.getInstance(m_cLocale);
		// Without a Date, the Calendar keeps the current time, so null encodes now.
		if (d != null)
			c.setTime(d);

		return g_FormatUInt32Timer(c.get(Calendar.YEAR),
				c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE),
				c.get(Calendar.SECOND));
	}
	public static int g_GetCurUInt32Timer1(Calendar c) {
		// The given Calendar is read as it is, and null falls back to the current time.
		if(c == null)
		{
			c = Calendar.getInstance(m_cLocale);
		}
	    
		return g_FormatUInt32Timer(c.get(Calendar.YEAR),
				c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE),
				c.get(Calendar.SECOND));
	}
	public static int g_GetCurUInt32TimerFromMS(long lMs) {
		Calendar c = Calendar.getInstance(m_cLocale);
		// The millisecond part of lMs is dropped, because only whole seconds are stored.
		c.setTimeInMillis(lMs);
		
		return g_FormatUInt32Timer(c.get(Calendar.YEAR),
				c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE),
				c.get(Calendar.SECOND));
	}
	public static long g_GetMSFromUInt32Time( int nUInt32Time )
	{
		Calendar d = GetCalendarFromUInt32Timer( nUInt32Time);
	    // The result is epoch milliseconds with a zero millisecond part.
	    return d.getTimeInMillis();
	}
	
	/**
	 * Zero means today rather than the encoded 2000-01-01.
	 */
	public static long g_getDayBeginMSFromUInt32Time(int nUInt32Time)
	{
		Calendar d = null;
		if(nUInt32Time == 0)
		{
			d = Calendar.getInstance(m_cLocale);
		}
		else
		{
			d = GetCalendarFromUInt32Timer(nUInt32Time);
		}
        // Clearing all four fields moves the time to midnight of that day. The millisecond clear
        // matters only in the zero case, whose Calendar still carries the current millisecond.
        d.set(Calendar.HOUR_OF_DAY, 0);
        d.set(Calendar.MINUTE, 0);
        d.set(Calendar.SECOND, 0);
        d.set(Calendar.MILLISECOND, 0);
		return d.getTimeInMillis();
	}

	public static String g_GetCurStringTime()
	{
		Calendar c = Calendar.getInstance(m_cLocale);
		DateFormat format = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
		return format.format(c.getTime());
	}

	public static String g_GetStringFromU32Time(int nU32Time)
	{
		DateFormat format = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
		// SimpleDateFormat prints months from 1, so a stored month of 2 appears as 03.
		Date t = CUint32Time.GetDateFromUInt32Timer(nU32Time);
		return format.format(t);
		
	}
	
	public static int g_GetUInt32TimerFromString(String szString)
	{
		DateFormat f = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");

		Date d;
		try {
			// parse reads from the start of the text, so characters after the seconds are ignored.
			// Text it cannot read at all makes the method return 0.
			d = f.parse(szString);
		} catch (ParseException e) {

			return 0;
		}
		
		return CUint32Time.g_GetCurUInt32Timer(d);
	}

	public static int getNewTime(int dwUInt32Timer, int nYearAdd,
			int nMonthAdd, int nDayAdd, int nHourAdd, int nMinuteAdd,
			int nSecondAdd) {
		int y = CUint32Time.GetYearFromUInt32Timer(dwUInt32Timer);
		int m = CUint32Time.GetMonthFromUInt32Timer(dwUInt32Timer);
		int d = CUint32Time.GetDayFromUInt32Timer(dwUInt32Timer);
		int h = CUint32Time.GetHourFromUInt32Timer(dwUInt32Timer);
		int i = CUint32Time.GetMinuteFromUInt32Timer(dwUInt32Timer);
		int s = CUint32Time.GetSecondFromUInt32Timer(dwUInt32Timer);
		Calendar c = Calendar.getInstance(m_cLocale);
		// The lenient Calendar carries any overflow. For example, Jan 31 with nMonthAdd 1 becomes
		// Feb 31, which rolls to Mar 2 in 2024, and minute 50 plus 20 becomes minute 10 of the
		// next hour.
		c.set(y + nYearAdd, m + nMonthAdd, d + nDayAdd, h + nHourAdd, i
				+ nMinuteAdd, s + nSecondAdd);
		
		
		return CUint32Time.g_GetCurUInt32Timer1(c);
	}

	public static int g_FormatUInt32Timer(int Year, int Month, int Day,
			int Hour, int Minute, int Second) 
	{
		// Month must be zero-based, as Calendar.MONTH gives it. Keeping only five year bits wraps
		// values outside 2000–2031, so 2032 encodes as 2000 and 1999 as 2031.
		Year -= 2000;
		Year &= 0x1F;
		// & binds tighter than |, so each shifted field is masked before the fields are combined.
		// Example: 2024-03-15 10:30:45 (month 2) gives 24<<26 | 2<<22 | 15<<17 | 10<<12 | 30<<6 |
		// 45 = 0x609EA7AD.
		int dwUInt32Timer = (Year << UINT32TIME_YEARSHIFT)
				& UINT32TIME_YEARMASK |

		(Month << UINT32TIME_MONTHSHIFT) & UINT32TIME_MONTHMASK
				| (Day << UINT32TIME_DAYSHIFT) & UINT32TIME_DAYMASK
				| (Hour << UINT32TIME_HOURSHIFT) & UINT32TIME_HOURMASK
				| ((Minute << UINT32TIME_MINUTESHIFT) & UINT32TIME_MINUTEMASK)
				| (Second & UINT32TIME_SECONDMASK);

		return dwUInt32Timer;
	}

	public static Date GetDateFromUInt32Timer(int dwUInt32Timer) {
		int y = GetYearFromUInt32Timer(dwUInt32Timer);
		int m = GetMonthFromUInt32Timer(dwUInt32Timer);
		int d = GetDayFromUInt32Timer(dwUInt32Timer);
		int h = GetHourFromUInt32Timer(dwUInt32Timer);
		int i = GetMinuteFromUInt32Timer(dwUInt32Timer);
		int s = GetSecondFromUInt32Timer(dwUInt32Timer);

		Calendar c = Calendar.getInstance(m_cLocale);
		c.set(y, m, d, h, i, s);
		// Calendar.getInstance starts at the current time, so the millisecond is cleared to make
		// equal inputs give equal Dates.
		c.set(Calendar.MILLISECOND, 0);

		return c.getTime();
	}

	public static Calendar GetCalendarFromUInt32Timer(int dwUInt32Timer) {
		int y = GetYearFromUInt32Timer(dwUInt32Timer);
		int m = GetMonthFromUInt32Timer(dwUInt32Timer);
		int d = GetDayFromUInt32Timer(dwUInt32Timer);
		int h = GetHourFromUInt32Timer(dwUInt32Timer);
		int i = GetMinuteFromUInt32Timer(dwUInt32Timer);
		int s = GetSecondFromUInt32Timer(dwUInt32Timer);

		Calendar c = Calendar.getInstance(m_cLocale);
		c.set(y, m, d, h, i, s);
		c.set(Calendar.MILLISECOND, 0);

		return c;
	}

	public static int GetYearFromUInt32Timer(int dwUInt32Timer) {
		// The unsigned shift isolates the year bits, and adding 2000 back gives 2000 to 2031.
		return ((dwUInt32Timer & UINT32TIME_YEARMASK) >>> UINT32TIME_YEARSHIFT) + 2000;
	}

	public static int GetMonthFromUInt32Timer(int dwUInt32Timer) {
		return (dwUInt32Timer & UINT32TIME_MONTHMASK) >>> UINT32TIME_MONTHSHIFT;
	}

	public static int GetDayFromUInt32Timer(int dwUInt32Timer) {
		return (dwUInt32Timer & UINT32TIME_DAYMASK) >>> UINT32TIME_DAYSHIFT;
	}
	
	public static int GetMonthDayFromUInt32Timer(int dwUInt32Timer)
	{
		Calendar c = GetCalendarFromUInt32Timer(dwUInt32Timer);
		// This returns the weekday of the decoded date (Calendar.DAY_OF_WEEK, 1 for Sunday to 7
		// for Saturday), not its day of month.
		return c.get(Calendar.DAY_OF_WEEK);
		
	}
	
	public static int GetHourFromUInt32Timer(int dwUInt32Timer) {
		return (dwUInt32Timer & UINT32TIME_HOURMASK) >>> UINT32TIME_HOURSHIFT;
	}

	public static int GetMinuteFromUInt32Timer(int dwUInt32Timer) {
		return (dwUInt32Timer & UINT32TIME_MINUTEMASK) >>> UINT32TIME_MINUTESHIFT;
	}

	public static int GetSecondFromUInt32Timer(int dwUInt32Timer) {
		// Seconds sit in the low six bits, so no shift is needed.
		return dwUInt32Timer & UINT32TIME_SECONDMASK;
	}
}
