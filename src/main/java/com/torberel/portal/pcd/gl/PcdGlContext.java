/*
 * Turns stored portal directory objects into the objects callers ask for, and turns bound objects
 * back into storable state, on top of the proxy context it extends. Lookups fetch the raw object
 * through the superclass, then getSemanticObject picks a JNDI object factory. The factory comes
 * from the requested aspect, a requested interface, factories registered by the application, or
 * the schema's entry for the object class. Binds go the other way through a state factory chosen
 * in getStateToBind. List and search results are wrapped in GlObjectSearchResultEnumeration
 * together with the parent context. Both directions share the environment table and temporarily
 * place factory names under the standard OBJECT_FACTORIES and STATE_FACTORIES keys.
 */
package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.spi.DeltaLinkDescriptor;
import com.torberel.portal.pcd.gl.util.StringUtils;
import com.torberel.portal.pcd.gl.xfs.XfsEnumeration;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.trace.ILocation;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.LinkRef;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.spi.DirStateFactory;

/**
 * The constructor is protected; getNewContextInstance creates further instances through
 * PcdGlObjectFactory, so child contexts also convert their lookups.
 */
public class PcdGlContext extends PcdProxyContext {

	/**
	 * When this key is in the environment, readOnlyAspectRequested answers true, unless the
	 * application-object-factories key is also present, because that key is checked first.
	 */
	private static final String FORCE_READ_ONLY_ATTRIBUTE = "com.sap.portal.pcd.reserved.ForceReadOnlyAttribute";
	
	/**
	 * Both fields are inherited; the table is stored as given, so the methods below read and write
	 * the caller's environment.
	 */
	protected PcdGlContext(PcdPersContext personalizationContext, Hashtable env) {
		persObject = personalizationContext;
		environment = env;
	}

	@Override
	protected Object getNewContextInstance(PcdPersContext personalizationContext, Hashtable env) {
		return PcdGlObjectFactory.getInstance().getNewGlContext(personalizationContext, env);
	}

	@Override
	public Object lookup(Name name, TransactionHandle transactionHandle) throws NamingException {
		// The superclass returns the raw persistence object; the second step decides what the
		// caller actually receives.
		Object object = super.lookup(name, transactionHandle);
		return getSemanticObject(object, name, transactionHandle);
	}

	@Override
	public Object lookupLink(Name name, TransactionHandle transactionHandle) throws NamingException {
		Object persistenceObject = super.lookupLink(name, transactionHandle);						
		// Links and delta links come back as the links themselves, unless the
		// ApplyAspectsToContext key asks for aspects to be applied to them as well.
		if (!getEnvironmentUncloned().containsKey("com.sap.portal.jndi.ApplyAspectsToContext") &&
		   (persistenceObject instanceof LinkRef || persistenceObject instanceof IDeltaLink)) {
			return persistenceObject;
		}
		return getSemanticObject(persistenceObject, name, transactionHandle);
	}

	public NamingEnumeration listBindings(Name name) throws NamingException {

		// The raw enumeration is fetched first, then the parent is looked up with the flag true so
		// the wrapper has a context to resolve each entry against.
		Enumeration listEnum = listBindingsInt(name);
		Context parentCtx = (Context) genericObjectLookup(name, true);
		
		// Only these two enumeration kinds get wrapped; anything else must already be a
		// NamingEnumeration, or the cast below fails.
		if(listEnum instanceof XfsEnumeration || listEnum instanceof PcdFilterSearchResultEnumeration){
			return new GlObjectSearchResultEnumeration(listEnum,(PcdProxyContext)parentCtx,true,GlObjectSearchResultEnumeration.ENUMERATION_TYPE_LIST_BINDINGS);
		}
		
		try {
			return (NamingEnumeration) listEnum;
		}
		catch (ClassCastException e) {
			NamingException ne = new OperationNotSupportedException("listBindings() not supported.");
			ne.setRootCause(e);
			throw ne;
		}

	}

	public NamingEnumeration listBindings(Name name, int fromIndex, int numberOfElements) throws NamingException {
		boolean backward = false;
		// The sign of numberOfElements selects direction: fromIndex 10 with -5 reads backward from
		// 10, while the wrapper still receives the -5 unchanged.
		if (numberOfElements < 0) {
			backward = true;
		}
		Enumeration namingEnum = listInt(name, fromIndex, backward);
		// The parent must be a PcdProxyContext, or the cast throws ClassCastException.
		PcdProxyContext parentCtx = (PcdProxyContext) genericObjectLookup(name, true);
		return new GlObjectSearchResultEnumeration(namingEnum,
												   parentCtx,
												   fromIndex,
												   numberOfElements,
												   true,
												   GlObjectSearchResultEnumeration.ENUMERATION_TYPE_LIST_BINDINGS);

	}

	public NamingEnumeration list(Name name) throws NamingException {
		Enumeration listEnum = listInt(name);
		// As in listBindings(Name): wrap the two known enumeration kinds and cast anything else.
		Context parentCtx = (Context) genericObjectLookup(name, true);
		
		if(listEnum instanceof XfsEnumeration || listEnum instanceof PcdFilterSearchResultEnumeration){
			return new GlObjectSearchResultEnumeration(listEnum, (PcdProxyContext)parentCtx, GlObjectSearchResultEnumeration.ENUMERATION_TYPE_LIST);
		}
		
		try {
			return (NamingEnumeration) listEnum;
		}
		catch (ClassCastException e) {
			NamingException ne = new OperationNotSupportedException("listBindings() not supported.");
			ne.setRootCause(e);
			throw ne;
		}					
	}

	public NamingEnumeration list(Name name, int fromIndex, int numberOfElements) throws NamingException {
		boolean backward = false;
		if (numberOfElements < 0) {
			backward = true;
		}
		Enumeration namingEnum = listInt(name, fromIndex, backward);
		// Looked up as IPcdContext but then cast to PcdProxyContext, so a parent that is not a
		// proxy context fails at the second cast.
		IPcdContext parentCtx = (IPcdContext) genericObjectLookup(name, true);
		return new GlObjectSearchResultEnumeration(namingEnum, (PcdProxyContext)parentCtx, fromIndex, numberOfElements,
												   GlObjectSearchResultEnumeration.ENUMERATION_TYPE_LIST);

	}

	public NamingEnumeration search(Name name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException {
		Enumeration searchResult = searchInt(name, matchingAttributes, attributesToReturn);
		PcdProxyContext parentCtx = (PcdProxyContext) genericObjectLookup(name, true);
		// SearchControls is built only to carry attributesToReturn, so this overload uses the same
		// wrapper constructor as the overloads that take controls.
		SearchControls cons = new SearchControls();
		cons.setReturningAttributes(attributesToReturn);
		return new GlObjectSearchResultEnumeration(searchResult, parentCtx, cons,
												   GlObjectSearchResultEnumeration.ENUMERATION_TYPE_SEARCH);
	}

	public NamingEnumeration search(Name name, Attributes matchingAttributes) throws NamingException {
		// No controls exist here, so the wrapper is built without them.
		Enumeration searchResult = searchInt(name, matchingAttributes);
		PcdProxyContext parentCtx = (PcdProxyContext) genericObjectLookup(name, true);
		return new GlObjectSearchResultEnumeration(searchResult, parentCtx,
												   GlObjectSearchResultEnumeration.ENUMERATION_TYPE_SEARCH);
	}

	public NamingEnumeration search(Name name, Attributes matchingAttributes, SearchControls cons) throws NamingException {
		// The caller's controls are handed straight to the wrapper.
		Enumeration searchResult = searchInt(name, matchingAttributes, cons);
		PcdProxyContext parentCtx = (PcdProxyContext) genericObjectLookup(name, true);
		return new GlObjectSearchResultEnumeration(searchResult, parentCtx, cons,
												   GlObjectSearchResultEnumeration.ENUMERATION_TYPE_SEARCH);

	}

	public NamingEnumeration search(Name name, String filter, SearchControls cons) throws NamingException {
		// String-filter search: same wrapping as the other overloads.
		Enumeration searchResult = searchInt(name, filter, cons);
		PcdProxyContext parentCtx = (PcdProxyContext) genericObjectLookup(name, true);
		return new GlObjectSearchResultEnumeration(searchResult, parentCtx, cons,
												   GlObjectSearchResultEnumeration.ENUMERATION_TYPE_SEARCH);
	}

	public NamingEnumeration search(Name name, String filterExpr, Object[] filterArgs, SearchControls cons)
		   throws NamingException {
		// The filter arguments go only to searchInt; the wrapper gets just the controls.
		Enumeration searchResult = searchInt(name, filterExpr, filterArgs, cons);
		PcdProxyContext parentCtx = (PcdProxyContext) genericObjectLookup(name, true);
		return new GlObjectSearchResultEnumeration(searchResult, parentCtx, cons,
												   GlObjectSearchResultEnumeration.ENUMERATION_TYPE_SEARCH);
	}

	@Override
	public void bind(Name name, Object obj, Attributes attrs, int position, TransactionHandle transactionHandle)
		   throws NamingException {

		// The caller's attributes are cloned before conversion so they are not changed; a null set
		// becomes a fresh empty PCD attribute set.
		Attributes clonedAttributes = null;
		if (attrs == null) {
			clonedAttributes = PcdObjectFactory.getInstance().createPcdAttributes();
		}
		else {
			clonedAttributes = (Attributes) attrs.clone();
			clonedAttributes = PcdGlObject.convertAttributes(clonedAttributes);
		}

		// A null object is rejected with a NamingException at the bottom of this method.
		if (obj != null) {
			Name atomicName = name;
			Object parentObject = this;
			checkNullName(name);
			// A compound name is split: for a/b/c, the parent a/b is looked up raw through
			// super.lookup, not converted, and c is bound inside it; a one-part name binds into
			// this context.
			if (name.size() > 1) {
				Name parentName = name.getPrefix(name.size() - 1);
				atomicName = name.getSuffix(name.size() - 1);
				parentObject = super.lookup(parentName, transactionHandle);
			}

			// GL parents store objects in their own format; any other parent gets a plain JNDI
			// bind.
			if (parentObject instanceof PcdGlContext) {
				PcdGlContext parentContext = (PcdGlContext) parentObject;
				// A LinkRef skips the state factory and is stored with the link-ref object class.
				if (obj instanceof LinkRef) {
					parentContext.bind(atomicName, obj, clonedAttributes, "com.sap.portal.pcd.gl.GlLinkRef", position, transactionHandle);
				}
				else {								
					DirStateFactory.Result result = parentContext.getStateToBind(transactionHandle, atomicName, obj, clonedAttributes);
					// A null object in the state-factory result means only attributes remain, so
					// the entry becomes a subcontext; a DeltaLinkDescriptor becomes a delta link
					// to its target.
					if (result.getObject() == null) {
						parentContext.createSubcontext(atomicName, result.getAttributes(), position);
					}
					else if (result.getObject() instanceof DeltaLinkDescriptor){						
						parentContext.createDeltaLink(atomicName, result.getAttributes(), ((DeltaLinkDescriptor)result.getObject()).getDeltaLinkTarget(), position);
					}
					else {
						// Otherwise the object class comes from the attributes the state factory
						// returned, not from the caller's.
						String objectClass = getObjectClass(result.getAttributes());
						parentContext.bind(atomicName, result.getObject(), result.getAttributes(), objectClass, position, transactionHandle);
					}
				}
			}
			else {
				// object is not a gl object - handle other service providers
				try {
					// The caller's original attrs, not the converted clone, go to the foreign
					// provider; a null or empty set uses Context.bind, any other set uses
					// DirContext.bind.
					if (attrs == null || attrs.size() == 0) {
						((Context) parentObject).bind(atomicName, obj);
					}
					else {
						((DirContext) parentObject).bind(atomicName, obj, attrs);
					}
				}
				catch (ClassCastException cce) {
					// -> throw NotContextException
					NotContextException nce = new NotContextException();
					// A parent that is not a Context, or not a DirContext when attributes are
					// given, is reported as NotContextException.
					nce.setRootCause(cce);
					throw nce;
				}
			}
		}
		else {
			throw new NamingException("Cannot bind object - object is null.");
		}

	}

	public DirContext createSubcontext(Name name, Attributes attributes, int position) throws NamingException {
		Attributes clonedAttributes = null;
		// Cloning keeps the caller's set unchanged when the object class attribute is added below.
		if (attributes != null) {
			clonedAttributes = (Attributes) attributes.clone();
		}
		else {
			clonedAttributes = new PlAttributes();
		}
		String objectClass = getObjectClass(clonedAttributes);
		// Without the checkObjectClass key, a missing class defaults to GlContext and must have a
		// schema factory; with the key, the check is skipped and a null class stays null.
		if (getEnvironmentUncloned().get("com.torberel.portal.pcd.gl.checkObjectClass") == null) {
			if (objectClass == null) {
				objectClass = "com.sap.portal.pcd.gl.GlContext";
			}
			String objectFactory = PcdSchemaManager.getInstance().getObjectFactory(objectClass);
			if (objectFactory == null) {
				throw new NamingException("Object class " + objectClass + " not defined");
			}
		}
		// Does nothing when objectClass is null, so the superclass then gets a null class.
		addObjectClass(clonedAttributes, objectClass);
		return super.createSubcontext(name, clonedAttributes, objectClass, position);
	}

	@Override
	public Context createSubcontext(Name name, int position) throws NamingException {
		// set type attribute to GlContext
		String objectClass = "com.sap.portal.pcd.gl.GlContext";
		// Without attributes the subcontext is always a plain GL context.
		return super.createSubcontext(name, objectClass, position);
	}

	private String getObjectFactoryForRequestedInterface(String requestedInterface,
														 Attributes objectAttributes) {

		try {
			// A factory is returned only if the schema for the object's class lists
			// requestedInterface under ImplementedInterfaces.
			String objectClass = getObjectClass(objectAttributes);
			Attributes schemaAttributes = PcdSchemaManager.getInstance().getSchemaAttributes(objectClass);

			Attribute implementedInterfaces = (schemaAttributes == null) ? null :
				   schemaAttributes.get("com.sap.portal.pcd.gl.ImplementedInterfaces");
			if ((implementedInterfaces != null) && implementedInterfaces.contains(requestedInterface)) {
				return getObjectFactory(objectAttributes);
			}
		}
		catch (NamingException ex) {
		}

		return null;
	}

	private String getRequestedAspect() {
		// Reads the field directly rather than a copy from getEnvironment.
		return(String)environment.get("com.sap.portal.jndi.requested_aspect");
	}

	protected boolean readOnlyAspectRequested(Attributes attrs, Object name)
		   throws NamingException {
		// Application object factories need the full attribute set, so they always win over the
		// forced read-only key.
		if (environment.containsKey("com.torberel.portal.pcd.gl.application_object_factories")) {
			return false;
		}
		if (environment.containsKey(FORCE_READ_ONLY_ATTRIBUTE)) {
			return true;
		}			  
		String objectClass = getObjectClass(attrs);
		// Only an empty class or GlContext counts as plain; a null class also enters this branch,
		// because both inequality tests are true for null.
		if ((!"".equals(objectClass) && !"com.sap.portal.pcd.gl.GlContext".equals(objectClass)) ||
			getEnvironmentUncloned().containsKey("com.sap.portal.jndi.ApplyAspectsToContext")) {
			String requestedAspect = getRequestedAspect();
			// Without a requested aspect the answer is false, so the full attributes are read.
			if (requestedAspect != null) {
				Attributes schemaAttributes = PcdSchemaManager.getInstance().getSchemaAttributes(objectClass);
				Attribute implementedAspects = (schemaAttributes == null) ? null :
					   schemaAttributes.get("com.sap.portal.pcd.gl.ImplementedAspects");

				if ((implementedAspects != null) && implementedAspects.contains(requestedAspect)) {
					Attribute readOnlyAspects =
						   schemaAttributes.get("com.sap.portal.pcd.gl.ReadOnlyAspects");
					// An empty ReadOnlyAspects value makes every implemented aspect read-only;
					// otherwise the aspect must be listed. For example, with aspects {A,B}
					// implemented and ReadOnlyAspects {B}, aspect A is not read-only.
					if ((readOnlyAspects != null) && ((readOnlyAspects.size() == 0) ||
														 readOnlyAspects.contains(requestedAspect))) {
						if (trace.levelIsActive(4, aspectLocation)) {
							trace.message(4,
										  aspectLocation,
										  "Looking at object \"", name.toString(), "\"; aspect \"",
										  requestedAspect, "\" is a read-only aspect for object class \"",
										  objectClass, "\". ");
						}
						return true;
					}
				}
				// Built-in GL classes trace at level 4, all other classes at level 3.
				int level = (objectClass != null && objectClass.startsWith("com.sap.portal.pcd.gl.")) ? 4 : 3;
				if (trace.levelIsActive(level, aspectLocation)) {
					trace.message(level,
								  aspectLocation,
								  "Looking at object \"", name.toString(), "\"; aspect \"",
								  requestedAspect,
								  "\" is NOT a read-only aspect for object class \"", objectClass,
								  "\". ");
				}
			}
			return false;
		}
		// plain contexts are always read with the read-only aspect
		return true;
	}
	
	protected boolean genericObjectRequested(){
		String objectFactory = null;
		// Only the first colon-separated factory counts: "__IPcdContext__:x.F" asks for the
		// generic object, while "x.F:__IPcdContext__" does not.
		if (environment.containsKey(Context.OBJECT_FACTORIES)) {
			objectFactory = 
				StringUtils.getFirstToken((String) environment.get(Context.OBJECT_FACTORIES), ':');
			if("__IPcdContext__".equals(objectFactory)){
				return true;
			}
		}
		return "com.sap.portal.pcd.gl.PersistencyAspect".equals(getRequestedAspect());
	}

	protected Object getSemanticObject(Object persistenceObject, Name name, TransactionHandle transactionHandle)
		   throws NamingException {
		ILocation admLoc = GlConfiguration.getInstance().getAccessLocation();
		// The Exception is passed only so the trace records the caller's stack.
		if (trace.levelIsActive(4, admLoc)) {
			trace.message(4,
						  admLoc,
						  "[PcdGlContext.getSemanticObject] called at " + getNameInNamespace() +
						  " for " + name.toString(), new Exception("This stacktrace is just tracing information, it does not indicate an error."));
		}

		// Order matters: a generic request beats every aspect, and the existence aspect answers
		// TRUE without reading any attributes.
		if (genericObjectRequested()) {
			return persistenceObject;
		}
		else if("com.sap.portal.pcd.gl.ExistenceAspect".equals(getRequestedAspect())){
			return Boolean.TRUE;
		}
		else if("com.sap.portal.pcd.gl.PermissionAspect".equals(getRequestedAspect())){
			String permissionName = (String)environment.get("com.sap.portal.pcd.gl.AspectPermissionName");
			if(permissionName != null){
				// Only IPcdContext objects are checked against their ACL; any other object found
				// is reported as permitted.
				if(persistenceObject instanceof IPcdContext){
					if(!((IPcdContext)persistenceObject).getAclHandle().isAllowed(getUmUser(), permissionName)){
						return Boolean.FALSE;
					}
				}
				return Boolean.TRUE;
			}
			else{
				throw new PcdNamingException("No permission name specified for permission aspect.");
			}
		}

		Attributes objectAttributes = null;
		if (persistenceObject instanceof PcdGlObject) {
			PcdGlObject pcdObject = (PcdGlObject) persistenceObject;
			// Attributes are read first with the last flag true; they are read again with false
			// only when the requested aspect is not read-only.
			objectAttributes = pcdObject.getAttributesInternal(null, false, true, transactionHandle);
			if (!readOnlyAspectRequested(objectAttributes, name)) {
				objectAttributes = pcdObject.getAttributesInternal(null, false, false, transactionHandle);
			}
		}
		else if (persistenceObject instanceof LinkRef) {
			// no attributes - so persistency aspect is equal to read-only aspect
		}
		else {
			// Objects that are neither GL objects nor links have no attributes here and are
			// returned unconverted.
			return persistenceObject;
		}

		// call getSemanticObject again with an attached attribute set
		return getSemanticObject(persistenceObject, name, objectAttributes);
	}

	protected Object getSemanticObject(Object persistenceObject, Name name, Attributes objectAttributes)
		   throws NamingException {

		// Factory names are put into this table and removed after instantiation when
		// removeFactories is set.
		Hashtable env = getEnvironment();
		String converterObjectFactory = null;
		boolean removeFactories = false;
		// search object factory in order: converter, application, dirfactory
		if (persistenceObject instanceof IPcdContext) {
			// A context without attributes cannot select a factory, so it is returned as is.
			if (objectAttributes == null){
				return persistenceObject;
			}
			// Broken delta links stay raw unless ApplyAspectsToContext is set; then a converter
			// for the requested aspect is looked up.
			IPcdAttribute attr = (IPcdAttribute)objectAttributes.get("com.sap.portal.pcd.gl.xfs.dl.IsBrokenDeltalink");
			if(attr != null && attr.getBoolean()){
				if(!env.containsKey("com.sap.portal.jndi.ApplyAspectsToContext")){
					return persistenceObject;
				}
				try{
					converterObjectFactory = PcdSchemaManager.getInstance().getObjectFactoryByHandledAspect(getRequestedAspect());
					if (converterObjectFactory != null) {
						env.put(Context.OBJECT_FACTORIES, converterObjectFactory);
						removeFactories = true;
					}
				}
				catch(NamingException ex){
					Pcd.getInstance().getTrace().message(
						4,
						GlConfiguration.getInstance().getAspectLocation(),
						"Aspect for contexts ",getRequestedAspect()," not implemented");
					return persistenceObject;
				}				
			}			
		}
		else if (persistenceObject instanceof LinkRef){
			if(!env.containsKey("com.sap.portal.jndi.ApplyAspectsToContext")){
				return persistenceObject;
			}				
			try{
				converterObjectFactory = PcdSchemaManager.getInstance().getObjectFactoryByHandledAspect(getRequestedAspect());
				if (converterObjectFactory != null) {
					env.put(Context.OBJECT_FACTORIES, converterObjectFactory);
					removeFactories = true;
				}
			}
			catch(NamingException ex){
				Pcd.getInstance().getTrace().message(
					4,
					GlConfiguration.getInstance().getAspectLocation(),
					"Aspect for contexts ",getRequestedAspect()," not implemented");	
			}				
		}

		// Null for links, since their attributes are null, so the GlContext branch is skipped for
		// them.
		String objectClass = getObjectClass(objectAttributes);		
		
		// Plain GL contexts get a converter only when aspects are applied to contexts and the
		// aspect is neither DirOperations nor aspect_transport, which are handled below.
		if ("com.sap.portal.pcd.gl.GlContext".equals(objectClass)){
			if(env.containsKey("com.sap.portal.jndi.ApplyAspectsToContext")){ 
				if (converterObjectFactory == null) {
					if(!"com.sap.portal.jndi.DirOperations".equals(getRequestedAspect())){
						if(!"aspect_transport".equals(getRequestedAspect())){
							try{
								converterObjectFactory = PcdSchemaManager.getInstance().getObjectFactoryByHandledAspect(getRequestedAspect());
								if (converterObjectFactory != null) {
									env.put(Context.OBJECT_FACTORIES, converterObjectFactory);
									removeFactories = true;
								}
							}
							catch(NamingException ex){
								Pcd.getInstance().getTrace().message(
									4,
									GlConfiguration.getInstance().getAspectLocation(),
									"Aspect for contexts ",getRequestedAspect()," not implemented");
							}
						}
					}
				}
			}
		}
				
		// The rest of the factory search runs only when no aspect converter was found.
		if(converterObjectFactory == null){
			
			PcdSchemaManager schemaManager = PcdSchemaManager.getInstance();
			// DirOperations without a class-specific implementation gets the generic wrapper; a
			// non-context object fails the cast and falls through to normal resolution.
			if ("com.sap.portal.jndi.DirOperations".equals(getRequestedAspect()) &&
				!schemaManager.semanticImplementationAvailable("com.sap.portal.jndi.DirOperations", getObjectClass(objectAttributes))) {
				try {
					return Pcd.getInstance().getJndiProxy().getDirOperationsWrapper(
						(IPcdContext) persistenceObject, this, name);
				}
				catch (ClassCastException cce) {
					// fall through...
				}
			}
			else if("aspect_transport".equals(getRequestedAspect()) &&
			   			!schemaManager.semanticImplementationAvailable("aspect_transport", getObjectClass(objectAttributes))){
				return persistenceObject;
			}

			String objectFactory = null;
			String appfactory = null;
			if (env.containsKey("com.sap.portal.pcd.gl.RequestedInterface")) {
				String requestedInterface = (String) env.get("com.sap.portal.pcd.gl.RequestedInterface");

				objectFactory = getObjectFactoryForRequestedInterface(requestedInterface, objectAttributes);
				if (objectFactory != null) {
					// The sentinel from getObjectFactory means the persistence object itself is
					// wanted.
					if("__IPcdContext__".equals(objectFactory)){
						return persistenceObject;
					}
					env.put(Context.OBJECT_FACTORIES, objectFactory);
					removeFactories = true;
				}
			}

			// check if objectFactory is registered by application in environment
			if (env.containsKey("com.torberel.portal.pcd.gl.application_object_factories")) {
				try {
					// Application factories are a table from object class to factory name; a value
					// of the wrong type is treated as absent.
					Hashtable appfactories = (Hashtable) env.get("com.torberel.portal.pcd.gl.application_object_factories");
					appfactory = (String) appfactories.get(getObjectClass(objectAttributes));
				}
				catch (Exception e) {
					// ignore - possibly invalid data
					appfactory = null;
				}
			}
			// An application factory replaces any factory chosen for a requested interface.
			if (appfactory != null) {
				removeFactories = true;
				env.put(Context.OBJECT_FACTORIES, appfactory);
				objectFactory = appfactory;
			}
			else {
				// otherwise dynamically fetch the object factory from the schema
				objectFactory = getObjectFactory(objectAttributes);
				if ("__IPcdContext__".equals(objectFactory)) {
					return persistenceObject;
				}
				env.put(Context.OBJECT_FACTORIES, objectFactory);
			}
		}
			
		// The proxy builds the semantic object with the factory currently set in env and the
		// attributes read earlier.
		Object semanticObject =
			Pcd.getInstance().getJndiProxy().getObjectInstance(
				persistenceObject, name, this, env, objectAttributes);			
				
		// The factory key is removed only when removeFactories was set.
		if(removeFactories){
			env.remove(Context.OBJECT_FACTORIES);
		}

		// A null from the factory falls back to the persistence object.
		return (semanticObject != null) ? semanticObject : persistenceObject;

	}

	private DirStateFactory.Result getStateToBind(
		TransactionHandle transactionHandle, Name name, Object obj, Attributes attrs)
		   throws NamingException {

		String appfactory = null;
		String objectClass = null;

		Hashtable env = getEnvironment();

		// A state factory already in the environment takes precedence; application factories come
		// before the schema.
		if (!env.containsKey(Context.STATE_FACTORIES)) {
			// check if stateFactory is registered by application in environment
			if (env.containsKey("com.torberel.portal.pcd.gl.application_state_factories")) {
				try {
					Hashtable appfactories = (Hashtable) env.get("com.torberel.portal.pcd.gl.application_state_factories");
					// The application table is keyed by the class in the caller's attributes, and
					// a value of the wrong type counts as missing.
					appfactory = (String) appfactories.get(getObjectClass(attrs));
				}
				catch (Exception e) {
					// ignore - possibly invalid data
					appfactory = null;
				}
			}
			if (appfactory != null) {
				env.put(Context.STATE_FACTORIES, appfactory);
			}
			else {
				// otherwise dynamically fetch the state-factory from the schema
				PcdSchemaManager schemaManager = PcdSchemaManager.getInstance();
				// Only this branch sets objectClass, derived from the object itself; that value is
				// what makes the repair below possible.
				objectClass = schemaManager.getObjectClass(obj);
				String stateFactory = schemaManager.getStateFactory(objectClass);
				env.put(Context.STATE_FACTORIES, stateFactory);
			}
		}
		DirStateFactory.Result result = Pcd.getInstance().getJndiProxy().getStateToBind(obj, name, this, env, attrs);

		// The result is rejected if it has no class and is not a delta link, or if its class is
		// GlContext or empty.
		if ((getObjectClass(result.getAttributes()) == null &&  
			!(result.getObject() instanceof DeltaLinkDescriptor))||
			"com.sap.portal.pcd.gl.GlContext".equals(getObjectClass(result.getAttributes())) ||
			"".equals(getObjectClass(result.getAttributes())) ) {
			String message = "No object class attribute returned by state factory.";
			if("com.sap.portal.pcd.gl.GlContext".equals(getObjectClass(result.getAttributes()))){
				message = "Gl object class returned by state factory.";	
			}
			NamingException ex = new NamingException(message);
			ex.setResolvedName(getPcdNameInNamespace(true));
			ex.setRemainingName(name);
			String attrString = result.getAttributes().toString();
			String envString = "";
			// The environment is dumped into the trace, with credentials masked.
			Enumeration keys = env.keys();
			while(keys.hasMoreElements())
			{
			  String nextKey = (String)keys.nextElement();
				String nextValue = env.get(nextKey).toString();
				// keep credentials out of the trace
				if (Context.SECURITY_CREDENTIALS.equals(nextKey)) {
					nextValue = "***";
				}
				envString = envString + nextKey + "=" + nextValue + "\n";
			}
			Pcd.getInstance().getTrace().message(
				4,
				GlConfiguration.getInstance().getAccessLocation(),
				message,
				"\nAttributes: \n",
				attrString,
				"\nEnvironment: \n",
				envString,
				ex);
			// Repair happens only when the result had no class at all and the class came from the
			// schema; an application or preset factory, a GlContext class or an empty class makes
			// the error throw.
			if(getObjectClass(result.getAttributes()) != null || objectClass == null){
				throw ex;
			}
			// try using the knowledge about the state factory...
			Attribute objectClassAttribute = PlFactory.getInstance().getAttributeFactory().createPlAttribute("com.sap.portal.pcd.gl.ObjectClass",
				PcdAttributeValueType.STRING, true, objectClass);
			result.getAttributes().put(objectClassAttribute);
		}

		return result;
	}

	public DirContext getSchema(Name name) throws NamingException {
		// The name is ignored; every context returns the same schema.
		return PcdSchemaManager.getInstance().getSchema();
	}

	public DirContext getSchemaClassDefinition(Name name) throws NamingException {
		String objectClass = null;
		// Attributes are read with the last flag true, as in the first read in getSemanticObject.
		Attributes attrs = getAttributesInternal(name, null, false, true);
		if (attrs != null) {
			// get ObjectClass attribute
			Attribute objectClassAttribute = attrs.get("com.sap.portal.pcd.gl.ObjectClass");
			if (objectClassAttribute != null) {
				objectClass = (String) objectClassAttribute.get();
			}
		}
		if (objectClass != null) {
			// get class definition: the filter is put as an environment parameter
			// into the returned schema context
			Attributes filter = PcdObjectFactory.getInstance().createPcdAttributes();
			filter.put("com.sap.portal.pcd.gl.AtomicName", objectClass);
			DirContext schemaContext = PcdSchemaManager.getInstance().getSchema();
			// The schema context carries the filter in its environment, keyed by AtomicName set to
			// the object class.
			schemaContext.addToEnvironment("com.torberel.portal.pcd.gl.filter", filter);
			return schemaContext;
		}
		else {
			// The message names this context, not the name argument.
			throw new NamingException("No object class defined for " + getNameInNamespace());
		}
	}

	private static Attributes addObjectClass(Attributes attrs, String objectClass) {
		if ((objectClass != null) && (attrs != null)) {
			Attribute attr = attrs.get("com.sap.portal.pcd.gl.ObjectClass");
			try {
				// The attribute is rewritten only when missing or different; a NamingException
				// from reading it leaves attrs unchanged.
				if ((attr == null) || !objectClass.equals(attr.get())) {
					attrs.put("com.sap.portal.pcd.gl.ObjectClass", objectClass);
				}
			}
			catch (NamingException e) {
			}
		}
		return attrs;
	}

	/**
	 * Gives null for a null set or a missing attribute; a value that is not a String throws
	 * ClassCastException.
	 */
	private static String getObjectClass(Attributes attrs) throws NamingException {
		String oc = null;
		Attribute att = null;

		if (attrs != null) {
			att = attrs.get("com.sap.portal.pcd.gl.ObjectClass");
		}
		if (att != null) {
			oc = (String) att.get();
		}
		return oc;
	}

	private String getObjectFactory(Attributes attrs) throws NamingException {
		String oc = null;

		try {
			Attribute att =  attrs.get("com.sap.portal.pcd.gl.ObjectClass"); 
			if(att != null){
				oc = (String) attrs.get("com.sap.portal.pcd.gl.ObjectClass").get();
			}
			// Blank classes and the built-in GL classes map to the __IPcdContext__ sentinel, which
			// callers treat as "return the persistence object".
			if ((oc == null) || (oc.trim().length() == 0) ||
				"com.sap.portal.pcd.gl.GlContext".equals(oc) ||
				"com.sap.portal.pcd.gl.GlLinkRef".equals(oc) ||
				"com.sap.portal.pcd.gl.GlRelation".equals(oc) ||
				"com.sap.portal.pcd.gl.ObjectClass".equals(oc)) {
				return "__IPcdContext__";
			}

			// Schema errors are swallowed, so every failure ends in the single "no object factory"
			// exception below.
			Attributes ocAttrs = PcdSchemaManager.getInstance().getSchemaAttributes(oc);
			String objectFactory = null;

			if (ocAttrs != null) {
				Attribute objectFactoryAttr = ocAttrs.get("com.sap.portal.pcd.gl.ObjectFactory");

				if (objectFactoryAttr != null) {
					objectFactory = (String) objectFactoryAttr.get();
				}
			}

			if (objectFactory != null) {
				return objectFactory;
			}
		}
		catch (NamingException e) {
		}

		throw new NamingException(
			"PcdGlContext: No object factory found in schema for object class" + oc);
	}
	
	@Override
 	public void rename(Name oldName, Name newName, boolean recursive, int targetPos, Attributes newAttributes)
		   throws NamingException {
		    // Both names are checked before the superclass renames anything.
		    checkNullName(oldName);			
		    checkNullName(newName);
		    super.rename(oldName, newName, recursive, targetPos, newAttributes);
	   }
	   
	   @Override
	   public String getAccessUrl() {
		  // A namespace name x gives the URL pcd:x.
		  return "pcd:"+getNameInNamespace();
	  }
	
	  @Override
	  public String getSchemaUrl() {
		  // The schema URL is the bare scheme, matching getSchema ignoring its name.
		  return "pcd:";
	  }
}
