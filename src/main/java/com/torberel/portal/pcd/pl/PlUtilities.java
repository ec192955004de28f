package com.torberel.portal.pcd.pl;

import com.torberel.portal.pcd.gl.WriteProtectInfo;
import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.util.stringpool.IStringPool;
import com.torberel.portal.pcd.gl.util.stringpool.JvmStringPoolImpl;
import com.torberel.portal.pcd.gl.util.stringpool.StringPoolFactory;
import com.torberel.portal.pcd.pl.search.ExpressionFactory;
import com.torberel.portal.pcd.pl.search.IExpression;
import com.torberel.portal.pcd.pl.search.ParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

import javax.naming.InvalidNameException;

/**
 * This class contains some help functions that are used in the PL code.
 */
public class PlUtilities {

    public static final String DEFAULT_STRINGPOOL_IMPL = JvmStringPoolImpl.class.getName();
    
    private static final int MAX_CACHED_INT = 100;                      // maximum number in the Integer cache
    private static final int MIN_CACHED_INT = - 10;                     // minimum number in the Integer cache
    private static final String CONSTRAINT_VIOLATION = "23";         // SQL error header for constraint violations

    private int maxLengthSharedAttributeValueString = 50;                 // max. length of a composed attribute string value that is added to the string pool
    private String directReadLocalesString = "";                        // These are locales for which texts will not be loaded in a lazy fashion
    private Set<Locale> directReadLocales;                                        // parsed from directReadLocalesString on demand
    private Integer[] intCache;                                         // Cache for Integer values
    private PlLocaleCache localeCache = new PlLocaleCache();            // Cache for java.util.Locale-objects
    private WriteProtectInfo writeProtectInfo = new WriteProtectInfo(false, ""); // Current write protection state (read-only or NZDM)
    private boolean readOnlyCheckActivated = true;                      // Indicates whether the read-only check is activated
    private boolean isReadOnlyActivated = false;                        // If true, only reading is allowed
    private String readOnlyCauseMessage = "";                           // read-only message
    private boolean isNzdmActivated = false;                            // If true, the NZDM mode is switched on
    private String nzdmMessage = "";                                    // nzdm message
    private boolean originalTextsOnly;                                            // Indicates whether only original texts should be read from the DB
    private Locale defaultLocale = Locale.GERMAN;                       // System default locale is GERMAN
    private ExpressionFactory expressionFactory;
    private Set<String> technicalAttributeIds;
    private Set<String> technicalNonUnitAttributeIds;
    private boolean textsLazyReadActivated = false;

    private MessageDigest mm_sha1;

    private static final PlUtilities INSTANCE = new PlUtilities();

    /**
     * This method returns the singleton instance of this class
     * @return the singleton instance is returned
     */
    public static final PlUtilities getInstance() {
        return INSTANCE;
    }

    /**
     * Private constructor in order to prevent further instances
     */
    private PlUtilities() {
        try {
            mm_sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Hashing is not possible when SHA-1 is missing. convertNameToShortName then fails.
            mm_sha1 = null;
        }
    }

    // --------------------- Methods for database connections / cleanups --------------------------------------------- 

    /**
     * This method returns the writeProtectInfo, which reflects either the NZDM mode
     * (if it is activated) or the read-only mode, together with the resp. message.
     * @return an object of the type WriteProtectInfo that contains information, whether writing operations are allowed
     */
    WriteProtectInfo getWriteProtectInfo() {
        return writeProtectInfo;
    }
    /**
     * This method updates the current status of the writeProtectInfo. If the NZDM mode
     * is activated, the NZDM state and message are used, otherwise the read-only state and message.
     * @return Object of type WriteProtectInfo is returned after it has been updated.
     */
     private WriteProtectInfo updateWriteProtectInfo() {

        // NZDM takes precedence: while it is on, the read-only state and message are not
        // reflected.
        if(isNzdmActivated) {
        	writeProtectInfo = new WriteProtectInfo(isNzdmActivated, nzdmMessage);
        }
        else {
        	writeProtectInfo = new WriteProtectInfo(isReadOnlyActivated, readOnlyCauseMessage);
        }
        return writeProtectInfo;
    }    	

    /**
    * This method closes the connection and encapsulates the thrown 
    * SQLException into a PlRuntimeException.
    */
    public void closeConnection(Connection conn) {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            throw new PlRuntimeException("unexpected Exception when closing connection", e);
        }
    }

    /**
     * This method rollbacks the connection and encapsulates the thrown
     * SQLException into a PlRuntimeException.
     * @param <code>conn</code> db connection to rollback
     */
    void rollbackConnection(Connection conn) {
        try {
            if (conn != null) {
                conn.rollback();
            }
        } catch (SQLException eRollback)  {
            throw new PlRuntimeException("PlContext destroySubobject: cannot rollback", eRollback);
        }
    }

    /**
     * closes a PreparedStatement and encapsulate the possibly thrown
     * SQLException into a PlRuntimeException.
     */    
    public void closeStatement(PreparedStatement stmt) {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new PlRuntimeException("unexpected exception when closing statement", e);
        }
    }

    /**
     * get an int value for a number. For numbers in the cache range
     * there are always the same objects returned.
     * @param value value for which an int object is required
     * @return the resp. Integer object
     */
    public Integer getInteger(int value) {
        // Values from -10 to 100 are cached. Others get a fresh object each call.
        if ((value > MAX_CACHED_INT) || (value < MIN_CACHED_INT)) { // value not in cache
            return new Integer(value);
        }
        // Lazily created without synchronization, so concurrent first calls may build separate
        // instances. Each still holds equal values.
        if (intCache == null) {
            intCache = new Integer[MAX_CACHED_INT - MIN_CACHED_INT + 1];
        }
        // Maps -10..100 onto indices 0..110. For example, value 5 goes to slot 15.
        int pos = value - MIN_CACHED_INT;
        if (intCache[pos] == null) {
            intCache[pos] = new Integer(value);
        }
        return intCache[pos];
    }

    /**
     * closes a ResultSet and a PreparedStatement and encapsulate the possibly thrown
     * SQLException into a PlRuntimeException. If the parameter rs is null then no ResultSet is closed.
     */    
    public void closeStatement(PreparedStatement stmt, ResultSet rs) {
        try {
            // The result set is closed before its statement. If rs.close throws, the statement
            // stays open.
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new PlRuntimeException("unexpected exception when closing statement or result set ", e);
        }
    }

    /**
     * closes a ResultSet and a PreparedStatement and encapsulate the possibly thrown
     * SQLException into a PlRuntimeException. The given query timeout is set on the
     * statement before it is closed.
     */    
    void closeStatement(PreparedStatement stmt, ResultSet rs, int queryTimeout) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                // The timeout is set before close. A failure while closing the result set skips
                // closing the statement.
                stmt.setQueryTimeout(queryTimeout);
                stmt.close();
            }
        } catch (SQLException e) {
            throw new PlRuntimeException("unexpected exception when closing statement or result set ", e);
        }
    }

    /**
     * This method sets the statement parameters according to a list of
     * objects, which can either be of the type String, Long, Integer or byte[]
     * @throws SQLException this exception is not encapsulated here, because the
     * client of this method should handle it
     */
    void setStmtParameters(PreparedStatement stmt, List<Object> stmtParameters) throws SQLException {
        int size = stmtParameters.size();
        // JDBC parameter indices are 1-based, so list element i binds to position i+1. A null
        // element throws NullPointerException in the error branch.
        for (int i=0; i<size; ++i) {
            Object obj = stmtParameters.get(i);
            if (obj instanceof String) {
                stmt.setString(i+1, (String)obj);
            }
            else if (obj instanceof Long) {
                stmt.setLong(i+1,((Long)obj).longValue());
            }
            else if (obj instanceof Integer) {
                stmt.setInt(i+1,((Integer)obj).intValue());
            }
            else if (obj instanceof byte[]) {
                stmt.setBytes(i+1,(byte[])obj);
            }
            else {
                throw new PlRuntimeException("unexpected parameter type, class = " + obj.getClass().getName() + ", value = " + obj);
            }
        }
    }

    /**
     * Reads a binary stream into a byte[] array
     * @param binStream the binary stream
     * @param length the max. length of the binary stream
     * @return the binary stream is returned in a byte[]
     * @throws IOException this exception is not encapsulated within this method,
     * because the clients of the method should handle it
     */
    byte[] readBinaryStreamNoCatch(InputStream binStream, int length) throws IOException {
        byte[] array = new byte[length];
        int bytesRead = 0;
        int readResult;
        int bytesLeft = length;
        // Stops at end of stream. Any bytes not filled stay zero, and the array always has the
        // requested length.
        while (bytesLeft > 0) {
            readResult = binStream.read(array, bytesRead, bytesLeft);
            if (readResult == -1) {
                break;
            }
            bytesRead += readResult;
            bytesLeft -= readResult;
        }
        // The stream is closed only when every read succeeds. On an IOException it is left open. A
        // null stream already fails at the read above.
        if (binStream != null) {
            binStream.close();
        }
        return array;
    }

    /**
     * Reads a binary stream into a byte[] array. IOExceptions are encapsulated into
     * PlRuntimeExceptions.
     * @param binStream the binary stream
     * @param length the max. length of the binary stream
     * @return the binary stream is returned in a byte[]
     */
    byte[] readBinaryStream(InputStream binStream, int length) {
        try {
            return readBinaryStreamNoCatch(binStream, length);
        } catch (IOException e) {
            throw new PlRuntimeException("AttributesTable: could not read binary stream", e);
        }
    }
    



    // ------------------------------------------------------------- Attribute string handling ---

    /**
     * This method is used to construct the string of an attribute from a short string and
     * a long string, where spaces are added between those two such that the total length
     * equals length. Strings whose composed length does not exceed
     * <code>maxLengthSharedAttributeValueString</code> are taken from the global string pool, i.e. in case
     * of string equality, identical instances are returned.
     * @param <code>length</code> total length of the attribute string
     * @param <code>shortStringIn<code> if the string is <code>null</code> it is interpreted as an empty string.
     * @param <code>longStringIn<code> if the string is <code>null</code> it is interpreted as an empty string.
     * @param <code>maxLengthSharedAttributeValueString<code> max. length of strings that are added to the string pool
     */
    public String composeAttributeString(int length, String shortStringIn, String longStringIn, int maxLengthSharedAttributeValueString) {

        String shortString = shortStringIn;
        String longString = longStringIn;
        String composedString;

        if (shortString == null) {
            shortString = "";
        }
        if (longString == null) {
            longString = "";
        }
        // When the whole value fits in the short part, the long part is ignored.
        if (length == shortString.length()) {
            composedString = shortString;
        }
        else {
            StringBuffer buf = new StringBuffer(length);
            buf.append(shortString);
            // Pads the gap between the short and long parts. For length 10 with "ab" and "xyz":
            // 10-2-3 gives 5 spaces, producing "ab     xyz". A negative count adds no spaces, and
            // the result is then longer than length.
            int numSpaces = length - shortString.length() - longString.length();
            for (int i=0; i<numSpaces; ++i) {
                buf.append(' ');
            }
            buf.append(longString);
            composedString = buf.toString();
        }
        // Only strings up to the threshold are pooled, so equal short values share one instance.
        // Longer ones are returned as new objects.
        if (composedString.length() <= maxLengthSharedAttributeValueString) {
            return shareString(composedString);
        }
        else {
            return composedString;
        }
    }

    /**
     * This method adds the string to a global string pool.
     */
    String shareString(String stringToShare) {
        return getStringPool().pool(stringToShare);
    }



    /**
     * This method creates a Name-object that represents a child of the name argument
     * @param parentName the name of a unit, for which the child-unit name shall be composed
     * @param atomicName the atomic name of the child; must not contain separator chars 
     */
    PcdName composePcdName(PcdName parentName, String atomicName) {
        
        if (parentName == null) {
            try {
                // A null parent makes the atomic name a top-level name. An invalid name here is
                // treated as a runtime failure.
                return new PcdName(atomicName);
            } catch (InvalidNameException e) {
                throw new PlRuntimeException("unexpected InvalidNameException", e);
            }
        }
        else {
            // The clone keeps the caller's parent name unchanged, and the child is appended
            // without validation.
            return ((PcdName)parentName.clone()).addUnchecked(atomicName);
        }
    }
    
    /**
     * Converts a name into a short name: the Base64 encoded SHA-1 digest of the name.
     */
    String convertNameToShortName(String name) throws UnsupportedEncodingException {
        byte digest[];
        // Locks on the shared digest object, because MessageDigest keeps state between update and
        // digest calls. If SHA-1 was unavailable the field is null and this throws
        // NullPointerException.
        synchronized(mm_sha1){
            digest = getDigestOptimizeAscii(name);
        }
        return encodeBase64(digest);
    }
    
    final String encodeBase64( byte digest[]){
        return String.valueOf(Base64.encode(digest));
    }
    /**
     * In case the name is in the ascii-7bit-range this method just updates the mm_sha1 with chars shifted to bytes.
     * In case the name contains other characters the algorithm switches to getDigest(String name)
     * with UTF-8 encoding.
     * @param name the name the digest is needed for
     * @return the digest
     */
    private byte[] getDigestOptimizeAscii(String name)
        throws java.io.UnsupportedEncodingException {
        byte digest[] = null;
        int length = name.length();
        for( int i = 0; i < length; i++){
            int charInt = name.charAt(i);
            // Strings made only of 7-bit characters are hashed one byte per char, which gives the
            // same bytes as UTF-8 encoding. Any other char restarts with full UTF-8 encoding, so
            // both paths give equal digests for equal strings.
            if( charInt < 0 || charInt > 127){
                // reset mm_sha1 and use UTF-8 mapping
                mm_sha1.reset();
                return getDigest(name);
            }
            mm_sha1.update((byte)charInt);
        }
        // digest() also resets the object, leaving it ready for the next caller.
        digest = mm_sha1.digest();
        return digest;
    }
    /**
     * Creates a digest for a given string with UTF-8 representation
     * @param name name the digest is required for
     * @return digest in bytes[]
     */
    private byte[] getDigest(String name) throws java.io.UnsupportedEncodingException{
        return mm_sha1.digest(name.getBytes("UTF-8"));
    }
    // --------------------------------------------------------------- Read-only related stuff --- 

    /** see documentation of <b>this.readOnlyCheckActivated</b> */
    void deactivateReadOnlyCheck() {
        readOnlyCheckActivated = false;
    }

    /** see documentation of <b>this.readOnlyCheckActivated</b> */
    boolean isReadOnlyCheckActivated() {
        return readOnlyCheckActivated;
    }

    /** see documentation of <b>this.originalTextsOnly</b> */
    boolean originalTextsOnly() {
        return originalTextsOnly;
    }

    /** see documentation of <b>this.originalTextsOnly</b> */
    void setOriginalTextsOnly(boolean only) {
        originalTextsOnly = only;
    }



    // --------------------------------------------------------------- Short string handling ---
    
    /**
     * Returns the first <code>shortStringLength</code> characters of the input
     * (or the whole input, if it is not longer) without trailing spaces.
     * @param input the string that shall be converted to a short string
     * @param shortStringLength length of the short string
     * @return See description
     */
    public String getAttributeShortString(String input, int shortStringLength) {
        // The input must not be null. The cut happens before trimming, so "ab   cd" with length 4
        // gives "ab".
        if (input.length() <= shortStringLength) {
            return cutTrailingSpaces(input);
        }
        else {
            return cutTrailingSpaces(input.substring(0, shortStringLength));
        }
    }

    /**
     * Removes trailing spaces of a string
     * @param input the string to be truncated
     * @return the truncated string is returned
     */
    private String cutTrailingSpaces(String input) {
        boolean hasTrailingSpaces = false;
        // Only ' ' counts as a trailing space, not tabs or other whitespace. An all-space input
        // becomes "".
        int pos = input.length() - 1;
        while ((pos >= 0) && (input.charAt(pos) == ' ')) {
            --pos;
            hasTrailingSpaces = true;
        }
        if (hasTrailingSpaces) {
            return input.substring(0, pos+1);
        }
        return input;
    }

    
    // ------------------------------------------------------------- Default locale -------------------------- 

    /**
     * returns the default locale
     */
    public Locale getDefaultLocale() {
        return defaultLocale;
    }
    
    /**
     * sets the default locale
     */
    void setDefaultLocale(Locale locale) {
        defaultLocale = locale;
    }
    
    
    /**
     * This method creates an IExpression from a filter String
     * @param filterString the filter string (may not be <code>null</code>)
     * @param locale the locale for it the filter string is given
     * @return the IExpression instance is returned
     */
    IExpression getExpression(String filterString, Locale locale) throws ParseException {
        if (expressionFactory == null) {
            expressionFactory = new ExpressionFactory();
        }
        return expressionFactory.getExpression(filterString,locale);
    }


    // ---------------------------------------------------------------- Locale cache -----------------------

    /**
     * get the locale cache
     */
    public PlLocaleCache getLocaleCache() {
        return localeCache;
    }


    // --------------------- Attribute value related methods --------------------------------------------------------------

    /**
     * This method returns the maximum length of a string, that is stored in the shared string pool.
     */
    int getMaxLengthSharedAttributeValueString() {
        return maxLengthSharedAttributeValueString;
    }

    /** see <code>getMaxLengthSharedAttributeValueString</code> */
    void setMaxLengthSharedAttributeValueString(int value) {
        maxLengthSharedAttributeValueString = value;
    }
    
    /**
     * This method is called in case an unexpected SQLException occurred and generates a
     * PlRuntimeException with this SQLException.
     */
    void handleUnexpectedSQLError(SQLException e) {
        throw new PlRuntimeException("unexpected SQLException", e);
    }

    /**
     * This method checks whether an SQLException appeared because of a constraint 
     * violation (SQL state class 23).
     */
    boolean isConstraintViolation(SQLException e) {
        String sqlStateHeader,sqlState;
        sqlState = e.getSQLState();
        // A missing SQL state is treated as unexpected rather than as "not a violation".
        if (sqlState == null) {
            throw new PlRuntimeException("unexpected SQLException with no sql state", e);
        }
        // Only the two-character SQLSTATE class is compared, and "23" marks integrity constraint
        // violations. A state shorter than two characters throws StringIndexOutOfBoundsException.
        sqlStateHeader = sqlState.substring(0,2);
        return sqlStateHeader.equals(CONSTRAINT_VIOLATION);
    }

    // --------------------- Lazy read of texts ---------------------------------------------

    /** Comma separated list of locales (language_country) whose texts are read directly */
    String getDirectReadLocalesString() {
        return directReadLocalesString;
    }

    /** Comma separated list of locales (language_country) whose texts are read directly */
    void setDirectReadLocalesString(String value) {
        directReadLocalesString = value;
        // Clears the parsed set so the next lazy-read check parses the new string.
        directReadLocales = null;
    }

    /**
     * If lazy read of texts is activated, attribute texts are loaded in a lazy fashion
     * for all locales with a language, except for those that are specified in the directReadLocales.
     */
    boolean isLazyReadLocale(Locale locale) {
        if (textsLazyReadActivated) {
            // Locales without a language, such as the root locale, are always read directly.
            if (locale.getLanguage().length() == 0) { 
                return false;
            }
            else if (directReadLocales == null) {
                directReadLocales = new HashSet<Locale>();
                StringTokenizer tokenizerAllLocales = new StringTokenizer(directReadLocalesString,",");
                while (tokenizerAllLocales.hasMoreTokens()) {
                    String localeString = tokenizerAllLocales.nextToken();
                    StringTokenizer tokenizerSingleLocale = new StringTokenizer(localeString,"_");
                    String language = null;
                    String country = "";
                    if (tokenizerSingleLocale.hasMoreTokens()) {
                        language = tokenizerSingleLocale.nextToken().trim();
                        if (tokenizerSingleLocale.hasMoreTokens()) {
                            country = tokenizerSingleLocale.nextToken().trim();
                        }
                    }
                    else {
                        throw new PlRuntimeException("DirectReadLocalesString contains empty locale: " + directReadLocalesString);
                    }
                    directReadLocales.add(new Locale(language,country));                
                }
            }
            // Matching uses Locale equality, so "de" does not match "de_DE".
            return !directReadLocales.contains(locale);
        }
        return false;
    }


    // --------------------- Technical attributes ---

    /**
     * Return whether an element is a technical attribute
     */
    boolean isTechnicalAttributeId(String id) {

        // init technical attributes
        if (technicalAttributeIds == null) {
            technicalAttributeIds = new HashSet<String>();
            technicalAttributeIds.add("com.sap.portal.pcd.unit.CreatedBy");
            technicalAttributeIds.add("com.sap.portal.pcd.unit.CreatedAt");
            technicalAttributeIds.add("com.sap.portal.pcd.unit.LastChangedBy");
            technicalAttributeIds.add("com.sap.portal.pcd.unit.LastChangedAt");
            technicalAttributeIds.add("com.sap.portal.pcd.gl.DeltaLinkState");
            technicalAttributeIds.add("com.sap.portal.pcd.gl.xfs.ModifSortString");
            technicalAttributeIds.add("com.sap.portal.pcd.gl.xfs.dl.IsDeltalink");
            technicalAttributeIds.add("com.sap.portal.pcd.gl.xfs.dl.IsBrokenDeltalink");
            technicalAttributeIds.add("com.sap.portal.pcd.gl.xfs.dl.TargetUrl");
            technicalAttributeIds.add("com.sap.portal.pcd.gl.ObjectClass");
        }
        // Both sets are built lazily on first use without synchronization. Building them twice
        // yields equal sets.
        if (technicalNonUnitAttributeIds == null) {
            technicalNonUnitAttributeIds = new HashSet<String>();
            technicalNonUnitAttributeIds.add("com.sap.portal.pcd.gl.CreatedBy");
            technicalNonUnitAttributeIds.add("com.sap.portal.pcd.gl.CreatedAt");
            technicalNonUnitAttributeIds.add("com.sap.portal.pcd.gl.LastChangedBy");
            technicalNonUnitAttributeIds.add("com.sap.portal.pcd.gl.LastChangedAt");
        }
        if (technicalAttributeIds.contains(id)){
            return true;
        } else {
	        // The non-unit ids count only while the configuration enables them. The unit ids above
	        // always count.
	        if (( (GlConfiguration.getInstance().isMaintainNonUnitTechnicalAttributes() == true) && (technicalNonUnitAttributeIds.contains(id)) )){
	            return true;	
	        }
	    }
	    return false;
    }

    /**
     * returns whether lazy read of texts has been activated 
     */
    boolean isTextsLazyReadActivated() {
        return textsLazyReadActivated;
    }

    void setTextsLazyReadActivated(boolean active) {
        textsLazyReadActivated = active;
    }
    
    /**
     * Sets a string parameter of a statement; <code>null</code> and empty strings
     * are set as SQL NULL (VARCHAR).
     */
    public void setNullableStringNonTracing(PreparedStatement stmt, int pos, String input) throws SQLException {

        // Empty strings are stored as SQL NULL, so reading them back cannot tell the two apart.
        if ((input == null) || (input.equals("")))
            stmt.setNull(pos, java.sql.Types.VARCHAR);
        else
            stmt.setString(pos, input); 
    }

    /**
     * Checks whether an id represents a unit id
     */
    boolean isUnitAttributeId(String id) {
        return id.startsWith("com.sap.portal.pcd.unit.");
    }
    
    /**
     * This method reads a string value from the short string column and, if the string
     * is longer than the max. short string length, also from the extension column.
     * The string is then composed from both parts.
     * @param <code>length<code> string length
     * @param <code>posShortValue<code> index of the short value in the ResultSet
     * @param <code>posExtValue<code> index of the extension value in the ResultSet
     * @param <code>maxLengthShortStr<code> maximum length of the short string
     * @return the composed string
     * @throws SQLException if something went wrong
     */
    String readStringValue(ResultSet rs, int length, int posShortValue, int posExtValue, int maxLengthShortStr) throws SQLException {
        // A length of 0 skips the result set entirely and returns the empty string.
        if (length == 0) {
            return "";
        }
        String strVal = rs.getString(posShortValue);
        // The long string consists of 2 parts: short string in the first column
        // and rest of the long string in the second column
        String strExtVal = null;
        // The extension column is read only when the value overflows the short column. Otherwise
        // the long part is treated as empty.
        if (length > maxLengthShortStr) {
            strExtVal = rs.getString(posExtValue);
        }
        return composeAttributeString(length, strVal, strExtVal, getMaxLengthSharedAttributeValueString());
    }

    // --------------------------- string pool --------------------------------------------------------------

    /**
     * The string pool; it is created by the StringPoolFactory either in initStringPool
     * or with the default implementation on first use.
     */
    private IStringPool stringPool;
    
    private String stringPoolConfig;

    /**
     * initializes the string pool
     */
    void initStringPool(String stringPoolConfig) {
        // Only the first configuration takes effect. Later calls, or a call after getStringPool
        // created the default, are ignored.
        if (stringPool == null) {
            stringPool = StringPoolFactory.newInstance(stringPoolConfig);
            this.stringPoolConfig = stringPoolConfig;
        }
    }
    
    /**
     * return the string pool object if there is already one stored; otherwise
     * a string pool of the default implementation is created
     */
     public IStringPool getStringPool() {
        // Falls back to the default JVM pool, so initStringPool after this point has no effect.
        if (stringPool == null) {
            stringPool = StringPoolFactory.newInstance(DEFAULT_STRINGPOOL_IMPL);
            stringPoolConfig = DEFAULT_STRINGPOOL_IMPL;
        }
        return stringPool;
    }
     
     /**
     * @return Returns the stringPoolConfig.
     */
    String getStringPoolConfig() {
        return stringPoolConfig;
    }

    /**
     * Hint for the attribute header selection of units
     */
    private String attrHeaderSelUnitHint = ""; 
    /**
     * getter method for attrHeaderSelUnitHint
     * @return	String attribute with content.
     */
    String getAttrHeaderSelUnitHint() {
        return attrHeaderSelUnitHint;
    }
    /**
     * setter method for attrHeaderSelUnitHint
     * @param attrHeaderSelUnitHint	String value to be set as content for attribute attrHeaderSelUnitHint;
     */
    void setAttrHeaderSelUnitHint(String attrHeaderSelUnitHint) {
        this.attrHeaderSelUnitHint = attrHeaderSelUnitHint;
    }

    /**
     * This method updates the information if the nzdm mode is switched on or not.
     * @param isNzdmActivated	The information for nzdm mode (true means on, false means off).
     * @param nzdmMessage		A message describing the nzdm mode; <code>null</code> is stored as empty string.
     */
    public void updateNzdmInfo(boolean isNzdmActivated, String nzdmMessage) {
        this.isNzdmActivated = isNzdmActivated;
        this.nzdmMessage = (nzdmMessage==null ? "" : nzdmMessage);
        // The combined write-protection info is recomputed on every update, so the getter returns
        // the new state.
        updateWriteProtectInfo();
    }
    
    /**
     * This method updates the information if the readonly mode is switched on or not.
     * @param isReadOnlyActivated	The information for readonly mode (true means on, false means off).
     * @param readonlyCauseMessage	A message describing the readonly mode; <code>null</code> is stored as empty string.
     */
    protected void updateReadOnlyInfo(boolean isReadOnlyActivated, String readonlyCauseMessage) {
        this.isReadOnlyActivated = isReadOnlyActivated;
        readOnlyCauseMessage = (readonlyCauseMessage==null ? "" : readonlyCauseMessage);
    	updateWriteProtectInfo();
    }
   
}
