/*
 * Parses a year-month value of the form CCYY-MM with an optional time zone. The constructor checks
 * the shape and stores the year, the month and the zone as separate strings. getRepresentation
 * rebuilds the text by joining the year, a '-', the month and then the zone. The setters change
 * any part without checks.
 */
package com.torberel.portal.prt.service.soap.types;

import com.torberel.portal.prt.service.soap.util.DateUtilFormat;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class GYearMonth {

	private String mm_content = null;

	private String mm_year = null;

	private String mm_month = null;

	private String mm_timeZone = null;

	public GYearMonth(String exp) {
		mm_content = exp;
		// Length 7 is CCYY-MM, length 8 adds 'Z', and length 13 adds an offset such as +01:12, so
		// 2100-08+01:12 is 13 characters long.
		if ((exp.length() != 7) && (exp.length() != 8) && (exp.length() != 13))
			throw new IllegalArgumentException(
					"Lexical Representation Error: year-month field must have 7,8 or 13 digits CCYY-MM[Z|[+|-hh:mm]]");
		String temp = exp.substring(0, 7);
		if (exp.charAt(4) != '-')
			throw new IllegalArgumentException(
					"Lexical Representation Error: representation for date is CCYY-MM (bad index of '-' sign) ");
		// Only the first seven characters are split, and '-' is known to be at index 4, so the
		// tokens are the year and the month. For example, 1999-10 gives 1999 and 10. A '-' in the
		// zone never reaches the tokenizer.
		StringTokenizer stk = new StringTokenizer(temp,
				"-");
		try {
			mm_year = stk.nextToken();
			DateUtilFormat.isDateDigit(mm_year, "CCYY");
			mm_month = stk.nextToken();
			DateUtilFormat.isDateDigit(mm_month, "MM");
		}
		catch (NoSuchElementException nsee) {
			throw new IllegalArgumentException(
					"Lexical Representation Error: representation for date is CCYY-MM");
		}

		// Everything after index 7 is taken as the zone and passed to DateUtilFormat for its
		// check.
		if ((exp.length() == 8) || (exp.length() == 13)) {
			mm_timeZone = exp.substring(7);
			DateUtilFormat.isCorrectTimeZone(mm_timeZone);
		}

	}

	public String getRepresentation() {
		String res = "";
		if (mm_year != null)
			res = res + mm_year;
		if (mm_month != null)
			res = res + "-" + mm_month;
		if (mm_timeZone != null)
			res = res + mm_timeZone;
		return res;

	}

	public String getMm_month() {
		return mm_month;
	}

	public String getMm_timeZone() {
		return mm_timeZone;
	}

	public String getMm_year() {
		return mm_year;
	}

	public void setMm_month(String month) {
		this.mm_month = month;
	}

	public void setMm_timeZone(String timeZone) {
		this.mm_timeZone = timeZone;
	}

	public void setMm_year(String year) {
		this.mm_year = year;
	}

	public static void main(String[] args) {
		try {
			GYearMonth md1 = new GYearMonth("1999-10");
			System.out.println("md1 :" + md1.getRepresentation());
			GYearMonth md2 = new GYearMonth("2100-08Z");
			System.out.println("md2 :" + md2.getRepresentation());
			GYearMonth md3 = new GYearMonth("2100-08+01:12");
			System.out.println("md3 :" + md3.getRepresentation());

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
