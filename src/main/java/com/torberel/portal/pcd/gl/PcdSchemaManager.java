package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.annotation.PcdObjectClass;
import com.torberel.portal.pcd.gl.annotation.PcdObjectClassMethod;
import com.torberel.portal.pcd.gl.notif.IObserver;
import com.torberel.portal.pcd.gl.notif.ObservableEvent;
import com.torberel.portal.pcd.gl.util.MultipleKeyTable;
import com.torberel.portal.pcd.pl.PcdName;

import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;
import javax.naming.spi.InitialContextFactory;

/**
 * Singleton that resolves object classes, factories and interfaces from the schema root context,
 * caching entries in a multi key table.
 */
public class PcdSchemaManager implements IObserver {
	
	//internal error messages
	public static String ERROR_MESSAGE_JAVAINTERFACE = "Java interface has not been specified for this object class.";
	// constants
	public static String SCHEMA_ROOT_CONTEXT = "com.torberel.portal.SchemaRoot";
	private PcdProxyContext schemaRootContext;
	// cache for several entries of schema definitions
	private MultipleKeyTable schemaCache = new MultipleKeyTable();
	// singleton instance for internal class
	private static PcdSchemaManager INSTANCE = new PcdSchemaManager();
	private boolean initializationSuccessful = false;
	private boolean isInitializing = false;

	/**
	 * Recreates the instance after shutdown has cleared it; the check is not synchronized.
	 */
	public static PcdSchemaManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new PcdSchemaManager();
		}
		return INSTANCE;
	}

	/**
	 * constructor, making use as singleton imperative
	 */
	private PcdSchemaManager() {
	}

	/**
	 * check if the initialization was successful
	 */
	private void checkInitialization() throws IllegalStateException {
		// Both flags are read from INSTANCE, not this object, so all calls before init throw
		// IllegalStateException.
		if (!INSTANCE.initializationSuccessful && !INSTANCE.isInitializing) {
			throw new IllegalStateException("Schema manager has not been initialized correctly");
		}
	}

	/**
	 *  Initialize the schema manager, including the creation of the schema root context
	 */
	public synchronized void init() throws NamingException {
		InitialContextFactory contextFactory = new PcdInitialSchemaContextFactory();
		Hashtable env = new Hashtable();
		env.put(Context.OBJECT_FACTORIES, "__IPcdContext__");
		env.put(Context.STATE_FACTORIES, "__IPcdContext__");
		IPcdContext schemaMainRootContext = (IPcdContext) contextFactory.getInitialContext(env);
		// create (or get) the schema root context under which the schema definitions
		// are located
		try {
			// The root is looked up first and only created when the lookup fails.
			schemaRootContext = (PcdProxyContext) schemaMainRootContext.lookup(SCHEMA_ROOT_CONTEXT);
		} catch (NamingException ex) {
			schemaRootContext = (PcdProxyContext) schemaMainRootContext.createSubcontext(SCHEMA_ROOT_CONTEXT);
		}
		isInitializing = false;
		initializationSuccessful = true;
	}

	/**
	 * Retrieve the object class for a given java object
	 */
	public String getObjectClass(Object javaObject) throws NamingException {
		checkInitialization();
		String objectClass = null;
		Class<? extends Object> cls = javaObject.getClass();
		try {
			// Resolution order: direct class mapping, then the PcdObjectClass annotation, then the
			// first method marked PcdObjectClassMethod, then the implemented interfaces.
			objectClass = getSchemaContextNameByClass(cls.getName());
		} catch (NamingException ex) {
			// java object is not directly mapped to a glObject, so look for the
			// annotation
			// to determine the objectclass
			if (cls.isAnnotationPresent(PcdObjectClass.class)) {
				return getSchemaEntryByObjectClass(cls.getAnnotation(PcdObjectClass.class).value()).getObjectClass();
			} else {
				for (Method m : cls.getMethods()) {
					if (m.isAnnotationPresent(PcdObjectClassMethod.class)) {
						try {
							// The marked method is called with no arguments and must return the
							// object class name as a String.
							return getSchemaEntryByObjectClass((String) m.invoke(javaObject, (Object[]) null))
									.getObjectClass();
						} catch (Exception e) {
							NamingException ne = new NamingException();
							ne.setRootCause(e);
							throw ne;
						}
					}
				}
			}
			// java object is not directly mapped to a glObject,
			// so try the interfaces it implements
			Class[] classes = cls.getInterfaces();
			// Only interfaces declared directly on the class are tried, not those of superclasses;
			// the first one with a schema entry wins.
			for (int i = 0; objectClass == null && i < classes.length; i++) {
				try {
					objectClass = getSchemaContextNameByInterface(classes[i].getName());
				} catch (NamingException nex) {
					// ignore
				}
			}
		}
		if (objectClass == null) {
			throw new NamingException("No schema definition found for " + cls.getName());
		}
		return objectClass;
	}

	/**
	 * Retrieve the state factory for a specific glObject
	 */
	public String getStateFactory(String objectClass) throws NamingException {
		checkInitialization();
		String stateFactory = null;
		PcdSchemaEntry schemaEntry = null;
		schemaEntry = getSchemaEntryByObjectClass(objectClass);
		if (schemaEntry != null) {
			stateFactory = schemaEntry.getStateFactory();
		}
		// Follows InheritsFrom recursively while the value is null; a null parent class ends the
		// chain with null.
		if (stateFactory == null && (schemaEntry != null)) {
			String inheritsFrom = schemaEntry.getInheritance();
			stateFactory = getStateFactory(inheritsFrom);
		}
		return stateFactory;
	}

	/**
	 * Retrieve the object factory for a specific object class
	 */
	public String getObjectFactory(String objectClass) throws NamingException {
		checkInitialization();
		String objectFactory = null;
		PcdSchemaEntry schemaEntry = null;
		schemaEntry = getSchemaEntryByObjectClass(objectClass);
		if (schemaEntry != null) {
			objectFactory = schemaEntry.getObjectFactory();
		}
		if (objectFactory == null && (schemaEntry != null)) {
			String inheritsFrom = schemaEntry.getInheritance();
			objectFactory = getObjectFactory(inheritsFrom);
		}
		return objectFactory;
	}

	/**
	 * Retrieve the javaclass for a filter of an objectclass
	 */
	public String getFilterFactory(String filterClass) throws NamingException {
		checkInitialization();
		String filterFactory = null;
		PcdSchemaEntry schemaEntry = null;
		// filters are no hierarchical objects and therefore they do not inherit
		// classes
		schemaEntry = getSchemaEntryByObjectClass(filterClass);
		if (schemaEntry != null) {
			filterFactory = schemaEntry.getFilterFactory();
		}
		return filterFactory;
	}

	/**
	 * Retrieve the java interface for a specific objectclass name
	 */
	public String getJavaInterface(String objectClass) throws NamingException {
		String javaInterface = null;
		if (objectClass != null) {
			// A null object class skips the initialization check and returns null.
			checkInitialization();
			PcdSchemaEntry schemaEntry = null;
			schemaEntry = getSchemaEntryByObjectClass(objectClass);
			if (schemaEntry != null) {
				javaInterface = schemaEntry.getJavaInterface();
				if (javaInterface == null) {
					String inheritsFrom = schemaEntry.getInheritance();
					javaInterface = getJavaInterface(inheritsFrom);
				}
			}
		}
		return javaInterface;
	}

	/**
	 * Return the schema context to enable access from the SchemaBrowser objects
	 */
	public IPcdContext getSchema() throws NamingException {
		checkInitialization();
		// Looking up the empty name returns the root context itself.
		return (IPcdContext) schemaRootContext.lookup("");
	}

	/**
	 * Fetch attributes for a specific objectClass name
	 */
	public Attributes getSchemaAttributes(String objectClass) throws NamingException {
		Attributes schemaAttributes = null;
		if (objectClass != null) {
			checkInitialization();
			PcdSchemaEntry schemaEntry = null;
			schemaEntry = getSchemaEntryByObjectClass(objectClass);
			if (schemaEntry != null) {
				schemaAttributes = schemaEntry.getSchemaAttributes();
			}
		}
		return schemaAttributes;
	}

	/**
	 * Returns the java interface which corresponds to a specified object factory
	 */
	public String getJavaInterfaceByObjectFactory(String objectFactory) throws NamingException {
		String javaInterface = null;
		if (objectFactory != null) {
			checkInitialization();
			PcdSchemaEntry schemaEntry = null;
			schemaEntry = getSchemaEntryByAttribute("com.sap.portal.pcd.gl.ObjectFactory", objectFactory);
			if (schemaEntry != null) {
				javaInterface = schemaEntry.getJavaInterface();
			}
		}
		return javaInterface;
	}

	/**
	 * Returns the object class which corresponds to a specified java class
	 */
	private String getSchemaContextNameByClass(String javaClass) throws NamingException {
		String objectClass = null;
		if (javaClass != null) {
			checkInitialization();
			PcdSchemaEntry schemaEntry = null;
			schemaEntry = getSchemaEntryByAttribute("com.sap.portal.pcd.gl.JavaClass", javaClass);
			if (schemaEntry == null) {
				throw new NamingException("No object class found for java class " + javaClass);
			}
			objectClass = schemaEntry.getObjectClass();
		}
		return objectClass;
	}

	/**
	 * Returns the object class which corresponds to a specified java interface
	 */
	private String getSchemaContextNameByInterface(String javaInterface) throws NamingException {
		String objectClass = null;
		if (javaInterface != null) {
			checkInitialization();
			PcdSchemaEntry schemaEntry = null;
			schemaEntry = getSchemaEntryByAttribute("com.sap.portal.pcd.gl.JavaInterface", javaInterface);
			if (schemaEntry != null) {
				objectClass = schemaEntry.getObjectClass();
			}
		}
		return objectClass;
	}

	/**
	 * needed for IObserver: cache values are populated to widen the update call
	 */
	public void observe(ObservableEvent event) {
		if (event.equals(ObservableEvent.UPDATE)) {
			try {
				synchronized (this) {
					// On update every child of the schema root is read again and put into the
					// cache.
					NamingEnumeration bindingEnum = schemaRootContext.listBindings("");
					while (bindingEnum.hasMore()) {
						Binding nextChild = (Binding) bindingEnum.next();
						PcdSchemaEntry schemaEntry =
							new PcdSchemaEntry(
								nextChild.getName(),
								(PcdProxyContext) nextChild.getObject());
						schemaCache.put(schemaEntry);
					}
				}
			} catch (NamingException ex) {
			}
		}
	}

	/**
	 * get a schema entry from the cache, if cache does not contain an entry,
	 * try to fill the cache. The cache is filled as soon as the first
	 * schema entry is needed and at each time the observer for the schema
	 * root is triggered (e. g. due to subtree modifications in the
	 * SchemaRoot context)
	 */
	protected PcdSchemaEntry getSchemaEntryByObjectClass(String objectClass) throws NamingException {
		PcdSchemaEntry schemaEntry = null;
		if (objectClass != null) {
			// Cache first; a miss looks the class up below the schema root and adds the new entry.
			schemaEntry = (PcdSchemaEntry) schemaCache.get("com.sap.portal.pcd.gl.ObjectClass", objectClass);
			// if it is not contained in cache, create it and add it to cache
			if (schemaEntry == null) {
				PcdProxyContext context =
					(PcdProxyContext) schemaRootContext.lookup(new PcdName(objectClass));
				schemaEntry = new PcdSchemaEntry(objectClass, context);
				schemaCache.put(schemaEntry);				
			}
		}
		return schemaEntry;
	}

	/**
	 * returns the schema entry defined by the attribute name and the attribute value
	 */
	private PcdSchemaEntry getSchemaEntryByAttribute(String attributeName, String attributeValue) throws NamingException {
		PcdSchemaEntry schemaEntry = (PcdSchemaEntry) schemaCache.get(attributeName, attributeValue);
		if (schemaEntry == null) {
			String objectClass = null;
			PcdProxyContext context = null;
			IPcdAttributes matchingAttributes = PcdObjectFactory.getInstance().createPcdAttributes();
			matchingAttributes.put(attributeName, attributeValue);
			// Only the first search hit is used; if several schema entries match, the rest are
			// ignored.
			NamingEnumeration ne = schemaRootContext.search("", matchingAttributes);
			if (ne.hasMore()) {
				SearchResult sr = (SearchResult) ne.next();
				// Relative names make the result name usable both for lookup and as the object
				// class.
				sr.setRelative(true);
				context = (PcdProxyContext) schemaRootContext.lookup(sr.getName());
				objectClass = sr.getName();
			}
			// catch situation where no matching schema definition was found
			if (objectClass == null) {
				// A value with no matching schema entry is reported as a NamingException, never as
				// null.
				throw new NamingException(
					"Schema manager: inconsistent schema definition for "
						+ attributeName
						+ " = "
						+ attributeValue);
			}
			schemaEntry = new PcdSchemaEntry(objectClass, context);
			// and add it to cache
			schemaCache.put(schemaEntry);
		}
		return schemaEntry;
	}
	
	/**
	 * compute the object factory (component name) for the converter
	 * which handles this aspect contract
	 */
	public String getObjectFactoryByHandledAspect(String aspectContract) throws NamingException {
		PcdSchemaEntry schemaEntry = null;
		if (aspectContract != null) {
			checkInitialization();
			schemaEntry = getSchemaEntryByAttribute("com.sap.portal.pcd.gl.HandledAspects", aspectContract);
			if (schemaEntry != null) {
				return schemaEntry.getObjectFactory();
			}
		}
		return null;
	}

	/**
	 * shutdown this object and also update the singleton
	 */
	public void shutdown() {
		// Later calls on this object fail on the null cache; getInstance builds a new,
		// uninitialized instance.
		schemaCache = null;
		INSTANCE = null;
	}
	
	/**
	 * allowing the GlContext to check whether an objectclass is able to handle contracts of
	 * a specific type
	 */
	public boolean semanticImplementationAvailable(String semanticAspect, String objectClass) {
		try {
			Attributes schemaAttributes = this.getSchemaAttributes(objectClass);
			Attribute implementedAspects = schemaAttributes.get("com.sap.portal.pcd.gl.ImplementedAspects");
			if (implementedAspects == null) {
				return false;
			}
			// A missing schema definition gives false rather than an exception.
			return implementedAspects.contains(semanticAspect);
		} catch (NamingException ex) {
			// cannot find schema definition: no semantic implementation available
			return false;
		}
	}
}
