/*
 * Parses a time string HH:MM:SS, with optional fractional seconds and an optional zone suffix ('Z'
 * or a sign with hh:mm), keeping each part as text. The constructor first locates the zone marker
 * and the decimal point and checks the overall layout. It then splits on ':' and checks each piece
 * through DateUtilFormat. getRepresentation joins the stored parts back together, and the setters
 * change parts without rechecking them.
 */
package com.torberel.portal.prt.service.soap.types;

import com.torberel.portal.prt.service.soap.util.DateUtilFormat;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class Time {
	/**
	 * Position the zone marker must have when the seconds have no fraction, right after
	 * "HH:MM:SS".
	 */
	public static final int TIME_ZONE_INDEX = 8;

	private String mm_content = null;

	private String mm_hour = null;

	private String mm_minute = null;

	private String mm_second = null;

	private int timeZone_index;

	private boolean mm_isDecimalSecond = false;

	private String mm_timeZone = null;

	private String mm_hourTZ = null;

	private String mm_minuteTZ = null;

	private boolean mm_isCanonical = true;

	public Time(String exp) {

		mm_content = exp;

		int exp_length = mm_content.length();

		// Markers are tried as 'Z', then '-', then '+'; the first one found fixes where the
		// seconds end and the zone starts.
		timeZone_index = mm_content.indexOf('Z');

		if (timeZone_index == -1) {
			timeZone_index = mm_content.indexOf('-');
		}

		if (timeZone_index == -1) {
			timeZone_index = mm_content.indexOf('+');
		}

		// A '.' at index 8 means fractional seconds, which lifts both length checks below.
		if (mm_content.indexOf('.') == 8) {

			mm_isDecimalSecond = true;

		}

		if (timeZone_index != -1 && timeZone_index != TIME_ZONE_INDEX && !mm_isDecimalSecond) {

			throw new IllegalArgumentException(
					"Lexical Representation Error: (with time zone and without decimal second) time field must have exactly eight digits HH:MM:SS");

		}

		if (timeZone_index == -1 && exp_length != 8 && !mm_isDecimalSecond) {

			throw new IllegalArgumentException(
					"Lexical Representation Error: (without time zone and decimal second) time field must have excatly eight digits HH:MM:SS");

		}

		StringTokenizer stk = new StringTokenizer(exp, ":");
		try {

			mm_hour = stk.nextToken();
			DateUtilFormat.isDateDigit(mm_hour, "hh");

			mm_minute = stk.nextToken();
			DateUtilFormat.isDateDigit(mm_minute, "mm");

			if (!mm_isDecimalSecond) {
				// Without a fraction the third token may carry the zone, as in "01+01" from
				// "21:06:01+01:12", so only its first two characters are kept.
				mm_second = stk.nextToken().substring(0, 2);
				DateUtilFormat.isDateDigit(mm_second, "ss");

			} else if (timeZone_index == -1) {
				mm_second = stk.nextToken();
				DateUtilFormat.isSecondDigit(mm_second, "ss.s");
			} else {
				// With a fraction and a zone, the seconds are cut by position: "12:04:01.20-09:10"
				// gives substring(6, 11) = "01.20".
				mm_second = exp.substring(6, timeZone_index);
				DateUtilFormat.isSecondDigit(mm_second, "ss.s");
			}

		} catch (NoSuchElementException nsee) {

			throw new IllegalArgumentException(
					"Lexical Representation Error: time field must be HH:MM:SS");
		}

		if (timeZone_index != -1) {

			mm_timeZone = exp.substring(timeZone_index);

			// Any suffix other than "Z" marks the value non-canonical and must be exactly six
			// characters long, sign included.
			if (!mm_timeZone.equals("Z")) {

				mm_isCanonical = false;

				if (mm_timeZone.length() != 6) {

					throw new IllegalArgumentException(
							"Lexical Representation Error: the hours and minutes parts are required");
				}

				stk = new StringTokenizer(mm_timeZone, ":");

				try {

					mm_hourTZ = stk.nextToken();
					// The leading sign is dropped before the hour check, so "+01" is checked as
					// "01".
					DateUtilFormat
							.isDateDigit(
									mm_hourTZ.substring(1, mm_hourTZ.length()),
									"hh of time zone field");

					mm_minuteTZ = stk.nextToken();
					DateUtilFormat.isDateDigit(mm_minuteTZ,
							"mm of time zone field");

				} catch (NoSuchElementException nsee) {

					throw new IllegalArgumentException(
							"Lexical Representation Error: illegal time zone format ");
				}

			}

		}

	}

	/**
	 * Null parts are skipped, the seconds keep their fraction, and the zone text is appended with
	 * no separator, so input "21:06:01+01:12" comes back unchanged.
	 */
	public String getRepresentation() {

		String res = "";

		if (mm_hour != null)
			res = res + mm_hour;

		if (mm_minute != null)
			res = res + ":" + mm_minute;

		if (mm_second != null)
			res = res + ":" + mm_second;

		if (mm_timeZone != null)
			res = res + mm_timeZone;

		return res;
	}

	public static int getTIME_ZONE_INDEX() {
		return TIME_ZONE_INDEX;
	}

	public String getHour() {
		return mm_hour;
	}

	public String getHourTZ() {
		return mm_hourTZ;
	}

	public String getMinute() {
		return mm_minute;
	}

	public String getMinuteTZ() {
		return mm_minuteTZ;
	}

	public String getSecond() {
		return mm_second;
	}

	public String getTimeZone() {
		return mm_timeZone;
	}

	public int getTimeZone_index() {
		return timeZone_index;
	}

	public void setHour(String hour) {
		mm_hour = hour;
	}

	public void setHourTZ(String hourTZ) {
		mm_hourTZ = hourTZ;
	}

	public void setMinute(String minute) {
		mm_minute = minute;
	}

	public void setMinuteTZ(String minuteTZ) {
		mm_minuteTZ = minuteTZ;
	}

	public void setSecond(String second) {
		mm_second = second;
	}

	public void setTimeZone(String timeZone) {
		mm_timeZone = timeZone;
	}

	public void setTimeZone_index(int index) {
		timeZone_index = index;
	}

	/**
	 * Demo cases covering no zone, 'Z', an offset, and fractional seconds with each zone form.
	 */
	public static void main(String[] args) {

		try {

			Time md1 = new Time("21:06:01");

			System.out.println("md1 " + md1.getRepresentation());

			Time md2 = new Time("21:06:01Z");

			System.out.println("md2 " + md2.getRepresentation());

			Time md3 = new Time("21:06:01+01:12");

			System.out.println("md3 " + md3.getRepresentation());

			Time md4 = new Time("21:06:01.123");

			System.out.println("md4 " + md4.getRepresentation());

			Time md5 = new Time("21:06:01.120Z");

			System.out.println("md5 " + md5.getRepresentation());

			Time md6 = new Time("12:04:01.20-09:10");

			System.out.println("md6 " + md6.getRepresentation());

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

}
