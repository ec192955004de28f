/*
 * Turns a string whose first ten characters are CCYY-MM-DD, optionally followed by a zone suffix,
 * into a java.util.Date. constructDateObject picks the zone and constructDate builds the calendar.
 * Any failure along the way surfaces as IllegalArgumentException.
 */
package com.torberel.portal.prt.service.soap.types;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class SOAPDate {

	/**
	 * Length of the CCYY-MM-DD part, and also the lowest index at which a '-' counts as a zone
	 * sign.
	 */
	private static int MIN_LENGTH = 10;

	private Date mm_value = null;

	private String mm_content = null;

	public SOAPDate(String exp) {
		if (exp == null) {
			throw new IllegalArgumentException(
					"Data Error: empty Date data type to deserialize");
		}

		mm_content = exp;
		mm_value = constructDateObject(exp);
	}

	private Date constructDateObject(String d) throws IllegalArgumentException {
		Date javaDate = null;
		String date = null;
		String timeZone = null;
		int signOffset = 0;

		if (d.length() < MIN_LENGTH) {
			throw new IllegalArgumentException(
					"Lexical Representation Error: Bad Format, must be CCYY-MM-DD");
		}

		try {
			int timeZoneIndex = d.indexOf('+');
			if (timeZoneIndex != -1) {
				timeZone = d.substring(timeZoneIndex + 1);
				signOffset = 1;
			} else {
				// The index bound skips the hyphens at 4 and 7 inside the date: in
				// "2003-08-13-05:00" the last '-' is at 10, which gives zone "05:00" and sign -1.
				timeZoneIndex = d.lastIndexOf('-');
				if (timeZoneIndex != -1 && timeZoneIndex >= MIN_LENGTH) {
					timeZone = d.substring(timeZoneIndex + 1);
					signOffset = -1;
				} else {
					timeZoneIndex = d.indexOf('Z');
					if (timeZoneIndex != -1) {
						/* We have a GMT time. It don't need any separate processing. */
						timeZone = null;
						signOffset = 0;
					}
				}
			}
			date = d.substring(0, MIN_LENGTH);
			GregorianCalendar calendarValue = constructDate(date);

			if (timeZone != null) {
				// il GMT offset è il numero che va aggiunto all'ora GMT per
				// rappresentare
				// l'ora nel proprio timezone.. in questo è compito della
				// classe:
				// SimpleTimeZone setare il timezone, ma aggiungerlo all'ora !
				int offset = Integer.parseInt(timeZone.substring(0, timeZone
						.indexOf(":")));
				// Only the hours before ':' are used: "+02:00" yields 2 * 60 * 60 * 1000 = 7200000
				// ms, negated for a '-' suffix.
				SimpleTimeZone pdt = new SimpleTimeZone(signOffset * offset
						* 60 * 60 * 1000, "ZZZ");
				calendarValue.setTimeZone(pdt);
				TimeZone.getAvailableIDs();
			}
			// If constructDate returned null, this call throws, and the catch below reports it as
			// a format error.
			javaDate = calendarValue.getTime();

		} catch (Exception e) {
			throw new IllegalArgumentException(
					"Lexical Representation Error: Bad Format, must be CCYY-MM-DD");
		}
		return javaDate;
	}

	private GregorianCalendar constructDate(String date) {

		try {
			StringTokenizer ps = new StringTokenizer(date, "-");
			int year = Integer.parseInt(ps.nextToken());
			// GregorianCalendar months are zero-based, so "08" becomes 7.
			int month = Integer.parseInt(ps.nextToken()) - 1;
			int day = Integer.parseInt(ps.nextToken());
			return new GregorianCalendar(year, month, day);
		} catch (Exception e) {
			return null;
		}
	}

	public String getRepresentation() {
		SimpleDateFormat formatdate = new SimpleDateFormat("yyyy-MM-dd");
		return formatdate.format(mm_value);
	}

	public static void main(String[] args) {

		SOAPDate d = new SOAPDate("2003-08-13");
		System.out.println("Date : " + d.getRepresentation());
	}

}
