/*
 * Sends principal update notices to other nodes over HTTP. A constructor opens or receives a JNDI
 * directory context, then starts worker threads that all share that context and one queue.
 * addUpdatePrincipal pushes items at the head of the queue and notifies the workers. Each
 * NotificationRun waits until the queue has an item, takes the oldest one, and reads the target
 * URLs from a directory entry. It then sends one GET request per target URL and per data source id
 * of the item. Failures are only logged and items are not retried.
 */
package com.torberel.portal.security.usermanagement;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

public class HttpUpdateNotificator {

    /**
	 * this is the relative dn needed to locate the notification urls entry within the directory 
	 */
	public static final String NOTIFICATIONURLS_RELDN = "cn=NotificationURLs";
	
	/**
	 * the name of the attribute (notificationurls) that contains the urls used to inform the other nodes
	 * of system landscape about the update of a principal. 
	 */
	public static final String NOTIFICATIONURLS_ATTRID = "notificationurls";
	
	/**
	 * These are the query parameter names and the fixed Type value used by sendNotification; a
	 * finished query reads Type=UserMapping&Object=<id>&DS=<data source>.
	 */
	public static final String PARAM_TYPE = "Type";
	public static final String PARAM_OBJECT = "Object";
	public static final String PARAM_DATASOURCE = "DS";
	public static final String VALUE_TYPE = "UserMapping";
    
    /**
     * Both constructors read this property from Parameters; a missing, unparsable, zero or
     * negative value falls back to DEFAULT_WORKERTHREADS.
     */
    public static final String PROPERTY_WORKERTHREADS = "HttpUpdateNotificator.workerThreads";

    public static final int DEFAULT_WORKERTHREADS = 1;
	/**
	 * specifies the idletime of the worker thread in ms between two queue polls.
	 */
	public static final int IDLETIME = 50;
    
    /**
     * Every worker shares this context; it stays null when the first constructor cannot connect.
     */
    private InitialDirContext context = null;
    /**
     * The caller and all workers share this work queue, and every access synchronizes on the list
     * itself.
     */
    private LinkedList principalQueue = null;
    private Thread[] workerThreads = null;
    
    private static final Logger logger = new Logger(Logger.MSG_WARN,"HttpUpdateNotificator");
    
    /**
     * Builds the JNDI environment from the data source settings for the given type; login,
     * password and SSL socket factory are added only when set. Connection failures are logged
     * rather than thrown.
     */
    public HttpUpdateNotificator(IDataSource dataSource, int type) {
        Hashtable env = new Hashtable();
        env.put("java.naming.factory.initial", UserPersistenceJNDI.INITCTX);
        env.put("java.naming.security.authentication", UserPersistenceJNDI.ACCESS_CTL);
        if (dataSource.getLogin(type) != null) {
                env.put("java.naming.security.principal", dataSource.getLogin(type));
        }
        if (dataSource.getPassword(type) != null) {
                env.put("java.naming.security.credentials", dataSource.getPassword(type));
        }
        if (dataSource.getSSL(type) && (dataSource.getSSLFactory(type) != null)) {
                env.put("java.naming.ldap.factory.socket", dataSource.getSSLFactory(type));
                env.put("java.naming.security.protocol", "ssl");
        }
        // Without a server or port, no provider URL is set and the context is built from the
        // remaining settings only.
        if (dataSource.getServer(type) == null || dataSource.getPort(type) == null)
            logger.log("HttpUpdateNotificator host and port not specified",Logger.MSG_ERR,"HttpUpdateNotificator");
        else {
            String dnurl = "ldap://"+dataSource.getServer(type)+":"+dataSource.getPort(type)+
            "/"+dataSource.getRoot(type);
            env.put("java.naming.provider.url", dnurl);
        }
        // JNDI loads its factory class through the thread context class loader, so that loader is
        // swapped to this class's loader for the connect and restored in the finally blocks.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            // For MS-ADS over SSL the connect is tried twice; the second failure is rethrown to
            // the outer handlers, which log it. A null server type makes equals throw, which is
            // likewise caught and logged.
            if (dataSource.getServerType(type).equals(IDataSource.MSADS)	&& dataSource.getSSL(type)) {
                for (int i = 0; i < 2; ++i) {
                    try {
                        this.context = new InitialDirContext(env);
                    }
                    catch ( Exception e ) {
                        logger.log("HttpUpdateNotificator: could not connect to server, try again", Logger.MSG_WARN, "HttpUpdateNotificator");
                        if (i == 1)
                            throw e;
                        else
                            continue;
                    }
                    finally {
                        Thread.currentThread().setContextClassLoader(cl);
                    }
                    // This line is reached only after a successful connect, and it ends the retry
                    // loop.
                    break;
                }
            } else {
                try {
                    this.context = new InitialDirContext(env);
                } finally {
                    Thread.currentThread().setContextClassLoader(cl);
                }
            }
        } catch ( CommunicationException e1 ) {
            logger.log("HttpUpdateNotificator: System Msg: "+e1,Logger.MSG_ERR,"HttpUpdateNotificator()");
        } catch ( Exception e2 ) {
            logger.log("HttpUpdateNotificator: System Msg: "+e2,Logger.MSG_ERR,"HttpUpdateNotificator()");
        }
        // The queue and workers are created whether or not the connect succeeded.
        this.principalQueue = new LinkedList();
        
    	int numberOfThreads = 0;
    	try {
    		String ntString = Parameters.getProperties().getProperty(PROPERTY_WORKERTHREADS);
    		if(ntString!=null) {
    			numberOfThreads = Integer.parseInt(ntString);
    		}
    	} catch (Exception ex) {
    		logger.log("Failed to read property "+PROPERTY_WORKERTHREADS+": "+ex, Logger.MSG_ERR, "<init>");
    	}
    	// Example: a property value of 0, -3 or abc yields one worker thread, since a parse
    	// failure leaves the count at 0.
    	if(numberOfThreads<=0) {
    		numberOfThreads = HttpUpdateNotificator.DEFAULT_WORKERTHREADS;
    	}
    	
        this.workerThreads = new Thread[numberOfThreads];
        for(int i=0; i<this.workerThreads.length; i++) {
            // Each worker gets its own NotificationRun but the same context and queue; for type 2
            // the first worker is named notificationthread_2_0.
            this.workerThreads[i] = new Thread(new NotificationRun(this.context,this.principalQueue), "notificationthread_"+type+"_"+i);
            this.workerThreads[i].start();
        }
    }

    /**
     * Uses a context supplied by the caller, and type only affects the thread names; the worker
     * setup matches the other constructor.
     */
    public HttpUpdateNotificator(InitialDirContext newContext, int type) {
        this.context = newContext;
        this.principalQueue = new LinkedList();
        int numberOfThreads = 0;
    	try {
    		String ntString = Parameters.getProperties().getProperty(PROPERTY_WORKERTHREADS);
    		if(ntString!=null) {
    			numberOfThreads = Integer.parseInt(ntString);
    		}
    	} catch (Exception ex) {
    		logger.log("Failed to read property "+PROPERTY_WORKERTHREADS+": "+ex, Logger.MSG_ERR, "<init>");
    	}
        if (numberOfThreads <= 0) {
        	numberOfThreads = HttpUpdateNotificator.DEFAULT_WORKERTHREADS;
        }
        this.workerThreads = new Thread[numberOfThreads];
        for(int i=0; i<this.workerThreads.length; i++) {
            this.workerThreads[i] = new Thread(new NotificationRun(this.context,this.principalQueue), "notificationthread_"+type+"_"+i);
            this.workerThreads[i].start();
        }
    }

    /**
     * Inserts at the head while workers take from the tail, so items are picked up in call order.
     * notifyAll wakes every waiting worker, and any that then find the queue empty wait again. The
     * data source ids are read from the principal now, at enqueue time.
     */
    public void addUpdatePrincipal( String id, IUMPrincipalEx newPrincipal) {
        synchronized( this.principalQueue ) {
            this.principalQueue.addFirst(new NotificationItem(id, newPrincipal));
            this.principalQueue.notifyAll();
        }
    }
    
    /**
     * The worker loop holds references to the shared context and queue, not copies of them.
     */
    public static class NotificationRun implements Runnable {
    	
        private InitialDirContext context = null;
        private LinkedList principalQueue = null;

        public NotificationRun(InitialDirContext newContext, LinkedList newPrincipalQueue) {
            this.context = newContext;
            this.principalQueue = newPrincipalQueue;
        }
        
        /**
         * Runs until the thread is interrupted; an interrupt during wait or sleep raises
         * InterruptedException, which ends the loop silently.
         */
        public void run() {
            try {
                logger.log("Started thread "+Thread.currentThread().getName(), Logger.MSG_INFO, "run()");
                while(!Thread.interrupted()) {
                    this.sendNotifications();
                    Thread.sleep(IDLETIME);
                }
            } catch( InterruptedException ex ) {
            }
        }
        
        /**
         * Waits while the queue is empty, then removes the oldest item under the lock. The
         * directory read and HTTP calls run outside the lock, so callers and other workers are not
         * held up. A null URL list drops the item.
         */
        private void sendNotifications() throws InterruptedException {
            NotificationItem item = null;
            synchronized( this.principalQueue ) {
                while( this.principalQueue.size() == 0 ) {
                    this.principalQueue.wait();
                }
                item = (NotificationItem) this.principalQueue.getLast();
                this.principalQueue.removeLast();
            }
            String[] notificationURLs = this.getNotificationURLs();
            if (notificationURLs != null) {
                for(int i=0; i<notificationURLs.length; i++) {
                    this.sendNotification(item, notificationURLs[i]);
                }
            }
        }
        
        /**
         * Reads the multi-valued notificationurls attribute of cn=NotificationURLs on every call,
         * so directory changes apply to the next item. Returns null when the attribute is absent
         * or any exception occurs, including a NullPointerException from a null context.
         */
        private String[] getNotificationURLs() {
            String[] urls = null;
            logger.log("Trying to get notification urls for relative dn "+NOTIFICATIONURLS_RELDN+" and attribute id "+NOTIFICATIONURLS_ATTRID, Logger.MSG_DEBUG, "getNotificationURLs");
            try {
                Attributes answer = this.context.getAttributes(NOTIFICATIONURLS_RELDN, new String[] {NOTIFICATIONURLS_ATTRID});
                Attribute urlAttribute = null;
                if (answer != null )
                    urlAttribute = answer.get(NOTIFICATIONURLS_ATTRID);
                if( urlAttribute != null ) {
                	urls = new String[urlAttribute.size()];
                	logger.log("Found "+urls.length+" notification urls",Logger.MSG_DEBUG,"getNotificationURLs");
                	for(int i=0; i<urlAttribute.size(); i++) {
                    	urls[i] = urlAttribute.get(i).toString();
                    	logger.log("read notification url: "+urls[i],Logger.MSG_DEBUG,"getNotificationURLs");
                    }
                }
            } catch (Exception ex) {
            	logger.log("Failed to read notification URLs: "+ex, Logger.MSG_ERR, "getNotificationURLs");
            }
            return urls;
        }
        
        /**
         * Sends one request per data source id and reuses one buffer: the shared prefix is built
         * once, and only the DS parameter after dsStart is replaced. Example: ids a and b on base
         * B give B?Type=UserMapping&Object=u1&DS=a, then B?Type=UserMapping&Object=u1&DS=b. A null
         * id array sends nothing.
         */
        private void sendNotification(NotificationItem notificationItem, String notificationURL) {
        	// This time is taken once, so the logged durations for later data sources include the
        	// time of earlier requests.
        	long startTs = System.currentTimeMillis();
            String principalId = notificationItem.getPrincipalId();
            String[] dataSourceIds = notificationItem.getDataSourceIds();
            if (dataSourceIds != null) {
                StringBuffer buf = new StringBuffer(notificationURL);
		    	buf.append('?').append(PARAM_TYPE).append('=').append(VALUE_TYPE);				
				// URLEncoder.encode(String) encodes with the platform default charset.
				buf.append('&').append(PARAM_OBJECT).append('=').append(URLEncoder.encode(principalId));
				buf.append('&');
				// start of the data source parameter, replaced for every data source
				int dsStart = buf.length();
                for(int i=0; i<dataSourceIds.length; i++) {
                	// The first pass finds nothing after dsStart; each later pass finds the
                	// previous DS parameter and cuts the buffer from there to the end.
                	int idx = buf.toString().indexOf(PARAM_DATASOURCE, dsStart);
                	if(idx!=-1) {
                		buf.delete(idx, buf.length());
                	}
                    buf.append(PARAM_DATASOURCE).append('=').append(URLEncoder.encode(dataSourceIds[i]));
                    String completeURL = buf.toString();
                    try {
        		    	URL urlObj = new URL(completeURL);
        				HttpURLConnection urlConnetcion = (HttpURLConnection)urlObj.openConnection();
        				// A non-200 status is logged with its message but not retried; any
        				// exception is caught, so the remaining data sources are still tried.
        				urlConnetcion.connect();
        				int responseCode = urlConnetcion.getResponseCode();
        				long duration = System.currentTimeMillis()-startTs;
        				if(responseCode==HttpURLConnection.HTTP_OK) {
        					logger.log("Successfully sent notification for URL "+completeURL+"("+duration+" ms)", Logger.MSG_INFO, "sendNotification");
        				} else {
        					logger.log("Bad response for notification URL "+completeURL+" : "+responseCode+"  "+urlConnetcion.getResponseMessage()+"; duration: "+duration+" ms", Logger.MSG_ERR, "sendNotification");
        				}
        				urlConnetcion.disconnect();
        		    }
                    catch(Exception ex) {
                    	logger.log("Failed to send notification for URL "+completeURL+"(base URL:"+notificationURL+"): "+ex, Logger.MSG_ERR, "sendNotification");
                    }
                }
            }
        }
        
        /**
         * Closes the directory context when this runnable is finalized; a NamingException on close
         * is ignored.
         */
        protected void finalize() {
            try {
                this.context.close();
            }
            catch( NamingException e ) {
            }
        }
        
    }
    
    /**
     *  contains the data needed to inform other nodes of system landscape about the update 
     *  of a certain principal.
     */
    public static class NotificationItem {

        private String principalId = null;
        private String[] dataSourceIds = null;
        
        /**
         * Copies the group names of the principal's modified user mapping bag as data source ids.
         * A null bag or null name array leaves dataSourceIds null, so no request is sent for this
         * item; a null id throws here.
         */
        public NotificationItem(String id, IUMPrincipalEx aPrincipal) {
            this.principalId = new String(id);
            WPDataBag  mappingBag = aPrincipal.getModifiedUserMappingDataBag();
            if (mappingBag != null) {
                String[] mappingBagDataSources = mappingBag.getGroupNames();
                if (mappingBagDataSources != null) {
                    this.dataSourceIds = new String[mappingBagDataSources.length];
                    System.arraycopy(mappingBagDataSources, 0, this.dataSourceIds, 0,
                                 mappingBagDataSources.length );
                }
            }
        }
        
        public String getPrincipalId() {
            return this.principalId;
        }
        
        /**
         * Returns the stored array itself, not a copy.
         */
        public String[] getDataSourceIds() {
            return this.dataSourceIds;
        }
        
    }

}
