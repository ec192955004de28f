/*
 * Holds the admin-traceability settings in one eagerly created singleton. init() allocates the
 * filter lists and logging handles. updateConfiguration() reads an IConfiguration, switches the
 * transaction listener on or off and rebuilds every filter list, and shutdown() deactivates and
 * drops everything. Each filter property is a wildcard list that is split on separators and
 * rewritten into regex-style text for StringPatternMatcher instances. The path lists are
 * cumulative in the order error, warning, info, path, debug, so each also holds every entry of the
 * lists before it, and the getters hand these live lists and the logging handles to tracing code
 * such as AdminTraceabilityImpl.
 */
package com.torberel.portal.pcd.gl.admin;

import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.torberel.portal.pcd.config.IConfigurable;
import com.torberel.portal.pcd.config.IConfiguration;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

public class AdminTraceabilityConfiguration implements IConfigurable {

    /**
     * Property keys are read by updateConfiguration and reported back by
     * getConfigurationParameters; when the active key is absent, tracing defaults to on.
     */
    public static final String ADMIN_TRACEABILITY_ACTIVE = "Pcd.Gl.AdminTraceability.Active"; //$NON-NLS-1$

    public static final String DEFAULT_ADMIN_TRACEABILITY_ACTIVE = "true"; //$NON-NLS-1$

    public static final String ADMIN_TRACEABILITY_OCLASS_FILTER = "Pcd.Gl.AdminTraceability.IncludedObjectClasses"; //$NON-NLS-1$

    public static final String ADMIN_TRACEABILITY_PATHS_FILTER_ERROR = "Pcd.Gl.AdminTraceability.IncludedPaths.Error"; //$NON-NLS-1$

    public static final String ADMIN_TRACEABILITY_PATHS_FILTER_WARNING = "Pcd.Gl.AdminTraceability.IncludedPaths.Warning"; //$NON-NLS-1$

    public static final String ADMIN_TRACEABILITY_PATHS_FILTER_INFO = "Pcd.Gl.AdminTraceability.IncludedPaths.Info"; //$NON-NLS-1$

    public static final String ADMIN_TRACEABILITY_PATHS_FILTER_PATH = "Pcd.Gl.AdminTraceability.IncludedPaths.Path"; //$NON-NLS-1$

    public static final String ADMIN_TRACEABILITY_PATHS_FILTER_DEBUG = "Pcd.Gl.AdminTraceability.IncludedPaths.Debug"; //$NON-NLS-1$

    /**
     * This value is used when a filter property is missing or set to the empty string.
     */
    public static final String DEFAULT_ADMIN_TRACEABILITY_FILTER = "pcd:/portal_content/com.sap.pct*"; //$NON-NLS-1$

    /**
     * Entries are separated by this character; whitespace, commas and colons are all mapped onto
     * it before the value is split.
     */
    private static final char FILTER_SEPARATOR = ';';

    public static final String ADMIN_TRACEABILITY_LOCATION = "com.sap.portal.pcd.adminTraceability"; //$NON-NLS-1$

    /**
     * Parsed object-class filters; null until init and after shutdown, and refilled in place by
     * each updateConfiguration.
     */
    private Collection<StringPatternMatcher> adminTraceabilityOClassFilter;

    /**
     * From warning on, each level list also contains the matchers of the earlier levels, as the
     * same instances rather than copies, because addAll adds references.
     */
    private Collection<StringPatternMatcher> adminTraceabilityPathsFilterError;

    private Collection<StringPatternMatcher> adminTraceabilityPathsFilterWarning;

    private Collection<StringPatternMatcher> adminTraceabilityPathsFilterInfo;

    private Collection<StringPatternMatcher> adminTraceabilityPathsFilterPath;

    private Collection<StringPatternMatcher> adminTraceabilityPathsFilterDebug;

    /**
     * Starts false, so the first updateConfiguration that reads "true" registers the transaction
     * listener through setActive.
     */
    private boolean adminTraceabilityActive;

    private Category category;

    private Location location;

    /**
     * Created at class load by a constructor that sets nothing, so init must run before
     * updateConfiguration, whose clear calls need the lists to exist.
     */
    private static AdminTraceabilityConfiguration INSTANCE = new AdminTraceabilityConfiguration();

    private AdminTraceabilityConfiguration() {
    }

    public static AdminTraceabilityConfiguration getInstance() {
        return INSTANCE;
    }

    /**
     * Calling this again gives fresh empty lists, while callers keep any old list they already got
     * from a getter.
     */
    public void init() {
        adminTraceabilityOClassFilter = new ArrayList<StringPatternMatcher>();
        adminTraceabilityPathsFilterError = new ArrayList<StringPatternMatcher>();
        adminTraceabilityPathsFilterWarning = new ArrayList<StringPatternMatcher>();
        adminTraceabilityPathsFilterInfo = new ArrayList<StringPatternMatcher>();
        adminTraceabilityPathsFilterPath = new ArrayList<StringPatternMatcher>();
        adminTraceabilityPathsFilterDebug = new ArrayList<StringPatternMatcher>();
        // AdminTraceabilityImpl.logChange checks this category's beLogged to decide whether a
        // change of a given severity is traced.
        category = Category.getCategory(Category.SYS_CHANGES, "Changes"); //$NON-NLS-1$
        location = Location.getLocation(ADMIN_TRACEABILITY_LOCATION);
    }

    /**
     * setActive(false) unregisters the listener class only if it was registered; afterwards the
     * getters return null and filtersAsString reports empty strings.
     */
    public void shutdown() {
        setActive(false);
        adminTraceabilityOClassFilter = null;
        adminTraceabilityPathsFilterError = null;
        adminTraceabilityPathsFilterWarning = null;
        adminTraceabilityPathsFilterInfo = null;
        adminTraceabilityPathsFilterPath = null;
        adminTraceabilityPathsFilterDebug = null;
        location = null;
        category = null;
    }

    /**
     * Reports current state rather than the raw properties: the flag as "true" or "false" and each
     * list joined by filtersAsString, so inherited entries from earlier levels appear again in the
     * later levels' values.
     */
    public List<Parameter> getConfigurationParameters() {
        Vector<Parameter> pars = new Vector<Parameter>();

        pars.add(new Parameter(ADMIN_TRACEABILITY_ACTIVE, String.valueOf(adminTraceabilityActive)));

        pars.add(new Parameter(ADMIN_TRACEABILITY_OCLASS_FILTER, filtersAsString(adminTraceabilityOClassFilter)));
        pars.add(new Parameter(ADMIN_TRACEABILITY_PATHS_FILTER_ERROR, filtersAsString(adminTraceabilityPathsFilterError)));
        pars.add(new Parameter(ADMIN_TRACEABILITY_PATHS_FILTER_WARNING, filtersAsString(adminTraceabilityPathsFilterWarning)));
        pars.add(new Parameter(ADMIN_TRACEABILITY_PATHS_FILTER_INFO, filtersAsString(adminTraceabilityPathsFilterInfo)));
        pars.add(new Parameter(ADMIN_TRACEABILITY_PATHS_FILTER_PATH, filtersAsString(adminTraceabilityPathsFilterPath)));
        pars.add(new Parameter(ADMIN_TRACEABILITY_PATHS_FILTER_DEBUG, filtersAsString(adminTraceabilityPathsFilterDebug)));
        return pars;
    }

    public String getName() {
        return "Admin Traceability"; //$NON-NLS-1$
    }

    public void updateConfiguration(IConfiguration configuration) {
        // Boolean.valueOf gives true only for "true" in any letter case, so any other value turns
        // tracing off.
        String adminTraceabilityActiveStr = configuration.getProperty(ADMIN_TRACEABILITY_ACTIVE, DEFAULT_ADMIN_TRACEABILITY_ACTIVE);
        setActive(Boolean.valueOf(adminTraceabilityActiveStr));

        String adminTraceabilityOClassFilterStr = configuration.getProperty(ADMIN_TRACEABILITY_OCLASS_FILTER, DEFAULT_ADMIN_TRACEABILITY_FILTER);

        // Clearing and refilling the same list keeps references held by callers valid while
        // replacing their contents.
        adminTraceabilityOClassFilter.clear();
        String[] oClassfilters = getSeparatedFilters(adminTraceabilityOClassFilterStr);

        for (int i = 0; i < oClassfilters.length; i++) {
            StringPatternMatcher spm = new StringPatternMatcher(oClassfilters[i]);
            adminTraceabilityOClassFilter.add(spm);
        }

        String adminTraceabilityPathsFilterStrError = configuration.getProperty(ADMIN_TRACEABILITY_PATHS_FILTER_ERROR, DEFAULT_ADMIN_TRACEABILITY_FILTER);
        String adminTraceabilityPathsFilterStrWarning = configuration.getProperty(ADMIN_TRACEABILITY_PATHS_FILTER_WARNING, DEFAULT_ADMIN_TRACEABILITY_FILTER);
        String adminTraceabilityPathsFilterStrInfo = configuration.getProperty(ADMIN_TRACEABILITY_PATHS_FILTER_INFO, DEFAULT_ADMIN_TRACEABILITY_FILTER);
        String adminTraceabilityPathsFilterStrPath = configuration.getProperty(ADMIN_TRACEABILITY_PATHS_FILTER_PATH, DEFAULT_ADMIN_TRACEABILITY_FILTER);
        String adminTraceabilityPathsFilterStrDebug = configuration.getProperty(ADMIN_TRACEABILITY_PATHS_FILTER_DEBUG, DEFAULT_ADMIN_TRACEABILITY_FILTER);

        adminTraceabilityPathsFilterError.clear();
        adminTraceabilityPathsFilterWarning.clear();
        adminTraceabilityPathsFilterInfo.clear();
        adminTraceabilityPathsFilterPath.clear();
        adminTraceabilityPathsFilterDebug.clear();
        // Lists are built in the order error, warning, info, path, debug because each addAll below
        // needs the previous list complete; e.g. error "a" and warning "b" give warning [b, a],
        // and info holds its own entries followed by b, a.
        String[] pathsFiltersError = getSeparatedFilters(adminTraceabilityPathsFilterStrError);

        for (int i = 0; i < pathsFiltersError.length; i++) {
            StringPatternMatcher spm = new StringPatternMatcher(pathsFiltersError[i]);
            adminTraceabilityPathsFilterError.add(spm);
        }

        String[] pathsFiltersWarning = getSeparatedFilters(adminTraceabilityPathsFilterStrWarning);

        for (int i = 0; i < pathsFiltersWarning.length; i++) {
            StringPatternMatcher spm = new StringPatternMatcher(pathsFiltersWarning[i]);
            adminTraceabilityPathsFilterWarning.add(spm);
        }

        // error included in warning
        adminTraceabilityPathsFilterWarning.addAll(adminTraceabilityPathsFilterError);

        String[] pathsFiltersInfo = getSeparatedFilters(adminTraceabilityPathsFilterStrInfo);

        for (int i = 0; i < pathsFiltersInfo.length; i++) {
            StringPatternMatcher spm = new StringPatternMatcher(pathsFiltersInfo[i]);
            adminTraceabilityPathsFilterInfo.add(spm);
        }

        // warning and error included in info
        adminTraceabilityPathsFilterInfo.addAll(adminTraceabilityPathsFilterWarning);

        String[] pathsFiltersPath = getSeparatedFilters(adminTraceabilityPathsFilterStrPath);

        for (int i = 0; i < pathsFiltersPath.length; i++) {
            StringPatternMatcher spm = new StringPatternMatcher(pathsFiltersPath[i]);
            adminTraceabilityPathsFilterPath.add(spm);
        }

        // info, warning and error included in path
        adminTraceabilityPathsFilterPath.addAll(adminTraceabilityPathsFilterInfo);

        String[] pathsFiltersDebug = getSeparatedFilters(adminTraceabilityPathsFilterStrDebug);

        for (int i = 0; i < pathsFiltersDebug.length; i++) {
            StringPatternMatcher spm = new StringPatternMatcher(pathsFiltersDebug[i]);
            adminTraceabilityPathsFilterDebug.add(spm);
        }

        // path, info, warning and error included in debug
        adminTraceabilityPathsFilterDebug.addAll(adminTraceabilityPathsFilterPath);
    }

    /**
     * Turns one property value into pattern strings; e.g. "a.b*, c" becomes "a.b*;;c", collapses
     * to "a.b*;c", is escaped to "a\.b.*;c" and splits into "a\.b.*" and "c".
     */
    private static String[] getSeparatedFilters(String adminTraceabilityFilterStr) {
        // Only the exact empty string falls back to the default; a value of only whitespace
        // becomes ";", which splits into no patterns at all.
        if ("".equals(adminTraceabilityFilterStr)) { //$NON-NLS-1$
            adminTraceabilityFilterStr = DEFAULT_ADMIN_TRACEABILITY_FILTER;
        }

        // replaces all white space chars and commas with semicolon separators
        String separatorStr = String.valueOf(FILTER_SEPARATOR);
        adminTraceabilityFilterStr = adminTraceabilityFilterStr.replaceAll("\\s", separatorStr); //$NON-NLS-1$
        adminTraceabilityFilterStr = adminTraceabilityFilterStr.replaceAll(",", separatorStr); //$NON-NLS-1$

        String tmpStr;
        // The replacement repeats until nothing changes, since one pass over ";;;" still leaves
        // ";;".
        do {
            tmpStr = adminTraceabilityFilterStr;
            // removes double separators
            adminTraceabilityFilterStr = adminTraceabilityFilterStr.replaceAll(separatorStr + separatorStr, separatorStr);
        }
        while (!tmpStr.equals(adminTraceabilityFilterStr));

        // escapes all characters with no pattern-match meaning and turns wildcards into regex patterns
        int strLength = adminTraceabilityFilterStr.length();
        // Colons become separators only here, after the collapse loop, so "a :b" ends up as "a",
        // an empty pattern and "b".
        adminTraceabilityFilterStr = escapeCharacters(adminTraceabilityFilterStr, strLength);
        // split keeps a leading empty piece but drops trailing ones, so " a" gives "" and "a",
        // while "a " gives only "a".
        return adminTraceabilityFilterStr.split(String.valueOf(FILTER_SEPARATOR));
    }

    /**
     * Rewrites each character on its own: listed punctuation gets a backslash, the two wildcards
     * become regex pieces, ':' and ';' become separators, and everything else passes through. The
     * capacity is doubled because no input character yields more than two output characters.
     */
    private static String escapeCharacters(String adminTraceabilityFilterStr, int strLength) {
        StringBuilder sb = new StringBuilder(strLength * 2);
        for (int i = 0; i < strLength; i++) {
            char currChar = adminTraceabilityFilterStr.charAt(i);
            switch (currChar) {
                // Because a colon counts as a separator, the default filter
                // "pcd:/portal_content/com.sap.pct*" yields the two patterns "pcd" and
                // "\/portal\_content\/com\.sap\.pct.*".
                case ':':
                case ';':
                    sb.append(";");//$NON-NLS-1$
                    break;
                case ',':
                case '\\':
                case '@':
                case '%':
                case '#':
                case '$':
                case '^':
                case '&':
                case '+':
                case '=':
                case '|':
                case '!':
                case '{':
                case '}':
                case '(':
                case ')':
                case '[':
                case ']':
                case '<':
                case '>':
                case '/':
                case '~':
                case '_':
                case '-':
                case '`':
                case '\'':
                case '"':
                case '.':
                    sb.append("\\").append(currChar); //$NON-NLS-1$
                    break;
                // these replacements turn wildcards into regex patterns,
                // e.g., * matches any character zero or more times
                case '*':
                    sb.append(".*"); //$NON-NLS-1$
                    break;
                // In regex syntax ".?" means zero or one character, so "porta?" accepts both
                // "porta" and "portal".
                case '?':
                    sb.append(".?");//$NON-NLS-1$
                    break;
                default:
                    sb.append(currChar);
            }
        }
        adminTraceabilityFilterStr = sb.toString();
        return adminTraceabilityFilterStr;
    }

    /**
     * Appends ';' after every entry, e.g. two entries give "x;y;"; an empty list and a null list
     * (before init or after shutdown) both give "".
     */
    private static String filtersAsString(Collection<StringPatternMatcher> filter) {
        if (filter == null) {
            return ""; //$NON-NLS-1$
        }
        StringBuilder sb = new StringBuilder(filter.size() * 50);
        for (StringPatternMatcher pattern : filter) {
            String currStr = pattern.getEntry();
            sb.append(currStr).append(FILTER_SEPARATOR);
        }
        return sb.toString();
    }

    /**
     * This and the other list getters return the live internal lists, not copies, so a later
     * updateConfiguration changes their contents under the caller; they are null before init and
     * after shutdown.
     */
    public Collection<StringPatternMatcher> getAdminTraceabilityOClassFilter() {
        return adminTraceabilityOClassFilter;
    }

    public Collection<StringPatternMatcher> getAdminTraceabilityPathsFilterError() {
        return adminTraceabilityPathsFilterError;
    }

    public Collection<StringPatternMatcher> getAdminTraceabilityPathsFilterWarning() {
        return adminTraceabilityPathsFilterWarning;
    }

    public Collection<StringPatternMatcher> getAdminTraceabilityPathsFilterInfo() {
        return adminTraceabilityPathsFilterInfo;
    }

    public Collection<StringPatternMatcher> getAdminTraceabilityPathsFilterPath() {
        return adminTraceabilityPathsFilterPath;
    }

    public Collection<StringPatternMatcher> getAdminTraceabilityPathsFilterDebug() {
        return adminTraceabilityPathsFilterDebug;
    }

    public boolean isAdminTraceabilityActive() {
        return adminTraceabilityActive;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Returns the category that logChange checks; it is null before init and after shutdown.
     */
    public Category getAdminTraceabilityCategory() {
        return category;
    }

    /**
     * Manual check that prints every pattern each filter string splits into, and whether a fresh
     * StringPatternMatcher accepts each sample; e.g. "" exercises the default filter and "?"
     * yields ".?".
     */
    public static void main(String[] args) {
        String[] toMatch = { "", //$NON-NLS-1$
                ".", //$NON-NLS-1$
                "a", "aa", //$NON-NLS-1$ //$NON-NLS-2$
                ".sap.porta", //$NON-NLS-1$
                "com.sap.porta", "com.sap.portal", "com.sap.portals", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                "com.sap~portals\\pattern/match", "com.sap~portals\\pattern\\match" }; //$NON-NLS-1$ //$NON-NLS-2$
        testFilter(toMatch, ""); //$NON-NLS-1$
        testFilter(toMatch, "*"); //$NON-NLS-1$
        testFilter(toMatch, "?"); //$NON-NLS-1$
        testFilter(toMatch, "*.sap.porta?"); //$NON-NLS-1$
        testFilter(toMatch, "*.sap.porta*"); //$NON-NLS-1$
        testFilter(toMatch, "."); //$NON-NLS-1$
        testFilter(toMatch, "*sap~*\\*/*"); //$NON-NLS-1$
    }

    private static void testFilter(String[] toMatch, String filter) {
        String[] strs = AdminTraceabilityConfiguration.getSeparatedFilters(filter);
        for (int i = 0; i < strs.length; i++) {
            String string = strs[i];
            System.out.println(i + ": " + string + " matches with:"); //$NON-NLS-1$ //$NON-NLS-2$
            for (int j = 0; j < toMatch.length; j++) {
                String currMatch = toMatch[j];
                StringPatternMatcher spm = new StringPatternMatcher(string);
                System.out.println("\t\"" + spm.getEntry() + "\" <-> \"" + currMatch + "\" " + spm.isMatching(currMatch));  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }
        }
    }

    /**
     * Acts only on a change of state, so repeating the same value neither registers the listener
     * class twice nor unregisters it when it is absent. The flag is assigned after the factory
     * call, so if that call throws, the flag keeps its old value.
     */
    private void setActive(boolean active) {
        if (adminTraceabilityActive != active) {
            if (active) { 
                TransactionHandleFactory.getInstance().registerTransactionListener(AdminTraceabilityTransactionListener.class, true);
            }
            else {
                TransactionHandleFactory.getInstance().unregisterTransactionListener(AdminTraceabilityTransactionListener.class);
            }
            adminTraceabilityActive = active;
        }
    }
}
