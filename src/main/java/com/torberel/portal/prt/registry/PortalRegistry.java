package com.torberel.portal.prt.registry;

import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.tc.logging.Location;
import com.torberel.portal.prt.jndisupport.InitialContext;
import com.torberel.portal.prt.jndisupport.JNDISupport;
import com.torberel.portal.prt.jndisupport.util.MemoryHierarchicalContext;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;

/**
*
* This is the key-class of the portal runtime. This class holds the
* in-memory naming hierarchy used by the portal runtime.
*/
public class PortalRegistry extends MemoryHierarchicalContext
{
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed
     * registry; shutdown resets it to null, so the next call builds a new, empty registry.
     */
    private static volatile PortalRegistry mm_instance = null;
    protected Hashtable mm_environment;
    /**
     * Logging location used for the init failure and for the shutdown warning.
     */
    private static final String PRT_LOCATION_REG = "com.sap.portal.prt.registry";
    /**
     * Top-level name guarded by bind, rebind and unbind: it can never be rebound or unbound, and
     * can be bound only while nothing is bound under it.
     */
    private static final String PORTALSECMAN = "PortalSecurityManager";

	/**
	 * Constructor
	 * @param inEnv the environment of the context
	 */
    public PortalRegistry(Hashtable inEnv)
    {
        super(inEnv);
    }

    /**
     * initialization
     */
    public void init()
    {
        try
        {
            // Parents are created before their children, because each path assumes its parent
            // context already exists; reordering these calls makes init fail.
            createSubcontext("runtime");
            createSubcontext("runtime/clusters");
            createSubcontext("runtime/nonpersistent.modes");
            createSubcontext("runtime/urlbuilders");
            createSubcontext("runtime/hooks");
            createSubcontext("runtime/event");
            	// The indentation is cosmetic: these are plain children of runtime/hooks, created
            	// after it.
            	createSubcontext("runtime/hooks/event");
            	createSubcontext("runtime/hooks/node");
            	createSubcontext("runtime/hooks/component");
            	createSubcontext("runtime/hooks/document");
            	createSubcontext("runtime/hooks/response");
            	createSubcontext("runtime/hooks/deployment");
            	createSubcontext("runtime/hooks/cache");
            	createSubcontext("runtime/hooks/parameter");
            createSubcontext("runtime/repositories");
            createSubcontext("runtime/connections");
            createSubcontext("runtime/prt.modes");
	    // register hook for prt event listeners
            createSubcontext("runtime/event/request.listeners");
	    // register hook for user modes
            createSubcontext("runtime/hooks/mode");
            createSubcontext("runtime/compiler");
            createSubcontext("runtime/compiler/jsp");
            createSubcontext("runtime/compiler/jsp/clusterinformation");
            // The factory is registered only after the whole tree exists, so contexts handed out
            // through it never lack the standard subcontexts.
            Context jndiSupportContext = (Context)JNDISupport.getInstance().lookup("jndi/factories/context.factories");
            jndiSupportContext.rebind(PortalRegistryFactory.class.getName(), new PortalRegistryFactory());
        }
        catch (NamingException ex)
        {
			Location.getLocation(PRT_LOCATION_REG).errorT(ex.toString());
            // Any naming failure aborts startup as an unchecked exception; subcontexts created
            // before the failure are left in place.
            throw new IllegalStateException("Portal Registry initialization failed: " + ex.getMessage());
        }
    }

    /**
     * This method returns the single instance of the PortalRegistry class with simple
     * form of synchronization.
     * @return A reference to the PortalRegistry instance
     */
    public static Context getInstance()
    {
        if (mm_instance == null)
        {
            synchronized (PortalRegistry.class)
            {
                if (mm_instance == null)
                {
                    // This does not call init; callers that expect the standard subcontexts must
                    // call init themselves.
                    mm_instance = new PortalRegistry(new Hashtable());
                }
            }
        }
        return mm_instance;
    }


    /**
     * This method returns a new instance of the <code>PortalRegistry</code> class
     * initialized with the given environment.
     *
     * @param env the environment of the new context
     * @return a new {@link PortalRegistry} reference
     */
    public Context getPortalRegistryContext(Hashtable env)
        throws NamingException
    {
        // Builds a separate registry with its own environment; it does not share state with the
        // singleton.
        return new PortalRegistry(env);
    }

    /**
     * Retrieves the naming context using the default environment properties.
     * @return the naming context
     * @throws NamingException if an error occurs
     * @see PortalRegistryFactory#getInitialContext(Hashtable)
     */
    public static Context getInitialContext()
        throws NamingException
    {
        // A null environment is replaced by defaults in mergeWithDefaultEnvironment.
        return getInitialContext(null);
    }

    /**
     * Retrieves the naming context using the given environment properties.
     * @param env the initial environment properties
     * @return the naming context
     * @throws NamingException if an error occurs
     * @see PortalRegistryFactory#getInitialContext(Hashtable)
     */
    public static Context getInitialContext(Hashtable env)
        throws NamingException
    {
        env = mergeWithDefaultEnvironment(env);
        return new InitialContext(env);
    }

    /**
     * Writes into the caller's table when one is given, so the caller's Hashtable is changed. A
     * factory the caller already set is kept.
     */
    private static Hashtable mergeWithDefaultEnvironment(Hashtable env)
    {
        if (env == null)
        {
            env = new Hashtable();
        }
        if (env.get(Context.INITIAL_CONTEXT_FACTORY) == null)
        {
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.torberel.portal.prt.registry.PortalRegistryFactory");
        }
        String prefixes = (String)env.get(Context.URL_PKG_PREFIXES);
        // The package prefix goes first so its providers take priority. For "a.b" the result is
        // "com.torberel.jndi.providers:a.b"; a list that already holds the prefix is left
        // unchanged.
        if (prefixes != null && prefixes.indexOf("com.torberel.jndi.providers") == -1)
        {
            env.put(Context.URL_PKG_PREFIXES, "com.torberel.jndi.providers:" + prefixes);
        }
        else if (prefixes == null)
        {
            env.put(Context.URL_PKG_PREFIXES, "com.torberel.jndi.providers");
        }
        return env;
    }

    /**
     * Retrieves the naming context of the Central Configuration Framework.
     * @return the naming context
     * @throws NamingException if an error occurs
     */
    public static Context getCentralConfigurationContext()
        throws NamingException
    {
        Hashtable env = new Hashtable();
        // The class loader is passed through the environment under this class's name as key.
        env.put(PortalRegistry.class.getName(), PortalRegistry.class.getClassLoader());
        try
        {
            // Runs with this code's own privileges, so callers with narrower permissions can still
            // fetch the service user.
            Object serviceUser = AccessController.doPrivileged(new PrivilegedExceptionAction()
            {
                public Object run()
                    throws UMException
                {
                    return UMFactory.getServiceUserFactory().getServiceUser("pcd_service", false);
                }
            });
            // If no service user is found, the lookup runs without a security principal.
            if (serviceUser != null)
            {
                env.put(Context.SECURITY_PRINCIPAL, serviceUser);
            }
            return (Context)getInitialContext(env).lookup("pcd:/com.sap.portal.system/configuration");
        }
        catch (PrivilegedActionException ex)
        {
            // Only the message is kept; the UMException's stack trace is lost.
            throw new PortalRegistryException(ex.getMessage());
        }
    }

	/**
	 * Unbind the portal registry; an empty name shuts the registry down.
	 * @param name
	 */
    public void unbind(Name name)
        throws NamingException
    {
        // An empty name is not an error here: it clears the whole registry and resets the
        // singleton.
        if (name.isEmpty())
        {
            shutdown();
        }
        else
        {
            // Only the first component is checked, so every name under PortalSecurityManager is
            // protected.
            String s = name.get(0);
            if (s == null || s.equals(PORTALSECMAN))
            {
                throw new NamingException("cannot unbind " + name);
            }
            else
            {
                super.unbind(name);
                return;
            }
        }
    }

	/**
	 * Clears the registry and deregisters its context factory.
	 */
    private void shutdown()
    {
        cleanHierarchy();
        // Cached shortcuts point into the tree that was just cleared, so they must be dropped too.
        mm_shortcuts.clear();
        if (mm_environment != null)
        {
            mm_environment.clear();
        }
        mm_environment = null;
        try
        {
            // A failure to deregister the factory is only logged, so shutdown still completes and
            // the singleton is reset.
            Context jndiSupportContext = (Context)JNDISupport.getInstance().lookup("jndi/factories/context.factories");
            jndiSupportContext.unbind(PortalRegistryFactory.class.getName());
        }
        catch (NamingException ex)
        {
			Location.getLocation(PRT_LOCATION_REG).warningT(ex.toString());
        }
        mm_instance = null;
    }

	/**
	 * Rebind portal registry
	 * @param name
	 * @param object
	 */
    public void rebind(Name name, Object object)
        throws NamingException
    {
        // An empty name bypasses the guard and goes straight to the parent.
        if (name.isEmpty())
        {
            super.rebind(name, object);
        }
        else
        {
            String s = name.get(0);
            if (s == null || s.equals(PORTALSECMAN))
            {
                throw new NamingException("cannot rebind " + name);
            }
            else
            {
                super.rebind(name, object);
                return;
            }
        }
    }

	/**
	 *  Bind portal registry; the security manager may only be bound once.
	 * @param name
	 * @param object
	 */
    public void bind(Name name, Object object)
        throws NamingException
    {
        if (name.isEmpty())
        {
            super.bind(name, object);
        }
        else
        {
            String s = name.get(0);
            // Any name other than PortalSecurityManager binds normally. Only that name, or a null
            // first component, reaches the bind-once check below.
            if (s != null && !s.equals(PORTALSECMAN))
            {
                super.bind(name, object);
                return;
            }
            // Binding is allowed only while nothing is bound under this name; a second bind fails.
            if (lookup(name) == null)
            {
                super.bind(name, object);
            }
            else
            {
                throw new NamingException("cannot bind " + name);
            }
        }
    }

	/**
	 * Bind portal registry; the security manager may only be bound once.
	 * @param name
	 * @param object
	 */
    public void bind(String name, Object object)
        throws NamingException
    {
        if (name != null && !name.equals(PORTALSECMAN))
        {
            super.bind(name, object);
            return;
        }
        // A null name also reaches this check.
        if (lookup(name) == null)
        {
            super.bind(name, object);
        }
        else
        {
            throw new NamingException("cannot bind " + name);
        }
    }

	/**
	 * Unbind portal registry
	 * @param name
	 */
    public void unbind(String name)
        throws NamingException
    {
        // The shortcut is evicted before the guard, so even a refused unbind drops its cache
        // entry.
        mm_shortcuts.remove(name);
        if (name == null || name.equals(PORTALSECMAN))
        {
            throw new NamingException("cannot unbind " + name);
        }
        else
        {
            super.unbind(name);
            return;
        }
    }

	/**
	 * Rebind portal registry
	 * @param name
	 * @param object
	 */
    public void rebind(String name, Object object)
        throws NamingException
    {
        if (name == null || name.equals(PORTALSECMAN))
        {
            throw new NamingException("cannot rebind " + name);
        }
        else
        {
            super.rebind(name, object);
            return;
        }
    }

    /**
     * Cache from shortcut name to context. Entries go stale on rebind; they are cleared only by
     * unbind(String) and shutdown.
     */
    private Hashtable mm_shortcuts = new Hashtable();

	/**
	 * Retrieves a cached shortcut from the registry for quick access to
	 * different places of the registry especially from inside JSP.
	 *
	 * @param shortcutName the name of the shortcut
	 * @return the context found under the shortcut name, or null if
	 *         the lookup fails
	 */
    public MemoryHierarchicalContext getShortcut(String shortcutName)
    
    {
        Object o = mm_shortcuts.get(shortcutName);
        if (o == null)
        {
            try
            {
                o = lookup(shortcutName);
                if (!(o instanceof MemoryHierarchicalContext))
                {
                    // A non-context target throws unchecked here instead of returning null, and is
                    // never cached.
                    throw new UnsupportedOperationException();
                }
                mm_shortcuts.put(shortcutName, o);
            }
            catch (NamingException en)
            {
                // A missing path is not cached, so it is looked up again on every call.
                return null;
            }
        }
        return (MemoryHierarchicalContext)o;
    }

	/**
	 * Retrieves an object from the registry for quick access
	 * especially from inside JSP.
	 *
	 * @param shortcutName
	 *            the name of the shortcut
	 * @param pathName the name of the object to be looked up in the
	 *            context of the shortcut.
	 * @return the stored object if possible
	 */
    public Object getObject(String shortcutName, String pathName)
    {
        MemoryHierarchicalContext shortcut = getShortcut(shortcutName);
        if (shortcut == null)
        {
            return null;
        }
        return getChildObject(shortcut, pathName);

    }

	/**
	 *
	 * Retrieves a String array with the names of the objects under a registry shortcut.
	 * 
	 * @param shortcutName the name of the shortcut
	 * @return the child names, or an empty array if the shortcut is not found
	 */
    public String[] getChildNames(String shortcutName)
    {
        MemoryHierarchicalContext shortcut = getShortcut(shortcutName);
        if (shortcut == null)
        {
            return new String[0];
        }
        return getChildNames(shortcut);

    }
}
