package com.torberel.portal.design;

import java.util.StringTokenizer;

/**
 * The versioning schema is the following: 5.0 Portal Version 5, Minor 0 Portal
 * Version 5, Minor 0.1 (Service Pack 1) Portal Version 5, Minor 0.1.2 (Service
 * Pack 1, Patch Level 2)
 */
public class PortalDesignVersionInfo implements IPortalDesignVersionInfo, Comparable, Cloneable
{
    /**
     * Separator used both to split parsed strings and to join the output of toVersionString, so
     * parse and print stay symmetric.
     */
    private static final String DIVIDER = ".";

    /**
     * Every part starts at -1, which marks it as absent; a string with fewer than five parts
     * leaves the missing trailing parts at -1.
     */
    private int portalMajorVersion = -1;

    private int portalMinorVersion = -1;

    private int servicePack = -1;

    private int patchLevel = -1;

    /**
     * The string constructor passes 0 for this field, but that value is ignored because the string
     * branch only assigns parsed tokens, so an unparsed version stays -1.
     */
    private int version = -1;

    /**
     * Constructs a new instance of this class and initializes the version with
     * the given parameters.
     * 
     * @param versionInfoString
     *            A string representation of the version. For Example <tt>5.0.2.1.0</tt>.
     */
    public PortalDesignVersionInfo(String versionInfoString)
    {
        this(versionInfoString, -1, -1, -1, -1, 0);
    }

    public PortalDesignVersionInfo(int portalMajorVersion,
            int portalMinorVersion, int servicePack, int patchLevel, int version)
    {
        this(null, portalMajorVersion, portalMinorVersion, servicePack,
                patchLevel, version);
    }

    /**
     * Exactly one source is used: a non-null string is parsed and the five int arguments are
     * ignored; a null string takes the ints as given.
     */
    private PortalDesignVersionInfo(String versionInfoString,
            int portalMajorVersion, int portalMinorVersion, int servicePack,
            int patchLevel, int version)
    {
        if (versionInfoString != null)
        {
            // StringTokenizer collapses consecutive dots and skips leading and trailing ones, so
            // "5..0" parses as 5.0 and an empty string leaves every part at -1.
            StringTokenizer st = new StringTokenizer(versionInfoString, DIVIDER);
            if (st.hasMoreTokens())
                this.portalMajorVersion = Integer.parseInt(st.nextToken());
            if (st.hasMoreTokens())
                this.portalMinorVersion = Integer.parseInt(st.nextToken());
            if (st.hasMoreTokens())
                this.servicePack = Integer.parseInt(st.nextToken());
            if (st.hasMoreTokens())
                this.patchLevel = Integer.parseInt(st.nextToken());
            if (st.hasMoreTokens())
                this.version = Integer.parseInt(st.nextToken());
            // More than five parts is rejected; for example "5.0.2.1.0.7" throws here after the
            // first five parts are read.
            if (st.hasMoreTokens())
                throw new IllegalStateException(
                        "Version string contains too much tokens.");
        }
        else
        {
            this.portalMajorVersion = portalMajorVersion;
            this.portalMinorVersion = portalMinorVersion;
            this.servicePack = servicePack;
            this.patchLevel = patchLevel;
            this.version = version;
        }
    }

    public static IPortalDesignVersionInfo parse(String versionString)
    {
        return new PortalDesignVersionInfo(versionString);
    }

    /**
     * @see com.torberel.portal.design.IPortalDesignVersionInfo#getPortalMajorVersion()
     */
    public int getPortalMajorVersion()
    {
        return portalMajorVersion;
    }

    /**
     * Sets the portal major version of this version object.
     * 
     * @param portalMajorVersion
     *            Major version.
     */
    public void setPortalMajorVersion(int portalMajorVersion)
    {
        this.portalMajorVersion = portalMajorVersion;
    }

    /**
     * @see com.torberel.portal.design.IPortalDesignVersionInfo#getPortalMinorVersion()
     */
    public int getPortalMinorVersion()
    {
        return portalMinorVersion;
    }

    /**
     * Sets the portal minor version of this version object.
     * 
     * @param portalMinorVersion
     *            Minor version.
     */
    public void setPortalMinorVersion(int portalMinorVersion)
    {
        this.portalMinorVersion = portalMinorVersion;
    }

    public int getServicePack()
    {
        return servicePack;
    }

    public void setServicePack(int servicePack)
    {
        this.servicePack = servicePack;
    }

    /**
     * @see com.torberel.portal.design.IPortalDesignVersionInfo#getPatchLevel()
     */
    public int getPatchLevel()
    {
        return patchLevel;
    }

    /**
     * Sets the patch level of this version object.
     * 
     * @param patchLevel
     *            Patch level.
     */
    public void setPatchLevel(int patchLevel)
    {
        this.patchLevel = patchLevel;
    }

    /**
     * @see com.torberel.portal.design.IPortalDesignVersionInfo#getVersion()
     */
    public int getVersion()
    {
        return version;
    }

    /**
     * Sets the version of this version object.
     * 
     * @param version
     *            Version.
     */
    public void setVersion(int version)
    {
        this.version = version;
    }

    /**
     * @see com.torberel.portal.design.IPortalDesignVersionInfo#incrementVersion()
     */
    public void incrementVersion()
    {
        // No overflow check is made, so Integer.MAX_VALUE wraps to a negative number.
        version++;
    }

    /**
     * Initialize the version value of this version object.
     */
    public void initializeVersion()
    {
        version = 0;
    }

    /**
     * Compares this object with the specified object for order. Returns a
     * negative integer, zero, or a positive integer as this object is less
     * than, equal to, or greater than the specified object. <p/> The
     * implementor must ensure <tt>sgn(x.compareTo(y)) == -sgn(y.compareTo(x))</tt>
     * for all <tt>x</tt> and <tt>y</tt>. (This implies that
     * <tt>x.compareTo(y)</tt> must throw an exception iff
     * <tt>y.compareTo(x)</tt> throws an exception.) <p/> The implementor
     * must also ensure that the relation is transitive:
     * <tt>(x.compareTo(y)>0 && y.compareTo(z)>0)</tt> implies
     * <tt>x.compareTo(z)>0</tt>. <p/> Finally, the implementator must ensure
     * that <tt>x.compareTo(y)==0</tt> implies that
     * <tt>sgn(x.compareTo(z)) == sgn(y.compareTo(z))</tt>, for all
     * <tt>z</tt>. <p/> It is strongly recommended, but <i>not </i> strictly
     * required that <tt>(x.compareTo(y)==0) == (x.equals(y))</tt>. Generally
     * speaking, any class that implements the <tt>Comparable</tt> interface
     * and violates this condition should clearly indicate this fact. The
     * recommended language is "Note: this class has a natural ordering that is
     * inconsistent with equals."
     * 
     * @param o
     *            the object to be compared.
     * @return a negative integer, zero, or a positive integer as this object is
     *         less than, equal to, or greater than the specified object.
     * @throws ClassCastException
     *             if the specified object's type prevents it from being
     *             compared to this Object.
     */
    public int compareTo(Object o)
    {
        // Throws ClassCastException for any object that is not an IPortalDesignVersionInfo and
        // NullPointerException for null. equals checks the type before delegating here, so it
        // returns false for such objects.
        IPortalDesignVersionInfo otherVersionInfo = (IPortalDesignVersionInfo) o;

        // Parts are compared from most to least significant by subtraction. Subtraction can
        // overflow for values of widely differing sign; with the normal range of -1 and upward it
        // stays exact. Example: comparing 5.0 with 5.1 stops at the minor part and gives -1.
        int delta = this.getPortalMajorVersion()
                - otherVersionInfo.getPortalMajorVersion();
        if (delta != 0)
        {
            return delta;
        }

        delta = this.getPortalMinorVersion()
                - otherVersionInfo.getPortalMinorVersion();
        if (delta != 0)
        {
            return delta;
        }

        delta = this.getServicePack() - otherVersionInfo.getServicePack();
        if (delta != 0)
        {
            return delta;
        }

        delta = this.getPatchLevel() - otherVersionInfo.getPatchLevel();
        if (delta != 0)
        {
            return delta;
        }

        // The service pack is compared a second time here; the result is always 0 at this point
        // because the earlier check already returned on any difference.
        delta = this.getServicePack() - otherVersionInfo.getServicePack();
        if (delta != 0)
        {
            return delta;
        }

        return this.getVersion() - otherVersionInfo.getVersion();
    }

    public Object clone()
    {
        return cloneVersionInfo();
    }

    public IPortalDesignVersionInfo cloneVersionInfo()
    {
        // The copy is made by printing and reparsing. This keeps -1 parts, because "-1" parses
        // back to -1.
        return new PortalDesignVersionInfo(toString());
    }

    public boolean equals(Object anObject)
    {
        // Equality follows compareTo, so it agrees with the ordering. hashCode uses the version
        // string, and equal parts always give equal strings, so the two stay consistent.
        if (!(anObject instanceof IPortalDesignVersionInfo))
            return false;
        return this.compareTo(anObject) == 0;
    }

    public int hashCode()
    {
        return toVersionString().hashCode();
    }

    public String toString()
    {
        return toVersionString();
    }

    public String toVersionString()
    {
        // Always prints all five parts, even absent ones; for example a parse of "5.0" prints
        // "5.0.-1.-1.-1".
        return new StringBuffer(128).append(this.portalMajorVersion).append(
                DIVIDER).append(this.portalMinorVersion).append(DIVIDER)
                .append(getServicePack()).append(DIVIDER)
                .append(this.patchLevel).append(DIVIDER).append(this.version)
                .toString();
    }
}
