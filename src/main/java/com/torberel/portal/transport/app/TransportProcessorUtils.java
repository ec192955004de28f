package com.torberel.portal.transport.app;

import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.IPcdUtils;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.internal.IAccessToAdminFunctions;
import com.torberel.portal.pcd.umwrapper.IPortalPrincipalFactory;
import com.torberel.portal.transport.ILogger;
import com.torberel.portal.transport.Logger;
import com.torberel.portal.transport.ObjectAlreadyLockedException;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;

/**
 * Auxiliary class for transport processing.
 * Methods are defined as static and public.
 */
public class TransportProcessorUtils
{
    /**
     * System dependent line separator. "\n" by default.
     */
    public static final String NEWLINE = System.getProperty("line.separator", "\n");

    /**
     * Log prefix that tags debug messages from this class with its fully qualified name.
     */
    private static final String CLASSNAME = "[" + TransportProcessorUtils.class.getName() + "]";

    private static ILogger logger = Logger.getLogger(TransportProcessorUtils.class.getName());
    protected static final int INITIAL_ST_BUFSIZE = 4096; // 4kb
    private static final IPcdUtils PCDUTILS = null;
    /**
     * Interface set passed to the adapter factory in setAllLocks. Adapters built for objects that
     * are already locked must implement ILockedTransportObject.
     */
    private static final Set<Class> REQ_IF_FOR_LOCKING = new HashSet<>();
    static
    {
        REQ_IF_FOR_LOCKING.add(ILockedTransportObject.class);
    }

    /**
     * Constructor.
     */
    private TransportProcessorUtils()
    {
        //-- empty
    }

    /**
     * Extracts the atomic name from a specified object url. The url is according to the PCD url
     * scheme.
     * 
     * @param anObjectUrl The PCD object url. This can be an absolute or a relative url.
     * @return The atomic name, never null.
     */
    public static String extractAtomicNameFromURL(String anObjectUrl)
    {
        String atomicName = null;
        char[] chars = anObjectUrl.toCharArray();
        int endIdx = anObjectUrl.length();
        int startIdx = 0;
        for (int i = endIdx - 1; i >= 0; i--)
        {
            switch (chars[i])
            {
            case '/':
            case ':':
                startIdx = i + 1;
                // A separator that is the last remaining character is trailing. It shrinks the
                // end, and the scan goes on to find the real start.
                if (startIdx == endIdx)
                {
                    // eliminate trailing '/'
                    endIdx--;
                }
                else
                {
                    // Ends the loop once the start of a non-empty name is found.
                    i = -1;
                }
                break;
            case '?':
                // eliminate potential URL params
                endIdx = i;
                break;
            }
        }
        // Reached for inputs that hold nothing but separators, for example "/". There the end
        // shrinks to 0 while the start stays at 1, so substring would throw.
        if (startIdx > endIdx)
        {
            atomicName = "";
        }
        else
        {
            atomicName = anObjectUrl.substring(startIdx, endIdx);
        }
        return atomicName;
    }

    /**
     * Converts a string to an atomic name which can be used as a name (CN) in the jcr directory.
     * The atomic name is a hex string representing the SHA-1 hash of the given object URL. Note:
     * though unlikely, duplicate names may occur by hash collision, but this is very improbable and
     * it could not be avoided anyway.
     * 
     * @param anObjectURL the object url to be convertet
     * @return String the generated atomic name
     */
    public static String urlToAtomicName(String anObjectURL) throws NoSuchAlgorithmException,
            UnsupportedEncodingException
    {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte digest[] = md.digest(anObjectURL.getBytes("UTF-8"));

        // return digest as a string
        StringBuffer sb = new StringBuffer(digest.length * 2);
        int intValue = 0;
        int i = 0;

        for (i = 0; i < digest.length; i++)
        {
            intValue = digest[i];
            // Java bytes are signed. XOR with 0xFFFFFF00 clears the sign-extended high bits, so
            // each byte becomes 0..255 (for example -1 becomes 0xFF). Integer.toHexString writes
            // no leading zero, so a byte below 0x10 gives a single hex digit.
            if (intValue < 0)
            {
                intValue ^= 0xFFFFFF00;
            }
            sb.append(Integer.toHexString(intValue));
        }

        return sb.toString();
    }

    /**
     * Parses the namespace of an object name id which is of the form [package]* name.
     * 
     * @param anObjectId The object id.
     * @return The namespace string, if the object id is namespace-qualified, otherwise null.
     */
    public static String getNamespace(String anObjectId)
    {
        int idx = anObjectId.lastIndexOf('.');
        if (idx >= 0 && idx != anObjectId.length())
        {
            return anObjectId.substring(0, idx);
        }
        return null;
    }

    /**
     * Creates all missing contexts according to a specified context name. Existing contexts are
     * reused.
     * 
     * @param aRootCtxt The root context.
     * @param aContextPath The relative context path name, relative to aRootCtxt.
     * @return The context defined by aContextPath, relative to aRootCtxt.
     * @exception NamingException If the path cannot be created, this exception is thrown.
     */
    public static Context createContexts(Context aRootCtxt, Name aContextPath)
            throws NamingException
    {
        // Ends the recursion. An empty path is the root itself.
        if (aContextPath.isEmpty())
        {
            return aRootCtxt;
        }
        Context context = null;
        try
        {
            context = (Context) aRootCtxt.lookup(aContextPath);
        }
        catch (NamingException ex)
        {
            // ignore
        }
        if (context != null)
        {
            // context already exists
            return context;
        }
        // context to be created
        Name lastName = aContextPath.getSuffix(aContextPath.size() - 1);
        Name prefix = aContextPath.getPrefix(aContextPath.size() - 1);
        context = createContexts(aRootCtxt, prefix);
        context = context.createSubcontext(lastName);

        return context;
    }

    /**
     * Dumps the stacktrace for a specified throwable into a string, in short format.
     * 
     * @param aThrowable The throwable, may be null.
     * @return The stacktrace as a string, never null. This ends with "<no stacktrace available>" if
     * the stacktrace could not be written, e.g. if <code>aThrowable</code> is null.
     */
    public static String getStackTraceAsString(Throwable aThrowable)
    {
        return getStackTraceAsString(aThrowable, true);
    }

    /**
     * Dumps the stacktrace for a specified throwable into a string.
     * 
     * @param aThrowable The throwable, may be null.
     * @param shortFormat If <code>true</code>, the resulting message is shrinked: only the first
     * lines of the stacktrace and of each nested exception are retained.
     * @return The stacktrace as a string, never null. This ends with "<no stacktrace available>" if
     * the stacktrace could not be written, e.g. if <code>aThrowable</code> is null.
     */
    public static String getStackTraceAsString(Throwable aThrowable, boolean shortFormat)
    {
        String stackTrace = null;
        try
        {
            StringWriter stringWriter = new StringWriter(INITIAL_ST_BUFSIZE);
            PrintWriter printWriter = null;
            if (shortFormat)
            {
                printWriter = new PrintWriter(new ShortStackTraceFilterWriter(stringWriter));
            }
            else
            {
                printWriter = new PrintWriter(stringWriter);
            }
            // The writer must be flushed before toString. The short-format filter holds lines in
            // its own buffer until it flushes them.
            aThrowable.printStackTrace(printWriter);
            printWriter.flush();
            stackTrace = stringWriter.toString();
            printWriter.close();
        }
        catch (Exception ex)
        {
            logger.warning("getStackTraceAsString(): failed to get "
                    + "stacktrace for exception " + aThrowable, ex);
            stackTrace = aThrowable + " <no stacktrace available>";
        }
        return stackTrace;
    }

    public static IPcdUtils getPcdObjectFactory()
    {
        return PCDUTILS;
    }

    /**
     * Looks up an existing PCD context given its absolute url. The returned IPcdContext object is
     * not in PCD context, i.e. its methods return absolute names (see
     * <code>IPcdContext#setContext</code>).
     * 
     * @param nameCtx The (anonymous) PCD root name context to be used for name resolution.
     * @param name The absolute name of the node to be looked up.
     * @return The resolved IPcdContext object.
     * @throws NamingException If the name cannot be resolved.
     */
    public static IPcdContext lookupPcdContext(Context nameCtx, String name) throws NamingException {

        IPcdContext pcdContext = null;
        String factories = null;
        try
        {
            // A missing or unreadable environment is treated like "no factory set".
            factories = (String) nameCtx.getEnvironment().get(Context.OBJECT_FACTORIES);
        }
        catch (Exception ex) {
            //Ignore
        }
        
        nameCtx.removeFromEnvironment(Context.OBJECT_FACTORIES);
        nameCtx.addToEnvironment(Context.OBJECT_FACTORIES, "__IPcdContext__");

        try
        {
            pcdContext = (IPcdContext) nameCtx.lookup(name);
        }
        finally
        {
            // Restores the environment on both the name context and the returned context. The
            // returned context may carry its own copy of the temporary factory entry.
            if (factories == null)
            {
                if (pcdContext != null)
                {
                    pcdContext.removeFromEnvironment(Context.OBJECT_FACTORIES);
                }
                nameCtx.removeFromEnvironment(Context.OBJECT_FACTORIES);

            }
            else
            {
                if (pcdContext != null)
                {
                    pcdContext.addToEnvironment(Context.OBJECT_FACTORIES, factories);
                }
                nameCtx.addToEnvironment(Context.OBJECT_FACTORIES, factories);
            }
        }
        return pcdContext;
    }

    /**
     * Looks up an existing PCD context given its absolute url. The returned IPcdContext object is
     * not in PCD context, i.e. its methods return absolute names (see
     * <code>IPcdContext#setContext</code>).
     * 
     * @param aName The absolute name of the node to be looked up, or null if aEnvironment contains
     * user credentials.
     * @param aEnvironment The environment, i.e. user credentials.
     * @return The resolved IPcdContext object.
     * @throws NamingException
     */
    public static IPcdContext lookupPcdContext(String aName, Hashtable aEnvironment)
            throws NamingException
    {
        return lookupPcdContext(getInitialPcdContext(aEnvironment), aName);
    }

    /**
     * Returns an anonymous namespace. The returned IPcdContext object is not in PCD context.
     * 
     * @param aEnvironment The environment, i.e. user credentials.
     * @return The IPcdContext root object of an anonymous PCD name space.
     * @throws NamingException
     */
    public static Context getInitialPcdContext(Hashtable aEnvironment)
            throws NamingException
    {
        Hashtable env = null;
        if (aEnvironment == null)
        {
            env = new Hashtable();
        }
        else
        {
            env = (Hashtable) aEnvironment.clone();
        }
        env.put(Context.INITIAL_CONTEXT_FACTORY,
                "com.torberel.portal.pcd.gl.PcdInitialContextFactory");
        return new InitialContext(env);
    }

    // -------------------------------------------------------------------------

    /**
     * DEBUG
     */
    private static void stringOut(String message)
    {
        System.out.print(message);
    }

    /**
     * DEBUG
     */
    private static void newLine()
    {
        System.out.println();
    }

    /**
     * DEBUG
     */
    public static void main(String args[])
    {
        String url = "pcd:absolute/url/test/for/PCD";
        stringOut("URL=\"");
        stringOut(url);
        stringOut("\"");
        stringOut("\t\t\tatomic name=\"");
        stringOut(extractAtomicNameFromURL(url));
        stringOut("\"");
        newLine();

        url = "pcd:absolute/url/test/for/PCD?param=xyz";
        stringOut("URL=\"");
        stringOut(url);
        stringOut("\"");
        stringOut("\t\t\tatomic name=\"");
        stringOut(extractAtomicNameFromURL(url));
        stringOut("\"");
        newLine();

        url = "absolute/url/test/for/PCD//";
        stringOut("URL=\"");
        stringOut(url);
        stringOut("\"");
        stringOut("\t\t\tatomic name=\"");
        stringOut(extractAtomicNameFromURL(url));
        stringOut("\"");
        newLine();

        url = "pcd:absolute";
        stringOut("URL=\"");
        stringOut(url);
        stringOut("\"");
        stringOut("\t\t\tatomic name=\"");
        stringOut(extractAtomicNameFromURL(url));
        stringOut("\"");
        newLine();

        url = "absolute";
        stringOut("URL=\"");
        stringOut(url);
        stringOut("\"");
        stringOut("\t\t\tatomic name=\"");
        stringOut(extractAtomicNameFromURL(url));
        stringOut("\"");
        newLine();

        url = "";
        stringOut("URL=\"");
        stringOut(url);
        stringOut("\"");
        stringOut("\t\t\tatomic name=\"");
        stringOut(extractAtomicNameFromURL(url));
        stringOut("\"");
        newLine();
    }

    /**
     * Makes sure the ObjectClass attribute holds ocAttrValue. If the value is already there,
     * nothing changes. Otherwise the first value is replaced. A missing attribute is created, and
     * any failure while creating the PCD attribute falls back to a BasicAttribute with the same
     * id.
     */
    public static final void setOcAttribute(Attributes attributes, String ocAttrValue)
    {
        Attribute ocAttr = attributes.get("com.sap.portal.pcd.gl.ObjectClass");
        if (ocAttr != null)
        {
            if (ocAttr.contains(ocAttrValue))
            {
                return;
            }
            ocAttr.set(0, ocAttrValue);
        }
        else
        {
            try
            {
                ocAttr = getPcdObjectFactory().createPcdAttribute(PcdAttributeValueType.STRING,
                        "com.sap.portal.pcd.gl.ObjectClass");
            }
            catch (Exception ex)
            {
                logger.warning("PcmTransportPackageImpl.setOcAttribute: "
                        + "Failed to create PcdAttribute, using BasicAttribute", ex);
                ocAttr = new BasicAttribute("com.sap.portal.pcd.gl.ObjectClass");
            }
            ocAttr.add(ocAttrValue);
        }
        attributes.put(ocAttr);
    }

    /**
     * Splits on the first two underscores. "de_DE_EURO" gives language de, country DE and variant
     * EURO, and "en" gives language only. Everything after the second underscore, further
     * underscores included, becomes the variant.
     */
    public static Locale parseLocale(String aLocaleString)
    {
        String language = "";
        String country = "";
        String variant = "";

        int languageEndPos = aLocaleString.indexOf('_');
        if (languageEndPos == -1)
        {
            language = aLocaleString;
        }
        else
        {
            language = aLocaleString.substring(0, languageEndPos);

            int countryEndPos = aLocaleString.indexOf('_', languageEndPos + 1);
            if (countryEndPos == -1)
            {
                country = aLocaleString.substring(languageEndPos + 1);
            }
            else
            {
                country = aLocaleString.substring(languageEndPos + 1, countryEndPos);
                variant = aLocaleString.substring(countryEndPos + 1);
            }
        }
        return new Locale(language, country, variant);
    }

    /**
     * Tries to lock all objects of a specified list.
     * 
     * @param aTransportList The list of objects to be locked. All objects must be an instance of
     * IExtendedTransportObject.
     * @param aUserId The user id of the locking user.
     * @param aSessionId A unique session id for ths to be locked transport package (session).
     * @param aTransportObjectAdapterFactory The adapter factory that is used to create
     * ILockedTransportObject instances on your behalf. May be null, in which case
     * IExtendedTransportObject instances are placed in the resulting
     * TransportApplicationLockingException.
     * @param lockingOptions A hashtable containing options for locking operations. Options can be
     * used to influence the locking process or the logic of the lock itself (depending on the
     * implementation). Note that options are implementation specific and may even be ignored. May
     * be null.
     * @param excludePackagUrl The url (without scheme) of an object that is not locked. May be null.
     * 
     * @see IExtendedTransportObject#isLocked()
     * @see IExtendedTransportObject#setLock(String, String, Hashtable)
     * @see ITransportObjectAdapterFactory
     * @see ILockedTransportObject
     * 
     * @throws TransportApplicationLockingException If at least one object of aTransportList could
     * not be locked.
     * @throws TransportApplicationException In any other error case.
     */
    public static void setAllLocks(List aTransportList, String aUserId,
            String aSessionId, ITransportObjectAdapterFactory aTransportObjectAdapterFactory,
            Hashtable lockingOptions, String excludePackagUrl) throws TransportApplicationException
    {
        long startTs = 0;
        List alreadyLockedObjectsList = new ArrayList();
        List releaseLocksObjectsList = new ArrayList();
        try
        {
            if (logger.isDebug())
            {
                startTs = System.currentTimeMillis();
            }

            Iterator it = aTransportList.iterator();
            while (it.hasNext())
            {
                IExtendedTransportObject item = (IExtendedTransportObject) it.next();
                try
                {
                    // strip the scheme and skip the excluded package

                    String objectUrl = item.getObjectUrl();

                    // Only the part after the first ':' is compared with the excluded URL, so
                    // "pcd:a/b" matches "a/b".
                    String[] splittedUrl = objectUrl.split(":", 2);

                    if (splittedUrl.length > 1)
                    {
                        objectUrl = splittedUrl[1];
                    }

                    // Excluded objects, and objects for which setLock returns false, are not added
                    // to the release list. A later rollback therefore never releases a lock this
                    // call did not take.
                    if ((excludePackagUrl != null && excludePackagUrl.equals(objectUrl))
                            || !item.setLock(aUserId, aSessionId, lockingOptions))
                    {
                        continue;
                    }
                    //-- remember for release in case of any exception 
                    releaseLocksObjectsList.add(item);
                }
                catch (ObjectAlreadyLockedException oalEx)
                {
                    // 'item' is already locked by someone else. Build an adapter
                    // that reflects this object's state at the time of the lock
                    if (logger.isDebug())
                    {
                        logger.debug(CLASSNAME + " setAllLocks: object already locked.", oalEx);
                    }
                    // A clone is used, so the lock owner is written to a copy and not to the
                    // object in the caller's list.
                    IExtendedTransportObject extendedObject = (IExtendedTransportObject) item.clone();
                    extendedObject.setLockOwner(oalEx.getUserId());
                    // the cast may fail with a ClassCastException, which is
                    // only logged.
                    Object o = null;
                    if (aTransportObjectAdapterFactory != null)
                    {
                        try
                        {
                            o = (ILockedTransportObject) aTransportObjectAdapterFactory
                                    .createAdapter(extendedObject, REQ_IF_FOR_LOCKING);
                        }
                        catch (ClassCastException e)
                        {
                            logger
                                    .warning(
                                            "Instance returned by transport object adatper factory "
                                                    + "\"" + aTransportObjectAdapterFactory + "\""
                                                    + " does not implement reqired interface "
                                                    + ILockedTransportObject.class, e);
                        }
                    }
                    // if we still don't have an object, resort to
                    // the default behaviour, i.e. use the
                    // ITransportObject that is a nice representation
                    // of the object itself.
                    if (o == null)
                    {
                        o = extendedObject;
                    }
                    alreadyLockedObjectsList.add(o);
                }
            } // end while (it...)
            if (logger.isDebug())
            {
                long duration = System.currentTimeMillis() - startTs;
                logger.debug("setAllLocks: " + duration + "ms for " + aTransportList.size()
                        + " objects.");
            }
            if (!alreadyLockedObjectsList.isEmpty())
            {
                throw new TransportApplicationLockingException(alreadyLockedObjectsList);
            }
            else
            {
                //-- everything ok : no release
                releaseLocksObjectsList = null;
            }
        }
        catch (TransportApplicationException taEx)
        {
            throw taEx;
        }
        catch (Exception ex)
        {
            TransportApplicationException taEx = new TransportApplicationException(
                    "Failed to lock objects for transport.", ex);
            logger.throwing("setAllLocks()", taEx);
            throw taEx;
        }
        finally
        {
            // Runs on every failure path. Rollback passes null as the exclude URL, so every object
            // on the release list is unlocked.
            if (releaseLocksObjectsList != null)
            {
                releaseAllLocks(releaseLocksObjectsList, aUserId, aSessionId, null, lockingOptions);
            }
        }
    }

    /**
     * Tries to release the locks of all objects of a specified list. Locked object that could not
     * be unlocked (for whatever reason) are skipped; a warning is logged.
     * 
     * @param aTransportList The list of objects to be unlocked. All objects must be an instance of
     * IExtendedTransportObject.
     * @param aUserId The user id of the locking user.
     * @param aSessionId The id of the locking session (unique session id).
     * @param excludePackUrl The url (without scheme) of an object whose lock is kept. May be null.
     * @param lockingOptions A hashtable containing options for locking operations. Options can be
     * used to influence the locking process or the logic of the lock itself (depending on the
     * implementation). Note that options are implementation specific and may even be ignored. May
     * be null.
     * 
     * @see IExtendedTransportObject#releaseLock(String, String, Hashtable)
     */
    public static void releaseAllLocks(List aTransportList, String aUserId,
            String aSessionId, String excludePackUrl, Hashtable lockingOptions)
    {
        Iterator it = aTransportList.iterator();
        while (it.hasNext())
        {
            String objectUrl = null;
            try
            {
                IExtendedTransportObject item = (IExtendedTransportObject) it.next();
                objectUrl = item.getObjectUrl();
                String[] splittedUrl = objectUrl.split(":", 2);

                if (splittedUrl.length > 1)
                {
                    objectUrl = splittedUrl[1];
                }

                // Only locked objects are released. The excluded URL is compared without its
                // scheme, as in setAllLocks.
                if (item.isLocked() && (excludePackUrl == null || !excludePackUrl.equals(objectUrl)))
                {
                    item.releaseLock(aUserId, aSessionId, lockingOptions);
                }
            }
            catch (Exception ex)
            {
                if (logger.isWarning())
                    logger.warning("Failed to release lock for object " + objectUrl, ex);
            }
        }
    }

    /**
     * Encodes a specified string so that it can be used in a LDAP search filter:
     * 
     * <pre>
     *   String encodedFilter = &quot;(&quot;
     *     + PcdAttributeBaseDefinitions.NAME
     *     + &quot;=&quot; + encodeForSearchFilter(aName, false) + &quot;)&quot;;
     * </pre>
     * 
     * @param aString The input string.
     * @param isEncodeWildcard Specifies whether the wildcard character '*' should be encoded. If
     * true, even the wildcard characters contained in the specified string are escaped, i.e. an
     * exact name search is done.
     * @return The encoded string, never null.
     */
    public static String encodeForSearchFilter(String aString, boolean isEncodeWildcard)
    {
        StringBuffer sb = new StringBuffer(aString.length() + 20);
        encodeForSearchFilter(aString, isEncodeWildcard, sb);
        return sb.toString();
    }

    /**
     * See {@link #encodeForSearchFilter(String, boolean)}; the result is appended to
     * aResultBuffer.
     */
    public static void encodeForSearchFilter(String aString, boolean isEncodeWildcard,
            StringBuffer aResultBuffer)
    {
        for (int i = 0; i < aString.length(); i++)
        {
            char ch = aString.charAt(i);
            switch (ch)
            {
            case '*':
                // When isEncodeWildcard is false, the '*' case falls through to default and is
                // appended unchanged, so it stays a wildcard. The break sits inside the if for
                // this reason.
                if (isEncodeWildcard)
                {
                    aResultBuffer.append('\\');
                    aResultBuffer.append(Integer.toHexString(ch));
                    break;
                }
            default:
                aResultBuffer.append(ch);
                break;
            case '\\':
            case '(':
            case ')':
                aResultBuffer.append('\\');
                aResultBuffer.append(Integer.toHexString(ch));
                break;
            }
        }
    }

    /**
     * Wildcard match: returns true if the regex is a case sensitive match; false otherwise. The
     * '*' character of the pattern may be substituted by zero ore more arbitrary characters.
     * 
     * @param str The string to be checked against the regex pattern.
     * @param pattern The case sensitive regex pattern. The only supported wildcard is '*'.
     * @return <code>true</code> if the regex is a match; <code>false</code> otherwise.
     */
    public static boolean matchWildcardPattern(String str, String pattern)
    {
        return matchWildcardPattern(str, pattern, true);
    }

    /**
     * Wildcard match: returns true if the regex is a match (case sensitive according to the
     * <code>caseSensitive</code> parameter); false otherwise. The '*' character of the pattern may
     * be substituted by zero ore more arbitrary characters.
     * 
     * @param str The string to be checked against the regex pattern.
     * @param pattern The regex pattern (i.e. search filter) that is checked against str.
     * @return <code>true</code> if the regex is a match; <code>false</code> otherwise.
     */
    public static boolean matchWildcardPattern(String str, String pattern, boolean caseSensitive)
    {
        final String WILDCARD_CHAR = "*";

        if (pattern == null || str == null)
        {
            return false;
        }

        // Case folding uses the English locale, so the result does not depend on the default
        // locale, for example the Turkish dotless i.
        String lStr = (caseSensitive) ? str : str.toLowerCase(Locale.ENGLISH);
        String lPattern = (caseSensitive) ? pattern : pattern.toLowerCase(Locale.ENGLISH);
        if (lPattern.indexOf(WILDCARD_CHAR) == -1)
        { // no wildcard --> no wildcard match
            // Without a wildcard, the comparison is plain equality, with the case rule chosen by
            // caseSensitive.
            return (caseSensitive) ? str.equals(pattern)
                    : str.equalsIgnoreCase(pattern);
        }
        StringTokenizer st = new StringTokenizer(lPattern, WILDCARD_CHAR);
        String token = null;
        int pos = 0; // position within str
        // check token before first wildcard
        if (st.hasMoreTokens())
        {
            token = st.nextToken();
            // first token must be at index 0 unless pattern starts with '*'
            pos = lStr.indexOf(token);

            // startsWith is checked on the original pattern. This is equivalent to the lowered
            // one, because '*' has no case.
            if (pos == -1 || (!pattern.startsWith(WILDCARD_CHAR) && pos > 0))
            {
                return false;
            }
            pos += token.length();
        }
        while (st.hasMoreTokens())
        {
            token = st.nextToken();
            pos = lStr.indexOf(token, pos);
            if (pos == -1)
            { // token not found
                return false;
            }
            // is at position pos + token.length() for the next
            // search
            pos += token.length();
        }

        // we have a match if there was a trailing wildcard or the
        // str ends with the last token
        return pattern.endsWith(WILDCARD_CHAR) || lStr.endsWith(token);
    }

    /**
     * DEBUG
     */
    private static void testMatchWildcard(PrintStream out, String aStr, String aPattern,
            boolean caseSensitive)
    {
        out.println("Wildcard-Match-Test: String=" + aStr + "; Pattern=" + aPattern
                + "; Case-Sensitive=" + caseSensitive + "; Result="
                + matchWildcardPattern(aStr, aPattern, caseSensitive));
    }

    /**
     * Appends a comma separated dump of an array, enclosed in brackets, to a buffer.
     * 
     * @param pArray one of the basic array types of Java.
     * @param sb return buffer for the dump.
     */
    public static void dumpArray(Object pArray, StringBuffer sb)
    {
        if (pArray != null)
        {
            sb.append("[");
            if (pArray instanceof Object[])
            {
                Object[] arr = (Object[]) pArray;
                for (int i = 0; i < arr.length; i++)
                {
                    sb.append(arr[i]);
                    if (i < arr.length - 1)
                    {
                        sb.append(",");
                    }
                }
            }
            else if (pArray instanceof int[])
            {
                int[] arr = (int[]) pArray;
                for (int i = 0; i < arr.length; i++)
                {
                    sb.append(arr[i]);
                    if (i < arr.length - 1)
                    {
                        sb.append(",");
                    }
                }
            }
            else if (pArray instanceof long[])
            {
                long[] arr = (long[]) pArray;
                for (int i = 0; i < arr.length; i++)
                {
                    sb.append(arr[i]);
                    if (i < arr.length - 1)
                    {
                        sb.append(",");
                    }
                }
            }
            else if (pArray instanceof double[])
            {
                double[] arr = (double[]) pArray;
                for (int i = 0; i < arr.length; i++)
                {
                    sb.append(arr[i]);
                    if (i < arr.length - 1)
                    {
                        sb.append(",");
                    }
                }
            }
            else if (pArray instanceof boolean[])
            {
                boolean[] arr = (boolean[]) pArray;
                for (int i = 0; i < arr.length; i++)
                {
                    sb.append(arr[i]);
                    if (i < arr.length - 1)
                    {
                        sb.append(",");
                    }
                }
            }
            else
            {
                logger.warning("dumpArray(): invoked with non-array type argument: " + pArray);
                sb.append(pArray.toString());
            }
            sb.append("]");
        }
        else
        {
            sb.append("null");
        }
    }

    /**
     * Filter writer output only important info of stack traces.
     * 
     * <p>
     * Note that the implementation may have to busy-wait for a character until it can decide
     * whether it should be passed to the nested Writer or not. In other words, when flush() is
     * called on this Writer, there is no guarantee that everything is actually flushed to the
     * nested Writer.
     * </p>
     */
    private static class ShortStackTraceFilterWriter extends FilterWriter
    {
        /** Size of the buffer which buffers the current line */
        private static final int BUF_SIZE = 1024;

        /** Buffer that holds the currently written line */
        private char[] buf = new char[BUF_SIZE];

        /** Index in buf where the next character should be written to */
        private int pos = 0;

        /** If bufferOn is set to true, written characters are buffered. Otherwise, they are filtered */
        private boolean bufferOn = true;

        /**
         * Number of whitespace characters in the buffer. This value is needed to determine whehter
         * the start of the buffer is long enough to check for a nested exception prefix token.
         */
        private int whitespacesInBuffer = 0;

        /** Tokens that mark the beginning of a nested exception */
        private static final String[] DEFAULT_NESTED_EX_START_TOKENS = new String[]{
                "Original Exception:", "Caused by:"};

        /** Tokens that mark the beginning of a nested exception */
        private String[] nestedExStartTokensStr = DEFAULT_NESTED_EX_START_TOKENS;

        /**
         * Tokens that mark the beginning of a nested exception, as character arrays for faster
         * comparison.
         */
        private char[][] nestedExStartTokensCh = null;

        /** Longest token in nestedExStartTokensStr */
        private int maxNestedExStartTokenLen = 0;

        /**
         * Number of initial lines that are written to the output
         * <p>
         * The actuall number of inital lines written may be lower. It is possible that a nested
         * exception reinitializes the number of initial lines to be written.
         * </p>
         */
        private int initialLineCounter = 4;

        /**
         * Number of lines that are still to be written to the output.
         * <p>
         * A negative value means that no line should be written. New intial lines may be set,
         * however, if a nested exception token is identified. If you set this value to a negative
         * number, make sure that you also modify maxNestedExStartTokenLen so that there is enough
         * context to identify nested exception tokens!
         * </p>
         */
        private int currentLineCounter = initialLineCounter;

        /**
         * Constructor.
         * 
         * @param pOut A Writer object to provide the underlying stream. This nested Writer instance
         * will be flushed and closed automatically when this instance is closed.
         */
        public ShortStackTraceFilterWriter(Writer pOut)
        {
            super(pOut);

            // Pre-convert the exception start token to save time later when
            // breaking lines.
            nestedExStartTokensCh = new char[nestedExStartTokensStr.length][];
            for (int i = 0; i < nestedExStartTokensStr.length; i++)
            {
                nestedExStartTokensCh[i] = new char[nestedExStartTokensStr[i].length()];
                nestedExStartTokensStr[i].getChars(0, nestedExStartTokensCh[i].length,
                        nestedExStartTokensCh[i], 0);
                if (nestedExStartTokensStr[i].length() > maxNestedExStartTokenLen)
                {
                    maxNestedExStartTokenLen = nestedExStartTokensStr[i].length();
                }
            }
        }

        /**
         * Write a portion of an array of characters.
         * 
         * @param cbuf Array of characters
         * @param off Offset from which to start writing characters
         * @param len Number of characters to write
         */
        public void write(char cbuf[], int off, int len) throws IOException
        {
            for (int i = off; i < off + len; i++)
            {
                this.write(cbuf[i]);
            }
        }

        /**
         * Write a single character.
         * 
         * <p>
         * Once the initial lines have been written, the start of each following buffered line is
         * matched against the nested exception prefix tokens. If it matches any of these, the line
         * counter is reset so that the following lines are written as well; otherwise the line is
         * discarded.
         * </p>
         * 
         * @param c int specifying a character to be written.
         */
        public void write(int c) throws IOException
        {
            ensureOpen();
            if (bufferOn)
            {
                // A full buffer is written out, even part-way through a line, so that a single
                // line longer than BUF_SIZE never overflows buf.
                if (pos == buf.length)
                {
                    flushBuffer();
                }
                buf[pos++] = (char) c;

                // Keep track of the number of whitespaces in the buffer
                if (isWhitespace(c))
                {
                    whitespacesInBuffer++;
                }

                // If we're at the end of the line, do some more tests
                if (c == '\n')
                {
                    // Decrease the current initial line counter. If the
                    // counter reaches zero, the buffered lines are written.
                    if (currentLineCounter > 0)
                    {
                        currentLineCounter--;
                    }
                    // When the counter reaches 0, the kept lines are written. The counter then
                    // goes to -1, which switches to judging each new line.
                    if (currentLineCounter == 0)
                    {
                        flushBuffer();
                        currentLineCounter--;
                    }
                }

                // If we're at a normal (discardable) line, we have to see
                // whether is serves as the beginning of a nested exception.
                if (currentLineCounter < 0
                        && pos >= maxNestedExStartTokenLen + whitespacesInBuffer)
                {
                    // look whether buf contains a nested exception
                    if (isNestedExceptionPrefix())
                    {
                        // The matching line stays in buf and is written together with the next
                        // lines once the reset counter runs down.
                        currentLineCounter = initialLineCounter;
                    }
                    else
                    {
                        // Drops the buffered start of the line and discards characters until the
                        // next '\n'. That '\n' turns buffering back on for the line after it.
                        pos = 0;
                        whitespacesInBuffer = 0;
                        bufferOn = false;
                    }
                }
            }
            else
            {
                bufferOn = (c == '\n');
            }
        }

        /**
         * Write a portion of a String.
         * 
         * @param str String to be written
         * @param off Offset from which to start reading characters
         * @param len Number of characters to be written
         */
        public void write(String str, int off, int len) throws IOException
        {
            for (int i = off; i < off + len; i++)
            {
                this.write(str.charAt(i));
            }
        }

        /**
         * Writes the current buffer including all written characters that have
         * been written to it up to now, but not more. In addition, the buffer
         * is reset.
         */
        private void flushBuffer() throws IOException
        {
            out.write(buf, 0, pos);
            pos = 0;
            whitespacesInBuffer = 0;
        }

        /**
         * Tests whether the current buffer's start matches one of the nested
         * exception prefix tokens, ignoring leading whitespace. Apart from
         * dealing with whitespace, this method also ignores the case to check
         * whether buffer's contents.
         * 
         * <p>
         * If the buffer ends before a token is compared completely, the
         * characters compared so far decide.
         * </p>
         */
        private boolean isNestedExceptionPrefix()
        {
            // remove leading whitespace / tabs
            int bufStartIdx;
            for (bufStartIdx = 0; isWhitespace(buf[bufStartIdx]) && bufStartIdx < pos; bufStartIdx++)
            {
                // do nothing; just to find the buffer start index
            }

            char t, c;
            for (int i = 0; i < nestedExStartTokensCh.length; i++)
            {
                int bufIdx = bufStartIdx;
                int j = 0;
                while (j < nestedExStartTokensCh[i].length && bufIdx < pos)
                {
                    // Compare all characters and ignore their case
                    t = Character.toLowerCase(nestedExStartTokensCh[i][j]);
                    c = Character.toLowerCase(buf[bufIdx]);
                    if (t != c)
                    {
                        // go to next token
                        break;
                    }
                    bufIdx++;
                    j++;
                }
                // If we have gone over all characters in the token or the
                // buffer without a mismatch, we have success
                if (j == nestedExStartTokensCh[i].length || bufIdx == pos)
                {
                    return true;
                }
            }

            return false;
        }

        /**
         * Flush the stream.
         * 
         * <p>
         * In addition to the nested writer's flush(), it is possible that the internal buffer is
         * flushed too, if there is no busy wait for a nested exception.
         * </p>
         * <p>
         * Note that since the implementation may have to busy-wait for a character until it can
         * decide whether it should be passed to the nested Writer or not, some characters at the
         * end may be lost when closing and flushing the nested writer.
         * </p>
         */
        public void flush() throws IOException
        {
            // Flush buffer if there is no busy-wait for a nested exception
            if (currentLineCounter > 0)
            {
                flushBuffer();
            }
            super.flush();
        }

        /**
         * Close the stream.
         * 
         * <p>
         * The nested Writer is flushed and closed, and the internal buffer freed. Since the
         * implementation may have to busy-wait for a character until it can decide whether it
         * should be passed to the nested Writer or not, some characters at the end may be lost when
         * closing and flushing the nested writer.
         * </p>
         */
        public void close() throws IOException
        {
            ensureOpen();
            // pos = -1 is the closed marker that ensureOpen() checks. Any write after close
            // therefore throws an IOException.
            super.close();
            // Free memory
            buf = null;
            nestedExStartTokensCh = null;
            nestedExStartTokensStr = null;
            pos = -1; // signal this output stream that it has been closed.
        }

        /**
         * Checks whether the stream has already been closed.
         * 
         * @throws IOException When the stream has already been closed
         */
        private void ensureOpen() throws IOException
        {
            if (pos < 0)
            {
                throw new IOException("Stream is already closed.");
            }
        }

        /**
         * Tests whether a character is whitespace.
         * 
         * @param c character to be tested
         * @return true iff c is whitespace, i.e. ' ', '\t', '\r' or '\n'
         */
        private boolean isWhitespace(int c)
        {
            return c == '\n' || c == '\r' || c == '\t' || c == ' ';
        }
    }

    /**
     * Null gives the string "null". A NamingException from the principal factory gives
     * userObject.toString() and logs a warning.
     */
    public static String getUserName(Object userObject)
    {
        if (userObject == null)
        {
            return "null";
        }
        try
        {
            return getPrincipalFactory().getUserName(userObject);
        }
        catch (NamingException e)
        {
            logger.warning("Couldn't get user name for " + userObject, e);
            return userObject.toString();
        }
    }

    /**
     * A NamingException is turned into an IllegalStateException, so callers do not need to handle
     * a checked naming error.
     */
    public static IPortalPrincipalFactory getPrincipalFactory()
    {
        try
        {
            IAccessToAdminFunctions pcdAdminAccess = getPcdAdminAccess();
            return (IPortalPrincipalFactory) pcdAdminAccess.getPortalPrincipalFactory();
        }
        catch (NamingException e)
        {
            throw new IllegalStateException("Could not get the transport processor.", e);
        }
    }

    /**
     * A fresh InitialContext with the default environment is created on every call. The PCD
     * service is looked up by the JNDI name "com.sap.tc.pcd.gl.srv".
     */
    private static IAccessToAdminFunctions getPcdAdminAccess() throws NamingException
    {
        Context ctx = new InitialContext();
        IAccessToAdminFunctions pcdAdminAccess = (IAccessToAdminFunctions) ctx
                .lookup("com.sap.tc.pcd.gl.srv");
        return pcdAdminAccess;
    }

}
