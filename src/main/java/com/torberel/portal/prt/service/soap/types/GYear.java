/*
 * Parses a year with an optional trailing time zone, such as 1999, 2100Z or 2100+01:12. The
 * constructor checks the shape, passes the digit and zone checks to DateUtilFormat, and keeps the
 * year and the zone as separate strings. getRepresentation joins the two parts back together, and
 * the setters replace either part without any checks.
 */
package com.torberel.portal.prt.service.soap.types;

import com.torberel.portal.prt.service.soap.util.DateUtilFormat;

public class GYear {
	private String mm_content = null;

	private String mm_year = null;

	private String mm_timeZone = null;

	private int timeZone_index;
	
	private static final int TIME_ZONE_INDEX = 4;

	public GYear(String exp) {
		mm_content = exp;
		int exp_length = mm_content.length();
		// The first of 'Z', '-' or '+' that is found marks where the zone starts. A leading '-',
		// as in a negative year, is found at index 0 and so fails the index check below.
		timeZone_index = mm_content.indexOf('Z');
		if (timeZone_index == -1)
			timeZone_index = mm_content.indexOf('-');
		if (timeZone_index == -1)
			timeZone_index = mm_content.indexOf('+');
		if ((timeZone_index != -1) && (timeZone_index != TIME_ZONE_INDEX))
			throw new IllegalArgumentException(
					"Lexical Representation Error: (with time zone) year field must have exactly four digits CCYY");
		if ((timeZone_index == -1) && (exp_length != 4))
			throw new IllegalArgumentException(
					"Lexical Representation Error: (without time zone) year field must have excatly least four digits CCYY");
		// This line is reached only with four leading year characters: either the whole input is
		// four characters long, or the zone starts at index 4.
		mm_year = exp.substring(0, 4);
		DateUtilFormat.isDateDigit(mm_year, "CCYY");
		if (timeZone_index != -1) {
			mm_timeZone = exp.substring(TIME_ZONE_INDEX);
			DateUtilFormat.isCorrectTimeZone(mm_timeZone);
		}

	}

	public String getRepresentation() {
		String res = "";
		if (mm_year != null)
			res = res + mm_year;
		if (mm_timeZone != null)
			res = res + mm_timeZone;
		return res;
	}

	public String getTimeZone() {
		return mm_timeZone;
	}

	public String getYear() {
		return mm_year;
	}

	public void setTimeZone(String timeZone) {
		this.mm_timeZone = timeZone;
	}

	public void setYear(String year) {
		this.mm_year = year;
	}

	public static void main(String[] args) {
		try {
			GYear md1 = new GYear("1999");
			System.out.println("md1 :" + md1.getRepresentation());
			GYear md2 = new GYear("2100Z");
			System.out.println("md2 :" + md2.getRepresentation());
			GYear md3 = new GYear("2100+01:12");
			System.out.println("md3 :" + md3.getRepresentation());

		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

}
