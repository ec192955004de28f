package com.torberel.portal.security.usermanagement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class Configuration
{
    /**
     * Used for the header line and as the delimiter set when init splits exportBuffer into lines.
     */
    private static final String NEWLINE = System.getProperty("line.separator");

    private static final String XMLPARSER = "com.inqmy.lib.jaxp.DocumentBuilderFactoryImpl";
    private static final String MAPPING = "mapping";

    private static final String REPOSITORY = "repository";
    private static final String ROOT = "root";
    private static final String AUTHENTICATION = "authentication";
    private static final String USER = "user";
    private static final String LOGIN = "login";
    private static final String PASSWORD = "password";
    private static final String ACCESS = "access";
    private static final String SERVERNAME = "servername";
    private static final String SERVERPORT = "serverport";
    private static final String SERVERTYPE = "servertype";
    private static final String SEARCHFILTER = "searchfilter";
    private static final String FLAT_SEARCHFILTER = "flat_searchfilter";
    private static final String DEEP_SEARCHFILTER = "deep_searchfilter";
    private static final String PRIMARYKEY = "primarykey";
    private static final String FLAT_PRIMARYKEY = "flat_primarykey";
    private static final String DEEP_PRIMARYKEY = "deep_primarykey";

    private static final String MEMBERSHIPATTRIBUTE = "membershipattribute";

    private static final String MEMBERATTRIBUTE = "memberattribute";
    private static final String DEFAULTOBJECTCLASS = "defaultobjectclass";
    private static final String DEFAULTNAMINGATTRIBUTE = "defaultnamingattribute";

    private static final String PASSWORDATTRIBUTE = "passwordattribute";
    private static final String ADDITIONALREQUIREDATTRIBUTES = "additionalrequiredattributes";
    private static final String RELDN = "reldn";
    private static final String APPLICATIONNAME = "applicationname";

    private static final String HIERARCHY = "hierarchy";
    private static final String ATTRIBUTES = "attributes";
    private static final String ATTRIBUTE = "attribute";

    private static final String SSLFLAG = "SSL";
    private static final String SOCKETFACTORY = "SocketFactory";
    private static final String CERT_PATH = "CertificatePath";
    private static final String TT_CERT_PATH = "Certificate Path";
    private static final String SSLFACTORY_DEFAULT = "javax.net.ssl.SSLSocketFactory";

    private static final String LOGICALATTRIBUTENAME = "logicalattributename";
    private static final String PHYSICALATTRIBUTENAME = "physicalattributename";
    private static final String ADAPTERCLASS = "adapterclass";
    private static final String SOURCETYPE = "sourcetype";
    private static final String ALIAS = "alias";
    private static final String KEEPALIVE = "keepalive";
    private static final String VERSION = "version";

    /**
     * Registry key names differ from the XML element names; updateDOMRepositories maps one to the
     * other.
     */
    private static final String TT_LOGIN = "User Name";
    private static final String TT_PASSWORD = "Password";
    private static final String TT_SERVERNAME = "Server";
    private static final String TT_SERVERPORT = "Port";
    private static final String TT_PATH = "Path";
    private static final String TT_GROUP_AS_TREE = "GroupAsTree";
    private static final String TT_PEOPLE_ROOT = "PeopleRoot";
    public static final String TT_LDAP_SERVER_VERSION = "LDAP Type";

    private static final String GROUPHIERARCHYCLASS = "grouphierarchyclass";
    private static final String DEFAULT_GROUPHIERARCHYCLASS =
        "com.torberel.portal.security.usermanagement.GroupRoleHierarchy";
    private static final String FLAT_GROUPHIERARCHYCLASS =
        "com.torberel.portal.security.usermanagement.FlatGroupHierarchy";
    private static final String GROUP = "group";
    private static final String ROLE = "role";

    /** Logical Mapping Attributes name
     */
    private static final String LOGICAL_MEMBER_ATTRIBUTE = "members";
    private static final String LOGICAL_MEMBERSHIP_ATTRIBUTE = "membership";
    private static final String LOGICAL_ROLES_ATTRIBUTE = "roles";

    private static final Logger logger = new Logger(Logger.MSG_WARN, "Configuration");

    // An array of supported LDAP Versions --> including "Other"
    private final String[] LDAP_VENDOR = { "Netscape", "MS-ADS", "Novell", "Siemens", "Other" };
    /**
     * These indices must match the positions in LDAP_VENDOR; verifyLdapVendor falls back to
     * LDAP_VENDOR[OTHER].
     */
    private static final int NETSCAPE = 0;
    private static final int ADS = 1;
    private static final int NOVELL = 2;
    private static final int SIEMENS = 3;
    private static final int OTHER = 4;
    /**
     * The flags are bits to be or-ed. DOM_ELEMENT_UPDATE is the empty mask, so with it only
     * existing elements with a non-null value are changed.
     */
    private static final short DOM_ELEMENT_UPDATE = 0; // An existing element is updated, if available in Attribute map
    private static final short DOM_ELEMENT_UPDATE_CREATE = 0x01; // An existing element is updated, non-existing element
                                                                 // is created
    private static final short DOM_ELEMENT_UPDATE_DELETE = 0x02; // An existing element is deleted, if the value of the
                                                                 // element to be updated is null

    private Document document;
    private InputStream in;

    //////////////////////////////////////////////////////////////////
    //
    //for the registry changes, some variables are needed to be global
    //
    private StringBuffer exportBuffer = new StringBuffer();
    /**
     * Holds the DataSource objects in repository order.
     */
    private Vector source;
    /**
     * These maps are null until initFromRegistry runs and are read only by updateDOMRepositories.
     */
    private HashMap userInfo = null, usermappingInfo = null;
    private HashMap roleInfo = null;
    private HashMap groupInfo = null;

    /**
     * Opens and parses the configuration file, then builds the data sources. getFile may also
     * refresh the .bak copy. When configurationExport is not null, the registry values are first
     * merged into the DOM and the file is rewritten. A failed write is only logged.
     */
    public void init( String fileNamePath, ConfigurationExport configurationExport )
        throws  UserManagementException
    {
        FileInputStream in = null;
        try
        {
            in = getFile(fileNamePath);
        }
        catch (FileNotFoundException e)
        {
            logger.log("Could not find configuration file "+fileNamePath+" System Msg: "+e, Logger.MSG_ERR, "init()");
            throw new UserManagementException("Could not find configuration file "+fileNamePath);
        }
        catch (IOException e)
        {
            logger.log("IOException occrured in "+fileNamePath+" System Msg: "+e, Logger.MSG_ERR, "init()");
            throw new UserManagementException("IOException occured in configuration file "+fileNamePath);
        }

        // If getFile returned null, DocumentBuilder.parse throws IllegalArgumentException. None of
        // the catches in buildDOMDocument handle it, so it leaves init as an unchecked exception.
        buildDOMDocument(in);

        if (configurationExport != null)
        {
            initFromRegistry(configurationExport);
            updateDOMRepositories();

            Element node = (Element)document.getDocumentElement();
            // printNode only appends to exportBuffer, so it is cleared first. The file
            // therefore receives only this document.
            exportBuffer.setLength(0);
            printNode(node,"");

            PrintWriter out = null;
            try
            {
                // The file is written to fileNamePath as passed, not to the configuration
                // directory path that getFile may have fallen back to. FileOutputStream truncates
                // the file before writing.
                out = new PrintWriter(new FileOutputStream(fileNamePath));
                // StringTokenizer treats each character of NEWLINE as a separate delimiter and
                // skips empty tokens. So blank lines are dropped, and every line is written back
                // with println's platform line separator.
                StringTokenizer pwTokenizer = new StringTokenizer(exportBuffer.toString(),NEWLINE);
                while ( pwTokenizer.hasMoreTokens() )
                {
                    out.println(pwTokenizer.nextToken());
                }           
                out.close();

            }
            catch (FileNotFoundException e)
            {
                // The open failure is only logged; init goes on and builds the data sources from
                // the updated DOM.
                logger.log("Could not open configuration file for output. "+fileNamePath+" System Msg: "+e, Logger.MSG_ERR, "init()");
            }
        }
        // The data sources are built only after the registry values have been merged into the DOM
        // and written out, so they carry the merged values. Without an export they come straight
        // from the file.
        getRepositoryElements();
    }
    /**
     * Utility method to read vendor specific LDAP parameters on demand
     *
     * @param ldapVendor - The vendor identified for the active user LDAP repository
     * @param param - The parameter to be read
     * @return String with the parameter value, or null if the parameter has not been found
     */
    private String readParameters( String ldapVendor, String param ) throws UserManagementException
    {
        String result = null;
        if ( (ldapVendor != null) && (param != null) )
        {
            // The key is "<vendor>.<param>"; for example, vendor "MS-ADS" and param
            // "user.SearchFilter" give "MS-ADS.user.SearchFilter". A key that is not present
            // yields null rather than an exception.
            StringBuffer buf = new StringBuffer();
            buf.append(ldapVendor);
            buf.append(".");
            buf.append(param);
            try
            {
                result = Parameters.getProperties().getProperty(buf.toString());
            }
            catch (IOException ex)
            {
                // The parameters could not be read
                StringBuffer errBuf = new StringBuffer();
                errBuf.append("Could not read LDAP configuration parameter: LdapVendor ");
                errBuf.append(ldapVendor);
                errBuf.append(" Parameter ");
                errBuf.append(param);
                errBuf.append(ex.toString());
                logger.log(errBuf.toString(), Logger.MSG_ERR, "readParameters");
                throw new UserManagementException(errBuf.toString());
            }
        }
        else
        {
            // A null vendor ends up here. getTypeElements reaches this with a section that has no
            // servertype element and catches the exception.
            throw new UserManagementException("LDAP vendor parameters not set correctly. ");
        }
        return result;
    }

    /**
     * Utility method to verify the LDAP Vendor Name from the Registry
     * @param - The LDAP Vendor String read from the Registry
     */
    private String verifyLdapVendor( String ldapVersion )
    {
        String foundString = null;

        // Matching ignores case and returns the spelling from LDAP_VENDOR, which the parameter
        // keys use; for example, "ms-ads" becomes "MS-ADS". equalsIgnoreCase(null) is false, so a
        // missing registry entry falls through to "Other".
        for (int i = 0; i < LDAP_VENDOR.length; i++)
        {
            if (LDAP_VENDOR[i].equalsIgnoreCase(ldapVersion) == true)
            {
                foundString = LDAP_VENDOR[i];
                break; // found in array, break forloop
            }
        }

        if (foundString == null) // Not yet found
        {
            foundString = LDAP_VENDOR[OTHER]; // get other string from array
        }

        return foundString;
    }

    /**
     * Fills userInfo, roleInfo, groupInfo and usermappingInfo from three registry sections, and
     * each missing section throws. Registry keys are copied as they are ("User Name", "Server",
     * "Path" and so on). Derived values are then added under the XML element names, so a registry
     * key equal to one of those names is overwritten.
     */
    public void initFromRegistry( ConfigurationExport configurationExport )
        throws  UserManagementException
    {
        //read the user first
        userInfo = new HashMap();
        usermappingInfo = new HashMap();
        roleInfo = new HashMap();
        groupInfo = new HashMap();

        Properties p = configurationExport.getMultiValuedString("User Information Params");
        if (p != null)
        {
            Enumeration e = p.propertyNames();
            String key;
            while (e.hasMoreElements())
            {
                key = (String) e.nextElement();
                String value = p.getProperty(key);
                userInfo.put(key, value);
            }
            // Get the Ldap Server Version (the vendor) from the Registry
            String ldapServerVersion = (String) userInfo.get(TT_LDAP_SERVER_VERSION);
            // verify the ldapServerVersion (unknown vendors are mapped to "Other")
            ldapServerVersion = verifyLdapVendor(ldapServerVersion);
            // The canonical vendor is stored under servertype. It is written into the XML and
            // later selects the parameter keys in getTypeElements.
            userInfo.put(SERVERTYPE, ldapServerVersion);
            // Read the rest of the parameters
            userInfo.put(SEARCHFILTER, readParameters(ldapServerVersion, "user.SearchFilter"));
            userInfo.put(DEEP_SEARCHFILTER, readParameters(ldapServerVersion, "group.DeepSearchFilter"));
            userInfo.put(FLAT_SEARCHFILTER, readParameters(ldapServerVersion, "group.FlatSearchFilter"));
            userInfo.put(PRIMARYKEY, readParameters(ldapServerVersion, "user.PrimaryKey"));
            userInfo.put(FLAT_PRIMARYKEY, readParameters(ldapServerVersion, "group.FlatPrimaryKey"));
            userInfo.put(DEEP_PRIMARYKEY, readParameters(ldapServerVersion, "group.DeepPrimaryKey"));
            userInfo.put(DEFAULTOBJECTCLASS, readParameters(ldapServerVersion, "user.DefaultObjectClass"));
            userInfo.put(DEFAULTNAMINGATTRIBUTE, readParameters(ldapServerVersion, "user.DefaultNamingAttribute"));
            userInfo.put(
                ADDITIONALREQUIREDATTRIBUTES,
                readParameters(ldapServerVersion, "user.AdditionalRequiredAttributes"));
            userInfo.put(RELDN, readParameters(ldapServerVersion, "user.relDN"));
            userInfo.put(PASSWORDATTRIBUTE, readParameters(ldapServerVersion, "user.PasswordAttribute"));

            // groupInfo gets only the vendor and the optional member attributes. All group
            // connection values are taken from userInfo in updateDOMRepositories.
            groupInfo.put(SERVERTYPE, ldapServerVersion);
            // These parameters are optional
            if (readParameters(ldapServerVersion, "group.memberattribute") != null)
            {
                groupInfo.put(MEMBERATTRIBUTE, readParameters(ldapServerVersion, "group.memberattribute"));
            }
            if (readParameters(ldapServerVersion, "group.membershipattribute") != null)
            {
                groupInfo.put(MEMBERSHIPATTRIBUTE, readParameters(ldapServerVersion, "group.membershipattribute"));
            }
        }
        else
        {
            logger.log("Couldn't get User Information Params from Registry", Logger.MSG_ERR, "Configuration");
            throw new UserManagementException("Couldn't get User Information Params from Registry");
        }
        // get all the information about Role
        p = configurationExport.getMultiValuedString("Role Information Params");
        if (p != null)
        {
            Enumeration e = p.propertyNames();
            String key;
            while (e.hasMoreElements())
            {
                key = (String) e.nextElement();
                String value = p.getProperty(key);
                roleInfo.put(key, value);
            }

            String ldapServerVersion = (String) roleInfo.get(TT_LDAP_SERVER_VERSION);
            // verify the ldapServerVersion (unknown vendors are mapped to "Other")
            ldapServerVersion = verifyLdapVendor(ldapServerVersion);
            roleInfo.put(SERVERTYPE, ldapServerVersion);

            roleInfo.put(SEARCHFILTER, readParameters(ldapServerVersion, "role.SearchFilter"));
            roleInfo.put(PRIMARYKEY, readParameters(ldapServerVersion, "role.PrimaryKey"));
            roleInfo.put(DEFAULTOBJECTCLASS, readParameters(ldapServerVersion, "role.DefaultObjectClass"));
            roleInfo.put(DEFAULTNAMINGATTRIBUTE, readParameters(ldapServerVersion, "role.DefaultNamingAttribute"));
            // This parameter is optional
            if (readParameters(ldapServerVersion, "role.memberattribute") != null)
            {
                roleInfo.put(MEMBERATTRIBUTE, readParameters(ldapServerVersion, "role.memberattribute"));
            }          
        }
        else
        {
            logger.log("Couldn't get Role Information Params from Registry", Logger.MSG_ERR, "Configuration");
            throw new UserManagementException("Couldn't get Role Information Params from Registry");
        }

        //get all the information about the user mapping 
        p = configurationExport.getMultiValuedString("User Mapper Params");
        // The role section must be read before this one, because the user mapper vendor and
        // applicationname lookup take SERVERTYPE from roleInfo. Without it, toString below would
        // throw on null.
        if (p != null)
        {
            Enumeration e = p.propertyNames();
            String key;
            while (e.hasMoreElements())
            {
                key = (String) e.nextElement();
                String value = p.getProperty(key);
                usermappingInfo.put(key, value);
            }
            // Add the Ldap Server Version (the vendor) from the Role Info Section to the userMapping Map
            usermappingInfo.put(SERVERTYPE, roleInfo.get(SERVERTYPE));
            // Add the Application name to the usermappingInfo Map
            usermappingInfo.put(APPLICATIONNAME, readParameters(roleInfo.get(SERVERTYPE).toString(), "user.UserMapping.ApplicationNameAttribute"));
        }
        else
        {
            logger.log("Couldn't get User Mapping Information Params from Registry", Logger.MSG_ERR, "Configuration");
            throw new UserManagementException("Couldn't get Usermapping Information Params from Registry");
        }
    }

    /**
     *
     * @param logicalName
     * @return Information about a datasource in a configuration
     */
    public IDataSource getRepositoryByName(String logicalName)
    {
        // The comparison ignores case, and the first data source with the name wins; the result is
        // null when none matches. source is null until buildDOMDocument has run.
        int length = source.size();
        IDataSource ds;
        for (int i = 0; i < length; i++)
        {
            ds = (IDataSource) (source.get(i));
            if (ds.getName().equalsIgnoreCase(logicalName))
            {
                return ds;
            }
        }
        return null;
    }

    public Collection getDataSources()
    {
        // The vector itself is returned, not a copy, so changes made by the caller show up in
        // getRepositoryByName.
        return source;
    }

    /**
     * Parses the stream and appends data sources to source without resetting it. Errors are
     * printed, not thrown; document then keeps its previous value, and getRepositoryElements is
     * skipped.
     */
    private void parseConfiguration(InputStream in) throws IOException
    {

        try
        {
            String myXmlParser = null;

            logger.log("Configuration: use XML parser \"" + myXmlParser + "\"", Logger.MSG_INFO);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities
            try
            {
                // Turning off external entities keeps the parser from reading content named by
                // entity declarations. A factory without these features keeps its defaults, and
                // parsing goes on.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (ParserConfigurationException featureEx)
            {
                // the parser does not support these features
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            document = builder.parse(in);
            getRepositoryElements();

        }
        catch (SAXException sxe)
        {
            Exception x = sxe;
            if (sxe.getException() != null)
                x = sxe.getException();
            // The wrapped exception, when present, is printed instead, because it holds the
            // underlying cause.
            x.printStackTrace();
        }
        catch (ParserConfigurationException pce)
        {
            // parser with specified options can't be built
            pce.printStackTrace();
        }
        catch (IOException ioe)
        {
            // I/O error
            ioe.printStackTrace();
        }
    }
    /**
     * Creates one DataSource per repository element and appends it to source. The root's version
     * attribute selects the format. Without it, the whole document is read as one user section.
     * With it, each repository needs a user element and may have group and role elements. Any
     * exception is printed and ends the loop, keeping the data sources added so far.
     */
    private void getRepositoryElements()
    {
        Element repositoryNode;
        // These values are declared outside the loop and not reset per repository. A repository
        // without an alias, keepalive or adapterclass value takes the one from the repository
        // before it.
        String repositoryName = "";
        String adapterclass = null;
        String additionalData = null;
        String version = null;
        String strKeepAliveTime = null;
        long keepAliveTime = 0L; // uninitialized keep-active-time
        try
        {
            Element root = document.getDocumentElement();
            //get version
            NamedNodeMap rootAttributes = root.getAttributes();
            for (int i = 0; i < rootAttributes.getLength(); i++)
            {
                Node current = rootAttributes.item(i);
                if (current.getNodeName().equalsIgnoreCase(VERSION))
                {
                    version = current.getNodeValue();
                }
            }
            // getElementsByTagName searches all descendants in document order, so repository
            // elements at any depth are found.
            NodeList rootNodes = root.getElementsByTagName(REPOSITORY);
            for (int i = 0; i < rootNodes.getLength(); i++)
            {

                repositoryNode = (Element) rootNodes.item(i);
                NamedNodeMap attributes = rootNodes.item(i).getAttributes();
                // get attributes of the current "repository" section
                for (int k = 0; k < attributes.getLength(); k++)
                {
                    Node current = attributes.item(k);
                    if (current.getNodeName().equalsIgnoreCase(ALIAS))
                    {
                        repositoryName = current.getNodeValue();
                    }
                    if (current.getNodeName().equalsIgnoreCase(KEEPALIVE))
                    {
                        strKeepAliveTime = current.getNodeValue();
                        if (null != strKeepAliveTime)
                        {
                            // A non-numeric keepalive throws NumberFormatException, and the outer
                            // catch then ends the loop.
                            keepAliveTime = Long.parseLong(strKeepAliveTime);
                        }
                    }
                }

                NodeList adapterNodes = repositoryNode.getElementsByTagName(ADAPTERCLASS);
                // item(0) is null when the repository has no adapterclass element; the dereference
                // then throws, and the outer catch ends the loop.
                if (adapterNodes != null && adapterNodes.item(0).getFirstChild() != null)
                {
                    adapterclass = adapterNodes.item(0).getFirstChild().getNodeValue();
                }

                // additionalData is read from the adapterclass element too, so it holds the same
                // text as adapterclass.
                NodeList additionalDataNodes = repositoryNode.getElementsByTagName(ADAPTERCLASS);
                if (additionalDataNodes.getLength() != 0 && additionalDataNodes.item(0).getFirstChild() != null)
                {
                    additionalData = additionalDataNodes.item(0).getFirstChild().getNodeValue();
                }

                DataSource dataSource = new DataSource(repositoryName, keepAliveTime, adapterclass, additionalData);

                if (version == null)  // no version attribute: old config file format
                {
                    // With root as the type node, every lookup in getTypeElements takes the first
                    // matching element in the whole document, so every repository gets the first
                    // repository's values. The attribute mappings of all repositories are merged,
                    // and a later mapping wins for the same logical name.
                    getTypeElements(dataSource, root, 0); // both users and groups query are same in this version
                }
                else
                {
                    // A versioned repository must contain a user element. Otherwise item(0) is
                    // null, getTypeElements throws on it, and the loop ends.
                    NodeList userNodes = repositoryNode.getElementsByTagName(USER);
                    getTypeElements(
                        dataSource,
                        (Element) userNodes.item(0),
                        0);
                    //  look for the group element
                    NodeList groupNodes = repositoryNode.getElementsByTagName(GROUP);
                    // Group and role are optional. The numbers 1 and 2 tell getTypeElements which
                    // SupplementaryPrimaryKey parameter to read.
                    if (groupNodes.getLength() > 0)
                    {
                        getTypeElements(
                            dataSource,
                            (Element) groupNodes.item(0),
                            1);
                    }

                    NodeList roleNodes = repositoryNode.getElementsByTagName(ROLE);
                    if (roleNodes.getLength() > 0)
                    {
                        getTypeElements(
                            dataSource,
                            (Element) roleNodes.item(0),
                            2);
                    }
                }
                source.addElement(dataSource);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();

        }

    }
    /**
     * Serializes a DOM subtree into exportBuffer. Nothing is indented here: indent is passed on
     * unchanged, and line breaks come only from the whitespace text nodes of the parsed file. Node
     * types without a case, such as comments, are left out of the output.
     */
    public void printNode(Node node, String indent)
    {

        switch (node.getNodeType())
        {
            case Node.ELEMENT_NODE :
            {
                String name = node.getNodeName();
                exportBuffer.append(indent).append("<").append(name);
                NamedNodeMap attributes = node.getAttributes();
                for (int i = 0; i < attributes.getLength(); i++)
                {
                    Node current = attributes.item(i);
                    exportBuffer
                        .append(" ")
                        .append(current.getNodeName())
                        .append("=\"")
                        .append(escapeAttributeValue(current.getNodeValue()))
                        .append("\"");
                }
                exportBuffer.append(">");

                NodeList children = node.getChildNodes();
                if (children != null)
                {
                    for (int i = 0; i < children.getLength(); i++)
                    {
                        printNode(children.item(i), indent);
                    }
                }
                exportBuffer.append(indent).append("</").append(name).append(">");
                break;
            }
            case Node.TEXT_NODE :
            case Node.CDATA_SECTION_NODE :
            {
                String content = node.getNodeValue();
                // Text containing one of these characters is wrapped in CDATA, so "a&b" is
                // written as <![CDATA[a&b]]>. Other text is written as stored, attribute values
                // are escaped, and CDATA sections from the file lose their markers unless their
                // text holds one of these characters.
                String invalidChars[] = { "#", "$", "%", "&", "<" };
                for (int i = 0; i < invalidChars.length; i++)
                {
                    if (content.indexOf(invalidChars[i]) != -1)
                    {
                        content = "<![CDATA[" + content + "]]>";
                        break;
                    }
                }
                exportBuffer.append(content);
                break;
            }
            case Node.ENTITY_REFERENCE_NODE :
            {
                exportBuffer.append("&").append(node.getNodeName()).append(";");
                break;
            }
            case Node.PROCESSING_INSTRUCTION_NODE :
            {
                // processing instructions add here
                exportBuffer.append("<?").append(node.getNodeName()).append(" ").append(node.getNodeValue()).append(
                    "?>");
                break;
            }

            case Node.DOCUMENT_NODE :
            {
                // NEWLINE keeps this header on a line of its own when init splits the buffer.
                exportBuffer.append("<xml version=\"1.0\">").append(NEWLINE);
                NodeList nodes = node.getChildNodes();
                if (nodes != null)
                {
                    for (int i = 0; i < nodes.getLength(); i++)
                    {
                        printNode(nodes.item(i), "");
                    }
                }
                break;
            }
            case Node.DOCUMENT_TYPE_NODE :
                DocumentType docType = (DocumentType) node;
                exportBuffer.append("<!DOCTYPE ").append(docType.getName());
                // With a public id the DOCTYPE reads PUBLIC "pub" "sys", otherwise SYSTEM "sys".
                // For example, name config with system id cfg.dtd gives <!DOCTYPE config SYSTEM
                // "cfg.dtd">.
                if (docType.getPublicId() != null)
                {
                    exportBuffer.append(" PUBLIC \"").append(docType.getPublicId()).append("\" ");
                }
                else
                    exportBuffer.append(" SYSTEM ");
                exportBuffer.append("\"").append(docType.getSystemId()).append("\">");

                break;
        }
    }
    private static String escapeAttributeValue(String value)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c == '&')
                buf.append("&amp;");
            else if (c == '<')
                buf.append("&lt;");
            else if (c == '>')
                buf.append("&gt;");
            else if (c == '"')
                buf.append("&quot;");
            else
                buf.append(c);
        }
        return buf.toString();
    }
    // this method only used to test this class
    public static void main(String args[]) throws IOException
    {
        // Only the argument count is checked; the instance is constructed, but nothing is read.
        if (args.length != 1)
        {
            System.out.println("Usage: java Configuration [XML URI]");
            System.exit(0);
        }
        new Configuration();

    }


    /**
     * Reads one type section into dataSource: type 0 is user, 1 is group, 2 is role. Each value is
     * the first matching element anywhere below typeNode, and null when absent. The exceptions are
     * SSLFlag, which is false unless the SSL element says true in any case; SSLFactory, which
     * defaults to the standard factory; and the supplementary key, which is "" when not found.
     */
    private void getTypeElements(DataSource dataSource, Element typeNode, int type) 
    {
        String rootName = null,
            authentication = null,
            userName = null,
            password = null,
            access = null,
            servername = null,
            serverport = null,
            servertype = null,
            searchfilter = null,
            primarykey = null,
            supplementaryprimarykey = null;
        String sourceType = null, hierarchy = null, logicalAttributeName = null, physicalAttributeName = null,
            groupHierarchyClass = null, SSLFactory = null;
        String defaultObjectClass = null,
            defaultNamingAttribute = null,
            relDN = null,
            additionalRequiredAttributes = null,
            passwordAttribute = null,
            applicationNameAttribute = null;

        boolean SSLFlag = false;
        HashMap attributeMap = new HashMap();
        NodeList typeNodes = null;
        //get all the type specific info
        typeNodes = typeNode.getElementsByTagName(ROOT);
        if (typeNodes != null)
        {
            if (typeNodes.getLength() != 0 && typeNodes.item(0).getFirstChild() != null)
            {
                rootName = typeNodes.item(0).getFirstChild().getNodeValue();
            }

            authentication = getElementValue(typeNode, AUTHENTICATION);

            userName = getElementValue(typeNode, LOGIN);
            
            SSLFactory = getElementValue(typeNode, SOCKETFACTORY);
            // The Socket factory is optional in the configfile. 
            // We have to fill in the default factory, if it is not present.
            if (null == SSLFactory)
            {
                SSLFactory = SSLFACTORY_DEFAULT;
            }

            // Initialize the SSL Flag Initially
            if( getElementValue(typeNode, SSLFLAG) != null && getElementValue(typeNode, SSLFLAG).equalsIgnoreCase("true"))
            {
                SSLFlag = true;
            }
            else
            {
                SSLFlag = false;
            }

            password = getElementValue(typeNode, PASSWORD);
            if ( password != null)
            {
                // The stored password is decrypted before it reaches the data source; only the log
                // below masks it. updateDOMRepositories writes the registry password into this
                // element unchanged, so that value must already be in the form decryptPassword
                // reads.
                password = CryptUtils.decryptPassword(password);
            }
            
            access = getElementValue(typeNode, ACCESS);
            servername = getElementValue(typeNode, SERVERNAME);
            serverport = getElementValue(typeNode, SERVERPORT);
            servertype = getElementValue(typeNode, SERVERTYPE);

            // The servertype from the XML selects the parameter key; for example, "Novell" with
            // type 1 reads "Novell.group.SupplementaryPrimaryKey". Without a servertype element
            // readParameters throws, the exception is printed, and the key falls back to "". A
            // type outside 0 to 2 also leaves it "".
            try
            {
                //Identify the SupplementaryPrimaryKey based on the type (0 = user, 1 = group, 2 = role):
                switch (type)
                {

                    case 0 :
                    {
                        supplementaryprimarykey = readParameters(servertype, "user.SupplementaryPrimaryKey");

                        break;
                    }
                    case 1 :
                    {
                        supplementaryprimarykey = readParameters(servertype, "group.SupplementaryPrimaryKey");
                        break;
                    }
                    case 2 :
                    {
                        supplementaryprimarykey = readParameters(servertype, "role.SupplementaryPrimaryKey");
                        break;
                    }
                }
            }
            catch (UserManagementException umex)
            {
                umex.printStackTrace();
            }
            // fill empty string if parameter not found
            if (supplementaryprimarykey == null)
                supplementaryprimarykey = "";

            searchfilter = getElementValue(typeNode, SEARCHFILTER);
            primarykey = getElementValue(typeNode, PRIMARYKEY);

            // Config parameters for inserting users
            defaultObjectClass = getElementValue(typeNode, DEFAULTOBJECTCLASS);
            defaultNamingAttribute = getElementValue(typeNode, DEFAULTNAMINGATTRIBUTE);
            relDN = getElementValue(typeNode, RELDN);
            additionalRequiredAttributes = getElementValue(typeNode, ADDITIONALREQUIREDATTRIBUTES);
            passwordAttribute = getElementValue(typeNode, PASSWORDATTRIBUTE);

            hierarchy = getElementValue(typeNode, HIERARCHY);
            sourceType = getElementValue(typeNode, SOURCETYPE);

            // check for alternate hierarchy class specification:
            groupHierarchyClass = getElementValue(typeNode, GROUPHIERARCHYCLASS);

            NodeList attribNodes = typeNode.getElementsByTagName(ATTRIBUTE);
            attributeMap.clear();

            // Each attribute element maps a logical name to a physical one, for example members to
            // member. Both child elements must exist, else item(0) is null and the exception
            // leaves this method. The names are not reset per mapping, so an empty child reuses
            // the previous mapping's name, and a repeated logical name keeps the last physical
            // name.
            for (int j = 0; j < attribNodes.getLength(); j++)
            {
                Element mappingNode = (Element) attribNodes.item(j);
                NodeList mappingNodes = mappingNode.getElementsByTagName(LOGICALATTRIBUTENAME);
                if (mappingNodes != null)
                {
                    if (mappingNodes.item(0).getFirstChild() != null)
                        logicalAttributeName = mappingNodes.item(0).getFirstChild().getNodeValue();
                }
                mappingNodes = mappingNode.getElementsByTagName(PHYSICALATTRIBUTENAME);
                if (mappingNodes.item(0).getFirstChild() != null)
                {
                    physicalAttributeName = mappingNodes.item(0).getFirstChild().getNodeValue();
                }
                attributeMap.put(logicalAttributeName, physicalAttributeName);
            }

            // log with masked password, but not in data source
            String passwordText = "****";
            {
                logger.log(
                    "\n\t rootName: "
                        + rootName
                        + "\n\t servername: "
                        + servername
                        + "\n\t serverport: "
                        + serverport
                        + "\n\t searchfilter: "
                        + searchfilter
                        + "\n\t primarykey: "
                        + primarykey
                        + "\n\t supplementaryprimarykey: "
                        + supplementaryprimarykey
                        + "\n\t authentication: "
                        + authentication
                        + "\n\t userName: "
                        + userName
                        + "\n\t password: "
                        + passwordText
                        + "\n\t access: "
                        + access
                        + "\n\t SSLFlag: "
                        + SSLFlag
                        + "\n\t SSLFactory: "
                        + SSLFactory
                        + "\n\t defaultObjectClass: "
                        + defaultObjectClass
                        + "\n\t defaultNamingAttribute: "
                        + defaultNamingAttribute
                        + "\n\t relDN: "
                        + relDN
                        + "\n\t additionalRequiredAttributes: "
                        + additionalRequiredAttributes
                        + "\n\t passwordAttribute: "
                        + passwordAttribute
                        + "\n\t sourceType: "
                        + ((sourceType != null) ? sourceType : "")
                        + "\n\t groupHierarchyClass: "
                        + groupHierarchyClass
                        + "\n\t attributeMap: "
                        + attributeMap.toString());
            }
        }

        dataSource.fill(
            type,
            rootName,
            servername,
            serverport,
            servertype,
            searchfilter,
            primarykey,
            supplementaryprimarykey,
            authentication,
            userName,
            password,
            access,
            hierarchy,
            attributeMap,
            groupHierarchyClass,
            SSLFlag,
            SSLFactory,
            defaultObjectClass,
            defaultNamingAttribute,
            relDN,
            additionalRequiredAttributes,
            passwordAttribute);
    }
    /**
     *  Copy Streams File
     */
    public static void copyStreamFile( String src, String dest )
    {
        // Copies byte by byte. A missing source or an I/O error is only logged, so the caller
        // cannot tell whether the copy exists.
        try
        {
            FileInputStream fis = new FileInputStream(src);
            FileOutputStream fos = new FileOutputStream(dest);
            int read;

            while (-1 != (read = fis.read()))
                fos.write(read);

            fis.close();
            fos.close();
        }
        catch (FileNotFoundException e)
        {
            logger.log(
                "Could not copy configuration file "
                    + src
                    + "to "
                    + dest
                    + " System Msg: "
                    + e,
                Logger.MSG_ERR,
                "copyStreamFile()");             
        }
        catch (IOException e)
        {
            logger.log(
                "IOException occured while copying "
                    + src
                    + " to "
                    + dest
                    + " System Msg: "
                    + e,
                Logger.MSG_ERR,
                "copyStreamFile()");                
        }
    }
    /**
     * Tries filename as given, then under Parameters.getPath(). Returns null when neither opens;
     * open failures are never thrown from here. Unless the registry_sync parameter is set, the
     * file is also copied to filename plus ".bak".
     */
    public FileInputStream getFile( String filename )throws IOException
    {
        FileInputStream in = null;
        String temp = filename;
        // The backup name comes from filename as passed, while the copy is made from temp. For
        // example, "repository_configuration.xml" found only under the config path is copied from
        // there to repository_configuration.xml.bak, relative to the working directory.
        String destFileName = temp + ".bak";

        try
        {
            in = new FileInputStream(temp);
        }
        catch (Exception e)
        { // do nothing for the moment
        }

        if (in == null)
        {
            // first try failed, search in config dir of install
            temp = Parameters.getPath() + File.separator + filename;
            logger.log("Configuration: Couldn't open Configfile \"" + filename + "\".",Logger.MSG_INFO);
            try
            {
                in = new FileInputStream(temp);
            }
            catch (Exception e)
            { // do nothing for the moment
            }

            if (in == null)
            { // even second try failes, tell everything to logger
                logger.log("Configuration: Couldn't open AttributeMapping file \"" + temp + "\"",Logger.MSG_ERR);

            }
        }

        // create a copy of the file
        if (Parameters.getProperties().getProperty("registry_sync") == null)
        {
            File target = new File(destFileName);
            if (target.exists())
            {
                // A failed delete is only logged; FileOutputStream then truncates and overwrites
                // the old backup anyway.
                if (!target.delete())
                {
                    logger.log("Could not delete "+destFileName, Logger.MSG_WARN, "getFile");                    
                }
            }
            copyStreamFile(temp, destFileName);
        }
        return in;
    }
    /**
     *  Build a DOM-Document for the file repository_configuration.xml
     */
    private void buildDOMDocument( InputStream in ) throws UserManagementException
    {
        // Replacing source here means every init starts with an empty list of data sources.
        source = new Vector();
        this.in = in;

        String myXmlParser = null;
        logger.log("Configuration: use XML parser \"" + myXmlParser + "\"", Logger.MSG_INFO);

        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities
            try
            {
                // Same entity settings as in parseConfiguration.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (ParserConfigurationException featureEx)
            {
                // the parser does not support these features
            }

            DocumentBuilder builder = factory.newDocumentBuilder();
            // A parse or I/O error ends init with a UserManagementException.
            document = builder.parse(in);
        }
        catch (SAXException sxe)
        {
            Exception x = sxe;
            if (sxe.getException() != null)
                x = sxe.getException();
            x.printStackTrace();
            throw new UserManagementException("Could not parse configuration file: " + x.getMessage());
        }
        catch (ParserConfigurationException pce)
        {
            // parser with specified options can't be built
            pce.printStackTrace();
        }
        catch (IOException ioe)
        {
            // I/O error
            ioe.printStackTrace();
            throw new UserManagementException("IOException occurred reading configuration file: " + ioe.getMessage());
        }
    }

    /**
     *  Update the DOM Document of the file repository_configuration.xml 
     *  It will go through the sections and update the old values with the Attributes
     *  of the Registry
     */
    private void updateDOMRepositories()
    {
        Element repositoryNode;
        String repositoryName = "";
        String adapterclass = null;
        String additionalData = null;
        String version = null;

        // Any exception, such as a repository without adapterclass or a missing GroupAsTree entry,
        // is printed and logged and stops the loop. Repositories already updated keep their
        // changes, and init still writes the DOM out.
        try
        {
            Element root = document.getDocumentElement();
            NodeList rootNodes = root.getElementsByTagName(REPOSITORY);
            for (int i = 0; i < rootNodes.getLength(); i++)
            {
                repositoryNode = (Element) rootNodes.item(i);
                NamedNodeMap attributes = rootNodes.item(i).getAttributes();
                // first get attributes of the current "repository" section
                for (int k = 0; k < attributes.getLength(); k++)
                {
                    Node current = attributes.item(k);
                    if (current.getNodeName().equalsIgnoreCase(ALIAS))
                    {
                        repositoryName = current.getNodeValue();
                    }

                }
                // only the first adapterclass element is used
                adapterclass = null;
                NodeList adapterNodes = repositoryNode.getElementsByTagName(ADAPTERCLASS);
                if (adapterNodes != null && adapterNodes.item(0).getFirstChild() != null)
                {
                    adapterclass = adapterNodes.item(0).getFirstChild().getNodeValue();
                }

                // The three class-name tests are independent ifs, but no name can match two of
                // them. After "UserPersistence" they go on with "TT", "JNDI" and "WP".
                if (adapterclass.indexOf("UserPersistenceTTJNDI") != -1)
                {
                    logger.log("Updating UserPersistenceTTJNDI", Logger.MSG_DEBUG, "updateDomRepositories");
                    HashMap userSectionInfo = new HashMap();
                    // The user mapper adapter fills user, group and role from this one map, keyed
                    // by the registry names. Its servertype is the role section's vendor.
                    userSectionInfo.put(ROOT, (String) usermappingInfo.get(TT_PATH));
                    userSectionInfo.put(LOGIN, (String) usermappingInfo.get(TT_LOGIN));
                    userSectionInfo.put(PASSWORD, (String) usermappingInfo.get(TT_PASSWORD));
                    userSectionInfo.put(SERVERNAME, (String) usermappingInfo.get(TT_SERVERNAME));
                    userSectionInfo.put(SERVERPORT, (String) usermappingInfo.get(TT_SERVERPORT));
                    userSectionInfo.put(SERVERTYPE, (String) usermappingInfo.get(SERVERTYPE));
                    userSectionInfo.put(SSLFLAG, (String) usermappingInfo.get(SSLFLAG));
                    userSectionInfo.put(CERT_PATH, (String) usermappingInfo.get(TT_CERT_PATH));
                    userSectionInfo.put(APPLICATIONNAME, (String) usermappingInfo.get(APPLICATIONNAME));
                    logger.log(
                        "Values of UserSectionInfo in UserPersistenceTTJNDI " + userSectionInfo.toString(),Logger.MSG_DEBUG,
                             "updateDomRepositories");

                    updateDOMSection(repositoryNode, userSectionInfo, userSectionInfo, userSectionInfo);
                }

                if (adapterclass.indexOf("UserPersistenceJNDI") != -1)
                {
                    logger.log("Updating UserPersistenceJNDI", Logger.MSG_DEBUG, "updateDomRepositories");
                    HashMap userSectionInfo = new HashMap();
                    HashMap groupSectionInfo = new HashMap();
                    HashMap roleSectionInfo = new HashMap();

                    // User and group parameters will be filled in with the values of the userInfo Structure,
                    // role parameters with the values of the roleInfo Structure

                    userSectionInfo.put(LOGIN, (String) userInfo.get(TT_LOGIN));
                    userSectionInfo.put(PASSWORD, (String) userInfo.get(TT_PASSWORD));
                    userSectionInfo.put(SERVERNAME, (String) userInfo.get(TT_SERVERNAME));
                    userSectionInfo.put(SERVERPORT, (String) userInfo.get(TT_SERVERPORT));
                    userSectionInfo.put(SERVERTYPE, (String) userInfo.get(SERVERTYPE));
                    userSectionInfo.put(SEARCHFILTER, (String) userInfo.get(SEARCHFILTER));
                    userSectionInfo.put(PRIMARYKEY, (String) userInfo.get(PRIMARYKEY));
                    userSectionInfo.put(DEFAULTNAMINGATTRIBUTE, (String) userInfo.get(DEFAULTNAMINGATTRIBUTE));
                    userSectionInfo.put(DEFAULTOBJECTCLASS, (String) userInfo.get(DEFAULTOBJECTCLASS));
                    userSectionInfo.put(
                        ADDITIONALREQUIREDATTRIBUTES,
                        (String) userInfo.get(ADDITIONALREQUIREDATTRIBUTES));
                    userSectionInfo.put(RELDN, (String) userInfo.get(RELDN));
                    userSectionInfo.put(PASSWORDATTRIBUTE, (String) userInfo.get(PASSWORDATTRIBUTE));
                    // SSL and the certificate path come only from the registry keys "SSL" and
                    // "Certificate Path"; initFromRegistry derives neither.
                    userSectionInfo.put(SSLFLAG, (String) userInfo.get(SSLFLAG));
                    userSectionInfo.put(CERT_PATH, (String) userInfo.get(TT_CERT_PATH));

                    // Groups share the user section's connection values; only servertype comes
                    // from groupInfo.
                    groupSectionInfo.put(LOGIN, (String) userInfo.get(TT_LOGIN));
                    groupSectionInfo.put(PASSWORD, (String) userInfo.get(TT_PASSWORD));
                    groupSectionInfo.put(SERVERNAME, (String) userInfo.get(TT_SERVERNAME));
                    groupSectionInfo.put(SERVERPORT, (String) userInfo.get(TT_SERVERPORT));
                    groupSectionInfo.put(SERVERTYPE, (String) groupInfo.get(SERVERTYPE));
                    groupSectionInfo.put(SSLFLAG, (String) userInfo.get(SSLFLAG));
                    groupSectionInfo.put(CERT_PATH, (String) userInfo.get(TT_CERT_PATH));

                    roleSectionInfo.put(LOGIN, (String) roleInfo.get(TT_LOGIN));
                    roleSectionInfo.put(PASSWORD, (String) roleInfo.get(TT_PASSWORD));
                    roleSectionInfo.put(SERVERNAME, (String) roleInfo.get(TT_SERVERNAME));
                    roleSectionInfo.put(SERVERPORT, (String) roleInfo.get(TT_SERVERPORT));
                    roleSectionInfo.put(SERVERTYPE, (String) roleInfo.get(SERVERTYPE));
                    roleSectionInfo.put(SEARCHFILTER, (String) roleInfo.get(SEARCHFILTER));
                    roleSectionInfo.put(PRIMARYKEY, (String) roleInfo.get(PRIMARYKEY));
                    roleSectionInfo.put(DEFAULTOBJECTCLASS, (String) roleInfo.get(DEFAULTOBJECTCLASS));
                    roleSectionInfo.put(DEFAULTNAMINGATTRIBUTE, (String) roleInfo.get(DEFAULTNAMINGATTRIBUTE));
                    roleSectionInfo.put(MEMBERATTRIBUTE, (String) roleInfo.get(MEMBERATTRIBUTE));
                    roleSectionInfo.put(ROOT, (String) roleInfo.get(TT_PATH));
                    roleSectionInfo.put(SSLFLAG, (String) roleInfo.get(SSLFLAG));
                    roleSectionInfo.put(CERT_PATH, (String) roleInfo.get(TT_CERT_PATH));

                    // Check the GroupAsTree Flag if it is true, then treat groups as tree else as flat
                    if ((((String) userInfo.get(TT_GROUP_AS_TREE)).equalsIgnoreCase("true")))
                    {
                        // GroupAsTree must be present in the user section; a null value throws
                        // above and ends the update loop. In tree mode users and groups share the
                        // Path root and use the deep filter, key and default hierarchy class.
                        userSectionInfo.put(ROOT, (String) userInfo.get(TT_PATH));
                        groupSectionInfo.put(ROOT, (String) userInfo.get(TT_PATH));
                        groupSectionInfo.put(
                            GROUPHIERARCHYCLASS,
                            DEFAULT_GROUPHIERARCHYCLASS);
                        groupSectionInfo.put(PRIMARYKEY, (String) userInfo.get(DEEP_PRIMARYKEY));
                        groupSectionInfo.put(SEARCHFILTER, (String) userInfo.get(DEEP_SEARCHFILTER));
                    }
                    else
                    {
                        userSectionInfo.put(ROOT, (String) userInfo.get(TT_PEOPLE_ROOT));
                        groupSectionInfo.put(ROOT, (String) userInfo.get(TT_PATH));
                        groupSectionInfo.put(GROUPHIERARCHYCLASS, FLAT_GROUPHIERARCHYCLASS);
                        groupSectionInfo.put(SEARCHFILTER, (String) userInfo.get(FLAT_SEARCHFILTER));
                        groupSectionInfo.put(PRIMARYKEY, (String) userInfo.get(FLAT_PRIMARYKEY));
                        // The membershipAttribute is optional, it is only added if the group repository
                        // has a membershipAttribute
                        String membershipAttribut = (String) groupInfo.get(MEMBERSHIPATTRIBUTE);
                        // In tree mode this key is never set. updateDOMSection therefore removes
                        // an existing membership mapping from the group section, because it passes
                        // the delete flag.
                        if (membershipAttribut != null)
                        {
                            groupSectionInfo.put(MEMBERSHIPATTRIBUTE, membershipAttribut);
                        }
                        // The memberAttribute is optional, it is only added if the group repository
                        // has a memberAttribute
                        String memberAttribut = (String) groupInfo.get(MEMBERATTRIBUTE);
                        if (memberAttribut != null)
                        {
                            groupSectionInfo.put(MEMBERATTRIBUTE, memberAttribut);
                        }
                    }

                    logger.log(
                        "Values of UserSectionInfo in UserPersistenceJNDI " + userSectionInfo.toString(),Logger.MSG_DEBUG,
                             "updateDomRepositories");
                    logger.log(
                        "Values of groupSectionInfo in UserPersistenceJNDI " + groupSectionInfo.toString(),Logger.MSG_DEBUG,
                             "updateDomRepositories");
                    logger.log(
                        "Values of roleSectionInfo in UserPersistenceJNDI " + roleSectionInfo.toString(),Logger.MSG_DEBUG,
                             "updateDomRepositories");
                    updateDOMSection(repositoryNode, userSectionInfo, groupSectionInfo, roleSectionInfo);
                }

                if (adapterclass.indexOf("UserPersistenceWPJNDI") != -1)
                {
                    logger.log("Updating UserPersistenceWPJNDI", Logger.MSG_INFO, "updateDomRepositories");
                    String custAttrPath = null;
                    HashMap userSectionInfo = new HashMap();
                    // All common parameters will be filled in with the values of the roleInfo Structure

                    /** The WPJNDIConfig section. The root parameter has the following format <i>ou=customattributes,tt's root</i>
                     */
                    String rootPath = null;
                    rootPath = (String) roleInfo.get(TT_PATH);
                    // get from configuration file the identifier for the root element for the custom attributes
                    try
                    {
                       Parameters.getInstance();
                       custAttrPath = Parameters.getProperties().getProperty("customAttributes");
                    }
                    catch (IOException ex)
                    {
                        logger.log(
                            "Couldn't read parameter customAttributes: "
                                + ex.toString(),
                                Logger.MSG_ERR,
                            "updateDOMRepositories()");
                    }
                    // This default is used when the parameter is absent or could not be read.
                    if (custAttrPath == null) // The default identifier
                    {
                        custAttrPath = "ou=customattributes";
                    }

                    // The custom attribute root replaces the first RDN of the role Path. For
                    // example, "ou=roles,o=example" becomes "ou=customattributes,o=example". A
                    // Path without a comma is prefixed instead, so "o=example" also becomes
                    // "ou=customattributes,o=example". A null Path throws here and ends the update
                    // loop.
                    if (rootPath.indexOf(",") == -1)
                    {
                        rootPath = custAttrPath + "," + rootPath;
                    }
                    else
                    {
                        rootPath = custAttrPath + rootPath.substring(rootPath.indexOf(","));
                    }

                    userSectionInfo.put(ROOT, rootPath);

                    userSectionInfo.put(LOGIN, (String) roleInfo.get(TT_LOGIN));
                    userSectionInfo.put(PASSWORD, (String) roleInfo.get(TT_PASSWORD));
                    userSectionInfo.put(SERVERNAME, (String) roleInfo.get(TT_SERVERNAME));
                    userSectionInfo.put(SERVERPORT, (String) roleInfo.get(TT_SERVERPORT));
                    userSectionInfo.put(SERVERTYPE, (String) roleInfo.get(SERVERTYPE));
                    userSectionInfo.put(SSLFLAG, (String) roleInfo.get(SSLFLAG));
                    userSectionInfo.put(CERT_PATH, (String) roleInfo.get(TT_CERT_PATH));

                    logger.log(
                        "Values of UserSectionInfo in UserPersistenceWPJNDI " + userSectionInfo.toString(),
                        Logger.MSG_DEBUG,
                        "updateDomRepositories");

                    updateDOMSection(repositoryNode, userSectionInfo, userSectionInfo, userSectionInfo);
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.log(
                "Error reading/updating the repository_configuration file "+e.getMessage(),                                
                                Logger.MSG_ERR,
                                "updateDomRepositories");
        }

    }

    /** A private utility method for updating a single DOM Element in a DOM Tree
    *
    * @param typeNode The Root Element of the DOM tree
    * @param xmlAttribute The attribute name of the DOM element in repository_configuration.xml
    * @param registryMap The value of the xmlAttribute in the registry
    */
    private void updateDOMElement( Element typeNode, String xmlAttribute, Map registryMap )
    {

        // Only an existing element is changed, the first match anywhere below typeNode. Its first
        // child gets the new value, which replaces the text when that child is a text node; an
        // empty element gets a new text node. A null value changes nothing and is only logged.
        String ttValue = (String) registryMap.get(xmlAttribute);
        if (ttValue != null)
        {
            NodeList typeNodes = typeNode.getElementsByTagName(xmlAttribute);
            if (typeNodes.getLength() != 0)
            {
                if (typeNodes.item(0).getFirstChild() != null)
                {
                    typeNodes.item(0).getFirstChild().setNodeValue(ttValue);
                }
                else
                {
                    Text textNode =  document.createTextNode(ttValue);
                    typeNodes.item(0).appendChild(textNode);
                }
            }
        }
        else // If the registry contains a null for an Attribute, it is an error condition
        {
            logger.log(
                "Couldn't update config file: XML Attribute: "
                    + xmlAttribute
                    + " Registry Attribute is null",                                               
                               Logger.MSG_INFO,
                           "UdateDOMElement()");
        }
    }

    /** A private utility method for updating a single DOM Element in a DOM Tree
     *
     * @param typeNode The Root Element of the DOM tree
     * @param xmlAttribute The attribute name of the DOM element in repository_configuration.xml
     * @param registryMap The value of the xmlAttribute in the registry
     * @param updateCommand Bit mask: DOM_ELEMENT_UPDATE_CREATE creates a missing element,
     * DOM_ELEMENT_UPDATE_DELETE removes an existing element whose registry value is null
     */
    private void updateDOMElement(
        Element typeNode,
        String xmlAttribute,
        Map registryMap,
        int updateCommand)
    {
        boolean elementFound = false;
        Element elementToDelete = null;
        // get registryElement Value
        String ttValue = (String) registryMap.get(xmlAttribute);

        // Get the DOM Element to be updated
        NodeList typeNodes = typeNode.getElementsByTagName(xmlAttribute);
        if (typeNodes.getLength() != 0) // DOM Element found
        {
            elementFound = true;
            if (ttValue != null) // Element update allowed
            {
                if (typeNodes.item(0).getFirstChild() != null)
                {
                    typeNodes.item(0).getFirstChild().setNodeValue(ttValue);
                }
                else
                {
                    Text textNode =  document.createTextNode(ttValue);
                    typeNodes.item(0).appendChild(textNode);
                }
            }
            else
            {
                if ( (updateCommand & DOM_ELEMENT_UPDATE_DELETE) ==  DOM_ELEMENT_UPDATE_DELETE)
                {
                    elementToDelete = (Element) typeNodes.item(0);
                }
                logger.log(
                    "Couldn't update config file: XML Attribute: "
                        + xmlAttribute
                        + " Registry Attribute is null",
                        Logger.MSG_INFO,
                        "UdateDOMElement()");
            }
        }
        else // DOM Element not found
        {
             // Creation needs the CREATE bit and a non-null value. The new element is appended
             // after typeNode's existing children, for example <servertype>Other</servertype>.
             if ( (updateCommand & DOM_ELEMENT_UPDATE_CREATE) ==  DOM_ELEMENT_UPDATE_CREATE && ttValue != null)

                {
                    // Create the element
                    Element elementToAppend =
                        document.createElement(xmlAttribute);
                    //Create the text element
                    Text elementValue =
                        document.createTextNode(ttValue);
                    elementToAppend.appendChild(elementValue);
                    // and finally add the new element to typeNode
                    if (typeNode != null)
                        typeNode.appendChild(elementToAppend);
                }
        } // ent of creation                                 
        if (elementToDelete != null) // The element(s) should be deleted
        {
            // Deletion goes through typeNode.removeChild, so the matched element must be a direct
            // child of typeNode. A deeper match makes the DOM throw NOT_FOUND_ERR.
            typeNode.removeChild(elementToDelete);
        }
    }

    /** A private utility method for updating a list of DOM Element in a DOM Tree
    *
    * @param typeNode The Root Element of the DOM tree for the attribute list
    * @param xmlAttribute The name of the physical (original) attribute in the mapping of repository_configuration.xml
    * @param registryMap The value of the xmlAttribute in the registry
    * @param logicalAttribut The name of the logical attribute in the mapping of repository_configuration.xml
    * The parameters: The second key in the dom element pair
    */
    private void updateAttributeMappingDOMElement( Element typeNode, String xmlAttribute, Map registryMap, String logicalAttribut )
    {
        updateAttributeMappingDOMElement(
            typeNode,
            xmlAttribute,
            registryMap,
            logicalAttribut,
            DOM_ELEMENT_UPDATE);
    }

    /** A private utility method for updating a list of DOM Element in a DOM Tree
    *
    * @param typeNode The Root Element of the DOM tree for the attribute list
    * @param xmlAttribute The name of the physical (original) attribute in the mapping of repository_configuration.xml
    * @param registryMap The value of the xmlAttribute in the registry
    * @param logicalAttribut The name of the logical attribute in the mapping of repository_configuration.xml
    * The parameters: The second key in the dom element pair
    * @param updateCommand Bit mask: DOM_ELEMENT_UPDATE_CREATE creates a missing mapping,
    *                      DOM_ELEMENT_UPDATE_DELETE removes a mapping whose registry value is null
    */
    private void updateAttributeMappingDOMElement(
        Element typeNode,
        String xmlAttribute,
        Map registryMap,
        String logicalAttribut,
        short updateCommand)
    {
        boolean logicalAttributeFound = false;
        Element mappingNodeToDelete = null;
        String ttValue = (String) registryMap.get(xmlAttribute);

        // Check, if the logical attribute name is found in the mapping list
        String logicalAttributeName = null;
        NodeList attribNodes = typeNode.getElementsByTagName(ATTRIBUTE);
        Element mappingNode;
        // Every attribute element whose logical name matches, ignoring case, gets the new physical
        // name. For example, logical "members" with registry value "member" sets the
        // physicalattributename text to member. Only the last match is marked for deletion.
        for (int j = 0; j < attribNodes.getLength(); j++)
        {
            mappingNode = (Element) attribNodes.item(j);
            NodeList mappingNodes = mappingNode.getElementsByTagName(LOGICALATTRIBUTENAME);
            if (mappingNodes != null)
            {
                // logicalAttributeName is not reset per element, so an attribute with an empty
                // logical name is compared under the previous element's name. Every attribute
                // element needs logicalattributename and physicalattributename children, or
                // item(0) is null.
                if (mappingNodes.item(0).getFirstChild() != null)
                {
                    logicalAttributeName = mappingNodes.item(0).getFirstChild().getNodeValue();
                }
                if (logicalAttributeName != null && logicalAttributeName.equalsIgnoreCase(logicalAttribut))
                {
                    logicalAttributeFound = true;
                    mappingNodes = mappingNode.getElementsByTagName(PHYSICALATTRIBUTENAME);
                    if (ttValue != null) // update allowed
                    {
                        if (mappingNodes.item(0).getFirstChild() != null)
                        {
                            mappingNodes.item(0).getFirstChild().setNodeValue(ttValue);
                        }
                        else
                        {
                            Text textNode = document.createTextNode(ttValue);
                            mappingNodes.item(0).appendChild(textNode);
                        }
                    }
                    else // Error condition
                    {
                        logger.log(
                            "Couldn't update config file: XML Attribute: "
                                + xmlAttribute
                                + " Registry Attribute is null",
                                Logger.MSG_INFO,
                            "UdateDOMElement(Element typeNode,String xmlAttribute, Map registryMap, String logicalAttribut)");
                        if ((updateCommand & DOM_ELEMENT_UPDATE_DELETE) == DOM_ELEMENT_UPDATE_DELETE)
                        {
                            mappingNodeToDelete = mappingNode;
                        }
                    }
                }
            }
        }
        if (logicalAttributeFound == false)
        {
            if ((updateCommand & DOM_ELEMENT_UPDATE_CREATE) == DOM_ELEMENT_UPDATE_CREATE && ttValue != null)
            {
                // Create the attribute element
                Element attributeMappingToAppend = document.createElement(ATTRIBUTE);

                // Create the logicalattributeName
                Element logicalAttributeElement = document.createElement(LOGICALATTRIBUTENAME);
                Text logicalAttributeElementValue = document.createTextNode(logicalAttribut);
                logicalAttributeElement.appendChild(logicalAttributeElementValue);

                // Create the physical attributeName
                Element physicalAttributeElement = document.createElement(PHYSICALATTRIBUTENAME);
                Text physicalAttributeElementValue = document.createTextNode(ttValue);
                physicalAttributeElement.appendChild(physicalAttributeElementValue);

                // hang together
                attributeMappingToAppend.appendChild(logicalAttributeElement);
                attributeMappingToAppend.appendChild(physicalAttributeElement);
                //the attributes node
                NodeList attributesNodes = typeNode.getElementsByTagName(ATTRIBUTES);
                // A new mapping goes into the first attributes element below typeNode; without one
                // it is dropped.
                Element attributesElement = (Element) attributesNodes.item(0);
                if (attributesElement != null)
                    attributesElement.appendChild(attributeMappingToAppend);
            }
        }
        if (mappingNodeToDelete != null)
        {
            // The removal needs the mapping to be a direct child of the first attributes element
            // below typeNode; otherwise the DOM throws NOT_FOUND_ERR.
            NodeList attributesNodes = typeNode.getElementsByTagName(ATTRIBUTES);
            Element attributesElement = (Element) attributesNodes.item(0);
            if (attributesElement != null)
                attributesElement.removeChild(mappingNodeToDelete);
        }
    }

    /**
     *  Update of a single repository/user section for a DOM representation.<br>
     *  Gets parameter values from the tt & attribute in parameters.<br>
     *
     * @param repositoryNode Reference to the Root Element of the DOM Tree.
     * @param userInfo Map holding the user parameters of the repository configration file
     * @param groupInfo Map holding the group parameters of the repository configration file
     * @param roleInfo Map holding the role parameters of the repository configration file
     */
    private void updateDOMSection( Element repositoryNode, Map userInfo, Map groupInfo, Map roleInfo )
    {
        // First Get the User Root Element
        NodeList userNodes = repositoryNode.getElementsByTagName(USER);
        // The user, group and role elements must all exist. Otherwise item(0) is null and the
        // first update throws, leaving the rest of this repository unchanged while earlier changes
        // stay in the DOM.
        Element userRoot = (Element) userNodes.item(0);
        updateDOMElement(userRoot, LOGIN, userInfo);
        updateDOMElement(userRoot, PASSWORD, userInfo);
        updateDOMElement(userRoot, SERVERNAME, userInfo);
        updateDOMElement(userRoot, SSLFLAG, userInfo);
        updateDOMElement(userRoot, CERT_PATH, userInfo);
        updateDOMElement(userRoot, SERVERPORT, userInfo);
        updateDOMElement(userRoot, ROOT, userInfo);
        updateDOMElement(userRoot, SEARCHFILTER, userInfo);
        updateDOMElement(userRoot, PRIMARYKEY, userInfo);
        updateDOMElement(userRoot, SERVERTYPE, userInfo, DOM_ELEMENT_UPDATE_CREATE);
        // The following elements are created if they don't exist
        updateDOMElement(userRoot, DEFAULTNAMINGATTRIBUTE, userInfo, DOM_ELEMENT_UPDATE_CREATE);
        updateDOMElement(userRoot, DEFAULTOBJECTCLASS, userInfo, DOM_ELEMENT_UPDATE_CREATE);
        updateDOMElement(userRoot, RELDN, userInfo, DOM_ELEMENT_UPDATE_CREATE);
        updateDOMElement(userRoot, ADDITIONALREQUIREDATTRIBUTES, userInfo, DOM_ELEMENT_UPDATE_CREATE);
        updateDOMElement(userRoot, PASSWORDATTRIBUTE, userInfo, DOM_ELEMENT_UPDATE_CREATE);
        updateDOMElement(userRoot, SERVERTYPE, userInfo, DOM_ELEMENT_UPDATE_CREATE);
        // Update the Application name used in the usermapper section, if present in the attribute map
        updateAttributeMappingDOMElement(userRoot, APPLICATIONNAME, userInfo, APPLICATIONNAME, DOM_ELEMENT_UPDATE);

        // Second Get the Group Root Element
        NodeList groupNodes = repositoryNode.getElementsByTagName(GROUP);
        Element groupRoot = (Element) groupNodes.item(0);
        updateDOMElement(groupRoot, LOGIN, groupInfo);
        updateDOMElement(groupRoot, PASSWORD, groupInfo);
        updateDOMElement(groupRoot, SERVERNAME, groupInfo);
        updateDOMElement(groupRoot, SSLFLAG, groupInfo);
        updateDOMElement(groupRoot, CERT_PATH, groupInfo);
        updateDOMElement(groupRoot, SERVERPORT, groupInfo); // Update existing elements
        updateDOMElement(groupRoot, SERVERTYPE, groupInfo, DOM_ELEMENT_UPDATE_CREATE); // Create non-existing elements
        updateDOMElement(groupRoot, ROOT, groupInfo);
        updateDOMElement(groupRoot, GROUPHIERARCHYCLASS, groupInfo);
        updateDOMElement(groupRoot, SEARCHFILTER, groupInfo);
        updateDOMElement(groupRoot, PRIMARYKEY, groupInfo);
        // The member mapping is named "members" for groups and "roles" for roles. Without flags,
        // only an existing mapping is updated.
        updateAttributeMappingDOMElement(groupRoot, MEMBERATTRIBUTE, groupInfo, LOGICAL_MEMBER_ATTRIBUTE);
        // Membership attribute is over all optional. If it exists, and a value is filled in it will updated.
        // If the value is null, it is set to delete. (This should be done otherwise it will never be updated)
        updateAttributeMappingDOMElement(
            groupRoot,
            MEMBERSHIPATTRIBUTE,
            groupInfo,
            LOGICAL_MEMBERSHIP_ATTRIBUTE,
            (short) (DOM_ELEMENT_UPDATE_CREATE | DOM_ELEMENT_UPDATE_DELETE));
        // Update the Application name used in the usermapper section, if present in the attribute map
        updateAttributeMappingDOMElement(groupRoot, APPLICATIONNAME, groupInfo, APPLICATIONNAME, DOM_ELEMENT_UPDATE);

        // Third Get the Role Root Element
        NodeList roleNodes = repositoryNode.getElementsByTagName(ROLE);
        Element roleRoot = (Element) roleNodes.item(0);
        updateDOMElement(roleRoot, LOGIN, roleInfo);
        updateDOMElement(roleRoot, PASSWORD, roleInfo);
        updateDOMElement(roleRoot, SERVERNAME, roleInfo);
        updateDOMElement(roleRoot, SSLFLAG, roleInfo);
        updateDOMElement(roleRoot, CERT_PATH, roleInfo);
        updateDOMElement(roleRoot, SERVERPORT, roleInfo);
        // servertype is created if missing, the following elements are only updated if they exist
        updateDOMElement(roleRoot, SERVERTYPE, roleInfo, DOM_ELEMENT_UPDATE_CREATE);
        updateDOMElement(roleRoot, ROOT, roleInfo);
        updateDOMElement(roleRoot, SEARCHFILTER, roleInfo);
        updateDOMElement(roleRoot, PRIMARYKEY, roleInfo);
        updateDOMElement(roleRoot, DEFAULTOBJECTCLASS, roleInfo);
        updateDOMElement(roleRoot, DEFAULTNAMINGATTRIBUTE, roleInfo);
        updateAttributeMappingDOMElement(roleRoot, MEMBERATTRIBUTE, roleInfo, LOGICAL_ROLES_ATTRIBUTE);
        // Update the Application name used in the usermapper section, if present in the attribute map
        updateAttributeMappingDOMElement(roleRoot, APPLICATIONNAME, roleInfo, APPLICATIONNAME, DOM_ELEMENT_UPDATE);
    }

    /**
     * returns the text value of an element<br>
     * Nothing will be returned in case of an error!
     *
     * @param rootNode Reference of the root node of the XML DOM tree
     * @param elementName Name of the element was searched for
     *
     **/

    private String getElementValue( Element rootNode, String elementName )
    {
        // Returns the first child's value of the first matching element below rootNode in document
        // order. The result is null when the element is missing or empty.
        String result = null;
        NodeList typeNodes = null;

        // get this element from XML DOM tree
        typeNodes = rootNode.getElementsByTagName(elementName);
        // check, if an element was found
        if (typeNodes != null && typeNodes.item(0) != null)
        {
            // check, if a child element was found
            if (typeNodes.item(0).getFirstChild() != null)
            {
                // get text value of element
                if (typeNodes.getLength() != 0)
                {
                    result = typeNodes.item(0).getFirstChild().getNodeValue();
                }
            }
        }
        return result;
    }
}
