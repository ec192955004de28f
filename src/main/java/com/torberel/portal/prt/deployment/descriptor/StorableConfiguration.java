package com.torberel.portal.prt.deployment.descriptor;

import com.sap.engine.lib.xml.util.StringUtils;
import com.sap.portal.pcd.cr.IChangeRecordingProxy;
import com.sap.portal.pcd.cr.IChangeRecordingSession;
import com.sap.portal.pcd.cr.TextLocalePair;
import com.sap.security.api.IUser;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.tc.logging.Severity;
import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.IPcdUtils;
import com.torberel.portal.pcd.gl.PcdAccess;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.PcdGlContext;
import com.torberel.portal.pcd.gl.internal.IAccessToAdminFunctions;
import com.torberel.portal.prt.jndisupport.InitialContext;
import com.torberel.portal.prt.runtime.PortalRuntimeException;
import com.torberel.portal.prt.service.logger.SAPLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.EmptyStackException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Stack;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Overlays custom property values, persisted as XML in a binary PCD attribute under application
 * and service name, on top of the default configuration.
 */
public class StorableConfiguration extends Configuration implements IStorableConfiguration
{
  private static final long serialVersionUID = -7389251283430653046L;
  private static final String SERVICE_PROFILE_PCD_CONTEXT_ROOT = "com.sap.portal.prt.descriptors";
  private static final String SERVICE_PROFILE_ATTR_NAME = "service_profile";
  
  private static final String REQUESTED_ASPECT = "com.sap.portal.jndi.requested_aspect";
  private static final String ASPECT_SEMANTICS = "com.sap.portal.pcm.Semantics";
  private static final String FACTORY_NAME = "com.torberel.portal.pcd.gl.PcdInitialContextFactory";
  
  private PropertyList mm_customPropertyList = null; //represents the applicaiton service profile
  
  private String mm_applicationName = null;
  private String mm_serviceName = null;
  
  /**
   * Loading the stored profile must not fail construction; any error is traced, and the object
   * then holds only the default properties.
   */
  protected StorableConfiguration(IConfiguration originalConfig, String applicationName, String ServiceName)
  {
    //init the object with all values
    for (int i = 0; i < originalConfig.getLength(); i++)
    { 
      super.addProperty(originalConfig.item(i));
    }
    //set application and service name
    mm_applicationName = applicationName;
    mm_serviceName = ServiceName;
   
    //now try to load the stored profile from PCD
    try
    {
    	loadServiceProfileFromPCD();
    }
    catch(Exception t)
    {
    	SAPLogger.LOC_RUNTIME.traceThrowableT(Severity.WARNING, "Failed to load persisten service profile of " + mm_applicationName + "|" + mm_serviceName, t); 
    }
  }
  
  
  /**
   * Any missing context or attribute along the path leaves the custom list null, which store
   * treats as "nothing changed".
   */
  private void loadServiceProfileFromPCD()
  {
    // first get InitialContext with system user
    IPcdAttribute at = null;
    Context PCDic = getPDCInitialContext();
    if(PCDic != null)
    {
    	
      try
      { 
        PcdGlContext serviceProfilesCtx = (PcdGlContext) PCDic.lookup(SERVICE_PROFILE_PCD_CONTEXT_ROOT);
        PcdGlContext applicationCtx = (PcdGlContext) serviceProfilesCtx.lookup(mm_applicationName);
        IPcdAttributes attr = (IPcdAttributes) applicationCtx.getAttributes(mm_serviceName);
        at = (IPcdAttribute) attr.get(SERVICE_PROFILE_ATTR_NAME);        
        if (at == null) 
        {
        	return; //just do nothing cause attribute SERVICE_PROFILE_ATTR_NAME was not found in PCD. 
        }       
      }
      catch (NamingException e)
      {
        //PCD error
        return;
      }
   
      try
      {
    	// The first value of the attribute is read as the XML written by CustomPropsToByteArray.
    	mm_customPropertyList = ByteArrayInputStreamToCustomProps((ByteArrayInputStream) at.get(0));
      }
      catch (NamingException e)
      {
    	  SAPLogger.LOC_RUNTIME.infoT("Failed to load persisten service profile of " + mm_applicationName + "|" + mm_serviceName);
      }
      catch (SAXException e)
      {
    	  SAPLogger.LOC_RUNTIME.infoT("Failed to load persisten service profile of " + mm_applicationName + "|" + mm_serviceName);
      }
      catch (IOException e)
      {
    	  SAPLogger.LOC_RUNTIME.infoT("Failed to load persisten service profile of " + mm_applicationName + "|" + mm_serviceName);
      }
    }
  }
	
  /**
   * Reads go through the PCD as the service user; returns null if the context cannot be created,
   * so callers must check for null.
   */
  private Context getPDCInitialContext()
  {
    Context pcdInitCtx = null;
    //get service user
    IUser serviceUser = getServiceUser();
    // get InitialContext with system user
    Hashtable<String,Object> env = new Hashtable<String,Object>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, FACTORY_NAME);
    env.put(Context.SECURITY_PRINCIPAL, serviceUser);
    env.put(REQUESTED_ASPECT, ASPECT_SEMANTICS);
    //create new initial context with system user
    try
    {
      pcdInitCtx = new InitialContext(env);
    }
    catch (NamingException e)
    {
    	return null;
    }
    return pcdInitCtx;
  }
  
  /**
   * Writes the custom properties into the PCD, creating the root, application and service contexts
   * when a lookup fails. Does nothing when no custom value was set or loaded.
   */
  public void store() throws NamingException
  {
    PcdGlContext serviceProfileRepositoryCtx = null;
    PcdGlContext applicationCtx = null;
    PcdGlContext serviceCtx = null;
    IPcdAttributes PcdAttributes = null;
    //the serivce profile was not updated, so do nothing
    if (mm_customPropertyList == null)
    {
      return;
    }
    
    Context PCDic = getPDCInitialContextWithChangeRecording();
    if(PCDic != null)
    { 
       
      //lookup the serviceProfileRepositoryCtx
      try
      {
        serviceProfileRepositoryCtx = (PcdGlContext) PCDic.lookup(SERVICE_PROFILE_PCD_CONTEXT_ROOT);
      }
      catch (NamingException e)
      {
        serviceProfileRepositoryCtx = (PcdGlContext) PCDic.createSubcontext(SERVICE_PROFILE_PCD_CONTEXT_ROOT);
      }
      //lookup the application context
      try
      {
        applicationCtx = (PcdGlContext) serviceProfileRepositoryCtx.lookup(mm_applicationName);
      }
      catch (NamingException ne)
      {
        applicationCtx = (PcdGlContext) serviceProfileRepositoryCtx.createSubcontext(mm_applicationName);
      }
  
      //lookup the service context
      try
      {
        serviceCtx = (PcdGlContext) applicationCtx.lookup(mm_serviceName);
      }
      catch (NamingException ne)
      {
        serviceCtx = (PcdGlContext) applicationCtx.createSubcontext(mm_serviceName);
      }
 
      try
      {   
        IPcdUtils utils = PcdAccess.getPcdUtils();
        
        //create attribute which should be stored
        byte[] content = CustomPropsToByteArray(); 
        IPcdAttribute PcdAttr = utils.createPcdAttribute(PcdAttributeValueType.BINARY_STREAM, SERVICE_PROFILE_ATTR_NAME);
        PcdAttr.addBinaries(0, new ByteArrayInputStream(content), content.length);
        
       //now modify the IpcdAttributes object
        //first check if IPcdAttributes is already there
        //if yes then we must use the modify attribute in order to replace it
        //else the attribute object does not exists and must be created
        
        IPcdAttributes ExistingAttributes = (IPcdAttributes) serviceCtx.getAttributes("");
        // REPLACE is needed when the attribute already exists, ADD when it does not; the wrong
        // operation makes the PCD modification fail.
        int mod_op;
      
        if (ExistingAttributes != null)
        {
          PcdAttributes = ExistingAttributes; //attribute for service already available in pcd
          IPcdAttribute at = (IPcdAttribute) ExistingAttributes.get(SERVICE_PROFILE_ATTR_NAME);
          if (at != null) // attribute with service profile already available in pcd
          {
            mod_op = DirContext.REPLACE_ATTRIBUTE;
          }
          else // attribute with service profile not existing in pcd
          {
            mod_op = DirContext.ADD_ATTRIBUTE;
          }
        }
        else //attributes for servie not existing in pcd
        {
          mod_op = DirContext.ADD_ATTRIBUTE;
          PcdAttributes = utils.createPcdAttributes(); //generate new object
        }
        PcdAttributes.put(PcdAttr); //add new object to content
        applicationCtx.modifyAttributes(mm_serviceName, mod_op, PcdAttributes);
      }
      catch (IOException e)
      {
        throw new PortalRuntimeException("Storable Configuration caught io exception during storing persistent service profile", e);
      }
    }
  }
  
  /**
   * Writes are performed as the service user, but recorded in a change operation reported as the
   * logged-in user, or the anonymous user when nobody is logged in. Returns null when no user or
   * context is available, so store then writes nothing.
   */
  private Context getPDCInitialContextWithChangeRecording()
  {
    // first get the logged in user, fall back to the anonymous user
    Context pcdInitCtx = null;
    Object user = UMFactory.getAuthenticator().getLoggedInUser();
    if (user == null)
    {
      try
      {
        user = UMFactory.getAnonymousUserFactory().getAnonymousUser();
      }
      catch (UMException e)
      {
        return null;
      }
    }
    // now register the user for Change Recording

    try
    {
      // get change recording session first
      InitialContext ctx = new InitialContext();
      IAccessToAdminFunctions admin = (IAccessToAdminFunctions) ctx.lookup("com.sap.tc.pcd.gl.srv");
      IChangeRecordingProxy crProxy = (IChangeRecordingProxy) admin.getChangeRecordingProxy();
      IChangeRecordingSession crSession = crProxy.getChangeRecordingSession(user, Locale.ENGLISH);
      String operationId = crSession.createChangeOperation(new TextLocalePair[] { new TextLocalePair("Service profile changed: " + mm_applicationName + "|" + mm_serviceName, Locale.ENGLISH) });
      // get InitialContext with the service user, reporting the change as the user
      Hashtable env = new Hashtable();
      env.put("com.torberel.portal.pcd.gl.reporting_principal", user);
      env.put("com.sap.portal.pcd.cr.changeOperationId", operationId);
      
      IUser serviceUser = getServiceUser();
      env.put(Context.INITIAL_CONTEXT_FACTORY, FACTORY_NAME);
      env.put(Context.SECURITY_PRINCIPAL, serviceUser);
      env.put(REQUESTED_ASPECT, ASPECT_SEMANTICS);

      // get pcd initial context with the specified env. parameters as the above
      pcdInitCtx = new InitialContext(env);
    }
    catch (NamingException e)
    {
      return null;
    }
    return pcdInitCtx; 
  }
  
  private IUser getServiceUser()
  {
    IUser serviceUser = null;
    try
    {
      // The service user is fetched with privileges; on failure, null is returned and put into the
      // context environment as is.
      serviceUser = AccessController.doPrivileged(new PrivilegedExceptionAction<IUser>()
      {
        public IUser run() throws Exception
        {
          return UMFactory.getServiceUserFactory().getServiceUser("pcd_service", false);
        }
      });
    }
    catch (PrivilegedActionException e1)
    {
			SAPLogger.LOC_RUNTIME.traceThrowableT(Severity.WARNING, "Failed to obtain DEFAULT_SYSTEM_USER from UMFactory", e1);
    }    
    return serviceUser;
  }
  
  public void setPropertyValue(String propertyName, String propertyValue)
  {
     setPropertyValue(propertyName, propertyValue, true);
  }
  
  
  /**
   * With the check on, setting a default property to its current value does not create a custom
   * entry, so store writes nothing for it. propertyValue must not be null in that case.
   */
  public void setPropertyValue(String propertyName, String propertyValue, boolean needToCheckIfPopertyValueWasChanged)
  {
	if (needToCheckIfPopertyValueWasChanged)
    {
	  if (getProperty(propertyName)!= null)
      {
	    if (propertyValue.equals(getPropertyValue(propertyName)))
        {
	      //same property value -> nothing to do
	      return;
	    }
      }
	}
    if (mm_customPropertyList == null)
    {
      mm_customPropertyList = new PropertyList();
    }
      
    // getProperty also looks in the custom list, so a purely custom property set a second time
    // falls into the else branch and is updated in place.
    if (getProperty(propertyName)== null)
    {
      //the property is not available in the default prty file
      //but we still want to store the property in the customPropertyList
      //because this might be data for a custom application
      mm_customPropertyList.addProperty(new Property(propertyName, propertyValue));
    }
    else
    {
      //property is available in default prt file -> check if the property value is not changed already
      //if yes then just update the property
      if (mm_customPropertyList.getProperty(propertyName) != null)
      {
         mm_customPropertyList.getProperty(propertyName).setValue(propertyValue);
      }
      else
      {
        //if no then add property object with only value changed (needed for property merge at getProperties)
        IProperty propertyCopy = ((Property) getProperty(propertyName)).copy();
        propertyCopy.setValue(propertyValue);
        //and finally add it to the custom property list
        mm_customPropertyList.addProperty(propertyCopy);
      }
    }
  }
  
  /**
   * Counts a property present in both lists twice, so this may exceed getProperties().getLength().
   */
  public int getLength()
  {
    return (mm_customPropertyList == null) ? super.getLength() : super.getLength() + mm_customPropertyList.getLength();
  }

  /**
   * Defaults are added first, so a custom entry with the same name replaces the default in the map
   * and in the list position.
   */
  public IPropertyList getProperties()
  {
    PropertyList retPropertyList = new PropertyList();
    //add all default properties to the custom propertylist
    for (int i = 0; i < super.getProperties().getLength(); i++)
    { 
      retPropertyList.addProperty(super.getProperties().item(i));
    }
    
    //add custom properties
    if (mm_customPropertyList != null)
    {
      for (int i = 0; i < mm_customPropertyList.getLength(); i++)
      {
        //this will replace the existing object and merge
        //the properties in case that we have a property that
        //is available in both lists
        retPropertyList.addProperty(mm_customPropertyList.item(i));
      }
    }
    return retPropertyList;
  }
  
  public IPropertyList getDefaultProperties()
  {
	return super.getProperties();  
  }
  
  public IProperty getProperty(String propertyName)
  {
    if (mm_customPropertyList != null)
    {
      return (mm_customPropertyList.getProperty(propertyName) == null ? super.getProperty(propertyName) : mm_customPropertyList.getProperty(propertyName));
    }  
    else
    {
      return super.getProperty(propertyName);
    }  
  }
  
  /**
   * Builds the merged list on every call, so indexes follow getProperties order, not getLength.
   */
  public IProperty item(int index)
  {
    return getProperties().item(index);
  }
  
  /**
   * Persists an empty list rather than null, so store overwrites the stored profile instead of
   * skipping.
   */
  public void clear() throws NamingException
  {
    mm_customPropertyList = new PropertyList();
    store();
  }
  
  /**
   * Each property is pushed above a null marker, and popping the null closes its tag, so children
   * nest inside their parent. Siblings come out in reverse order. Example: with items A and B the
   * stack is null,A,null,B, and B is written before A.
   */
  private byte[] CustomPropsToByteArray()
  {
    Stack<IProperty> stack = new Stack<IProperty>();
    StringBuffer sb = new StringBuffer("<CustomPropertyList>");
    //build a property read/write stack 
    for (int i = 0; i < mm_customPropertyList.getLength(); i++)
    {
      stack.push(null);
      stack.push(mm_customPropertyList.item(i));
    }

    //pop every property
    while (!stack.isEmpty())
    {
      IProperty prop = stack.pop();
      if (prop == null)
      {
        //an end tag is found
        //closing "property" tag
        sb.append("</property>");
      }
      else
      {
        //write the start tag of the property & add the property
        //elements again to the stack , so that they can be rendered as well
        sb.append("<property name=\"" + StringUtils.escapeXML(prop.getName()) + "\"" + " value=\"" + StringUtils.escapeXML(prop.getValue()) + "\">");
        //read property's property list and print them out then
        for (int  i  = 0; i < prop.getProperties().getLength(); i++)
        {
          stack.push(null);
          stack.push(prop.getProperties().item(i));
        }
      }
    }
    sb.append("</CustomPropertyList>");
    // Encoded as UTF-8, which the parser assumes when no encoding is declared.
    return sb.toString().getBytes(Charset.forName("UTF-8"));
  }
  
  /**
   * SAX handler that rebuilds a PropertyList from the XML written by CustomPropsToByteArray. The
   * stack holds the current parent below each open property.
   */
  private class CustomDescriptor extends DefaultHandler
  {
    private Stack<Object> mm_currProperties = null;
    private PropertyList mm_propertyList = null;
    private XMLReader mm_xmlReader = null;
    
    public CustomDescriptor() throws SAXException
    {
      super();
      try
      {
        // Prefers the JDK built-in Xerces parser and falls back to the default SAX reader.
        mm_xmlReader = XMLReaderFactory.createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");
      }
      catch(Exception e)
      {
        mm_xmlReader = XMLReaderFactory.createXMLReader();
      }
      // no DTDs or external entities in the stored profile
      try
      {
        // If refusing DOCTYPE is not supported, external entities are switched off instead; if
        // that is unsupported as well, parsing goes on without either setting.
        mm_xmlReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      }
      catch(SAXException e)
      {
        try
        {
          mm_xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
          mm_xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch(SAXException ignored)
        {
          // reader does not support these features
        }
      }
      mm_xmlReader.setContentHandler(this);
      mm_xmlReader.setErrorHandler(this);
    }
    
    /**
     * Convert an XML input stream to a PropertyList Snapshot
     * 
     * @param bais
     *    the custom properties in XML format
     * @return PropertyList
     *    the custom properties in PropertyList format
     * @throws IOException
     * @throws SAXException
     */
    public PropertyList parse(ByteArrayInputStream bais) throws IOException, SAXException
    {
      mm_xmlReader.parse(new InputSource(bais));
      return mm_propertyList;
    }
    
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
      if (localName.equalsIgnoreCase("property"))
      {
        try
        {
          // The closed property is on top and its parent is directly below; the parent is pushed
          // back so later siblings attach to it too.
          Object property = mm_currProperties.pop();
          Object propertyParent = mm_currProperties.pop();
          
          if (property instanceof Property)
          {
            if (propertyParent instanceof Property)
            {
              ((Property) propertyParent).addProperty((Property) property);
            }
            else if (propertyParent instanceof PropertyList)
            {
              ((PropertyList) propertyParent).addProperty((IProperty) property);
            }
            else
            {
              throw new SAXException("parsing exception caught while parsing:\"" + localName + "\"");
            }    
            mm_currProperties.push(propertyParent);
          }
          else
          {
            throw new SAXException("parsing exception caught while parsing:\"" + localName + "\"");
          }  
        }
        catch (EmptyStackException ese)
        {
          // A closing tag without a matching opening tag empties the stack and is reported as a
          // parse error.
          throw new SAXException("parsing exception caught while parsing:\"" + localName + "\"");
        }  
      }  
    }
    
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {      
      // <property ...> handle
      if (localName.equalsIgnoreCase("property"))
      {
        // new property element -> parent is the latest element from the stack
        mm_currProperties.push(new Property(attributes.getValue("name"), attributes.getValue("value")));
      }
    }
    
    /**
     * The list is the bottom of the stack, so top-level properties attach to it.
     */
    public void startDocument() throws SAXException
    {
      mm_propertyList = new PropertyList();
      mm_currProperties = new Stack<Object>();
      mm_currProperties.push(mm_propertyList);
    }  
  }
  
  private PropertyList ByteArrayInputStreamToCustomProps(ByteArrayInputStream customProps) throws SAXException, IOException
  {
    CustomDescriptor cd = new CustomDescriptor();
    return cd.parse(customProps);
  }  
}
