/*
 * Extends the jar Manifest with attributes recording when and where a package was made. The no-arg
 * and copy constructors stamp the main attributes with manifest version, creation date, time and
 * time zone, the creator's implementation title and version, and Java and OS descriptions built
 * once in the static block. The stream constructor only parses and adds nothing. timeZoneToString
 * renders the zone ID with its GMT offset at a given moment, so daylight saving shows, and main
 * prints that rendering for several zones and two days.
 */
package com.torberel.portal.transport.app;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Manifest for EPA and Datapack files.
 * This class represents a Manifest as it is used in the EPA-Format.
 */
public class EpaManifest
	extends Manifest{
		
	public static final String CREATOR = "Creator";
	public static final String CREATOR_VERSION = "Creator-Version";
	public static final String CREATOR_CONTEXT = "Creator-Context";
	public static final String CREATION_DATE = "Creation-Date";
	public static final String CREATION_TIME = "Creation-Time";
	public static final String CREATION_TIMEZONE = "Creation-TimeZone";
	public static final String OS_NAME = "OS-Name";
	public static final String JAVA_VM = "Java-VM";
	public static final String JAVA_VERSION = "Java-Version";			
	
	private static final DateFormat DATE_DATEFORMAT = new SimpleDateFormat("yyyyMMdd");
	private static final DateFormat TIME_DATEFORMAT = new SimpleDateFormat("HHmmss");
	private static final DateFormat DATETIME_DATEFORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
	
	private static final String VAL_JAVA_VERSION = System.getProperty("java.version", "");
	private static final String VAL_JAVA_VM;
	private static final String VAL_OS_NAME;
	
	static{
		// Each value has the shape "name (version) vendor"; a missing system property leaves that
		// part empty but keeps the parentheses.
		StringBuffer sb = new StringBuffer(200);
		
		sb.append(System.getProperty("java.vm.name", ""));
		sb.append(" (");
		sb.append(System.getProperty("java.vm.version", ""));
		sb.append(") ");
		sb.append(System.getProperty("java.vm.vendor", ""));
		VAL_JAVA_VM = sb.toString();
		
		sb.setLength(0);
		sb.append(System.getProperty("os.name", ""));
		sb.append(" (");
		sb.append(System.getProperty("os.version", ""));
		sb.append(") ");
		sb.append(System.getProperty("os.arch", ""));
		VAL_OS_NAME = sb.toString();
		sb = null;
	}

	/**
	 * Constructs an EPA manifest containing the EPA manifest attributes.
	 */
	public EpaManifest(){
		addEpaManifestAttributes(getMainAttributes());		
	}
	
	/**
	 * Constructs a new Manifest instance from an InputStream.
	 * @param aInputStream InputStream
	 * @throws IOException if an I/O error occurs reading from the InputStream
	 */
	public EpaManifest(InputStream aInputStream)
		throws IOException{
		super(aInputStream);
	}

	/**
	 * Copy constructor.
	 * @param aManifest manifest to copy
	 * @throws NullPointerException if aManifest is null
	 */
	public EpaManifest(Manifest aManifest){
		// Stamping after the copy replaces any same-named main attributes taken from aManifest.
		super(aManifest);
		addEpaManifestAttributes(getMainAttributes());
	}

	/**
	 * Adds the EPA manifest attributes to the given attribute set.
	 * @param theAttributes Attributes
	 */
	private void addEpaManifestAttributes(Attributes theAttributes){
		theAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		
		// One Date feeds both the date and the time, so the two values describe the same moment.
		Date now = new Date();
		theAttributes.putValue(CREATION_DATE, DATE_DATEFORMAT.format(now));
		theAttributes.putValue(CREATION_TIME, TIME_DATEFORMAT.format(now));

		Calendar calendarNow = Calendar.getInstance();
		calendarNow.setTime(now);
		// The offset is taken at the creation moment, so a zone in daylight saving time is
		// recorded with its summer offset.
		String timeZoneString = timeZoneToString(TimeZone.getDefault(), calendarNow);
		theAttributes.putValue(CREATION_TIMEZONE, timeZoneString);

		// Implementation title and version come from the package's jar manifest; when unset they
		// are null and the attribute is left out.
		Package creatorPackage = this.getClass().getPackage(); 
		if(creatorPackage != null){
			String implementationTitle = creatorPackage.getImplementationTitle();
			if(implementationTitle != null)
				theAttributes.putValue(CREATOR, implementationTitle);

			String implementationVersion = creatorPackage.getImplementationVersion();
			if(implementationVersion != null)
				theAttributes.putValue(CREATOR_VERSION, implementationVersion);
		}	
		theAttributes.putValue(JAVA_VERSION, VAL_JAVA_VERSION);
		theAttributes.putValue(JAVA_VM, VAL_JAVA_VM);
		theAttributes.putValue(OS_NAME, VAL_OS_NAME);
	}

// creates strings like
// Europe/Berlin [GMT+01]
// Asia/Kolkata [GMT+05:30]		
	private static String timeZoneToString(TimeZone aTimeZone, Calendar aCalendar){

		StringBuffer sb = new StringBuffer(100);
		
		TimeZone tz = null;
		if(aTimeZone == null){
			tz = TimeZone.getDefault();
		}else{
			tz = aTimeZone;
		}
		
		String tzId = tz.getID();
		if(tzId != null){
			sb.append(tzId);
			sb.append(" ");
		}
		
		// This getOffset overload takes the local date and milliseconds in the day and includes
		// any daylight saving shift for that moment.
		int offsetMillis = tz.getOffset(aCalendar.get(Calendar.ERA),
						aCalendar.get(Calendar.YEAR),
						aCalendar.get(Calendar.MONTH),
						aCalendar.get(Calendar.DAY_OF_MONTH),
						aCalendar.get(Calendar.DAY_OF_WEEK),
						getMillisInDay(aCalendar));
		// Integer division truncates toward zero, so both parts keep the offset's sign: 19800000
		// ms gives 5 and 30 ("[GMT+05:30]"), -12600000 gives -3 and -30, and Math.abs turns the
		// minutes into ":30".
		int offsetHours = offsetMillis / (60*60*1000);
		int offsetMinutes = (offsetMillis % (60*60*1000)) / (60 * 1000);
		
		sb.append("[GMT");		
		sb.append(TZ_HOURS_NUMBERFORMAT.format(offsetHours));
		if(offsetMinutes != 0){
			sb.append(":");
			sb.append(TZ_MINUTES_NUMBERFORMAT.format(Math.abs(offsetMinutes)));
		}
		sb.append("]");
		
		return sb.toString();
	}

	/**
	 * Example: 01:02:03.004 gives 3600000 + 120000 + 3000 + 4 = 3723004.
	 */
	private static int getMillisInDay(Calendar aCalendar){
		return aCalendar.get(Calendar.HOUR_OF_DAY) * 3600000 +
			aCalendar.get(Calendar.MINUTE) * 60000 + 
			aCalendar.get(Calendar.SECOND) * 1000 + 
			aCalendar.get(Calendar.MILLISECOND);
	}

	/**
	 * The hours pattern always prints a sign and two digits, e.g. 5 as "+05" and -3 as "-03".
	 */
	private static final NumberFormat TZ_HOURS_NUMBERFORMAT = new DecimalFormat("+00;-00");
	private static final NumberFormat TZ_MINUTES_NUMBERFORMAT = new DecimalFormat("00");	
	
	
	/**
	 * Prints the time zone strings for the default zone and for every available zone, so the
	 * output format and the daylight saving handling can be checked by eye.
	 */
	public static void main(String[] args){
		TimeZone defaultTz = TimeZone.getDefault();
		
		Calendar.getInstance();
		
		// Only year, month and day are set; the time of day stays at the current time, and the two
		// days are meant to fall in and out of daylight saving time.
		Calendar summerDay = Calendar.getInstance();
		summerDay.set(Calendar.YEAR, 2003);
		summerDay.set(Calendar.MONTH, Calendar.JULY);
		summerDay.set(Calendar.DAY_OF_MONTH, 1);

		Calendar winterDay = Calendar.getInstance();
		winterDay.set(Calendar.YEAR, 2003);
		winterDay.set(Calendar.MONTH, Calendar.NOVEMBER);
		winterDay.set(Calendar.DAY_OF_MONTH, 24);
		
		messageOut("Default timezone: " + defaultTz.toString());
		messageOut("Timezone for summer day: " + timeZoneToString(defaultTz, summerDay));
		messageOut("Timezone for winter day: " + timeZoneToString(defaultTz, winterDay));
		messageOut("");
		messageOut("");
		
		String[] availableTimeZoneIds = TimeZone.getAvailableIDs();
		for(int i=0; i<availableTimeZoneIds.length; i++){
			TimeZone tz = TimeZone.getTimeZone(availableTimeZoneIds[i]);
			messageOut("------  Timezone: " + tz.toString() + " ------------");
			messageOut("Timezone for summer day: " + timeZoneToString(tz, summerDay));
			messageOut("Timezone for winter day: " + timeZoneToString(tz, winterDay));
			messageOut("");
			messageOut("");
		}
		messageOut("");
		messageOut("Parse test for non-existing TZ:");
		// TimeZone.getTimeZone returns the GMT zone for an ID it does not recognise, and this line
		// shows that fallback.
		TimeZone gibtsnet = TimeZone.getTimeZone("XXXXX");
		messageOut(gibtsnet.toString());
	}
	
	private static void messageOut(String message){
		System.out.println(message);
	}

	/**
	 * Not stamped by any constructor; it has to be set before the manifest is written, and a
	 * JarOutputStream writes it when it is constructed.
	 */
	public void setCreatorContext(String pCreatorContext){
		getMainAttributes().putValue(CREATOR_CONTEXT, pCreatorContext);
	}

}
