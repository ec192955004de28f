/*
 * Holds one application's deployment data: its name and alias, an application configuration, and
 * lists of components, services and registry entries that the package's protected add and set
 * methods fill, each list created on first use. Lookup helpers find a component or service by name
 * and read fixed property keys such as ClassName or ComponentType from its configuration or
 * profile. Property values holding several names separated by commas or whitespace are split into
 * string lists. The system and load-on-startup flags are worked out on their first call and
 * cached, so later configuration changes do not alter them.
 */
package com.torberel.portal.prt.deployment.descriptor;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class Application implements IApplication {

	private ComponentList mm_componentList = null;
	private ServiceList mm_serviceList = null;
	private EntryList mm_entryList = null;
	private Configuration mm_applicationConfig = null;
	private String mm_alias = null;
	private String mm_name = null;
    /**
     * Null until hasSystemReference first runs, then holds the cached answer.
     */
    private Boolean mm_systemReference = null;
    /**
     * Null until isLoadOnStartup first runs, then holds the cached answer.
     */
    private Boolean mm_isLoadOnStartup=null;
	public Application(String name) {
		mm_name = name;
	}
	public String getName() {
		return mm_name;
	}
	public String getAlias() {
		return mm_alias;
	}
	protected void setAlias(String alias) {
		mm_alias = alias;
	}
	/**
	 * Creates an empty list on the first call, so this getter never returns null; addEntry fills
	 * the same list.
	 */
	public IEntryList getEntries() {
		if (mm_entryList == null) {
			mm_entryList = new EntryList();
		}
		return mm_entryList;
	}
	protected void addEntry(Entry entry) {
		if (mm_entryList == null) {
			mm_entryList = new EntryList();
		}
		mm_entryList.addEntry(entry);
	}

	/**
	 * Returns null without creating a list when no component has been added yet; otherwise looks
	 * the name up in the component list.
	 */
	public IComponent getComponent(String name) {
		return mm_componentList != null ? getComponents().getComponent(name)
				: null;
	}
	public IComponentList getComponents() {
		if (mm_componentList == null) {
			mm_componentList = new ComponentList();
		}
		return mm_componentList;
	}
	protected void addComponent(IComponent component) {
		if (mm_componentList == null) {
			mm_componentList = new ComponentList();
		}
		mm_componentList.addComponent(component);
	}
	public IService getService(String name) {
		return mm_serviceList != null ? getServices().getService(name) : null;
	}
	public IServiceList getServices() {
		if (mm_serviceList == null) {
			mm_serviceList = new ServiceList();
		}
		return mm_serviceList;
	}

	protected void addService(IService service) {
		if (mm_serviceList == null) {
			mm_serviceList = new ServiceList();
		}
		mm_serviceList.addService(service);
	}
	public IConfiguration getConfiguration() {
		return mm_applicationConfig;
	}
	protected void setConfiguration(Configuration configuration) {
		mm_applicationConfig = configuration;
	}
	
	/**
	 * Splits the alias on spaces, commas, tabs, newlines, carriage returns and form feeds; for
	 * example an alias of "a, b c" gives [a, b, c]. An absent alias gives an empty list.
	 */
	public List<String> getAliases(){
		StringTokenizer st = null;
		LinkedList<String> al= new LinkedList<String>();
		if (getAlias()==null) return al;
		st = new StringTokenizer(getAlias(), " ,\n\t\r\f");
		while (st.hasMoreTokens()) {
			al.add(st.nextToken());
		}
		return al;
	}
	
	/**
	 * Collects each service's own alias in list order and skips services that have none.
	 */
	public List<String> getServiceAliases(){
		IServiceList servicesList = this.getServices();
		List<String> aliases = new LinkedList<String>();
		if (servicesList.getLength()<1) return aliases;
		for (int i=0; i<servicesList.getLength(); i++){
			String alias = servicesList.item(i).getAlias();
			if (alias!=null) aliases.add(alias);
		}
		return aliases;
	}

	/**
	 * Returns the ClassName property of the named component's configuration, or null when the
	 * component, its configuration or the property is missing.
	 */
	public String getComponentClassName(String componentName) {
		IComponent component = getComponent(componentName);
		if (component == null) return null;
		return component.getConfiguration() == null ? null : component
				.getConfiguration().getPropertyValue("ClassName");
	}

	/**
	 * Names come out in the order the components were added, because item(i) indexes the component
	 * list in insertion order.
	 */
	public List<String> getComponentNames() {
		LinkedList<String> al = null;
		IComponentList componentList = null;
	
		al = new LinkedList<String>();
		componentList = getComponents();
		if (componentList == null)
			return al;
		for (int i = 0; i < componentList.getLength(); i++) {
			al.add(componentList.item(i).getName());
		}
		return al;
	}
	
	//componentName is not null. return the component's defined type
	public String getComponentType(String componentName) {
			IComponent component = getComponent(componentName);
		return component != null && component.getConfiguration() != null ? component
				.getConfiguration().getPropertyValue("ComponentType"): null;
	
	}

	//componentName is not null. return the component's configuration 
	public IConfiguration getConfiguration(String componentName) {
		IComponent component = getComponent(componentName);
		if (component == null)
			return null;
		return component.getConfiguration();
	}
	

	
	//splits the application property refType into a list of references; empty list if not found
	private List<String> getSharingRefs(String refType){
		String SharingReference=null;
		StringTokenizer st = null;
		LinkedList<String> al= new LinkedList<String>();
		if (getConfiguration() != null) {
			SharingReference = getConfiguration().getPropertyValue(refType);
		} else {
			// no application configuration
			return al;
		}
		if (SharingReference == null)
			return al;
		// For example a SharingReference value of "x, y" yields [x, y]; getPublicSharingRefs,
		// getPrivateSharingRefs and getServicesRefs differ only in the property key they pass.
		st = new StringTokenizer(SharingReference, " ,\t\n\r\f");
		while (st.hasMoreTokens()) {
			al.add(st.nextToken().trim());
		}
		return al;
	
	}
	public List<String> getPublicSharingRefs() {
	return getSharingRefs("SharingReference")	;
	 
	}
	public List<String> getPrivateSharingRefs() {
		return getSharingRefs("PrivateSharingReference")	;
	
	}

	//componentName is not null. return the component's profile
	public IConfiguration getProfile(String componentName) {
		IComponent component = getComponent(componentName);
		return component == null ? null : component.getProfile();
	}

	//serviceName is not null. return the service's class name
	public String getServiceClassName(String serviceName) {
		IService service = getService(serviceName);
		// Reads the key className, spelled with a lowercase c, unlike the ClassName key read for
		// components.
		return (service == null) ||  service.getConfiguration()==null ? null :service.getConfiguration().getPropertyValue("className");
	}
	//serviceName is not null. return the service's configuration
	public IConfiguration getServiceConfiguration(String serviceName) {
	IService service = getService(serviceName);
	return service==null?null:service.getConfiguration();
	}
	
	//serviceName is not null. return the service's profile
	public IConfiguration getServiceProfile(String serviceName) {
		IService service = getService(serviceName);
		return service==null?null:service.getProfile();
	}

	public List<String> getServicesRefs(){
		return getSharingRefs("ServicesReference");
	}

    /**
     * Returns the names of services whose configuration sets startup to true in any letter case,
     * in list order.
     */
    public List<String> getStartupServiceNames(){
        List<String> al = new LinkedList<String>();
        IServiceList serviceList = this.getServices();
        if (serviceList==null || serviceList.getLength()<1) return al;
    	for ( int i = 0; i < serviceList.getLength(); i++) {
    		IService service = serviceList.item(i);

    		if ((service != null)) {
    			String startupProp = service.getConfiguration().getPropertyValue("startup");
    			if ((startupProp != null) && (startupProp.equalsIgnoreCase("true"))) {
    				al.add(service.getName());
    			}
    		}
    	}
    	return al;
    }

    public boolean hasSystemReference(){
        if (mm_systemReference==null){
            // Caches true only for a system value equal to true ignoring case; any other value, or
            // an absent property, caches false.
            mm_systemReference=new Boolean("true".equalsIgnoreCase(getConfiguration().getPropertyValue("system")));
        }
        return mm_systemReference.booleanValue();
    }

    public boolean isLoadOnStartup() {
      if (mm_isLoadOnStartup==null){
    	  // True when the application configuration's startup property is exactly "true" or any
    	  // service declares it that way; the match is case-sensitive, so a service with startup
    	  // "TRUE" is listed by getStartupServiceNames but does not count here.
    	  mm_isLoadOnStartup = new Boolean((this.getConfiguration() != null && "true".equals(this.getConfiguration().getPropertyValue("startup")))||isLoadOnStartupServices());
       }
       return mm_isLoadOnStartup.booleanValue();
    }

    /**
     * Stops at the first service whose startup property is exactly "true".
     */
    private boolean isLoadOnStartupServices(){
		if (getServices()!=null) {
	      	for (int i=0; i < getServices().getLength() ; i++) {
	      		if	("true".equals(getServices().item(i).getConfiguration().getPropertyValue("startup") )) return true;
	      	}
		}
		return false;
    }
	
}
