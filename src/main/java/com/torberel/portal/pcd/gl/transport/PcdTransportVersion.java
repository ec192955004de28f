/*
 * Wraps a transport version string and orders versions by plain string comparison, which before,
 * after and the migration tag all build on; equals and hashCode use the same string, so equal
 * versions compare as 0.
 */
package com.torberel.portal.pcd.gl.transport;

/**
 * Version number for pcd transport.
 */
public class PcdTransportVersion implements Comparable<PcdTransportVersion>, Cloneable
{
    public final static PcdTransportVersion VERSION_1_0 = new PcdTransportVersion("1.0");

    public final static PcdTransportVersion VERSION_1_1 = new PcdTransportVersion("1.1");

    public final static PcdTransportVersion VERSION_2_0 = new PcdTransportVersion("2.0");

    public final static PcdTransportVersion VERSION_2_1 = new PcdTransportVersion("2.1");

    public final static PcdTransportVersion VERSION_3_0 = new PcdTransportVersion("3.0");

    public final static PcdTransportVersion VERSION_3_1 = new PcdTransportVersion("3.1");

    /**
     * The global current pcd transport version (number).
     */
    public final static PcdTransportVersion VERSION_CURRENT = VERSION_3_1;
    
    /**
     * The stored string value.
     */
    private String stringValue;
    
    
    /**
     * The string is kept as given; with null, compareTo and hashCode throw NullPointerException.
     */
    public PcdTransportVersion(String aVersionString)
    {
        stringValue = aVersionString;
    }

	public int compareTo(PcdTransportVersion anotherVersion)
	{
		// Compares character by character, e.g. "3.0" against "3.1" first differs at '0' versus
		// '1', giving a negative result.
		return stringValue.compareTo(anotherVersion.stringValue);
	}

	public boolean equals(Object anotherVersion)
	{
		if (anotherVersion instanceof PcdTransportVersion)
			return stringValue.equals(((PcdTransportVersion)anotherVersion).stringValue);
		else
			return false;
	}
	
	public int hashCode()
	{
	    return stringValue.hashCode();
	}

	public String toString()
	{
	    return stringValue;
	}

	public boolean before(PcdTransportVersion anotherVersion)
	{
		return (compareTo(anotherVersion) < 0);
	}
	
	public boolean after(PcdTransportVersion anotherVersion)
	{
		return (compareTo(anotherVersion) > 0);
	}
	
	/**
	 * Get the version tag for attribute value migration.
	 */
	public String toAttributeValueMigrationVersion()
	{
		// Any version sorting below "3.1", such as "2.1" or "3.0", maps to "7.00"; "3.1" and later
		// map to "7.10".
		if (this.before(VERSION_3_1))
			return "7.00";
		else
			return "7.10";
	}
}
