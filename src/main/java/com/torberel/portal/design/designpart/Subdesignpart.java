package com.torberel.portal.design.designpart;

import com.torberel.portal.design.IPortalSubdesignpart;
import com.torberel.portal.design.SubdesignpartNotFoundException;
import com.torberel.portal.design.log.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class represents a subdesignpart.
 */
public class Subdesignpart implements IPortalSubdesignpart {

    /**
     * The id is final and, through createSubdesignpart, never empty and never contains ",", so it
     * can be joined into and split back out of comma-separated strings.
     */
    private final String id;
    private boolean autoload;
    private DesignPartInfo parent;

    private static final String SUBDESIGNPART_DIVIDER = ",";

    /**
     * Constructor.
     * @param id
     * @param autoload
     */
    private Subdesignpart(String id, boolean autoload, DesignPartInfo parent) {
        this.id = id;
        // The parent is set before autoload, so setAutoload in the constructor marks the new
        // parent as modified whenever a parent is given.
        setParent(parent);
        setAutoload(autoload);
    }

    /**
     * 
     * Creates a new subdesingpart instance
     * 
     * @param id the id of the subdesignpart. It must not be <code>null<code> and must
     *        not contain ",". 
     * @param autoload true if the subdesignpart should get autoloaded, false otherwise.
     * @param dpi this subdesignparts parent
     * 
     * @return The new subdesignpart.
     */
    public static IPortalSubdesignpart createSubdesignpart(String id, boolean autoload, DesignPartInfo dpi) {
        // Empty ids are rejected because split drops empty tokens, so such an id could not be read
        // back from a stored string.
        if (id == null || id.length() == 0) {
            throw new IllegalArgumentException(new StringBuffer().append("Invalid id: \"").append(id).append("\".").toString());
        }
        if (id.indexOf(SUBDESIGNPART_DIVIDER) != -1) {
            throw new IllegalArgumentException(new StringBuffer().append("id must not contain \",\". (").append(id).append(")").toString());
        }
        return new Subdesignpart(id, autoload, dpi);
    }

    /**
     * Gets the id of the subdesignpart.
     * 
     * @return The subdesignparts id.
     */
    public final String getId() {
        return id;
    }

    /**
     * Sets the autoload attribute.
     * @param autoload The autoload attribute.
     */
    public final void setAutoload(boolean autoload) {
        // Every autoload change, even one to the same value, marks the parent modified; with no
        // parent set nothing is flagged.
        if (parent != null) {
            parent.setModified();
        }
        this.autoload = autoload;
    }

    /**
     * Gets the autoload attribute.
     * @return The autoload attribute.
     */
    public final boolean getAutoload() {
        return autoload;
    }

    /**
     * Sets the parent.
     * @param parent The parent.
     */
    public final void setParent(DesignPartInfo parent) {
        // The parent can be set only once; a null parent counts as unset and may be replaced
        // later.
        if (this.parent != null) {
            throw new IllegalStateException("Parent already set.");
        }
        this.parent = parent;
    }

    /**
     * This method returns the corresponding subdesignparts from the subdesignparts array.
     * 
     * @param subdesignpartString A string containing the subdesignpart ids. Each id mus be separated by ,. 
     *                       Furthermore the ids must be in the same order as in the subdesignparts array.
     *                            
     * @param subdesignparts An array containing all subdesignparts the subdesignpartString is referring to.
     *                       
     * @return An array containing all subdesignparts referenced by subdesignpartString.
     *      
     * @throws SubdesignpartNotFoundException If one of the ids of subdesignpartString is not found.
     */
    public static final IPortalSubdesignpart[] getSubdesignparts(String subdesignpartString, IPortalSubdesignpart[] subdesignparts) {
        // Both loops run from the end, so the result is in reverse order of the ids; for "a,b" the
        // result is [b, a]. Lookup is linear in both arrays.
        List result = new ArrayList(8);
        String[] ids = getIds(subdesignpartString);
        for (int i = ids.length; --i >= 0;) {
            IPortalSubdesignpart sdp = null;
            for (int j = subdesignparts.length; --j >= 0;) {
                if (ids[i].equals(subdesignparts[j].getId())) {
                    sdp = subdesignparts[j];
                    break;
                }
            }
            // An id in the string with no matching subdesignpart fails the whole call rather than
            // being skipped.
            if (sdp == null) {
                throw new SubdesignpartNotFoundException(ids[i]);
            }
            result.add(sdp);
        }
        return (IPortalSubdesignpart[]) result.toArray(new IPortalSubdesignpart[result.size()]);
    }

    /**
     * Returns the concatenation of all ids of the subdesignparts array as string. 
     * it only takes the ids of the subdesignparts from array, not the information
     * if they should get autoloaded.
     *  
     * @param subdesignparts The subdesignparts from which the string should get build.
     * @return A string containing all ids of the subdesignparts from array, separated by ",".
     */
    public static final String getSubdesignpartString(IPortalSubdesignpart[] subdesignparts) {
        if (subdesignparts == null) {
            throw new IllegalArgumentException("subdesignparts array must not be null.");
        }
        StringBuffer sb = new StringBuffer(64);
        // Ids are written in array order, so this string and the autoload string line up position
        // by position; for ids a, b with autoload true, false they are "a,b" and "true,false".
        for (int i = 0; i < subdesignparts.length; i++) {
            if (i > 0) {
                sb.append(SUBDESIGNPART_DIVIDER);
            }
            sb.append(subdesignparts[i].getId());
        }
        return sb.toString();
    }

    /**
     * Creates a String containing the autoload information, separated by ",".
     * 
     * @param subdesignparts
     * @return A string containing all autoload information from array.
     *         
     * @see Subdesignpart#getAutoload()          
     */
    public static final String getSubdesignpartAutoloadString(IPortalSubdesignpart[] subdesignparts) {
        if (subdesignparts == null) {
            throw new IllegalArgumentException("subdesignparts array must not be null.");
        }
        StringBuffer sb = new StringBuffer(64);
        for (int i = 0; i < subdesignparts.length; i++) {
            if (i > 0) {
                sb.append(SUBDESIGNPART_DIVIDER);
            }
            sb.append(String.valueOf(subdesignparts[i].getAutoload()));
        }
        return sb.toString();
    }

    /**
     * Creates an array of subdesignparts based on an id and the corresponding
     * autoload information.
     * 
     * @param subdesignpartString The single ids as string. The ids must be separated by ",".
     * @param subdesignpartAutoloads The autoload information of the single subdesignparts.
     * @param parent The subdesignparts parent.
     * @return The subdesignparts.
     *
     * @throws IllegalArgumentException If one argument of <code>subdesignpartString</code> has a invalid id.
     *                                  An id must contain at least one character and must not contain ",".
     * @throws IllegalStateException If the number of ids does not match the number of autoload values.
     *
     * @see Subdesignpart#getIds(String)
     * @see Subdesignpart#getAutoloads(String)
     */
    public static final IPortalSubdesignpart[] createSubdesignparts(String subdesignpartString, String subdesignpartAutoloads, DesignPartInfo parent) {

        // A null id string yields an empty array and the autoload string is ignored.
        if (subdesignpartString == null) {
            return new IPortalSubdesignpart[0];
        }

        // List<IPortalSubdesignpart>
        List subdesignparts = new ArrayList();
        String[] ids = getIds(subdesignpartString);
        // With no autoload string every subdesignpart gets autoload false.
        boolean[] autoloads = subdesignpartAutoloads != null ? getAutoloads(subdesignpartAutoloads) : new boolean[ids.length];
        // Counts must match exactly; since split drops empty tokens, "a,,b" gives two ids.
        if (ids.length != autoloads.length) {
            throw new IllegalStateException(new StringBuffer().append("Number of ids does not match number of autoloads (").append(ids.length).append("/").append(autoloads.length).append("\")").toString());
        }
        // Built from the end, so the returned array is in reverse order of the string; saving that
        // array again reverses the order once more.
        for (int i = ids.length; --i >= 0;) {
            subdesignparts.add(Subdesignpart.createSubdesignpart(ids[i], autoloads[i], parent));
        }
        return (IPortalSubdesignpart[]) subdesignparts.toArray(new IPortalSubdesignpart[subdesignparts.size()]);
    }

    /**
     * Two subdesignparts are equal if their ids are equal.
     */
    public boolean equals(Object otherObject) {
        // A null argument gives a NullPointerException, not false; only a ClassCastException is
        // caught and logged.
        try {
            return ((IPortalSubdesignpart) otherObject).getId().equals(getId());
        } catch (ClassCastException ex) {
            LogManager.getLogger("com.torberel.portal,design").warning(ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * <code>hashCode<code> has to be overwritten when {@link Subdesignpart#equals(Object)}
     * is overwritten.
     */
    public int hashCode() {
        // Consistent with equals, which compares only the id.
        return getId().hashCode();
    }

    /**
     * @see Object#toString()
     */
    public String toString() {
        return new StringBuffer(32).append("Subdesignpart: id=").append(getId()).append(", autoload=").append(getAutoload()).toString();
    }

    private static boolean[] getAutoloads(String subdesignpartAutoloads) {
        String[] autoloadStrings = split(subdesignpartAutoloads);
        boolean[] autoloads = new boolean[autoloadStrings.length];
        for (int i = autoloadStrings.length; --i >= 0;) {
            // Any token other than "true", ignoring case, becomes false.
            autoloads[i] = Boolean.valueOf(autoloadStrings[i]).booleanValue();
        }
        return autoloads;
    }

    private static String[] getIds(String subdesignpartString) {
        return split(subdesignpartString);
    }

    private static String[] split(String input) {
        List ids = new ArrayList(8);
        // StringTokenizer skips empty tokens, so leading, trailing or doubled commas produce no
        // empty entries; tokens are trimmed, so "a, b" gives "a" and "b".
        StringTokenizer st = new StringTokenizer(input, SUBDESIGNPART_DIVIDER);
        while (st.hasMoreTokens()) {
            ids.add(st.nextToken().trim());
        }
        return (String[]) ids.toArray(new String[ids.size()]);
    }
}
