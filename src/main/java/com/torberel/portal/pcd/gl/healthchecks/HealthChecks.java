/*
 * Exposes PCD database consistency counts and the personalization cleanup queue size as JMX
 * attributes. Each count getter delegates to genericDbConsistencyHealthCheck, which switches the
 * thread's context class loader to the PCD loader and opens a system subcontext, creating it if
 * absent. If the configured interval has passed and no lock is held, it runs all registered
 * strategies and stores each count and a timestamp as attributes of that subcontext. It then
 * returns the stored value for the requested strategy. init must run before any getter, since it
 * fills the static strategy list and the trace fields that the getters and their error paths use.
 */
package com.torberel.portal.pcd.gl.healthchecks;

import com.torberel.portal.pcd.gl.ILock;
import com.torberel.portal.pcd.gl.ILockHandle;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.LockHandle;
import com.torberel.portal.pcd.gl.LockingException;
import com.torberel.portal.pcd.gl.PcdGlContext;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.pers.IPersAdmin;
import com.torberel.portal.pcd.gl.pers.PcdPersInitialContextFactory;
import com.torberel.portal.pcd.pl.consistency.HeaderlessAttributeValues;
import com.torberel.portal.pcd.pl.consistency.IInconsistentObjectsStrategy;
import com.torberel.portal.pcd.pl.consistency.NamelessAttributeNumbersFromHeaders;
import com.torberel.portal.pcd.pl.consistency.NamelessAttributeNumbersFromValues;
import com.torberel.portal.pcd.pl.consistency.ObjectlessAttributeheaders;
import com.torberel.portal.pcd.pl.consistency.ObjectlessRelationAttributes;
import com.torberel.portal.pcd.pl.consistency.ObjectlessUnitAttributes;
import com.torberel.portal.pcd.pl.consistency.ParentlessObjects;
import com.torberel.portal.pcd.pl.consistency.PlDbConsistencyCheck;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.security.PrivilegedActionException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

public class HealthChecks implements HealthChecksMBean {

    /**
     * Shared strategy instances: each getter passes the same object that init registers, so the
     * attribute name built from getCheckName() matches what runAllChecks wrote.
     */
    private static final ObjectlessRelationAttributes DB_CONSISTENCY_OBJECTLESS_RELATION_ATTRIBUTES = new ObjectlessRelationAttributes();
	private static final NamelessAttributeNumbersFromValues DB_CONSISTENCY_NAMELESS_ATTRIBUTE_NUMBERS_FROM_VALUES = new NamelessAttributeNumbersFromValues();
	private static final NamelessAttributeNumbersFromHeaders DB_CONSISTENCY_NAMELESS_ATTRIBUTE_NUMBERS_FROM_HEADERS = new NamelessAttributeNumbersFromHeaders();
	private static final HeaderlessAttributeValues DB_CONSISTENCY_HEADERLESS_ATTRIBUTE_VALUES = new HeaderlessAttributeValues();
	private static final ParentlessObjects DB_CONSISTENCY_PARENTLESS_OBJECTS = new ParentlessObjects();
	private static final ObjectlessAttributeheaders DB_CONSISTENCY_OBJECTLESS_ATTRIBUTE_HEADERS = new ObjectlessAttributeheaders();
	private static final ObjectlessUnitAttributes DB_CONSISTENCY_OBJECTLESS_UNIT_ATTRIBUTES = new ObjectlessUnitAttributes();
    /**
     * Returned when no value is stored for a check; getCount also stores a count of zero
     * inconsistent objects as this value, so -1 means none found or not yet run.
     */
    public static final int DB_OK = -1;
    /**
     * Returned on any failure, and stored by getCount when the SQL query fails, so 0 never means
     * zero inconsistent objects.
     */
    public static final int DB_ERROR = 0;

    // JMX SAP Default Monitor Name
    public static final String PCD_HEALTHCHECKS_MONITOR = "HealthChecks";

    // Context name where the last results of the DB check are stored
    public static final String DB_CONSISTENCY_CTX_NAME = "com.sap.portal.pcd.gl.DbConsistencyCheck";

    //Context attribute constants
	private static final String DB_CONSISTENCY_LOCK_NAME = DB_CONSISTENCY_CTX_NAME + ".Lock";
    /**
     * Trace location name that init resolves into accessLocation.
     */
    private static final String TRACE_ID_ACCESS = "HealthChecks.Access";
	/**
	 * Prefix for the attributes written to the consistency context; the time attribute holds the
	 * last run in epoch milliseconds.
	 */
	private static final String CURRENT_DB_CONSISTENCY_CHECK_ATTRIBUTE_NAME = "com.torberel.portal.pcd.gl.healthchecks.currentDbConsistencyCheck";
    private static final String CURRENT_DB_CONSISTENCY_CHECK_ATTRIBUTE_NAME_TIME  = CURRENT_DB_CONSISTENCY_CHECK_ATTRIBUTE_NAME + ".time";
    /**
     * Per-check results are stored under this prefix plus "." plus the check name, for example
     * "...currentDbConsistencyCheck.value." followed by the name from ParentlessObjects.
     */
    private static final String CURRENT_DB_CONSISTENCY_CHECK_ATTRIBUTE_NAME_VALUE = CURRENT_DB_CONSISTENCY_CHECK_ATTRIBUTE_NAME + ".value";

    // Constants used in the initial context
    public static final String SYSTEM_CONTEXT_NAME="com.sap.portal.system";

 	// The different DB consistency checks that are available
	private static Collection<IInconsistentObjectsStrategy> mm_DbConsistencyChecks = new ArrayList<IInconsistentObjectsStrategy>(7);

    // SAP PCD Configuration
    private static final String MINIMAL_TIME_BETWEEN_DB_CONSISTENCY_CHECKS = "com.torberel.portal.pcd.gl.healthchecks.DbConsistencyCheck.timediff";

    /**
     * Set by init and nulled by shutdown; every error path in the getters logs through these at
     * level 4.
     */
    private ITrace trace;
    private ILocation accessLocation;

    // Context class loader of the calling thread before it was switched to the PCD loader
    private static final ThreadLocal<ClassLoader> callerClassLoader = new ThreadLocal<ClassLoader>();
    
	/**
	 * Appends the seven strategies in a fixed order, which is the order runAllChecks runs them;
	 * the list is an ArrayList, so a second init without shutdown adds each strategy again and
	 * every run would then execute it twice.
	 */
	public void init(ITrace aTrace){
		mm_DbConsistencyChecks.add(DB_CONSISTENCY_NAMELESS_ATTRIBUTE_NUMBERS_FROM_VALUES);
		mm_DbConsistencyChecks.add(DB_CONSISTENCY_NAMELESS_ATTRIBUTE_NUMBERS_FROM_HEADERS);
		mm_DbConsistencyChecks.add(DB_CONSISTENCY_HEADERLESS_ATTRIBUTE_VALUES);
		mm_DbConsistencyChecks.add(DB_CONSISTENCY_PARENTLESS_OBJECTS);
		mm_DbConsistencyChecks.add(DB_CONSISTENCY_OBJECTLESS_ATTRIBUTE_HEADERS);
		mm_DbConsistencyChecks.add(DB_CONSISTENCY_OBJECTLESS_UNIT_ATTRIBUTES);
		mm_DbConsistencyChecks.add(DB_CONSISTENCY_OBJECTLESS_RELATION_ATTRIBUTES);

        trace = aTrace;
        accessLocation = aTrace.getLocation(TRACE_ID_ACCESS);
	}

    /**
     * Empties the shared strategy list, so a later run stores only the timestamp until init is
     * called again.
     */
    public synchronized void shutdown()
    {
        mm_DbConsistencyChecks.clear();
        trace = null;
        accessLocation = null;
    }

    /**
     * Reads only the stored timestamp and never triggers a run; the thread-local caller loader is
     * not set here because no lock method is reached.
     */
    public String getLastRunTime() {
		Long lastTimeStamp = null;
        String returnValue;
        ClassLoader jmxClassLoader = Thread.currentThread().getContextClassLoader();
        ClassLoader pcdClassLoader = this.getClass().getClassLoader();
        // The context lookup goes through JNDI, which resolves its factory through the context
        // class loader, so the PCD loader is installed for the duration and restored in finally.
        Thread.currentThread().setContextClassLoader(pcdClassLoader);
        try {
            PcdGlContext subCtx = getDbConsistencyHealthCheckContext();
            Attributes attrs = subCtx.getAttributes("", true);
            // The timestamp is written by runAllChecks as a Long, so the cast matches; a missing
            // attribute yields null.
            lastTimeStamp = (Long) getAttributeValue(attrs, CURRENT_DB_CONSISTENCY_CHECK_ATTRIBUTE_NAME_TIME);
		    if (lastTimeStamp != null) {
		    	Date d = new Date(lastTimeStamp.longValue());
                returnValue = d.toString();
		    } else {
                returnValue = "Database consistency checks not run yet";
            }
        } catch (Exception e) {
            returnValue = "Database consistency checks not run yet";
        } finally {
            Thread.currentThread().setContextClassLoader(jmxClassLoader);
        }
		return returnValue;
    }

	public long getCountParentlessObjects() {
		return genericDbConsistencyHealthCheck(DB_CONSISTENCY_PARENTLESS_OBJECTS);
    }

	public long getCountObjectlessUnitAttributes() {
		return genericDbConsistencyHealthCheck(DB_CONSISTENCY_OBJECTLESS_UNIT_ATTRIBUTES);
    }

	public long getCountObjectlessAttributeHeaders() {
		return genericDbConsistencyHealthCheck(DB_CONSISTENCY_OBJECTLESS_ATTRIBUTE_HEADERS);
    }

	public long getCountHeaderlessAttributeValues() {
		return genericDbConsistencyHealthCheck(DB_CONSISTENCY_HEADERLESS_ATTRIBUTE_VALUES);
    }

	public long getCountNamelessAttributeNumbersFromHeaders() {
		return genericDbConsistencyHealthCheck(DB_CONSISTENCY_NAMELESS_ATTRIBUTE_NUMBERS_FROM_HEADERS);
    }

	public long getCountNamelessAttributeNumbersFromValues() {
		return genericDbConsistencyHealthCheck(DB_CONSISTENCY_NAMELESS_ATTRIBUTE_NUMBERS_FROM_VALUES);
    }

	public long getCountObjectlessRelationAttributes() {
		return genericDbConsistencyHealthCheck(DB_CONSISTENCY_OBJECTLESS_RELATION_ATTRIBUTES);
    }

	/**
	 * Asks the personalization admin for its cleanup queue size under the service user's identity;
	 * a NamingException is reported as Long.MAX_VALUE so that a monitor sees it as an extreme
	 * value.
	 */
	public long getNumberOfObjectsInPersCleanupQueue() {
        long returnValue;
		try {
			Object serviceUser = Pcd.getInstance().getServiceUser();
    		Hashtable env = new Hashtable();
    		env.put(Context.SECURITY_PRINCIPAL, serviceUser);      			
			
			IPersAdmin persAdmin = (IPersAdmin) new PcdPersInitialContextFactory().getInitialContext(env);
		    returnValue = persAdmin.getNumOfObjectsInPersonalizationCleanupQueue();
		} catch (NamingException e) {
			returnValue = Long.MAX_VALUE;
			trace.message(4, accessLocation,
            "An Exception was thrown by the getNumberOfObjectsInPersCleanupQueue Health check", e);
		}
		
		return returnValue;
	}
    
    /**
	 * Checks if long enough time has passed since the last db consistency checks were run
	 * @param ctx
	 * @return true if the checks should be run again
	 * @throws NamingException 
	 */
	private boolean hasTimeIntervalPassed(PcdGlContext ctx) throws NamingException {
		// Read-only attribute view; the interval and the last timestamp are both read from it.
		Attributes attrs = ctx.getAttributes("", true);
		Object minimalTimeBetweenDbConsistencyChecks = getAttributeValue(attrs,	MINIMAL_TIME_BETWEEN_DB_CONSISTENCY_CHECKS);
		if (minimalTimeBetweenDbConsistencyChecks == null) {
			// if the attribute is not set, probably the sap pcd client was not
			// used to populate the context
			// in this case we set the attribute to a reasonable value here
			// Note that it is only set once, not modified if it was already set
			minimalTimeBetweenDbConsistencyChecks = new Long(24 * 60 * 60
					* 1000);

			// We need to attach to Context with writing permission
            attrs = ctx.getAttributes("", false);
			 
			
			Attribute minTimeAttr = new BasicAttribute(
					MINIMAL_TIME_BETWEEN_DB_CONSISTENCY_CHECKS,
					minimalTimeBetweenDbConsistencyChecks);
			ModificationItem minTimeModItem = new ModificationItem(
					DirContext.REPLACE_ATTRIBUTE, minTimeAttr);
			ModificationItem[] modItems = new ModificationItem[] { minTimeModItem };
			ctx.modifyAttributes("", modItems);
			// Seeding the interval counts as a first visit, so checks run immediately without
			// consulting any timestamp.
			return true;
		} else {
			// we have the time between consistency checks
			Object lastTimeStamp = getAttributeValue(attrs,
					CURRENT_DB_CONSISTENCY_CHECK_ATTRIBUTE_NAME_TIME);
			if (lastTimeStamp == null) {
				// if the checks have never been run, they are run now
				return true;
			} else {
                // The value of the minimalTimeBetweenDbConsistencyChecks is
				// stored as Long in the context!
				long currentTime = System.currentTimeMillis();
				// Example: with the last run stored at 1,000 and the current time 86,401,001, the
				// difference is 86,400,001, which exceeds the default 86,400,000, so the checks
				// rerun; a difference exactly equal to the interval does not.
				long timeDiff = currentTime - (Long) lastTimeStamp;
				return timeDiff > (Long) minimalTimeBetweenDbConsistencyChecks;
			}
		}
	}

	/**
	 * Returns the stored count for one strategy, optionally refreshing all counts first; every
	 * failure path returns DB_ERROR and logs with the check name.
	 */
	private long genericDbConsistencyHealthCheck(IInconsistentObjectsStrategy iios) {
        long returnValue = DB_ERROR;
        ClassLoader jmxClassLoader = Thread.currentThread().getContextClassLoader();
        // Remembers the caller's loader before switching, so isRunningInStandaloneMode compares
        // the caller's loader with the PCD loader rather than the PCD loader with itself.
        callerClassLoader.set(jmxClassLoader);
        ClassLoader pcdClassLoader = this.getClass().getClassLoader();
        Thread.currentThread().setContextClassLoader(pcdClassLoader);
		try {
            PcdGlContext ctx = getDbConsistencyHealthCheckContext();

            // The lock is only consulted once the interval has passed; runAllChecks then sets the
            // lock itself, so a concurrent caller sees it and only reads stored values.
            if(hasTimeIntervalPassed(ctx) && !isLocked()){
				runAllChecks(ctx);
            }

            // Re-read after a possible run, so the value just written by runAllChecks is returned.
            Attributes attrs = ctx.getAttributes("", true);

            // A missing attribute means this check has no stored result yet, which maps to DB_OK.
            Object previousReturnValue = getAttributeValue(attrs, CURRENT_DB_CONSISTENCY_CHECK_ATTRIBUTE_NAME_VALUE + "." + iios.getCheckName());
            if(previousReturnValue == null) {
                returnValue = DB_OK;
            } else {
                returnValue = (Long) previousReturnValue;
            }
		} catch (NamingException ne) {
            returnValue = DB_ERROR;
            trace.message(4, accessLocation,
                "NamingException thrown by " + iios.getCheckName() + " DB Consistency Health check", ne);
        } catch (Exception e) {
            returnValue = DB_ERROR;
			trace.message(4, accessLocation,
            "An Exception was thrown by " + iios.getCheckName() + " DB Consistency Health check", e);
		} finally {
			try {
				// Runs on every call, including those that never set the lock; a LockingException
				// is ignored and leaves the result unchanged, while any other exception turns it
				// into DB_ERROR.
				releaseLock();
			} catch (LockingException e) {
			} catch (Exception e) {
                returnValue = DB_ERROR;
                trace.message(4, accessLocation,
                    "An Exception was thrown by " + iios.getCheckName() + " DB Consistency Health check while trying to release a lock", e);
            }
            // Restored last, so releaseLock still runs with the PCD loader.
            Thread.currentThread().setContextClassLoader(jmxClassLoader);
            // Cleared so a pooled thread does not carry this caller's loader into a later call.
            callerClassLoader.remove();
		}
		return returnValue;
	}

	/**
	 * Takes the lock before counting; if that fails, nothing is computed and the exception reaches
	 * the caller, which returns DB_ERROR. All results plus a new timestamp are then written in one
	 * modifyAttributes call.
	 */
	private void runAllChecks(PcdGlContext ctx) throws LockingException, NamingException{
		setLock();

        // Writable view used only to decide whether each result attribute must be added or
        // replaced.
        Attributes attrs = ctx.getAttributes("", false);
		Collection<ModificationItem> modItemsCol = new ArrayList<ModificationItem>(8);

		for (IInconsistentObjectsStrategy currCheck : mm_DbConsistencyChecks) {
            long result = getCount(currCheck);
            modItemsCol.add(getModificationItems(attrs, new Long(result), currCheck));
		}
        Attribute timeStampAttr = new BasicAttribute(CURRENT_DB_CONSISTENCY_CHECK_ATTRIBUTE_NAME_TIME, new Long(System.currentTimeMillis()));
        ModificationItem timeStampModItem = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, timeStampAttr);
        modItemsCol.add(timeStampModItem);

        // Sized for the seven registered checks plus the timestamp item.
        ModificationItem[] modItems = modItemsCol.toArray(new ModificationItem[8]);
		ctx.modifyAttributes("", modItems);
	}

	/**
	 * No-op in standalone mode; otherwise fetches the lock by name and releases it with the same
	 * owner strings that setLock uses to create it.
	 */
	private void  releaseLock() throws LockingException{
        if(isRunningInStandaloneMode())
        {
            return;
        }
        ILockHandle lockHandle = new LockHandle(DB_CONSISTENCY_LOCK_NAME);
        ILock lock = lockHandle.get();
        lock.release("SYSTEM", "DB_CONSISTENCY_CHECKS");
    }

    private void setLock() throws LockingException
    {
        if(isRunningInStandaloneMode())
        {
            return;
        }
        ILockHandle lockHandle = new LockHandle(DB_CONSISTENCY_LOCK_NAME);
        // The lock is keyed by DB_CONSISTENCY_LOCK_NAME, the same name that isLocked and
        // releaseLock look up.
        lockHandle.create("SYSTEM", "DB_CONSISTENCY_CHECKS", "DB CONSISTENCY CHECKS LOCK");
    }

	/**
	 * The lock counts as held when fetching it by name succeeds; a LockingException from get()
	 * means it is not held. Standalone mode never reports a lock.
	 */
	private boolean isLocked(){
        if(isRunningInStandaloneMode())
        {
            return false;
        }
        try{
			ILockHandle lockHandle = new LockHandle(DB_CONSISTENCY_LOCK_NAME);
			lockHandle.get();
		}catch(LockingException le){
			return false;
		}
        return true;
    }

	/**
	 * Walks from the PCD root to the system context and then to the consistency context, creating
	 * each level on first use.
	 */
	private PcdGlContext getDbConsistencyHealthCheckContext() throws PrivilegedActionException, NamingException {
        IPcdContext ctx = getPcdRootContext();

		ctx = lookupOrCreateSubContext(ctx, SYSTEM_CONTEXT_NAME);
		return (PcdGlContext) lookupOrCreateSubContext(ctx, DB_CONSISTENCY_CTX_NAME);
    }

	private IPcdContext lookupOrCreateSubContext(IPcdContext ctx, String subCtxName) throws NamingException {
        IPcdContext subCtx;
        try {
            // Only a missing name triggers creation; other naming errors propagate to the caller.
            subCtx = (PcdGlContext) ctx.lookup(subCtxName);
        } catch (NameNotFoundException nabEx) {
            subCtx = (PcdGlContext) ctx.createSubcontext(subCtxName);
        }
        return subCtx;
    }

	/**
	 * Returns the attribute's first value, or null when the attribute is absent.
	 */
	private Object getAttributeValue(Attributes attrs, String attrKey) throws NamingException {
		Attribute attr = attrs.get(attrKey);
		Object currentValue = null;
		if (attr != null) {
			currentValue = attr.get();
		}
		return currentValue;
    }

    /**
     * Builds the write for one check's result: ADD when the attribute is absent or has no value,
     * REPLACE otherwise; a NamingException while reading also falls back to ADD.
     */
    private ModificationItem getModificationItems(Attributes attrs, Object checkResult, IInconsistentObjectsStrategy iios){
        Attribute valueAttr = new BasicAttribute(CURRENT_DB_CONSISTENCY_CHECK_ATTRIBUTE_NAME_VALUE + "." + iios.getCheckName(), checkResult);
        int valueModOp;
        try {
            Attribute attr = attrs.get(CURRENT_DB_CONSISTENCY_CHECK_ATTRIBUTE_NAME_VALUE + "." + iios.getCheckName());
            if(attr == null) {
                valueModOp = DirContext.ADD_ATTRIBUTE;
            } else {
                valueModOp = getModOp(attr.get());
            }
        } catch (NamingException e) {
            valueModOp = DirContext.ADD_ATTRIBUTE;
        }

		return new ModificationItem(valueModOp, valueAttr);
	}

	private int getModOp(Object item){
		int modOp;
		if (item == null) {
			modOp = DirContext.ADD_ATTRIBUTE;
		} else {
			modOp = DirContext.REPLACE_ATTRIBUTE;
		}
		return modOp;
	}

	/**
	 * Counts one strategy's inconsistent objects and, when level 4 tracing is active and the count
	 * is nonzero, also logs a sample of the offending rows.
	 */
	private  long getCount(IInconsistentObjectsStrategy ios) {
		long count = DB_OK;
		try {
			count = PlDbConsistencyCheck.countInconsistentObjects(ios);
            // A real count of zero is stored as DB_OK (-1), keeping 0 free to signal an SQL
            // failure.
            if (count == DB_ERROR) {
                count = DB_OK;
            } else
            if (trace.levelIsActive(4, accessLocation)) {
                // There are inconsistent objects in the DB
                // if warnings are written the output will be very long, as all attributes are shown
                // so before we write everything to the trace we make sure no more than X lines are written
                final int numberOfLinesToDump = 10;
                int i = 0;

                StringBuilder message = new StringBuilder(1000);
                message.append("There are inconsistent objects in the DB, Listing up to ");
                message.append(numberOfLinesToDump);
                message.append(":");
                // Fetches at most ten rows, each a list of column strings, producing lines such as
                // "Result #1: a, b, ".
                List<List<String>> messageList = PlDbConsistencyCheck.getInconsistentObjects(ios, numberOfLinesToDump);
                for (List<String> currResult : messageList) {
                    message.append("\nResult #");
                    message.append(++i);
                    message.append(": ");
                    for(String column : currResult) {
                        message.append(column);
                        message.append(", ");
                    }
                }
                trace.message(4, accessLocation, message.toString());
            }
        } catch (SQLException e) {
            // SQL failures are stored as DB_ERROR for this check while the other checks still run.
            count = DB_ERROR;
            trace.message(4, accessLocation,
            "An SQLException was raised during " + ios.getCheckName() + " DB consistency check", e);
		}
		return count;
	}

    /**
     * Builds a JNDI environment naming the PCD initial context factory and adds the service user
     * as principal only when one exists; looking up the empty name yields the root context.
     */
    private static IPcdContext getPcdRootContext() throws NamingException {
        Hashtable pcdEnv = new Hashtable(2);
        Object serviceUser =  Pcd.getInstance().getServiceUser();
        if (serviceUser != null) {
            pcdEnv.put (Context.SECURITY_PRINCIPAL, serviceUser);
        }
        pcdEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.torberel.portal.pcd.gl.PcdInitialContextFactory");

        InitialContext initialContext = new InitialContext(pcdEnv);
        return (IPcdContext) initialContext.lookup("");

    }

    /**
     * This method determines if the health checks are run in plain java mode or in JEE mode.
     * If both classloader are the same we are in plain java mode, if the classloaders are different,
     * we are in JEE mode. The best way to detect this is to just check whether the pcd code is still loaded with
     * the pcd specific classloader.
     *
     * @return true, if we are running in plain java mode (nothing to do for dead threads!)
     *         false, if we are running in JEE mode (the jmx thread has to be changed to the pcd classloader)
     */
    private boolean isRunningInStandaloneMode()
    {
        // Inside genericDbConsistencyHealthCheck the thread-local holds the caller's original
        // loader; elsewhere the thread's current context loader is used instead.
        ClassLoader jmxClassLoader = callerClassLoader.get();
        if (jmxClassLoader == null) {
            jmxClassLoader = Thread.currentThread().getContextClassLoader();
        }
        ClassLoader pcdClassLoader = this.getClass().getClassLoader();
        // Identical loaders mean no container loader is involved, so the lock methods skip locking
        // entirely.
        return (jmxClassLoader == pcdClassLoader);
    }

}
