/*
 * Stand-in for the application server's naming service (its initial context factory), which no
 * registry serves. One naming space per process, held in memory: plain names (a/b/c taken as
 * one name) are bound, looked up and unbound; a bound LinkRef is followed on lookup. Names with a
 * URL scheme (pcd:...) never reach it, as InitialContext hands them to the scheme's URL context.
 */
package com.sap.engine.services.jndi;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.LinkRef;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.Binding;
import javax.naming.spi.InitialContextFactory;

public class InitialContextFactoryImpl implements InitialContextFactory {

    private static final Map<String, Object> BINDINGS = new ConcurrentHashMap<String, Object>();

    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        return new NamingContext(environment == null ? new Hashtable<Object, Object>() : new Hashtable<Object, Object>(environment));
    }

    static class NamingContext implements Context {

        private final Hashtable<Object, Object> environment;

        NamingContext(Hashtable<Object, Object> environment) {
            this.environment = environment;
        }

        public Object lookup(String name) throws NamingException {
            Object value = lookupLink(name);
            if (value instanceof LinkRef) {
                return new InitialContext(environment).lookup(((LinkRef) value).getLinkName());
            }
            return value;
        }

        public Object lookupLink(String name) throws NamingException {
            if (name.length() == 0) {
                return new NamingContext(environment);
            }
            Object value = BINDINGS.get(name);
            if (value == null) {
                throw new NameNotFoundException(name);
            }
            return value;
        }

        public void bind(String name, Object obj) throws NamingException {
            // Binding null throws NullPointerException, as ConcurrentHashMap takes no null values,
            // while JNDI lets a name be bound to null.
            if (BINDINGS.putIfAbsent(name, obj) != null) {
                throw new NameAlreadyBoundException(name);
            }
        }

        public void rebind(String name, Object obj) throws NamingException {
            // Rebinding a name to null throws NullPointerException for the same reason.
            BINDINGS.put(name, obj);
        }

        public void unbind(String name) throws NamingException {
            BINDINGS.remove(name);
        }

        public void rename(String oldName, String newName) throws NamingException {
            bind(newName, lookupLink(oldName));
            unbind(oldName);
        }

        public Object lookup(Name name) throws NamingException {
            return lookup(name.toString());
        }

        public Object lookupLink(Name name) throws NamingException {
            return lookupLink(name.toString());
        }

        public void bind(Name name, Object obj) throws NamingException {
            bind(name.toString(), obj);
        }

        public void rebind(Name name, Object obj) throws NamingException {
            rebind(name.toString(), obj);
        }

        public void unbind(Name name) throws NamingException {
            unbind(name.toString());
        }

        public void rename(Name oldName, Name newName) throws NamingException {
            rename(oldName.toString(), newName.toString());
        }

        /**
         * Listing is refused in both forms, unlike a full JNDI provider, which enumerates the
         * names bound in a context.
         */
        public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
            throw new OperationNotSupportedException("list");
        }

        public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
            throw new OperationNotSupportedException("list");
        }

        public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
            throw new OperationNotSupportedException("listBindings");
        }

        public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
            throw new OperationNotSupportedException("listBindings");
        }

        /**
         * Subcontexts can be neither created nor destroyed here, where a full JNDI provider
         * supports both; a name with slashes is bound as one key instead.
         */
        public void destroySubcontext(Name name) throws NamingException {
            throw new OperationNotSupportedException("destroySubcontext");
        }

        public void destroySubcontext(String name) throws NamingException {
            throw new OperationNotSupportedException("destroySubcontext");
        }

        public Context createSubcontext(Name name) throws NamingException {
            throw new OperationNotSupportedException("createSubcontext");
        }

        public Context createSubcontext(String name) throws NamingException {
            throw new OperationNotSupportedException("createSubcontext");
        }

        public NameParser getNameParser(Name name) throws NamingException {
            return getNameParser(name.toString());
        }

        public NameParser getNameParser(String name) throws NamingException {
            return new NameParser() {
                public Name parse(String n) throws NamingException {
                    return new CompositeName(n);
                }
            };
        }

        public Name composeName(Name name, Name prefix) throws NamingException {
            return ((Name) prefix.clone()).addAll(name);
        }

        public String composeName(String name, String prefix) throws NamingException {
            return prefix.length() == 0 ? name : prefix + "/" + name;
        }

        public Object addToEnvironment(String propName, Object propVal) throws NamingException {
            return environment.put(propName, propVal);
        }

        public Object removeFromEnvironment(String propName) throws NamingException {
            return environment.remove(propName);
        }

        public Hashtable<?, ?> getEnvironment() throws NamingException {
            return (Hashtable<?, ?>) environment.clone();
        }

        public void close() throws NamingException {
        }

        public String getNameInNamespace() throws NamingException {
            return "";
        }
    }
}
