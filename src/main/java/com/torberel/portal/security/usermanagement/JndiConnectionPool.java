/*
 * Pools LDAP directory contexts (InitialDirContext) that are all created from one set of JNDI
 * environment parameters. A caller gets a context from getConnection, which reuses an idle one
 * from a stack, opens a new one while the open count is below the maximum, or waits on the pool's
 * monitor until a release notifies it or the wait time runs out. Each context handed out is
 * recorded in distributedConnections with a ConnectionPostIt that carries an expiry time.
 * releaseConnection removes that record and then either closes the context or pushes it back as
 * idle. The counters are shared with two background threads, started only when a monitor interval
 * is given: one writes getStatus lines to a file, the other drops expired records and lowers the
 * counters.
 */
package com.torberel.portal.security.usermanagement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

public class JndiConnectionPool {

	/**
	 * Pool name with spaces turned into underscores; it is used in log lines, thread names and the
	 * monitor file name.
	 */
	private String mName = null;
	private int mMinSize;
	/**
	 * Upper bound that getConnection checks against mOpenCount before it opens another context.
	 */
	private int mMaxSize;
	private int mMaxIdleConnections;
	/**
	 * Idle age after which getIdleConnection closes a popped context and opens a replacement.
	 */
	private int mMaxIdleTimeMillis;
	private int mMaxWaitTimeMillis;

	/**
	 * Defaults that the main constructor uses in place of any size or time argument that is zero
	 * or negative.
	 */
	public final static int DEF_MINSIZE = 1;
	public final static int DEF_MAXSIZE = 10;
	public final static int DEF_MAXIDLECONNECTIONS = 5;
	public final static int DEF_MAXIDLETIME = 600000;
	public final static int DEF_MAXWAITTIME = 30000;
	/**
	 * Floor for the monitor interval; any smaller positive interval is raised to it.
	 */
	public final static int MIN_MONITORINTERVAL = 1000;

	/**
	 * JNDI environment passed to every new InitialDirContext and read by getConnectionString.
	 */
	private java.util.Hashtable mConnectionParameters;
	/**
	 * Maps each context handed out to its ConnectionPostIt; releaseConnection treats a context
	 * missing from it as already expired.
	 */
	private Hashtable distributedConnections = null;

	/**
	 * mUsedCount counts contexts handed out and not yet released or expired; mOpenCount is raised
	 * in newConnection and lowered when a context is closed or an expired record is dropped.
	 */
	private int mUsedCount;
	private int mOpenCount;
	private int mWaitingThreadsCount;
	/**
	 * Lifetime given to each ConnectionPostIt, i.e. how long a caller may hold a context before
	 * the list monitor drops its record.
	 */
	private int mAutomaticConnectionReleaseIntervalMillis;
	private int mConnectionReleaseCheckIntervalMillis;
	/**
	 * Extra attempts made by newConnection, so the total number of tries is this plus one; 2 gives
	 * three tries.
	 */
	private int mConnectionRetrial;

	/**
	 * LIFO, so the most recently released context is reused first and older ones sink toward the
	 * idle-time limit.
	 */
	private Stack mIdleConnections;
	/**
	 * Reused by every getStatus call, which the pool lock serializes.
	 */
	private StringBuffer mStatusInfoBuffer; 


	private static final Logger logger = new Logger(Logger.MSG_WARN, "JndiConnectionPool");
	private static final String NEWLINE = System.getProperty("line.separator" , "\n");
	private Thread mMonitorThread;
	private Thread mListMonitorThread;

	/**
	 * Stamps the time a context was wrapped, which is when it became idle; getIdleConnection
	 * compares that stamp with mMaxIdleTimeMillis.
	 */
	private static class ConnectionWrapper {
		
		private InitialDirContext mContext=null;
		private long mLastAccess=0;
		
		public ConnectionWrapper(InitialDirContext context) {
			mContext = context;
			mLastAccess = System.currentTimeMillis();
		}
		
		public long getLastAccess() { return mLastAccess; }
		public InitialDirContext getConnection() { return mContext; }
		
	}
	
	public static class InitializationException extends Exception {
		public InitializationException() { super(); }
		public InitializationException(String str) { super(str); }
	}

	/**
	 * Holds a caller's description and an absolute expiry time equal to creation time plus the
	 * given lifetime. For example, one created at time 1000 with 5000 ms expires at 6000. A null
	 * description is replaced by fixed text.
	 */
	public class ConnectionPostIt {

		private String mDescription;
		private long mExpirationTimeMillis;

		public ConnectionPostIt(String description, long timeToExpirationMillis) {

			if (description == null)
				mDescription = "No description available";
			else
				mDescription = description;

			mExpirationTimeMillis = System.currentTimeMillis() + timeToExpirationMillis;
		}

		public String getDescription() {
			return mDescription;
		}

		public long getExpirationTimeMillis() {
			return mExpirationTimeMillis;
		}

		/**
		 * Uses >=, so the record counts as expired from the exact expiry instant on.
		 */
		public boolean hasExpired() {
			return (System.currentTimeMillis() >= mExpirationTimeMillis);
		}

	}

	public static class ConnectionTimeoutException extends UserManagementException {
		public ConnectionTimeoutException() {
			super();
		}

		public ConnectionTimeoutException(String str) {
			super(str);
		}
	}

	/**
	 * Background sweep over the handed-out map that removes expired records. It keeps the shared
	 * counters in step without closing the context; a later releaseConnection of that context
	 * finds no record and closes it then.
	 */
	private class ConnectionListMonitor implements Runnable {

		private Hashtable mList = null;
		private int mInterval = 10000;

		public ConnectionListMonitor(Hashtable list, int interval) {

			if (list == null)
				throw new IllegalArgumentException("List is null.");

			else
				mList = list;

			if (interval > 0)
				mInterval = interval;
		}

		public void run () {
			try {
				// Runs until interrupted; an interrupt during the sleep leaves the loop through
				// the outer catch.
				while( !Thread.interrupted() ) {
					InitialDirContext tempContext;
					Set keys = mList.keySet();

					if (keys != null) {
						try {
							Iterator iter = keys.iterator();

							if (iter != null) {
								while(iter.hasNext()) {
									tempContext = (InitialDirContext) iter.next();

									if (tempContext == null)
										continue;

									// Every key in the map has a ConnectionPostIt value, because
									// both put calls in getConnection store one.
									if ( ((ConnectionPostIt) mList.get(tempContext)).hasExpired() ) {
										logger.log("Connection timed out: " +
												((ConnectionPostIt) mList.get(tempContext)).getDescription(), Logger.MSG_INFO);
	
										mList.remove(tempContext);

										mOpenCount--;
										mUsedCount--;
									}
								}
							}
						}
						catch (ConcurrentModificationException ce) {
							// Any change to the map during the sweep, including the remove above
							// when more keys follow, ends this pass; the remaining records are
							// checked after the next sleep.
							logger.log("JndiConnectionPool: concurrent modification exception received while releasing timed out connections", Logger.MSG_WARN);
						}
					}

					// Pause between sweeps, taken from the constructor interval or 10000 ms when
					// that interval is not positive.
					Thread.sleep(mInterval);
				}
			}
			catch (InterruptedException ex){ }
		}
	}

	/**
	 * Writes a header once and then, per interval, a timestamp followed by the tab-separated
	 * getStatus line. It flushes after each line so the file can be read while the pool runs.
	 */
	private static class Monitor implements Runnable {

		private JndiConnectionPool mPool = null;
		private int mStatusInterval = MIN_MONITORINTERVAL;
		private PrintWriter mOut = null;
		private DateFormat mDateFormat = null;

		private final static String DEF_DATEFORMATSTRING = "dd.MM.yyyy HH:mm:ss.SSS";

		public Monitor(JndiConnectionPool pool, int statusInterval, String fileName) {
			if (pool == null)
				throw new IllegalArgumentException("Pool is null.");

			mPool = pool;

			if (statusInterval > 0)
				mStatusInterval = statusInterval;

			try {
				// FileOutputStream overwrites an existing file; an open failure becomes an
				// IllegalArgumentException, which the pool constructor catches and logs.
				mOut = new PrintWriter(new FileOutputStream(fileName));
			}
			catch (Exception ex) {
				throw new IllegalArgumentException("Failed to open monitor logfile " + fileName + ": " + ex);
			}

			mDateFormat = new SimpleDateFormat(DEF_DATEFORMATSTRING);
		}

		public void run() {

			mOut.println("Jndi connection pool status for pool " );
			mOut.println("time / open connections / used connections / idle connections / waiting threads");
			mOut.println();
			mOut.flush();

			try {
				while( !Thread.interrupted() ) {
					mOut.println(mDateFormat.format(new java.util.Date()) +
							":\t" + mPool.getStatus());
					mOut.flush();
					Thread.sleep(mStatusInterval);
				}
			}
			catch (InterruptedException ex) {
				mOut.flush();
			}
			finally {
				mOut.flush();
			}
		}
	}

	/**
	 * Fills in defaults for non-positive limits (maxSize 0 becomes 10) and opens mMinSize contexts
	 * into the idle stack, failing the whole construction if any of them can't be opened. When
	 * monitorInterval is positive it then starts the status and list monitor threads.
	 */
	public JndiConnectionPool(String name,
							  int minSize,
							  int maxSize,
							  int maxIdleConnections,
							  int maxIdleTimeMillis,
							  int maxWaitTimeMillis,
							  java.util.Hashtable connectionParameters,
							  int monitorInterval,
							  int connectionRetrial,
							  int automaticConnectionReleaseIntervallMillis,
							  int connectionReleaseCheckIntervalMillis
	)
			throws InitializationException {

		mConnectionRetrial                  = connectionRetrial;
		mAutomaticConnectionReleaseIntervalMillis = automaticConnectionReleaseIntervallMillis;
		mConnectionReleaseCheckIntervalMillis = connectionReleaseCheckIntervalMillis;

		if (name == null)
			throw new InitializationException("Connection pool name must not be null");

		// The field starts as null, so each pool always gets its own map here.
		if(distributedConnections == null) {
			distributedConnections = new Hashtable();
		}

		mName = name.replace(' ', '_');
		mMinSize = (minSize > 0) ? minSize : DEF_MINSIZE;
		mMaxSize = (maxSize > 0) ? maxSize : DEF_MAXSIZE;
		mMaxIdleConnections = (maxIdleConnections > 0) ? maxIdleConnections : DEF_MAXIDLECONNECTIONS;
		mMaxIdleTimeMillis = (maxIdleTimeMillis > 0) ? maxIdleTimeMillis : DEF_MAXIDLETIME;
		mMaxWaitTimeMillis = (maxWaitTimeMillis > 0) ? maxWaitTimeMillis : DEF_MAXWAITTIME;
		mConnectionParameters = connectionParameters;
		mUsedCount = 0;
		mOpenCount = 0;
		mWaitingThreadsCount = 0;
		mStatusInfoBuffer = new StringBuffer(20);

		mIdleConnections = new Stack();

		InitialDirContext context;

		// Each successful newConnection raises mOpenCount, so after this loop open equals mMinSize
		// and used is zero.
		for(int i=0; i<mMinSize; i++) {
			context = newConnection();

			if (context == null)
				throw new InitializationException(mName + ": Initialization of connection pool failed.");


			mIdleConnections.push(new ConnectionWrapper(context));
		}

		if (monitorInterval > 0) {

			// A positive interval below the floor is raised with a warning, e.g. 200 ms becomes
			// 1000 ms.
			if (monitorInterval < MIN_MONITORINTERVAL) {
				StringBuffer sb = new StringBuffer(200);
				sb.append(mName).append(": using minimum connection pool monitor interval ");
				sb.append(MIN_MONITORINTERVAL).append("ms");
				logger.log(sb.toString(), Logger.MSG_WARN, "<init>");

				monitorInterval = MIN_MONITORINTERVAL;
			}

			StringBuffer sb = new StringBuffer(100);
			// The file path is built as the resource path, a separator, then cpmon_<name>.log.
			sb.append(Parameters.getResourcePath()).append(File.separatorChar);
			sb.append("cpmon_").append(mName).append(".log");

			Monitor monitor = null;

			try {
				monitor = new Monitor(this, monitorInterval, sb.toString());
			}
			catch (IllegalArgumentException ex) {
				sb.setLength(0);
				sb.append(mName).append(" : connection pool monitoring failed: ");
				sb.append(ex);

				logger.log(sb.toString(), Logger.MSG_ERR, "<init>");
			}

			// Both monitor threads run at minimum priority so they yield to request threads.
			mMonitorThread = new Thread(monitor, "CP Monitor " + mName);
			mMonitorThread.setPriority(Thread.MIN_PRIORITY);
			mMonitorThread.start();

			ConnectionListMonitor listMon = null;

			try {
				// The sweep interval is connectionReleaseCheckIntervalMillis; a non-positive value
				// leaves the list monitor's 10000 ms default.
				listMon = new ConnectionListMonitor(distributedConnections, connectionReleaseCheckIntervalMillis);
			}
			catch (IllegalArgumentException ex) {
				sb.setLength(0);
				sb.append(mName).append(" : connection list monitoring failed: ");
				sb.append(ex);

				logger.log(sb.toString(), Logger.MSG_ERR, "<init>");
			}

			mListMonitorThread = new Thread(listMon, "CL Monitor " + mName);
			mListMonitorThread.setPriority(Thread.MIN_PRIORITY);
			mListMonitorThread.start();
		}

		// Startup summary showing the values in effect after defaults were applied.
		StringBuffer sb = new StringBuffer(200);
		sb.append("Connection pool ").append(mName).append(" successfuly initialized.").append(NEWLINE);
		sb.append("    Connection: ").append(getConnectionString()).append(NEWLINE);
		sb.append("    min pool size=").append(mMinSize).append(NEWLINE);
		sb.append("    max pool size=").append(mMaxSize).append(NEWLINE);
		sb.append("    max idle connections=").append(mMaxIdleConnections).append(NEWLINE);
		sb.append("    max idle time=").append(mMaxIdleTimeMillis).append("ms").append(NEWLINE);
		sb.append("    waiting timeout=").append(mMaxWaitTimeMillis).append("ms").append(NEWLINE);
		sb.append("    connection retrial=").append(connectionRetrial).append("ms").append(NEWLINE);
		sb.append("    release given connections after=").append(automaticConnectionReleaseIntervallMillis).append("ms").append(NEWLINE);
		sb.append("    check given connections interval=").append(connectionReleaseCheckIntervalMillis).append("ms").append(NEWLINE);
		sb.append("    monitoring=");
		sb.append((monitorInterval <= 0) ? "off" : monitorInterval + "ms").append(NEWLINE);

		logger.log(sb.toString(), Logger.MSG_INFO, "<init>");
	}

	/**
	 * Passes -1 as the monitor interval, so no background threads start and records leave
	 * distributedConnections only through releaseConnection.
	 */
	public JndiConnectionPool(String name,
							  int minSize,
							  int maxSize,
							  int maxIdleConnections,
							  int maxIdleTimeMillis,
							  int maxWaitTimeMillis,
							  java.util.Hashtable connectionParameters,
							  int connectionRetrial,
							  int automaticConnectionReleaseIntervallMillis,
							  int connectionReleaseCheckIntervalMillis
	)
			throws InitializationException {
		this(name,
				minSize,
				maxSize,
				maxIdleConnections,
				maxIdleTimeMillis,
				maxWaitTimeMillis,
				connectionParameters,
				-1,
				connectionRetrial,
				automaticConnectionReleaseIntervallMillis,
				connectionReleaseCheckIntervalMillis
		);
	}

	/**
	 * Uses the DEF_ constants for every size and time limit, and runs without monitoring.
	 */
	public JndiConnectionPool(String name,
							  java.util.Hashtable connectionParameters,
							  int connectionRetrial,
							  int automaticConnectionReleaseIntervalMillis,
							  int connectionReleaseCheckIntervalMillis
	)
			throws InitializationException {
		this(name,
				DEF_MINSIZE,
				DEF_MAXSIZE,
				DEF_MAXIDLECONNECTIONS,
				DEF_MAXIDLETIME,
				DEF_MAXWAITTIME,
				connectionParameters,
				connectionRetrial,
				automaticConnectionReleaseIntervalMillis,
				connectionReleaseCheckIntervalMillis
		);
	}

	/**
	 * Tries, in order, an idle context, a new context while open is below max, or a wait on this
	 * object. wait releases the pool lock, so releaseConnection can run and notify; after a wakeup
	 * the loop retries from the idle stack. For example, with max 10 and 10 open, the caller waits
	 * up to mMaxWaitTimeMillis per round.
	 */
	public synchronized InitialDirContext getConnection(String description)
			throws ConnectionTimeoutException {

		InitialDirContext context = null;

		logger.log(mName + " requesting a new connection with description " + description, Logger.MSG_INFO, "getConnection");

		while (context == null) {
			context = getIdleConnection();

			if (context != null)

			{
				mUsedCount++;

				// Records the handout with its expiry so the list monitor can drop it if it is
				// held too long.
				distributedConnections.put(context, new ConnectionPostIt(description, mAutomaticConnectionReleaseIntervalMillis));

				logger.log(mName + " return context " + context.toString(), Logger.MSG_INFO);

				return context;
			}
			else {
				if (mOpenCount < mMaxSize) {
					context = newConnection();

					// newConnection returns null only after all retries failed.
					if (context == null)
						throw new ConnectionTimeoutException(mName + ": Connection to LDAP server failed");

					// putting the new connection into used connection list
					mUsedCount++;
					distributedConnections.put(context, new ConnectionPostIt(description, mAutomaticConnectionReleaseIntervalMillis));

					logger.log(mName + " return context " + context.toString(), Logger.MSG_INFO);

					return context;
				}
				else {
					mWaitingThreadsCount++;

					if (logger.isDebug())
						logger.log(mName + ": Waiting for connection ...", Logger.MSG_DEBUG, "getConnection");

					long startWaitingTs = System.currentTimeMillis();

					try {
						wait(mMaxWaitTimeMillis);
					}
					catch (InterruptedException ex) {
						if (logger.isDebug())
							logger.log(mName + ": ... interrupted", Logger.MSG_DEBUG, "getConnection");
					}

					mWaitingThreadsCount--;

					// wait can return early on notify or interrupt, and then the loop retries;
					// only a single wait longer than the limit ends the call. The start time is
					// taken again before each wait, so the limit applies per wait rather than to
					// the whole call.
					if (System.currentTimeMillis() - startWaitingTs > mMaxWaitTimeMillis) {
						logger.log(mName + ": Maximum wait time of " + mMaxWaitTimeMillis + "ms elapsed.", Logger.MSG_ERR, "getConnection");
						break;
					}

					if (logger.isDebug())
						logger.log(mName + ": ... notified", Logger.MSG_DEBUG, "getConnection");
				}
			}
		}

		logger.log(mName + "used connections " + mUsedCount + " idle connections " + mIdleConnections, Logger.MSG_WARN, "getConnection");
		
		throw new ConnectionTimeoutException("Maximum wait time exceeded: " + mMaxWaitTimeMillis);
	}

	/**
	 * A context with no record is closed and the call returns. Otherwise its record is removed and
	 * it is closed as surplus, or, when destroy is set, replaced with a fresh context, or pushed
	 * back as idle.
	 */
	public synchronized void releaseConnection(InitialDirContext context, boolean destroy) {

		if (destroy)
			logger.log(mName + " releasing and closing a used connection " + context.toString(), Logger.MSG_INFO, "releaseConnection");

		else
			logger.log(mName + " releasing a used connection " + context.toString(), Logger.MSG_INFO, "releaseConnection");

		// The record is gone when the list monitor already dropped it and lowered the counters, so
		// here the context is only closed and one waiter is woken.
		if (!distributedConnections.containsKey(context)) {
			try {
				context.close();
				this.notify();
			}
			catch (NamingException nex) {
				logger.log(mName + ": Cannot destroy timed out connection: " + nex, Logger.MSG_INFO, "releaseConnection()");
			}
			return;
		}

		mUsedCount--;

		distributedConnections.remove(context);

		// Closes only when nobody waits, the idle stack is already at its limit and used is still
		// at least min. For example, with max idle 5, 5 idle, used 3 after the decrement, min 1
		// and no waiters, the context is closed and open drops.
		if (mWaitingThreadsCount <= 0 && mIdleConnections.size() >= mMaxIdleConnections && mUsedCount >= mMinSize) {
			try {
				context.close();


				logger.log(mName + ": releasing and closing a unnecessary connection", Logger.MSG_WARN, "releaseConnection");

				if (logger.isDebug()) {
					StringBuffer sb = new StringBuffer(100);
					sb.append(mName + ": Released connection ");
					sb.append(context).append(" closed");

					logger.log(sb.toString(), Logger.MSG_DEBUG, "releaseConnection");
				}
			}
			catch (NamingException ex) {

				logger.log(mName + ": Catched exception while closing connection " + context + ": " + ex, Logger.MSG_WARN, "releaseConnection");

			}

			mOpenCount--;
		}
		else {
			// The closed context is replaced by a new one; newConnection raises mOpenCount again,
			// so the open count ends unchanged on success.
			if (destroy) {

				try {

					context.close();

					if (logger.isDebug()) {
						StringBuffer sb = new StringBuffer(100);
						sb.append(mName + ": Released connection ");
						sb.append(context).append(" destroyed (recommended by caller)");

						logger.log(sb.toString(), Logger.MSG_WARN, "releaseConnection");
					}
				}
				catch (NamingException ex) {

					logger.log(mName + ": Catched exception while closing connection " + context + ": " + ex, Logger.MSG_WARN, "releaseConnection");

				}

				mOpenCount--;
				context = newConnection();
			}

			// The new wrapper stamps the current time, restarting this context's idle clock.
			mIdleConnections.push(new ConnectionWrapper(context));


			if (logger.isDebug()) {
				StringBuffer sb = new StringBuffer(100);
				sb.append(mName + ": Released connection ");
				sb.append(context).append(" pushed back on stack");

				logger.log(sb.toString(), Logger.MSG_DEBUG, "releaseConnection");
			}

			// Wakes one thread waiting in getConnection, which then retries the idle stack.
			this.notify();
		}
	}

	public synchronized void releaseConnection(InitialDirContext context) {

		releaseConnection(context, false);

	}

	/**
	 * Four tab-separated numbers (open, used, idle, waiting), in the column order of the Monitor
	 * header.
	 */
	public synchronized String getStatus() {
		mStatusInfoBuffer.setLength(0);
		mStatusInfoBuffer.append(mOpenCount).append('\t');
		mStatusInfoBuffer.append(mUsedCount).append('\t');
		mStatusInfoBuffer.append(mIdleConnections.size()).append('\t');
		mStatusInfoBuffer.append(mWaitingThreadsCount);

		return mStatusInfoBuffer.toString();
	}

	/**
	 * Makes mConnectionRetrial + 1 attempts, each building a context and probing it. A success
	 * raises mOpenCount under the pool lock, because this method is also reached from
	 * getIdleConnection. After the last failed attempt the error is logged and the method returns
	 * without raising the count.
	 */
	private InitialDirContext newConnection() {


		InitialDirContext context = null;


		try {
			for (int z = 0; z < (mConnectionRetrial + 1); z++) {
				try {
					context = new InitialDirContext(mConnectionParameters);
					// Probe: any exception here counts as a failed attempt and triggers a retry.
					context.lookup("");
					break;
				}
				catch (Exception e) {
					// On the final attempt the exception is rethrown to the outer catch, which
					// logs it with the connection string.
					if(z == mConnectionRetrial){

						logger.log(mName + ", no connection poossible to ldap server: " + e, Logger.MSG_ERR, "newConnection");

						throw e; // exceeded retries -> pass it on
					}
					else {

						logger.log(mName + ",could not connect to ldap server, try again: " + e, Logger.MSG_WARN, "newConnection");

						continue;
					}
				}
			}

			synchronized(this) {
				mOpenCount++;
			}

			if (logger.isDebug()) {
				StringBuffer sb = new StringBuffer(100);
				sb.append(mName).append(": New connection to LDAP server successful (");
				sb.append(getConnectionString()).append(")");

				logger.log(sb.toString(), Logger.MSG_DEBUG, "newConnection");
			}
			return context;
		}
		catch (Exception ex) {


			StringBuffer sb = new StringBuffer(100);
			sb.append(mName).append(": Connection to LDAP server failed (");
			sb.append(getConnectionString()).append("): ");
			sb.append(ex);

			logger.log(sb.toString(), Logger.MSG_ERR, "newConnection");
		}
		return context;
	}

	/**
	 * Pops the most recently idled context. If it has been idle longer than mMaxIdleTimeMillis, it
	 * is closed and a new one from newConnection is returned instead, which may be null. For
	 * example, with a limit of 600000 ms, a wrapper stamped 700000 ms ago is replaced.
	 */
	private InitialDirContext getIdleConnection() {
		
		ConnectionWrapper connectionWrapper = null;
		
		// dont allow simultanous access to idle connections stack
		synchronized(mIdleConnections) {
			if (!mIdleConnections.isEmpty())
				connectionWrapper = (ConnectionWrapper) mIdleConnections.pop();
		}
		
		if(connectionWrapper == null )
			return null;

		// The close is counted only when it succeeds; a failed close leaves mOpenCount unchanged.
		if (System.currentTimeMillis() - connectionWrapper.getLastAccess() > mMaxIdleTimeMillis) {
			try {
				connectionWrapper.getConnection().close();

				synchronized(this) {
					mOpenCount--;
				}
			}
			catch (NamingException ex) {

				logger.log(mName + ": Catched exception while closing connection: " + ex, Logger.MSG_WARN, "getIdleConnection");

			}

			InitialDirContext context = newConnection();

			if (logger.isDebug()) {
				StringBuffer sb = new StringBuffer(100);
				sb.append(mName + ": Maxmimum idle time ");
				sb.append(mMaxIdleTimeMillis).append(" exceeded, returning new connection");

				logger.log(sb.toString(), Logger.MSG_DEBUG, "getIdleConnection");
			}

			return context;

		}
		else {
			if (logger.isDebug()) {
				StringBuffer sb = new StringBuffer(100);
				sb.append(mName + ": Got idle connection ");
				sb.append(connectionWrapper.getConnection()).append(" from stack");

				logger.log(sb.toString(), Logger.MSG_DEBUG, "getIdleConnection");
			}

			return connectionWrapper.getConnection();
		}
	}

	/**
	 * Builds "Url=<provider url>, user=<principal>", showing anonymous when the authentication
	 * type is "none"; returns null when there are no parameters.
	 */
	private String getConnectionString() {
		if (mConnectionParameters != null) {
			StringBuffer sb = new StringBuffer(200);
			sb.append("Url=").append(mConnectionParameters.get(Context.PROVIDER_URL)).append(", user=");
			sb.append(("none".equals(mConnectionParameters.get(Context.SECURITY_AUTHENTICATION))) ? "anonymous" : mConnectionParameters.get(Context.SECURITY_PRINCIPAL));

			return sb.toString();
		}

		return null;
	}
}
