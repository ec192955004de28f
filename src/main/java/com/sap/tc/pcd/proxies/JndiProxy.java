/*
 * Resolves JNDI objects and bind states for PCD bindings by walking the colon-separated factory
 * class names in the environment, and hands out initial contexts, continuation contexts and
 * directory-operation wrappers. getObjectInstance and getStateToBind try each factory name first
 * through the engine ResolverManager, then by loading the class with the thread's context class
 * loader, and the first non-null result wins. If no factory produces anything, getObjectInstance
 * returns null, while getStateToBind binds the object and attributes unchanged. One shared
 * instance is kept in a static field.
 */
package com.sap.tc.pcd.proxies;

import com.sap.engine.system.naming.provider.ResolverManager;
import com.torberel.portal.pcd.gl.IJndiProxy;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.admin.Pcd;

import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.CannotProceedException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.spi.DirObjectFactory;
import javax.naming.spi.DirStateFactory;
import javax.naming.spi.DirectoryManager;
import javax.naming.spi.ObjectFactory;
import javax.naming.spi.StateFactory;

public class JndiProxy implements IJndiProxy {

    /**
     * Created eagerly at class initialization, so getInstance normally returns this same object.
     */
    private static JndiProxy INSTANCE = new JndiProxy();

    public static JndiProxy getInstance() {
        // Recreates the instance only if the static field has been set back to null.
        if (INSTANCE == null) {
            INSTANCE = new JndiProxy();
        }
        return INSTANCE;
    }

    /**
     * Returns null when the OBJECT_FACTORIES entry is absent or no named factory yields an object.
     * A null environment throws here, and the outer catch turns that into a NamingException.
     */
    public Object getObjectInstance(Object pcdBinding, Name lookupName, Context nameCtx, Hashtable environment, Attributes attrs) throws NamingException {
        try {
            // A non-String value throws ClassCastException, and the outer catch reports it as a
            // NamingException.
            String factoryList = (String) environment.get(javax.naming.Context.OBJECT_FACTORIES);

            if (factoryList == null) {
                return null;
            }

            // Example: "a.F1:b.F2" yields a.F1 and then b.F2, tried in that order; empty segments
            // such as "::" produce no tokens.
            StringTokenizer tokenizer = new StringTokenizer(factoryList, ":");
            Object result = null;

            while (tokenizer.hasMoreTokens()) {
                String nextToken = tokenizer.nextToken();
                try {
                    ObjectFactory objectFactory = ResolverManager.getInstance().findObjectFactory(nextToken);
                    if (objectFactory != null) {
                        // Only a DirObjectFactory receives the attributes; a plain ObjectFactory
                        // gets the four-argument call and never sees attrs.
                        if (objectFactory instanceof javax.naming.spi.DirObjectFactory) {
                            result = ((javax.naming.spi.DirObjectFactory) objectFactory).getObjectInstance(pcdBinding, lookupName, nameCtx, environment, attrs);
                        } else {
                            result = objectFactory.getObjectInstance(pcdBinding, lookupName, nameCtx, environment);
                        }
                        // A null result means this factory declined, so the loop moves on to the
                        // next name.
                        if (result != null) {
                            return result;
                        }
                    } else // factory == null
                    {
                        // fall back to loading the factory with the context class loader
                        Pcd.getInstance().getTrace().severe(
                            Pcd.getInstance().getTrace().getLocation("Gl.Admin"),
                            "No result when trying to call ObjectFactory through the Engine ResolverManager for "
                            + lookupName.toString() + " with object factory " + nextToken);

                        try {
                            Class factoryClass = Class.forName(nextToken, true, Thread.currentThread().getContextClassLoader());
                            // The cast requires a DirObjectFactory, so a class implementing only
                            // ObjectFactory fails here. The catch below logs that failure and the
                            // loop tries the next name.
                            DirObjectFactory loadedFactory = (DirObjectFactory) factoryClass.newInstance();
                            if (loadedFactory != null) {
                                result = loadedFactory.getObjectInstance(pcdBinding, lookupName, nameCtx, environment, attrs);
                                if (result != null) {
                                    return result;
                                }
                            }
                        } catch (Exception ex) {
                            Pcd.getInstance().getTrace().severe(
                                Pcd.getInstance().getTrace().getLocation("Gl.Admin"),
                                "Exception when trying to call ObjectFactory with the context class loader for "
                                + lookupName.toString() + " with object factory " + nextToken + " and classloader " + Thread.currentThread().getContextClassLoader().toString(), ex);
                        }
                    }
                } catch (ClassCastException cce) {
                    // A ClassCastException from the engine path is logged, and the loop continues
                    // with the next factory name instead of failing the lookup.
                    Pcd.getInstance().getTrace().severe(
                        Pcd.getInstance().getTrace().getLocation("Gl.Admin"),
                        "Exception when trying to call ObjectFactory through the Engine ResolverManager for "
                        + lookupName.toString()
                        + " with object factory " + nextToken, cce);
                }

            } //endwhile
            // Reached when every name was tried without a non-null result.
            return null;
        } catch (Exception ex) {
            // Any other exception stops the loop at once. It is logged and rethrown as a
            // NamingException with the original as root cause, so callers only ever see
            // NamingException.
            Pcd.getInstance().getTrace().severe(Pcd.getInstance().getTrace().getLocation("Gl.Admin"), "Exception when calling ObjectFactory for " + lookupName.toString(), ex);
            NamingException newEx = new NamingException(ex.getMessage());
            newEx.setRootCause(ex);
            throw newEx;
        }
    }

    /**
     * Handles STATE_FACTORIES in the same way, but each name gets both attempts in turn, engine
     * first and class loader second, and break ends the search at the first non-null Result.
     */
    public DirStateFactory.Result getStateToBind(Object pcdBinding, Name name, Context nameCtx, Hashtable environment, Attributes attrs) throws NamingException {
        String factoryList = (String) environment.get(javax.naming.Context.STATE_FACTORIES);

        if (factoryList == null) {
            return null;
        }

        StringTokenizer tokenizer = new StringTokenizer(factoryList, ":");
        DirStateFactory.Result result = null;

        while (tokenizer.hasMoreTokens()) {
            String nextToken = tokenizer.nextToken();
            // try engine approach first
            try {
                StateFactory statefactory = ResolverManager.getInstance().findStateFactory(nextToken);
                if (statefactory != null) {
                    // If the engine returns a factory that is only a StateFactory, this cast fails
                    // and the continue below skips the class-loader attempt for that name.
                    result = ((DirStateFactory) statefactory).getStateToBind(pcdBinding, name, nameCtx, environment, attrs);
                    if (result != null) {
                        break;
                    }
                }
            } catch (ClassCastException cce) {
                continue;
            }
            // Next try JNDI ref implementation
            try {
                // Reached when the engine found no factory or its factory returned null; the same
                // name is then instantiated directly, and any failure is only logged.
                Class factoryClass = Class.forName(nextToken, true, Thread.currentThread().getContextClassLoader());
                DirStateFactory loadedFactory = (DirStateFactory) factoryClass.newInstance();
                if (loadedFactory != null) {
                    result = loadedFactory.getStateToBind(pcdBinding, name, nameCtx, environment, attrs);
                    if (result != null) {
                        break;
                    }
                }
            } catch (Exception e) {
                Pcd.getInstance().getTrace().severe(
                    Pcd.getInstance().getTrace().getLocation("Gl.Admin"),
                    "Exception when calling StateFactory for object " + name.toString(), e);
            }
        }

        // With no factory result the binding and attributes are stored as given, so this method
        // returns null only when STATE_FACTORIES is absent.
        if (result == null) {
            result = new DirStateFactory.Result(pcdBinding, attrs);
        }

        return result;
    }

    /**
     * Each call builds a fresh InitialDirContext from the given environment.
     */
    public DirContext getInitialContext(Hashtable environment) throws NamingException {
        return new InitialDirContext(environment);
    }

    /**
     * Delegates to the standard JNDI DirectoryManager to continue a resolution that crosses naming
     * systems.
     */
    public Context getContinuationContext(CannotProceedException cpe) throws NamingException {
        return DirectoryManager.getContinuationContext(cpe);
    }

    /**
     * Each call returns a new wrapper holding its own context, parent and name.
     */
    public Object getDirOperationsWrapper(IPcdContext context, IPcdContext parent, Name lookupName) {
        return new PcdDirOperationsWrapper(context, parent, lookupName);
    }
}
