package com.torberel.portal.transport;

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
 * Extended manifest containing the additional attributes 
 * for export portal transport packages.
 * 
 * @see java.util.jar.Manifest
 */

public class EptManifest extends Manifest {

    private static ILogger logger = Logger.getLogger(EptManifest.class.getName());
    
    public static final String CREATION_DATE = "Creation-Date";
    public static final String CREATION_TIME = "Creation-Time";
    public static final String CREATION_TIMEZONE = "Creation-TimeZone";
	public static final String CREATED_BY = "Created-By";
	public static final String BASICTRANSPORT_VERSION = "BasicTransport-Version";
	public static final String JAVA_VERSION = "Java-Version";
	public static final String JAVA_VM = "Java-VM";
	public static final String OS_NAME = "OS-Name";
	
	/**
	 * SimpleDateFormat is not thread-safe, and these shared instances are used without locking, so
	 * concurrent manifest creation can garble dates.
	 */
	private static final DateFormat DATE_DATEFORMAT = new SimpleDateFormat("yyyyMMdd");
	private static final DateFormat TIME_DATEFORMAT = new SimpleDateFormat("HHmmss");
	private static final DateFormat DATETIME_DATEFORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
	
	private static final String VAL_JAVA_VERSION;
	private static final String VAL_JAVA_VM;
	private static final String VAL_OS_NAME;
	   
	private static final NumberFormat TZ_HOURS_NUMBERFORMAT;
	private static final NumberFormat TZ_MINUTES_NUMBERFORMAT;
	
	static {
		// System properties are read once at class load; an absent property becomes an empty
		// string, so the VM value can read " () " at worst.
		VAL_JAVA_VERSION = System.getProperty("java.version","");
		
		StringBuffer sb = new StringBuffer(200);
		sb.append(System.getProperty("java.vm.name", ""));
		sb.append(" (");
		sb.append(System.getProperty("java.vm.version", ""));
		sb.append(") ");
		sb.append(System.getProperty("java.vm.vendor", ""));
		VAL_JAVA_VM = sb.toString();
				
		sb.setLength(0);
		sb.append(System.getProperty("os.name",""));
		sb.append(" (");
		sb.append(System.getProperty("os.version",""));
		sb.append(") ");
		sb.append(System.getProperty("os.arch",""));
		VAL_OS_NAME = sb.toString();
		
		sb = null;
		// The pattern always emits a sign and two digits, e.g. 1 gives "+01" and -5 gives "-05".
		TZ_HOURS_NUMBERFORMAT = new DecimalFormat("+00;-00");
		TZ_MINUTES_NUMBERFORMAT = new DecimalFormat("00");
	}
	
	/**
	 * Initializes a new empty manifest.
	 * 
	 * @see java.util.jar.Manifest#Manifest()
	 */
	public EptManifest() {
		addEptManifestAttributes(getMainAttributes());
	}

	/**
	 * Reads a manifest from the specified input stream. 
	 * 
	 * @see java.util.jar.Manifest#Manifest(InputStream)
	 */
	public EptManifest(InputStream aInputStream) throws IOException {
		// Unlike the other constructors, this one adds no attributes, so a manifest read back
		// keeps the creation data it was written with.
		super(aInputStream);
	}

	/**
	 * Creates a new manifest with the main and entry attributes of <code>aManifest</code>.
	 * Strings will not be cloned.
	 * 
	 * @see java.util.jar.Manifest#Manifest(Manifest)
	 */
	public EptManifest(Manifest aManifest) {
		super(aManifest);
		addEptManifestAttributes(getMainAttributes());
	}

	/**
	 * Adds the additional EPT manifest attributes to 
	 * the specified attributes object.
	 * 
	 * @param theAttributes
	 */
	private void addEptManifestAttributes(Attributes theAttributes) {
		// Every constructor that calls this overwrites any existing values of these keys, so a
		// copied manifest always carries fresh creation data.
		theAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		
		Date now = new java.util.Date();
		
		// Creation-Date
		theAttributes.putValue(CREATION_DATE, DATE_DATEFORMAT.format(now));
		// Creation-Time
		theAttributes.putValue(CREATION_TIME, TIME_DATEFORMAT.format(now));
		// Creation-TimeZone
		Calendar calendarNow = Calendar.getInstance();
		// The offset is taken for this instant, so daylight saving time in effect now is reflected
		// in the stored zone string.
		calendarNow.setTime(now);
		String timeZoneString = timeZoneToString(TimeZone.getDefault(), calendarNow);
		theAttributes.putValue(CREATION_TIMEZONE, timeZoneString);
		
		// BasicTransport-Version
		String btVersion = getBasicTransportVersion();
		// The attribute is left out rather than written empty when no version is found.
		if (btVersion != null) { 
			theAttributes.putValue(BASICTRANSPORT_VERSION, btVersion);
		}
		
		// Created-By
		theAttributes.putValue(CREATED_BY, "Portal Export");
		// Java-Version
		theAttributes.putValue(JAVA_VERSION, VAL_JAVA_VERSION);
		// Java-VM
		theAttributes.putValue(JAVA_VM, VAL_JAVA_VM);
		// OS-Name
		theAttributes.putValue(OS_NAME, VAL_OS_NAME);
	}

	/**
	 * Retrieves the version of the BasicTransport implementation from
	 * the package of the current object or, if there is no package,
	 * from the manifest found by the class loader.
	 * 
	 * @return The BasicTransport version or <code>null</code>, if it cannot be found.
	 */
	private String getBasicTransportVersion() {
		String btVersion = null;
		
		Package aPkg = this.getClass().getPackage();
		
		// A package is used if the class loader defined one; otherwise the first
		// META-INF/MANIFEST.MF visible to the loader is read, which may belong to another archive.
		if (aPkg != null) {
			btVersion = aPkg.getImplementationVersion();
			
			if (logger.isDebug()) {
				logger.fine("Got basictransport version from package: " + btVersion);
			}
						
		} else {
			InputStream is = null;
			try {
				is = getClass().getClassLoader().getResourceAsStream("META-INF/MANIFEST.MF");
				if (is != null) {
					Manifest mf = new Manifest(is);
					Attributes mfAttrs = mf.getMainAttributes();
					if (mfAttrs != null) {
						btVersion = mfAttrs.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
						
						if(logger.isDebug()){
							logger.fine("Got basictransport version from manifest: " + btVersion);
						}						
					}
				}
			} catch (IOException ex) {
				logger.warning("Failed to read basictransport version from manifest.", ex);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException innerEx) {
						logger.warning("getBasicTransportVersion(): could not close stream of manifest.", innerEx);
					}
				}
			}
		}
		return btVersion;
	}
	
	/**
	 * Converts the specified timezone to a string.
	 * If the specified timezone is <code>null</code>,
	 * the default timezone is taken.
	 *  
	 * @param aTimeZone
	 * @param aCalendar
	 * @return The timezone as string.
	 */
	private static String timeZoneToString(TimeZone aTimeZone, Calendar aCalendar) {
		StringBuffer sb = new StringBuffer(100);
		TimeZone tz = null;
		// A null zone falls back to the default zone; the calendar must not be null.
		if (aTimeZone == null) {
			tz = TimeZone.getDefault();
		} else {
			tz = aTimeZone;
		}
		
		String tzId = tz.getID();
		if (tzId != null) {
			sb.append(tzId);
			sb.append(" ");
		}
		
		// Era, date and millisecond-of-day come from the calendar, so the result is the offset
		// that applies on that day.
		int offsetMillis = tz.getOffset(aCalendar.get(Calendar.ERA)
								, aCalendar.get(Calendar.YEAR)
								, aCalendar.get(Calendar.MONTH)
								, aCalendar.get(Calendar.DAY_OF_MONTH)
								, aCalendar.get(Calendar.DAY_OF_WEEK)
								, getMillisInDay(aCalendar)
								);		
		// Integer division truncates toward zero, so both parts share the sign: -12600000 ms gives
		// -3 hours and -30 minutes.
		int offsetHours = offsetMillis / (3600 * 1000);		// milliseconds to hours
		int offsetMinutes = (offsetMillis % (3600 * 1000)) / (60 * 1000);	// and minutes
		
		sb.append("[GMT");
		sb.append(TZ_HOURS_NUMBERFORMAT.format(offsetHours));
		// Minutes appear only for non-whole-hour zones, e.g. +05:30 gives "[GMT+05:30]", and the
		// sign already sits on the hour part.
		if (offsetMinutes != 0) {
			sb.append(":");
			sb.append(TZ_MINUTES_NUMBERFORMAT.format(Math.abs(offsetMinutes)));
		}
		sb.append("]");
		
		return sb.toString();
	}

	/**
	 * Calculates the milliseconds of the current day.
	 * @param aCalendar The calendar to calculate the offset for.
	 * @return The milliseconds offset of the current day.
	 */
	private static int getMillisInDay(Calendar aCalendar) {
		// Example: 13:45:10.250 gives 46800000 + 2700000 + 10000 + 250 = 49510250 ms.
		return aCalendar.get(Calendar.HOUR_OF_DAY) * 3600 * 1000 
					+ aCalendar.get(Calendar.MINUTE) * 60 * 1000
					+ aCalendar.get(Calendar.SECOND) * 1000
					+ aCalendar.get(Calendar.MILLISECOND);
	}

	/**
	 * Main method for test purposes only.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// Prints the zone string for the default zone and every known zone on one summer and one
		// winter day, to compare daylight saving offsets.
		TimeZone defaultTz = TimeZone.getDefault();
		Calendar now = Calendar.getInstance();
		Calendar summerDay = Calendar.getInstance();
		summerDay.set(Calendar.YEAR, 2003);
		// Calendar months start at zero, so 6 is July and 10 is November.
		summerDay.set(Calendar.MONTH, 6);
		summerDay.set(Calendar.DATE, 1);
		Calendar winterDay = Calendar.getInstance();
		winterDay.set(Calendar.YEAR, 2003);
		winterDay.set(Calendar.MONTH, 10);
		winterDay.set(Calendar.DATE, 24);
		messageOut("Default timezone: " + defaultTz.toString());
		messageOut("Timezone for summer day: " + timeZoneToString(defaultTz, summerDay));
		messageOut("Timezone for winter day: " + timeZoneToString(defaultTz, winterDay));
		messageOut("");
		messageOut("");
		
		String[] availableTimeZoneIds = TimeZone.getAvailableIDs();
		for (int i = 0; i < availableTimeZoneIds.length; i++) {
			TimeZone tz = TimeZone.getTimeZone(availableTimeZoneIds[i]);
			messageOut("------  Timezone: " + tz.toString() + " ------------");
			messageOut("Timezone for summer day: " + timeZoneToString(tz, summerDay));
			messageOut("Timezone for winter day: " + timeZoneToString(tz, winterDay));
			messageOut("");
			messageOut("");
		}
		
		messageOut("");
		messageOut("Parse test for non-existing TZ:");
		// An unknown ID makes TimeZone return GMT instead of failing.
		TimeZone gibtsnet = TimeZone.getTimeZone("XXXXX");
		messageOut(gibtsnet.toString());
	}

	private static void messageOut(String message) {
		System.out.println(message);
	}
}
