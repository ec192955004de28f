package com.torberel.portal.prt.logger;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/*
 *  * Java Console.  Level defines severity levels e.g. OFF(0)
 * and INFO(3).
 * <p>
 * The primary audience of Level are is to provide primitive
 * filtering of large problem streams, e.g. log management systems,
 * such as the Portal web-based log browser.
 */
public class Level implements Serializable
{

    /**
	 * Levels of logging. Defines value and string representation
	 */
    private int mm_level;
    /**
     * Equality and hash use only the numeric level, so two levels with different names but the
     * same value are equal.
     */
    private String mm_name;

    /**
	 * Turned off
	 */
    public static final int OFF_ID = 0;
    public static final Level OFF = new Level("OFF", OFF_ID);

    /**
	 * Critical errors
	 */
    public static final int SEVERE_ID = 1;
    public static final Level SEVERE = new Level("SEVERE", SEVERE_ID);

    /**
	 * Warning messages
	 */
    public static final int WARNING_ID = 2;
    public static final Level WARNING = new Level("WARNING", WARNING_ID);

    /**
	 * Information message
	 */
    public static final int INFO_ID = 3;
    public static final Level INFO = new Level("INFO", INFO_ID);
    /**
	 * Debug information
	 */
    public static final int ALL_ID = 4;
    public static final Level ALL = new Level("ALL", ALL_ID);

    /**
     * SYSTEM Level. This is used internally for System traces.
     */
    public static final int SYSTEM_ID = -1;
    /**
     * Negative value below OFF; getAllLevels does not list it and parse never returns it.
     */
    public static final Level SYSTEM = new Level("SYSTEM", SYSTEM_ID);

    /**
	 * Constructs Level with defined value and string representation
	 * 
	 * @param name
	 *            string representation
	 * @param level
	 *            level value
	 */
    protected Level(String name, int level)
    {
        mm_name = name;
        mm_level = level;
    }

    /**
	 * Compares to Level tags
	 * 
	 * @param levelObject
	 *            Level
	 * @return <b>true</b> if levels are equal
	 */
    public boolean equals(Object levelObject)
    {
        boolean isEqual = false;
        if (levelObject instanceof Level)
        {
            Level aLevel = (Level) levelObject;
            if (aLevel.intValue() == intValue())
            {
                isEqual = true;
            }
        }
        return isEqual;
    }

    /**
	 * Get level value
	 * 
	 * @return level value
	 */
    public final int intValue()
    {
        return mm_level;
    }

    /**
	 * Get level name
	 * 
	 * @return level name
	 */
    public final String toString()
    {
        return mm_name;
    }

    /**
     * Parse a level name string into a Level.
     *
     * The name is compared against the level names in the order WARNING, SEVERE, OFF, INFO, ALL;
     * the first level whose name is lexicographically less than or equal to the given name is returned.
     * 
     * 
     * @param name -
     *            string to be parsed
     * @throws IllegalArgumentException if the name is lexicographically smaller than all level names
     * @return The level of this name.
     */
    public static Level parse(String name) throws IllegalArgumentException
    {
        // Matching is by string order, not exact name: "WARNING" and anything after it map to
        // WARNING, "SYSTEM" maps to SEVERE, "NONE" to INFO, and lower-case names to WARNING. A
        // name before "ALL", such as "", throws; null throws NullPointerException.
        if (name.compareTo(WARNING.toString()) >= 0)
        {
            return WARNING;
        }
        else if (name.compareTo(SEVERE.toString()) >= 0)
        {
            return SEVERE;
        }
        else if (name.compareTo(OFF.toString()) >= 0)
        {
            return OFF;
        }
        else if (name.compareTo(INFO.toString()) >= 0)
        {
            return INFO;
        }
        else if (name.compareTo(ALL.toString()) >= 0)
        {
            return ALL;
        }
        throw new IllegalArgumentException("Name value is not one of the known names or integer.");
    }
    
    /**
     * Returns a list of registered levels for purposes such as displaying them in user 
     * interface where full range of all levels is shown to user   
     * @return list of levels
     */
    public static Enumeration getAllLevels()
    {
        // Listed alphabetically by name, not by severity.
        Vector allLevels = new Vector(5);
        allLevels.add(ALL);
        allLevels.add(INFO);
        allLevels.add(OFF);
        allLevels.add(SEVERE);
        allLevels.add(WARNING);
        return allLevels.elements();
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        return mm_level;
    }
}
