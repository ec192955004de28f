package com.torberel.portal.prt.jndisupport;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.portal.prt.jndisupport.util.MemoryHierarchicalContext;

import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.ObjectFactory;
import javax.naming.spi.StateFactory;

/**
 *   JNDI support
 */
public class JNDISupport extends  com.torberel.portal.prt.jndisupport.util.MemoryHierarchicalContext {

    
	public static final String JNDI_FACTORIES    = "jndi/factories"; 
	public static final String JNDI_OBJECT_FACTORIES = JNDI_FACTORIES + "/object.factories"; 
	public static final String JNDI_STATE_FACTORIES  = JNDI_FACTORIES + "/state.factories"; 
	public static final String JNDI_CONTEXT_FACTORIES  = JNDI_FACTORIES + "/context.factories"; 
    public static final String JNDI_URL_CONTEXT_FACTORIES = JNDI_FACTORIES +  "/url.context.factories";
	

	private static final Location location = Location.getLocation(JNDISupport.class.getPackage().getName());

	static private volatile JNDISupport mm_instance = null;

    private JNDISupport(){
    	super(new java.util.Hashtable());
    }


	/**
	 * Creates subcontexts
	 */
    @Override
    public void init(){
    	try {
			// Parents must be created before children, so "jndi" and "jndi/factories" come before
			// the four factory subcontexts.
			createSubcontext("jndi");
			createSubcontext(JNDI_FACTORIES);
			createSubcontext(JNDI_CONTEXT_FACTORIES);
			createSubcontext(JNDI_OBJECT_FACTORIES);
			createSubcontext(JNDI_STATE_FACTORIES);
			createSubcontext(JNDI_URL_CONTEXT_FACTORIES);			
		} catch (NamingException e) {
            // A failure is only traced; later lookups on a missing subcontext end in
            // UnsupportedOperationException from getShortcut.
            location.traceThrowableT(Severity.INFO, "JNDI Resolver registration failed", e);
		}
    }//init
    
    
    public static JNDISupport getInstance(){
        //Double-Checked Locking idiom
        if( mm_instance == null ){
            synchronized(JNDISupport.class){
                if( mm_instance == null ){
                    // The instance is published before the resolver is obtained, so a re-entrant
                    // getInstance from resolver setup in this thread sees it instead of recursing.
                    mm_instance = new JNDISupport();
                    try{
                        JNDIResolver resolver = JNDIResolver.getInstance();
                        if (resolver != null) {
                            System.out.println("JNDI Resolver has been registered");
                        }
                    } catch(Exception e){
                        location.traceThrowableT(Severity.INFO, "JNDI Resolver registration failed", e);
                        // On resolver failure mm_instance stays set, so later calls return the
                        // instance without retrying registration.
                        throw new IllegalStateException( "JNDISupport registration failed: "+e.getMessage());
                    }//try
                }//if
            }//sync
        }//if
        return mm_instance;
    }//getInstance    


    public static void destroyInstance() {
        // The resolver is unregistered first so no lookups are routed into the context while it is
        // torn down.
        JNDIResolver.destroyInstance();
        synchronized (JNDISupport.class) {
            if (mm_instance != null) {
                mm_instance.cleanHierarchy();
                mm_instance.destroym_bindings();
                if (mm_instance.m_env != null)
                    mm_instance.m_env.clear();
                mm_instance.m_env = null;
                if (mm_instance.mm_shortcuts != null)
                    mm_instance.mm_shortcuts.clear();
                mm_instance.mm_shortcuts = null;
                // Environment, shortcut cache and parent are cleared so the dismantled context
                // holds no references after the singleton is dropped.
                mm_instance.m_parent = null;

            }
            mm_instance = null;
        }
    }

    public Context getInitialContext() throws NamingException {

    	return getInitialContext(null);
    }

    public Context getInitialContext(Hashtable environment) throws NamingException {
    	return new com.torberel.portal.prt.jndisupport.InitialContext(environment);
    }
    
    public DirContext getInitialDirContext(Hashtable environment) 
    		throws NamingException {
    	return new com.torberel.portal.prt.jndisupport.InitialDirContext(environment);
    }

	/**
	 * Returns the object, implementing the javax.naming.spi.InitialContextFactory interface.
	 *
	 * If such an object doesn't exist then null is returned
	 * per jndi spec.
	 *
	 * @param className the initial context factory's class name
	 * @return the object.
	 */
    public InitialContextFactory getContextFactory(String className) {
		return (InitialContextFactory)getObject(JNDI_CONTEXT_FACTORIES,className);
    }

	/**
	 * Returns the object, implementing the javax.naming.spi.ObjectFactory interface.
	 *
	 * If such an object doesn't exist then null is returned
	 * per jndi spec.
	 *
	 * @param className the object factory's class name
	 * @return the object.
	 */
    public ObjectFactory getObjectFactory(String className) {
        return (ObjectFactory)getObject(JNDI_OBJECT_FACTORIES,className);
    }

	/**
	 * Returns the state factory object, implementing the interface <code>javax.naming.spi.StateFactory</code>.
	 *
	 * If the object doesn't exist then null is returned
	 * per jndi spec.
	 *
	 * @param className the state factory's class name
	 * @return the object.
	 */
    public StateFactory getStateFactory(String className) {
        return (StateFactory)getObject(JNDI_STATE_FACTORIES,className);
    }

	/**
	 * Returns the url context factory object, implementing the interface <code>javax.naming.spi.ObjectFactory</code>.
	 *
	 * If the object doesn't exist then null is returned
	 * per jndi spec.
	 *
	 * @param scheme the URL scheme
	 * @return the object.
	 */
    public ObjectFactory getURLContextFactory(String scheme) {
        return (ObjectFactory)getObject(JNDI_URL_CONTEXT_FACTORIES,scheme);
    }
    
    
	/**
	 * Cache of shortcut contexts by name
	 */ 
    private HashMap mm_shortcuts = new HashMap();
    
    /** 
     * @param shortcutName name of shortcut to be extracted
     * @return shortcut context
     */
    protected MemoryHierarchicalContext getShortcut(String shortcutName) {
    	// The HashMap is unsynchronized; concurrent first lookups may both look up and put, which
    	// stores the same context twice.
    	Object o = mm_shortcuts.get(shortcutName);
    	// The cache is filled only with successful lookups that are MemoryHierarchicalContext; any
    	// other result or a NamingException becomes UnsupportedOperationException, never null.
    	if (o == null)    	
    			try {
					o = lookup(shortcutName);
					if (!(o instanceof MemoryHierarchicalContext)) {
						throw new UnsupportedOperationException();
					}
    				mm_shortcuts.put(shortcutName,o);
				} catch (NamingException e) {
					throw new UnsupportedOperationException();
				}
    	return (MemoryHierarchicalContext)o; 	
    }
    
    public Object getObject(String path, String name) {    	
    	MemoryHierarchicalContext context = getShortcut(path);
    	// A path that is not a registered subcontext throws, while a missing name within it yields
    	// null.
    	return getChildObject(context,name);
    }

   
}//class
