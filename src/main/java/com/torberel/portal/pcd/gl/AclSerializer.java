/*
 * Converts a PCD object's own ACL to and from XML. The root ACL element holds version, ACL id and
 * object name attributes, with one ACE child per entry. Import runs from the public parse(stream)
 * into the private parse(document), which resets or creates the handle's ACL, resolves each ACE to
 * a principal and adds it; the public method then publishes the changes. Export builds a DOM with
 * createDocument and writes it through a Transformer as indented UTF-8. The parser and transformer
 * factories are static and are created lazily under the class lock, then shared by every call.
 */
package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.umwrapper.IPortalPrincipal;
import com.torberel.portal.pcd.umwrapper.IPortalPrincipalFactory;
import com.torberel.portal.pcd.umwrapper.PortalPrincipalType;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.naming.NamingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * serializes and parses ACLs in a XML format. 
 * This utility class is needed for Import/Export of PcdObjects to XML files
 * */
public class AclSerializer {     
    
    // ACL elements
    public static final String E_ACL = "ACL";
    public static final String E_ACE = "ACE";    

    // ACL XML atrributes
    public static final String A_VERSION = "version";    
    /**
     * Of these attributes, parse reads only the object name and the per-ACE ones; version and
     * aclId are written on export but ignored on import.
     */
    public static final String A_ACL_ID = "aclId";
    public static final String A_PCD_OBJECT_NAME = "pcdObjectName";
    public static final String A_TYPE = "type";
    public static final String A_PRINCIPAL_ID = "principalID";    
    public static final String A_UNIQUE_PRINCIPAL_ID = "uniquePrincipalID";        
    public static final String A_PERMISSION = "permission";
    
    // ACL XML
    public static final String DEFAULT_ENCODING = "UTF-8";
    public static final String VERSION_10 = "1.0";
    public static final String VERSION_11 = "1.1";
    /**
     * Export always stamps this version, and parse does not check the version attribute, so every
     * document is read the same way.
     */
    public static final String CURRENT_VERSION = VERSION_11;    

    private AclSerializer() {
    }

    /**
     * Both stay null until init runs. init sets both together, so whichever getter checks first
     * triggers the single setup.
     */
    private static DocumentBuilderFactory documentBuilderFactory = null;
    private static TransformerFactory transformerFactory = null;

    private static void init() {
        // Save currentThread's contextClassLoader.
        ClassLoader currentThreadClassloader = Thread.currentThread().getContextClassLoader();
        try {
            // Pointing the context class loader at this class's loader makes the newInstance
            // provider lookups see what this class sees; the finally block restores the caller's
            // loader even if a lookup throws.
            Thread.currentThread().setContextClassLoader(AclSerializer.class.getClassLoader());
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // reject DOCTYPE declarations to prevent external entity resolution
            try {
                documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // If the parser does not recognise the feature, this falls back to leaving entity
                // references unexpanded instead of failing initialisation.
                documentBuilderFactory.setExpandEntityReferences(false);
            }
            transformerFactory = TransformerFactory.newInstance();
            Pcd.getInstance().getTrace().message(3, Pcd.getInstance().getAdminLocation(), "ACL serializer initalized. DocumentBuilderFactory: ", documentBuilderFactory.getClass().getName(), " TransformerFactory: ", transformerFactory.getClass().getName());
        }
        finally {
            Thread.currentThread().setContextClassLoader(currentThreadClassloader);
        }
    }

    private static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
        // The lock ensures init runs at most once when threads race. The builder is created
        // outside the lock, a new one per call, because DocumentBuilder instances are not
        // thread-safe.
        synchronized (AclSerializer.class) {
            if (documentBuilderFactory == null) 
                init();
        }
        return documentBuilderFactory.newDocumentBuilder();
    }

    private static Transformer getTransformer() throws TransformerConfigurationException {
        synchronized (AclSerializer.class) {
            if (transformerFactory == null) 
                init();
        }
        // A fresh Transformer per call keeps the output properties set in serializeOwnAcl from
        // being shared between concurrent exports.
        return transformerFactory.newTransformer();
    }

    /**
     * address the parser for importing an ACL to a PcdObject
     * @param caller     the current calling objects. Will be the owner of the ACEs created
     * @param aclHandle  the AclHandle to import the ACL
     * @param is         the stream providing the IAcl XML information
     * @exception NamingException
     * */    
    public static void parse(Object caller, AclHandle aclHandle, InputStream is) throws NamingException {
        try {
            DocumentBuilder db = getDocumentBuilder();            
            Document doc = db.parse(is);
            parse(caller, aclHandle, doc);
            // Changes are published only after every ACE has been applied; if parsing throws
            // first, nothing is published.
            aclHandle.publishChanges();
        }
        catch (NamingException ne) {
            // A NamingException passes through unchanged. Any other failure, such as malformed
            // XML, an IO error or a runtime exception from the document walk, is wrapped together
            // with the object's full name.
            throw ne;
        }
        catch (Exception pce) {
            throw new PcdNamingException("XML parsing of ACL failed for object " + aclHandle.getFullNameOfPcdObject(), pce);
        }
    }

    /**
     * address the parser for exporting an ACL of a PcdObject without any inheritances
     * @param aclHandle  the ACL handle of the PcdObject
     * @param out        the stream that will contain the IAcl XML information
     * @exception NamingException
     * */    
    public static void serializeOwnAcl(AclHandle aclHandle, OutputStream out) throws NamingException {
        try {
            Transformer trans = getTransformer();
            trans.setOutputProperty(OutputKeys.METHOD, "xml");
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            trans.setOutputProperty(OutputKeys.ENCODING, DEFAULT_ENCODING);
            DOMSource source = new DOMSource(createDocument(aclHandle));
            StreamResult result = new StreamResult(out);
            trans.transform(source, result);
        }
        catch (NamingException ne) {
            throw ne;
        }
        catch (Exception pce) {
            throw new PcdNamingException("XML serialization of ACL failed for object " + aclHandle.getFullNameOfPcdObject(), pce);
        }
    }

    private static void parse(Object caller, AclHandle aclHandle, Document doc) throws NamingException {
		IPortalPrincipalFactory portalPrincipalFactory = Pcd.getInstance().getPrincipalFactory();
        // Only the first ACL element is used. If there is none, item(0) yields null, and the
        // resulting NullPointerException ends up wrapped by the public parse.
        Element aclElement = (Element) doc.getElementsByTagName(AclSerializer.E_ACL).item(0);
        String objectName = aclElement.getAttribute(AclSerializer.A_PCD_OBJECT_NAME);        
		// getElementsByTagName searches all descendants, so ACE elements nested at any depth under
		// ACL are imported.
		NodeList aces = aclElement.getElementsByTagName(AclSerializer.E_ACE);
		IAcl acl = aclHandle.getOwnAcl();
		// A non-empty ACE list replaces the ACL instead of merging into it: an existing own ACL is
		// reset, and a missing one is created. An empty list removes an existing ACL; if there is
		// none, nothing changes.
		if (aces != null && aces.getLength() > 0) {
			if (acl != null) {
			  acl.resetAcl(caller);
			} else {
			  acl = aclHandle.createAcl(caller);
			}
			for (int j = 0; j < aces.getLength(); j++) {
				Element aclEntry = (Element) aces.item(j);
				String type = aclEntry.getAttribute(A_TYPE);
				String name = aclEntry.getAttribute(A_PRINCIPAL_ID);
				String uniqueName = aclEntry.getAttribute(A_UNIQUE_PRINCIPAL_ID);
				String permission = aclEntry.getAttribute(A_PERMISSION);
				IPortalPrincipal portalPrincipal = null;
				Object principal = null;
				try {
					// getAttribute returns an empty string for an absent attribute. An entry with
					// a unique ID is therefore looked up by it, and one without falls back to type
					// plus name.
					if (uniqueName != null && !"".equals(uniqueName)) {
						portalPrincipal = portalPrincipalFactory.getPrincipalById(uniqueName);
					} else {
						portalPrincipal = portalPrincipalFactory.getPrincipal(PortalPrincipalType.fromString(type), name);
					}
					principal = portalPrincipal.getUmObject();
				} catch (NamingException e) {
					StringBuffer sb = new StringBuffer(100);
					sb.append("Cannot create ACE entry for object ");
					sb.append(objectName);
					sb.append(": ").append(type).append(" ").append(name).append(" does not exist.");
					sb.append(". Permission: ").append(permission);                    
                    Pcd.getInstance().getTrace().message(2, Pcd.getInstance().getAdminLocation(), sb, e);
					continue;
				}
				// The literal permission "owner" makes the principal an ACL owner; any other
				// string becomes an ordinary entry carrying that permission.
				if ("owner".equals(permission)) {
					acl.addOwner(caller, principal);
				} else {
					acl.createAclEntry(caller, principal, permission);
				}
			}
		} else if (acl != null) {
		  aclHandle.removeAcl(caller);
		}            
        
    }


    private static Document createDocument(AclHandle aclHandle) throws ParserConfigurationException,
                                                                          NamingException {
        Document doc = getDocumentBuilder().newDocument();
        
        Element aclElement = doc.createElement(E_ACL);
        aclElement.setAttribute(A_VERSION, CURRENT_VERSION);
        aclElement.setAttribute(A_ACL_ID, aclHandle.getObjectId());
        aclElement.setAttribute(A_PCD_OBJECT_NAME, aclHandle.getFullNameOfPcdObject());        
        doc.appendChild(aclElement);
        
        Element aclEntryElement = null;        

        // Only the handle's own ACL is exported, without inherited entries; with no own ACL the
        // document contains an empty ACL element.
        IAcl acl = aclHandle.getOwnAcl();        
        if (acl != null) { 
            Iterator aces = acl.getAclEntries().iterator();
            while (aces.hasNext()) {
                IAclEntry entry = (IAclEntry) aces.next();
                Object principal = entry.getPrincipal();
                // Each stored principal is mapped back to a portal principal so that its type,
                // name and unique ID can be written, which lets parse find it again by the unique
                // ID.
                IPortalPrincipal portalPrincipal = Pcd.getInstance().getPrincipalFactory().getPrincipalByUmObject(principal);
                aclEntryElement = doc.createElement(E_ACE);                
                aclEntryElement.setAttribute(A_TYPE, portalPrincipal.getType().toString());
                aclEntryElement.setAttribute(A_PRINCIPAL_ID, portalPrincipal.getName());
                aclEntryElement.setAttribute(A_UNIQUE_PRINCIPAL_ID, portalPrincipal.getUmId());
                aclEntryElement.setAttribute(A_PERMISSION, entry.getPermission());                                
                aclElement.appendChild(aclEntryElement);                
            }
        }
        return doc;
       }
}
