package com.torberel.portal.design;

/**
 * <p>Description: Contains constants which define the JVM system parameters</p>
 */

public class PortalDesignSystemParameters
{
    /**
     * Name of the JVM system property, followed by its yes and no values.
     */
    public static final String JVM_SYSPARAM_CONVERTMODE = "cvtmode";
    public static final String JVM_SYSPARAM_CONVERT_YES = "yes";
    public static final String JVM_SYSPARAM_CONVERT_NO  = "no";
}
