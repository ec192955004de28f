/*
 * Declares how an application descriptor is loaded, queried and written back. The constants name
 * the XML vocabulary: an application element with its config, component and service sections, each
 * with config and profile parts, plus registry entries and name/value properties. Two void load
 * overloads fill the descriptor from a directory or from a stream, and getApplication exposes it
 * as an IApplication. Two further load overloads return a raw DOM Document, and saveAs writes the
 * descriptor out.
 */
package com.torberel.portal.prt.deployment.descriptor;

import com.torberel.portal.prt.deployment.DeploymentException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * Interface for Descriptor used to read application descriptor file.
 * 
 */
public interface IDescriptor
{

/**
 * RuntimeConfiguration file tags, attributes and property names
 */

  // constants for application.xml file
	
	public final static String TAG_APPLICATION = "application";


	// section application-config
	public final static String TAG_APPLICATIONCONFIG = "application-config";
	// section components
		public final static String TAG_COMPONENTS = "components";
		/**
		 * Element for one component inside the components section, named through
		 * ATTR_COMPONENTNAME.
		 */
		public final static String TAG_COMPONENT = "component";
		// section component-config
		public final static String TAG_COMPONENTCONFIG = "component-config";
		// section component-profile
		public final static String TAG_COMPONENTPROFILE = "component-profile";

		public final static java.lang.String ATTR_COMPONENTNAME = "name";
		public final static String ATTR_COMPONENTNAME_DEFAULTVALUE = "default";
		
		
	// section services
		public final static String TAG_SERVICES = "services";
		/**
		 * Element for one service inside the services section, named through ATTR_SERVIVENAME,
		 * with ATTR_SERVICEALIAS for its alias.
		 */
		public final static String TAG_SERVICE = "service";
		// section service-config
		public final static String TAG_SERVICECONFIG = "service-config";
		// section service-profile
		public final static String TAG_SERVICEPROFILE = "service-profile";

		public final static String ATTR_SERVIVENAME = "name";
		public final static String ATTR_SERVICEALIAS = "alias";
		/**
		 * Has the same "default" string as ATTR_COMPONENTNAME_DEFAULTVALUE.
		 */
		public final static String ATTR_SERVIVEDEFAULTNAME = "default";
		
	// section registry
		public final static String TAG_REGISTRY = "registry";
		/**
		 * Element for one registry entry; its five attributes below line up with the IEntry
		 * getters for path, application name, name, type and rebind.
		 */
		public final static String TAG_ENTRY = "entry";
		
		public final static String ATTR_ENTRYPATH = "path";
		public final static String ATTR_ENTRYAPPNAME = "application-name";
		public final static String ATTR_ENTRYNAME = "name";
		public final static String ATTR_ENTRYTYPE = "type";
		public final static String ATTR_ENTRYREBIND = "rebind";
		  
	// Property
	public final static String TAG_PROPERTY = "property";
	/**
	 * Each property element carries a name and a value, matching IProperty.getName and getValue.
	 */
	public final static String ATTR_PROPERTY_NAME = "name";
	public final static String ATTR_PROPERTY_VALUE = "value";
	
	// Application attributes
	public final static String ATTR_APPLICATIONALIAS = "alias";
	/**
	 * SharingReference, PrivateSharingReference, ServicesReference and startup below are the same
	 * strings as the matching PROFILE_KEY_ constants in IApplication.
	 */
	public final static String PROPERTY_CLASSNAME = "ClassName";
	public final static String PROPERTY_COMPONENT_TYPE = "ComponentType";
	public final static String PROPERTY_SHARING_REFERENCE = "SharingReference";
	public final static String PROPERTY_PRIVATE_SHARING_REFERENCE = "PrivateSharingReference";
	/**
	 * Lowercase "className", a different string from the component key "ClassName" above.
	 */
	public final static String PROPERTY_SERVICE_CLASS_NAME = "className";
	public final static String PROPERTY_SERVICES_REFERENCE = "ServicesReference";
	public final static String PROPERTY_STARTUP = "startup";

	// Special handling for the app's portalapp.dtd
    public final static String DTD_FILENAME = "portalapp.dtd";
    
    //Acceptable note in changed descriptor files
    public final static String WARNING_GENERATED_CONTENT = "THIS FILE IS A COPY OF THE ORIGINAL VERSION STORED IN THE PCD. PLEASE DO NOT CHANGE IT!";

	/**
	 * Loads from a base directory plus a descriptor folder name, throwing DeploymentException on
	 * failure.
	 */
	void load(File anApplicationsDirectoriesBase,String aDescriptorFolder) throws DeploymentException;
    /**
     * Stream variant; the caller supplies the application name.
     */
    void load(InputStream stream, String anApplicationName) throws  DeploymentException;
    IApplication getApplication();

    /**
     * A raw Set, so its element type is not fixed by this signature.
     */
    public Set getDeclaredResourceBundles();
    
    public static final int EP50_PARFILE = 1; // identifier for 5.0 PARs
    public static final int EP50_ZARFILE = 2; // identifier for 5.0 ZARs
    public static final int EP60_ARCHIVE = 0;       // identifier for 6.0 EARs
    /**
     * Returns an int of the same type as the three format identifiers above.
     */
    int getOriginalFormat();
    
    /**
     * Unlike the void loads, these return the parsed DOM Document; this overload takes a directory
     * of DTDs instead of a base directory and folder.
     */
    Document load(File dtdsDir) throws DeploymentException;
    Document load(InputStream stream) throws DeploymentException;
    
    /**
     * Writes the descriptor to the given stream and, unlike the loads, declares no
     * DeploymentException.
     */
    public void saveAs(final OutputStream out);
}
