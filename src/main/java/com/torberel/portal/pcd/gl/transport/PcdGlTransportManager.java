/*
 * Moves portal content objects into and out of transport packages, in both directions. For export,
 * a configured instance looks the object up in its tree, writes its structure as an XML entry,
 * then name mapping, binary and text entries, and an ACL entry when the transport mode asks for
 * one. getObjectDescriptor records the mode, flatten option, version and last modification date
 * that a later import reads back. For import, importObject applies the overwrite rules, reads
 * texts and name mappings, then parses the XML entry into an adapter inside a transaction that is
 * committed or rolled back, and finally imports the ACL. The instance is also its own SAX error
 * handler: errors land in parseException, which importObject checks once parsing returns.
 */
package com.torberel.portal.pcd.gl.transport;

import com.torberel.jndi.providers.ucdroot.UcdRootURLContext;
import com.torberel.portal.pcd.gl.AclHandle;
import com.torberel.portal.pcd.gl.IBasicUnit;
import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.IPcdProtectable;
import com.torberel.portal.pcd.gl.IUnit;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.PcdGlObject;
import com.torberel.portal.pcd.gl.PcdNamingException;
import com.torberel.portal.pcd.gl.PermissionControlException;
import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.pers.PcdPersURLContext;
import com.torberel.portal.pcd.gl.text.PcdTextUpdater;
import com.torberel.portal.pcd.gl.xfs.XfsContext;
import com.torberel.portal.pcd.gl.xfs.XfsFactory;
import com.torberel.portal.pcd.gl.xfs.XfsObject;
import com.torberel.portal.pcd.gl.xml.ContentHandlerManager;
import com.torberel.portal.pcd.gl.xml.ISimpleXMLSerializer;
import com.torberel.portal.pcd.gl.xml.PcdXMLException;
import com.torberel.portal.pcd.gl.xml.PcdXMLParser;
import com.torberel.portal.pcd.gl.xml.PcdXMLSerializer;
import com.torberel.portal.pcd.pl.IShortStringConverter;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlException;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleWrapper;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;
import com.torberel.portal.transport.BasicObjectDescriptor;
import com.torberel.portal.transport.IDependenciesDescriptor;
import com.torberel.portal.transport.IExportHandler;
import com.torberel.portal.transport.IImportDescriptor;
import com.torberel.portal.transport.IImportHandler;
import com.torberel.portal.transport.IImportModifier;
import com.torberel.portal.transport.IObjectDescriptor;
import com.torberel.portal.transport.ITransportDataInput;
import com.torberel.portal.transport.ITransportDataOutput;
import com.torberel.portal.transport.ObjectAlreadyExistsInNoOverwriteModeException;
import com.torberel.portal.transport.ObjectAlreadyExistsInUpdateModeException;
import com.torberel.portal.transport.RepositoryAccessControlException;
import com.torberel.portal.transport.TransportDataEntry;
import com.torberel.portal.transport.TransportException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.jar.Manifest;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.ModificationItem;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * One class serves both handler roles. Export state comes from the constructors taking a name and
 * environment. importObject takes its descriptor, input and environment as parameters and uses
 * only importModifier and parseException from the instance.
 */
public class PcdGlTransportManager implements IImportHandler, IExportHandler, ErrorHandler {
   /**
    * Element and attribute names of the XML structure entry; MAIN_EXPORT_TAG is the root element
    * the import parser routes to the adapter.
    */
   public static String MAIN_EXPORT_TAG = "PcdExport";
   public static String CONTEXT_TAG = "Context";
   public static String LINKREF_TAG = "LinkRef";
   public static String RELATION_TAG = "Relation";
   public static String DELTALINK_TAG = "DeltaLink";
   public static String OBJECT_TAG = "Object";
   public static String ATTRIBUTES_TAG = "Attributes";
   public static String ATTRIBUTE_TAG = "Attribute";
   public static String ATTRIBUTE_VALUE_TAG = "AttributeValue";
   public static String NAME_ATTRIBUTE_TAG = "name";
   public static String TYPE_ATTRIBUTE_TAG = "type";
   public static String DLTYPE_ATTRIBUTE_TAG = "dltype";
   public static String DLSTATE_ATTRIBUTE_TAG = "dlstate";
   public static String VALUE_ATTRIBUTE_TAG = "value";
   public static String REF_ATTRIBUTE_TAG = "reference";
   public static String OBJECTCLASS_ATTRIBUTE_TAG = "objectClass";
   public static String ISORDERED_ATTRIBUTE_TAG = "isOrdered";
   public static String TARGET_ATTRIBUTE_TAG = "target";
   public static String SOURCE_ATTRIBUTE_TAG = "source";
   public static String ID_ATTRIBUTE_TAG = "id";
   public static String ASUNIT_ATTRIBUTE_TAG = "asUnit";
   public static String INHERITANCE_ATTRIBUTE_TAG = "Inheritance";
   public static String STORAGE_ATTRIBUTE_TAG = "Storage";
   public static String LANGUAGE_ATTRIBUTE_TAG = "OriginalLanguage";
   public static String COUNTRY_ATTRIBUTE_TAG = "OriginalCountry";
   public static String TEXT_TYPE_ATTRIBUTE_TAG = "TextType";
   public static String VERSION_ATTRIBUTE_TAG = "version";
   /**
    * Name of the XML structure entry; importObject fails with a TransportException when a
    * data-mode package lacks it.
    */
   public static String XML_DATA = "XmlStructure";
   public static String NAME_LOCALE_SEPARATOR = "_";
   public static String PCD_TRANSPORT_OBJECT_TYPE = "PcdGenericLayer";
   public static String TEXT_PROPERTIES_PREFIX = "Texts";
   public static String TEXT_PROPERTIES_POSTFIX = ".properties";
   public static String TEXT_INFO = ".info";
   public static String TEXT_PROPERTIES_QUALIFIER = "TextProperties";
   public static String TEXT_INFO_QUALIFIER = "TextInfo";
   public static String BINARY_QUALIFIER = "BinaryData";
   public static String STRUCTURE_QUALIFIER = "StructureXml";
   /**
    * Entry holding the serialized ACL, written and required only in the "acl_only" and
    * "data_and_acl" modes.
    */
   public static String ACL_ENTRY = "acl.xml";
   public static String ACL_QUALIFIER = "ACL";
   /**
    * createNameMappingData looks this entry up by the same literal, so the two must stay equal.
    */
   public static final String NAMEMAPPING_DATA = "NameMappingData.dat";
   /**
    * Unit attribute names filled from the package manifest on import by
    * getManifestAttributeModifications.
    */
   public static final String ATTR_MF_NAMESPACE_PREFIX = "com.sap.portal.pcd.unit..transport.mf.";
   public static final String ATTR_MF_IMPLEMENTATION_VERSION = "com.sap.portal.pcd.unit..transport.mf.implementation_version";
   public static final String ATTR_MF_IMPLEMENTATION_TITLE = "com.sap.portal.pcd.unit..transport.mf.implementation_title";
   public static final String ATTR_MF_IMPLEMENTATION_VENDOR = "com.sap.portal.pcd.unit..transport.mf.implementation_vendor";
   public static final String OC_ATTR_PCDGL_VERSION = "com.sap.portal.pcd.gl.gl_version";
   public static final String MANIFEST_ATTR_PCDGL_VERSION = "PcdGl-Version";
   /**
    * Used both to write the date into the export descriptor and to parse it back in
    * checkOverwrite. The static block fixes its zone to GMT, so both sides agree whatever the
    * server's default zone. The pattern is year-month-day, then hours, minutes, seconds and
    * milliseconds, then the zone.
    */
   public static final DateFormat LAST_MODIFICATION_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
   /**
    * Environment keys read by the five-argument constructor. One is typed Object, but Hashtable
    * lookup uses equals, so only the string content matters.
    */
   public static final String KEY_RESOLVE_EXPLICIT_DEPENDENCIES_ONLY = "resolve_explicit_dependencies_only";
   public static final Object KEY_RESOLVE_IMPLICIT_DEPENDENCIES_ONLY = "resolve_implicit_dependencies_only";
   public static final String TRACE_ID_GL_TRANSPORT = "Gl.Transport";
   /**
    * Set once by the static block when the class loads; every trace call and isDebug relies on
    * that having run.
    */
   private static ITrace trace;
   private static ILocation traceLocation;

   public static ITrace getTrace() {
      return trace;
   }

   public static ILocation getTraceLocation() {
      return traceLocation;
   }

   /**
    * Reports whether trace level 4 is active at the "Gl.Transport" location, the same check the
    * methods below make before building costly messages.
    */
   public static boolean isDebug() {
      return trace.levelIsActive(4, traceLocation);
   }

   /**
    * 1 is the tree that nameToPcdUrl maps to the "pcd:" prefix. With 2, getObjectDescriptor uses
    * accessUrl verbatim instead of rebuilding the URL.
    */
   protected int treeId = 1;
   protected PcdName pcdObjectName;
   protected String accessUrl;
   /**
    * Export-side environment; importObject and checkOverwrite use the environment passed to them
    * instead.
    */
   protected Hashtable<?, ?> environment = new Hashtable();
   /**
    * Set by error and fatalError during parsing and checked by importObject right after parse
    * returns.
    */
   protected Exception parseException;
   /**
    * Choose which dependencies descriptor getDependenciesDescriptor builds; both stay false when
    * the constructor gets a null environment.
    */
   protected boolean explicitReferenceResolving;
   protected boolean implicitReferenceResolving;
   /**
    * Both descriptors are created lazily and cached, so later environment changes do not alter
    * them.
    */
   protected PcdTransportDependenciesDescriptor dependenciesDescriptor;
   protected BasicObjectDescriptor objectDescriptor;
   protected IImportModifier importModifier;

   public PcdGlTransportManager() {
   }

   public PcdGlTransportManager(IImportModifier importModifier) {
      this.importModifier = importModifier;
   }

   /**
    * Export constructor for tree 1. The access URL is the name with "pcd:" put in front, so the
    * name a/b gives "pcd:a/b".
    */
   public PcdGlTransportManager(PcdName objectToExport, Hashtable<?, ?> env) {
      this(1, objectToExport, nameToPcdUrl(objectToExport), env);
   }

   public PcdGlTransportManager(int aTreeId, PcdName objectToExport, String url, Hashtable<?, ?> env) {
      this(aTreeId, objectToExport, url, null, env);
   }

   /**
    * The environment is cloned, so later changes by the caller do not reach this instance. When
    * the resolve keys are missing, explicit resolving defaults to true and implicit to false.
    * Values under those keys must be Boolean, or the casts throw ClassCastException.
    */
   public PcdGlTransportManager(int aTreeId, PcdName objectToExport, String url, IImportModifier importModifier, Hashtable<?, ?> env) {
      this();
      this.treeId = aTreeId;
      this.accessUrl = url;
      this.pcdObjectName = objectToExport;
      this.importModifier = importModifier;
      if (env != null) {
         // Hashtable.clone is shallow, so the table is new but the values are the caller's own
         // objects.
         this.environment = (Hashtable)env.clone();
         Boolean explicitReRes = (Boolean)this.environment.get("resolve_explicit_dependencies_only");
         Boolean implicitReRes = (Boolean)this.environment.get(KEY_RESOLVE_IMPLICIT_DEPENDENCIES_ONLY);
         if (explicitReRes != null) {
            this.explicitReferenceResolving = explicitReRes;
         } else {
            this.explicitReferenceResolving = true;
         }

         if (implicitReRes != null) {
            this.implicitReferenceResolving = implicitReRes;
         } else {
            this.implicitReferenceResolving = false;
         }
      } else {
         // With no environment both resolve flags keep their false field default, not the
         // true/false defaults used above.
         this.environment = new Hashtable();
      }

   }

   /**
    * Resolves in this instance's tree, tree 1 unless the four- or five-argument constructor set
    * another.
    */
   protected XfsObject xfsLookup(TransactionHandle transactionHandle, PcdName name) throws NamingException {
      return xfsLookup(transactionHandle, name, this.treeId);
   }

   /**
    * Starts at the root of the given tree and descends one atomic name at a time. Every object on
    * the way except the last must be an XfsContext, or the cast fails. An empty name returns the
    * root itself; the name a/b goes root, then child a, then child b.
    */
   public static XfsObject xfsLookup(TransactionHandle transactionHandle, PcdName name, int aTreeId) throws NamingException {
      XfsObject foundXfsObject = XfsFactory.getInstance().getRoot(aTreeId);
      Enumeration<String> elements = name.getAll();

      while(elements.hasMoreElements()) {
         String nextName = elements.nextElement();
         foundXfsObject = ((XfsContext)foundXfsObject).getChildAtomicName(transactionHandle, nextName, false);
      }

      return foundXfsObject;
   }

   /**
    * Accepts "pcd:"-prefixed or bare names and always resolves in tree 1; any other scheme prefix
    * makes pcdUrlToName throw.
    */
   public static XfsObject xfsLookup(TransactionHandle transactionHandle, String pcdUrl) throws NamingException {
      PcdName objectName = pcdUrlToName(pcdUrl);
      return xfsLookup(transactionHandle, objectName, 1);
   }

   /**
    * Delegates to an adapter built from the export fields. It writes the XML through structure and
    * collects binary data and texts into the two containers, which writeTransportData writes out
    * afterwards.
    */
   public void serialize(TransactionHandle transactionHandle, ISimpleXMLSerializer structure, PcdTransportData binaryData, PcdTransportTextData textProperties) throws NamingException {
      PcdGlTransportAdapter contextAdapter = new PcdGlTransportAdapter(transactionHandle, this.environment, this.treeId, this.pcdObjectName);
      contextAdapter.serialize(structure, binaryData, textProperties);
   }

   /**
    * Strips a trailing ".properties", then splits on "_"; at least two tokens are needed for a
    * real locale. "de_CH.properties" becomes "de_CH" and then Locale("de", "CH"). "de" is one
    * token and gives EMPTY_LOCALE, and "en_US_x" gives Locale("en", "US") with the third part
    * ignored.
    */
   protected Locale createLocale(String aLocale) {
      String locale = aLocale;
      if (aLocale != null && aLocale.endsWith(TEXT_PROPERTIES_POSTFIX)) {
         locale = aLocale.substring(0, aLocale.length() - TEXT_PROPERTIES_POSTFIX.length());
      }

      StringTokenizer parts = new StringTokenizer(locale, "_");
      if (parts.countTokens() > 1) {
         String language = parts.nextToken();
         String country = "";
         if (parts.hasMoreTokens()) {
            country = parts.nextToken();
         }

         return new Locale(language, country);
      } else {
         return IPcdAttribute.EMPTY_LOCALE;
      }
   }

   /**
    * Records the error instead of throwing, so the SAX parser may keep going; importObject turns
    * the recorded error into a TransportException after parse returns.
    */
   public void error(SAXParseException saxEx) throws SAXException {
      Pcd.getInstance().getTrace().severe(GlConfiguration.getInstance().getAccessLocation(), saxEx.getMessage(), saxEx);
      this.parseException = saxEx;
   }

   /**
    * Same as error: logged as severe and stored in parseException.
    */
   public void fatalError(SAXParseException saxEx) throws SAXException {
      Pcd.getInstance().getTrace().severe(GlConfiguration.getInstance().getAccessLocation(), saxEx.getMessage(), saxEx);
      this.parseException = saxEx;
   }

   /**
    * Warnings are only traced and never fail an import.
    */
   public void warning(SAXParseException saxEx) throws SAXException {
      Pcd.getInstance().getTrace().warning(GlConfiguration.getInstance().getAccessLocation(), saxEx.getMessage());
   }

   /**
    * Returns normally when the import should go ahead. It throws
    * ObjectAlreadyExistsInNoOverwriteModeException when an existing object must be kept, and
    * ObjectAlreadyExistsInUpdateModeException when the existing object has the same modification
    * date. FORCE skips the lookup entirely. A mode that is none of FORCE, NO_OVERWRITE or UPDATE,
    * with an existing object, also falls through and returns normally.
    */
   protected void checkOverwrite(IImportDescriptor aImportDescriptor, Hashtable<?, ?> aEnvironment) throws TransportException {
      String url = aImportDescriptor.getObjectURL();
      IImportDescriptor.OverwriteMode effectiveOverwriteMode = aImportDescriptor.getOverwriteMode();
      StringBuffer sb;
      if (IImportDescriptor.OverwriteMode.FORCE.equals(effectiveOverwriteMode)) {
         if (trace.levelIsActive(4, traceLocation)) {
            sb = new StringBuffer(150);
            sb.append(this.getClass().getName()).append(".checkOverwrite(): ");
            sb.append(" overwrite mode: ").append(effectiveOverwriteMode);
            sb.append(" object \"");
            sb.append(url);
            sb.append("\" will be overwritten if it exists.");
            trace.message(4, traceLocation, sb.toString());
         }

      } else {
         try {
            Context initCtx = getInitialContextForPcdGl(aEnvironment);
            // Requests the persistency aspect on this context before the lookup, so the existence
            // check runs with that aspect set.
            initCtx.addToEnvironment("com.sap.portal.jndi.requested_aspect", "com.sap.portal.pcd.gl.PersistencyAspect");
            Object existingObj = null;

            try {
               existingObj = initCtx.lookup(url);
            } catch (NameNotFoundException nnfEx) {
               if (trace.levelIsActive(4, traceLocation)) {
                  sb = new StringBuffer(150);
                  sb.append(this.getClass().getName()).append(".checkOverwrite(): ");
                  sb.append(" overwrite mode: ").append(effectiveOverwriteMode);
                  sb.append(" object \"");
                  sb.append(url);
                  sb.append("\" does not exist.");
                  trace.message(4, traceLocation, sb.toString());
               }

               return;
            }

            if (existingObj != null) {
               if (IImportDescriptor.OverwriteMode.NO_OVERWRITE.equals(effectiveOverwriteMode)) {
                  // Intermediate folders count as absent in NO_OVERWRITE mode, so importing below
                  // an auto-created folder is not blocked.
                  if (this.isIntermediateFolder(existingObj)) {
                     return;
                  }

                  if (trace.levelIsActive(4, traceLocation)) {
                     sb = new StringBuffer(150);
                     sb.append(this.getClass().getName()).append(".checkOverwrite(): ");
                     sb.append(" object already exists: ").append(url);
                     sb.append(" - overwrite mode: ").append(effectiveOverwriteMode);
                     sb.append(" -> skipping import.");
                     trace.message(4, traceLocation, sb.toString());
                  }

                  throw new ObjectAlreadyExistsInNoOverwriteModeException("Object " + url + " exists already.");
               }

               if (IImportDescriptor.OverwriteMode.UPDATE.equals(effectiveOverwriteMode)) {
                  // A descriptor without a date, or with one that will not parse, returns null
                  // here and the import proceeds.
                  Date importedObjectLastModificationDate = this.getLastModificationDate(aImportDescriptor);
                  if (importedObjectLastModificationDate != null) {
                     Date existingObjectsLastModificationDate = null;
                     if (existingObj instanceof IPcdContext) {
                        existingObjectsLastModificationDate = this.getLastModificationDate((IPcdContext)existingObj);
                     } else {
                        // An existing object of another type cannot be dated, so the import
                        // proceeds.
                        if (!(existingObj instanceof PcdGlObject)) {
                           return;
                        }

                        existingObjectsLastModificationDate = this.getLastModificationDate((PcdGlObject)existingObj);
                     }

                     if (trace.levelIsActive(4, traceLocation)) {
                        sb = new StringBuffer(150);
                        sb.append(this.getClass().getName()).append(".checkOverwrite(): ");
                        sb.append(" object already exists: ").append(url);
                        sb.append(" - overwrite mode: ").append(effectiveOverwriteMode);
                        sb.append(" ; last modification date of import descriptor: ").append(importedObjectLastModificationDate);
                        sb.append(" ; last modification date of existing object: ").append(existingObjectsLastModificationDate);
                        trace.message(4, traceLocation, sb.toString());
                     }

                     // Only exact equality skips the import; a newer or older package is imported.
                     // An existing unit with no LastChangedAt gives the epoch, so it matches only
                     // a descriptor date at the epoch as well.
                     if (existingObjectsLastModificationDate != null && importedObjectLastModificationDate.equals(existingObjectsLastModificationDate)) {
                        if (trace.levelIsActive(4, traceLocation)) {
                           trace.message(4, traceLocation, "Effective overwrite mode: " + effectiveOverwriteMode + " - skipping import of object " + url);
                        }

                        throw new ObjectAlreadyExistsInUpdateModeException("Object " + url + " needs no update - last modification date: " + LAST_MODIFICATION_DATE_FORMAT.format(existingObjectsLastModificationDate));
                     }
                  }

                  return;
               }
            }

         } catch (NamingException ne) {
            // Lookup failures other than NameNotFoundException, and failures while reading
            // attributes, become a TransportException.
            throw new TransportException("Failed to check existence of object \"" + url + "\"", ne);
         }
      }
   }

   /**
    * An existing object counts as an intermediate folder only when exactly two attributes come
    * back, its object class is GlContext and its delta link state is Integer -1. For an
    * IPcdContext all attributes are read, so a context carrying more than those two never
    * qualifies.
    */
   private boolean isIntermediateFolder(Object existingObj) throws NamingException {
      Attributes attrs = null;
      if (existingObj instanceof IPcdContext) {
         attrs = ((IPcdContext)existingObj).getAttributes("");
      } else if (existingObj instanceof PcdGlObject) {
         attrs = ((PcdGlObject)existingObj).getAttributes(new String[]{"com.sap.portal.pcd.gl.ObjectClass", "com.sap.portal.pcd.gl.DeltaLinkState"}, null);
      }

      if (attrs != null && attrs.size() == 2) {
         Attribute oClass = attrs.get("com.sap.portal.pcd.gl.ObjectClass");
         Attribute dlState = attrs.get("com.sap.portal.pcd.gl.DeltaLinkState");
         return oClass != null && dlState != null && "com.sap.portal.pcd.gl.GlContext".equals(oClass.get()) && Integer.valueOf(-1).equals(dlState.get());
      } else {
         return false;
      }
   }

   /**
    * Builds a fresh environment with the PCD factory settings. Only the security principal is
    * copied from aEnvironment and every other key is ignored. aEnvironment must not be null.
    */
   public static Context getInitialContextForPcdGl(Hashtable<?, ?> aEnvironment) throws NamingException {
      Hashtable<Object, Object> env = new Hashtable();
      env.put("java.naming.factory.object", "__IPcdContext__");
      env.put("java.naming.factory.initial", "com.torberel.portal.pcd.gl.PcdInitialContextFactory");
      Object securityPrincipal = aEnvironment.get("java.naming.security.principal");
      if (securityPrincipal != null) {
         env.put("java.naming.security.principal", securityPrincipal);
      }

      return Pcd.getInstance().getJndiProxy().getInitialContext(env);
   }

   /**
    * Order: overwrite check, then mode check, then text data, name mappings and XML data in one
    * transaction, then the ACL, and last any deferred up-to-date exception. A NO_OVERWRITE
    * conflict stops the import before anything is read.
    */
   public void importObject(IImportDescriptor aImportDescriptor, ITransportDataInput aTransportDataInput, Hashtable aEnvironment) throws TransportException {
      String pcdObjectUrl = aImportDescriptor.getObjectURL();
      if (pcdObjectUrl == null) {
         throw new TransportException("Cannot import object: no object URL specified in import descriptor.");
      } else {
         // an up-to-date object skips the data import and is reported after the ACL import
         ObjectAlreadyExistsInUpdateModeException e = null;

         try {
            this.checkOverwrite(aImportDescriptor, aEnvironment);
         } catch (ObjectAlreadyExistsInNoOverwriteModeException noOverwriteException) {
            throw noOverwriteException;
         } catch (ObjectAlreadyExistsInUpdateModeException updateException) {
            e = updateException;
         }

         // The current mode is only compared and traced. The mode stored in the package decides
         // what is imported, and it defaults to "data" when the descriptor has none.
         String transportMode = this.getTransportMode(aEnvironment);
         String transportModeOfFile = aImportDescriptor.getValue("com.sap.portal.transport.transport_mode");
         if (transportModeOfFile == null) {
            transportModeOfFile = "data";
         }

         if ("textonly".equals(transportModeOfFile)) {
            throw new TransportException("PcdGlTransportManager.importObject(): cannot import an object in transport mode " + transportMode + " that has been exported with transport mode " + transportModeOfFile + ".");
         } else {
            if (!transportMode.equals(transportModeOfFile)) {
               getTrace().message(2, getTraceLocation(), "Current transport mode ", transportMode, " differs from transport mode in which the object has been exported: ", transportModeOfFile, " (Object-ID=", aImportDescriptor.getObjectURL(), ")");
            }

            // Data is imported only in data modes and only when checkOverwrite did not report the
            // object as up to date.
            if (("data".equals(transportModeOfFile) || "data_and_acl".equals(transportModeOfFile)) && e == null) {
               PcdTransportTextData textData = null;

               try {
                  textData = new PcdTransportTextData(pcdObjectUrl);
                  textData.readDataInput(aTransportDataInput);
               } catch (Exception ex) {
                  throw new TransportException("Failed to read text data", ex);
               }

               // Both DC values must be present, as Strings, to merge text-container texts and to
               // add the DC unit attributes in buildUnitAttributesCollector.
               String dcVendor = (String)aEnvironment.get("com.sap.portal.transport.app.dc_vendor");
               String dcName = (String)aEnvironment.get("com.sap.portal.transport.app.dc_name");
               if (dcVendor != null && dcName != null) {
                  VendorNamePair dcVendorNamePair = new VendorNamePair(dcVendor, dcName);

                  try {
                     PcdTextUpdater.addTextContainerTexts(textData, dcVendorNamePair, pcdObjectUrl);
                  } catch (NamingException e1) {
                     throw new TransportException("Failed to merge text data from text container.", e1);
                  }
               } else if (trace.levelIsActive(4, traceLocation)) {
                  trace.message(4, traceLocation, "No DC information available for import object " + pcdObjectUrl + " - skipping text merge from text container.");
               }

               // Name mapping failures are only traced; the import continues without them.
               try {
                  this.createNameMappingData(aTransportDataInput);
               } catch (Exception ex) {
                  trace.message(2, traceLocation, "Failed to import name mapping data for object " + aImportDescriptor.getObjectURL(), ex);
               }

               TransportDataEntry xmlDataEntry = null;

               try {
                  xmlDataEntry = aTransportDataInput.getEntry(XML_DATA);
                  if (xmlDataEntry == null) {
                     throw new TransportException("Missing XML structure entry " + XML_DATA);
                  }
               } catch (IOException ioEx) {
                  throw new TransportException("Failed to get XML structure entry.", ioEx);
               }

               UnitAttributesCollector unitAttributesCollector = this.buildUnitAttributesCollector(aImportDescriptor, dcVendor, dcName);
               TransactionHandle transactionHandle = null;
               TransactionHandleWrapper handleWrapper = null;

               try {
                  // If setup fails here, the handle is left inside each catch, because the finally
                  // further down is not yet in force.
                  handleWrapper = TransactionHandleFactory.getInstance().requireTransactionHandle(aEnvironment);
                  transactionHandle = handleWrapper.getHandle();
                  boolean isRecordingOfImportsEnabled = PlFactory.getInstance().getCrProxy().getConfiguration().isRecordingOfImportsEnabled();
                  if (!isRecordingOfImportsEnabled) {
                     // When recording is disabled the transaction is marked to skip it. Otherwise
                     // the reporting principal and change ids are passed on only if the caller's
                     // environment holds them.
                     transactionHandle.addParameter("com.sap.portal.pcd.cr.disableRecording", "true");
                  } else {
                     if (aEnvironment.containsKey("com.torberel.portal.pcd.gl.reporting_principal")) {
                        transactionHandle.addParameter("com.torberel.portal.pcd.gl.reporting_principal", aEnvironment.get("com.torberel.portal.pcd.gl.reporting_principal"));
                     }

                     if (aEnvironment.containsKey("com.sap.portal.pcd.cr.changeOperationId")) {
                        transactionHandle.addParameter("com.sap.portal.pcd.cr.changeOperationId", aEnvironment.get("com.sap.portal.pcd.cr.changeOperationId"));
                     }

                     if (aEnvironment.containsKey("com.sap.portal.pcd.cr.changelistId")) {
                        transactionHandle.addParameter("com.sap.portal.pcd.cr.changelistId", aEnvironment.get("com.sap.portal.pcd.cr.changelistId"));
                     }
                  }
               } catch (NamingException e1) {
                  if (handleWrapper != null) {
                     handleWrapper.leave();
                  }

                  throw new TransportException(e1);
               } catch (RuntimeException e1) {
                  if (handleWrapper != null) {
                     handleWrapper.leave();
                  }

                  throw e1;
               }

               // Set on every import transaction, after the recording parameters.
               transactionHandle.addParameter("com.sap.portal.pcd.pl.suppressUnitAttributes", "true");
               PcdGlTransportAdapter glObjectAdapter = new PcdGlTransportAdapter(transactionHandle, aEnvironment, aTransportDataInput, aImportDescriptor, textData, aImportDescriptor.getObjectType(), unitAttributesCollector, this.importModifier);
               InputStream xmlStream = null;

               try {
                  try {
                     try {
                        xmlStream = aTransportDataInput.getInputStream(xmlDataEntry);
                        ContentHandlerManager contentHandler = new ContentHandlerManager();
                        contentHandler.setNewContentHandler(glObjectAdapter, MAIN_EXPORT_TAG);
                        // Passing this as error handler routes SAX errors into parseException.
                        PcdXMLParser parser = new PcdXMLParser(contentHandler, this, xmlStream);
                        parser.parse();
                        // Errors reported through error or fatalError do not make parse throw, so
                        // this check is what fails the import and triggers the rollback below.
                        if (this.parseException != null) {
                           Pcd.getInstance().getTrace().severe(GlConfiguration.getInstance().getAccessLocation(), "Error when parsing import file", this.parseException);
                           throw new TransportException("Error when parsing import file", this.parseException);
                        }
                     } catch (PcdXMLException ex) {
                        // handleXmlException always throws, so the commit below is skipped after a
                        // rollback.
                        handleWrapper.rollback();
                        this.handleXmlException(ex);
                     } catch (TransportException tEx) {
                        handleWrapper.rollback();
                        throw tEx;
                     } catch (IOException ioEx) {
                        handleWrapper.rollback();
                        throw new TransportException("Error when parsing import file", ioEx);
                     }

                     // Reached only when parsing succeeded with no recorded error.
                     handleWrapper.commit();
                  } finally {
                     if (xmlStream != null) {
                        try {
                           xmlStream.close();
                        } catch (Exception ex) {
                        }
                     }

                  }
               } catch (PcdNamingException ex) {
                  // The finally always leaves the handle, whether the transaction was committed,
                  // rolled back or left unfinished by an exception.
                  throw new TransportException(ex);
               } finally {
                  handleWrapper.leave();
               }
            }

            // Runs even when the data import was skipped as up to date, so the ACL is still
            // applied.
            if ("acl_only".equals(transportModeOfFile) || "data_and_acl".equals(transportModeOfFile)) {
               TransportDataEntry aclDataEntry = null;
               InputStream is = null;

               try {
                  aclDataEntry = aTransportDataInput.getEntry(ACL_ENTRY);
                  if (aclDataEntry == null) {
                     throw new TransportException("Inconsistent transport file: data entry " + ACL_ENTRY + " required for transport mode " + transportModeOfFile);
                  }

                  is = aTransportDataInput.getInputStream(aclDataEntry);
                  // The object is looked up freshly under the caller's principal and must
                  // implement IPcdProtectable with an AclHandle. Any failure here, including the
                  // missing-entry exception above, is rewrapped as one TransportException.
                  IPcdProtectable pcdContext = (IPcdProtectable)getInitialContextForPcdGl(aEnvironment).lookup(pcdObjectUrl);
                  AclHandle aclHandle = (AclHandle)pcdContext.getAclHandle();
                  aclHandle.parseAclStream(aEnvironment.get("java.naming.security.principal"), is);
               } catch (Exception e1) {
                  throw new TransportException("Failed to create ACL for object " + pcdObjectUrl, e1);
               }
            }

            // Rethrown last so the caller learns the data was skipped, after any ACL import has
            // finished.
            if (e != null) {
               throw e;
            }

         }
      }
   }

   /**
    * Collects the manifest-derived attributes, possibly none, and, only when both DC values are
    * known, the DC name and vendor as unit attributes for the adapter to apply.
    */
   private UnitAttributesCollector buildUnitAttributesCollector(IImportDescriptor aImportDescriptor, String dcVendor, String dcName) {
      boolean isCollectDcAttrs = dcVendor != null && dcName != null;
      UnitAttributesCollector unitAttributesCollector = new UnitAttributesCollector(aImportDescriptor.getObjectURL(), isCollectDcAttrs);
      unitAttributesCollector.putToUnitAttributes(this.getManifestAttributeModifications(aImportDescriptor));
      if (isCollectDcAttrs) {
         PlAttribute dcNameAttr = PlFactory.getInstance().getAttributeFactory().createPlAttribute("com.sap.portal.pcd.unit.DevelopmentComponentName", PcdAttributeValueType.STRING, true, dcName);
         PlAttribute dcVendorAttr = PlFactory.getInstance().getAttributeFactory().createPlAttribute("com.sap.portal.pcd.unit.DevelopmentComponentVendor", PcdAttributeValueType.STRING, true, dcVendor);
         unitAttributesCollector.putToUnitAttributes(dcNameAttr);
         unitAttributesCollector.putToUnitAttributes(dcVendorAttr);
      }

      return unitAttributesCollector;
   }

   /**
    * Built once and cached, so the mode, flatten option and URL reflect the environment at the
    * first call. For tree 2 the URL is accessUrl. Otherwise it is the unit's namespace name
    * prefixed for the object's own tree id. The GL version goes into both a descriptor value and a
    * manifest, and only when the package declares one.
    */
   public IObjectDescriptor getObjectDescriptor() throws TransportException {
      if (this.objectDescriptor == null) {
         try {
            TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
            XfsObject objectToExport = xfsLookup(transactionHandle, this.pcdObjectName);
            String objectClass = objectToExport.getObjectClass();
            IBasicUnit unit = objectToExport.getUnit();
            this.objectDescriptor = new BasicObjectDescriptor();
            this.objectDescriptor.setObjectType(objectClass);
            this.objectDescriptor.setImportHandler(Pcd.getInstance().getImportHandlerName());
            switch(this.treeId) {
            case 2:
               this.objectDescriptor.setObjectURL(this.accessUrl);
               break;
            default:
               this.objectDescriptor.setObjectURL(nameToPcdUrl(unit.getPcdNameInNamespace(transactionHandle), objectToExport.getTreeId()));
            }

            String transportMode = this.getTransportMode(this.environment);
            this.objectDescriptor.setValue("com.sap.portal.transport.transport_mode", transportMode);
            // Throws PcdNamingException, a NamingException, when the flatten option is not a
            // Boolean, which ends in the "Failed to get object descriptor" TransportException.
            Boolean flattenExport = getFlattenExportOption(this.environment);
            this.objectDescriptor.setValue("com.sap.portal.transport.flatten_export", flattenExport.toString());
            String glVersion = this.getPcdGlVersion();
            if (glVersion != null) {
               this.objectDescriptor.setValue("com.sap.portal.pcd.gl.gl_version", glVersion);
               Manifest manifest = new Manifest();
               java.util.jar.Attributes mainAttributes = manifest.getMainAttributes();
               mainAttributes.putValue("PcdGl-Version", glVersion);
               this.objectDescriptor.setManifest(manifest);
            }

            return this.objectDescriptor;
         } catch (NamingException ex) {
            throw new TransportException("Failed to get object descriptor.", ex);
         }
      } else {
         return this.objectDescriptor;
      }
   }

   /**
    * Defaults to "data" when the environment names no mode and traces that default.
    */
   protected String getTransportMode(Hashtable<?, ?> aEnvironment) {
      String transportMode = (String)aEnvironment.get("com.sap.portal.transport.transport_mode");
      if (transportMode == null) {
         transportMode = "data";
         getTrace().message(2, getTraceLocation(), "getTransportMode(): transport mode not specified in export settings, using default: ", transportMode);
      } else if (getTrace().levelIsActive(4, getTraceLocation())) {
         StringBuffer sb = new StringBuffer(200);
         sb.append("getTransportMode(): transport mode for export of object ").append(this.pcdObjectName).append(" is: ").append(transportMode);
         getTrace().message(2, getTraceLocation(), sb);
      }

      return transportMode;
   }

   /**
    * Entries are written in this order: XML structure, name mapping, binary data, texts, then the
    * ACL when the mode asks for it. Binary data and texts are gathered during serialize, so they
    * can only be written after the XML. A mode that is none of the four names writes nothing.
    */
   public void writeTransportData(ITransportDataOutput aDataOutput) throws IOException {
      if (this.pcdObjectName == null) {
         throw new TransportException("No object specified");
      } else {
         Object principal = this.environment.get("java.naming.security.principal");

         try {
            // The user name is discarded; the call only checks that the principal can be resolved
            // before anything is written.
            Pcd.getInstance().getPrincipalFactory().getUserName(principal);
         } catch (NamingException e) {
            throw new TransportException("Invalid security principal in environment.");
         }

         String transportMode = this.getTransportMode(this.environment);
         if ("data".equals(transportMode) || "data_and_acl".equals(transportMode)) {
            PcdTransportData transportData = new PcdTransportData();
            TransactionHandle transactionHandle = null;

            try {
               transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
            } catch (PlException e) {
               throw new TransportException("Failed to get transaction hanle.", e);
            }

            XfsObject xfsObject = null;
            IBasicUnit unit = null;
            PcdTransportTextData textProperties = null;

            try {
               xfsObject = xfsLookup(transactionHandle, this.pcdObjectName);
               unit = xfsObject.getUnit();
               // The unit's LastChangedAt seeds the package date; serialize receives the same
               // transportData and may update it further.
               Attributes unitAttrs = unit.getUnitAttributes(transactionHandle, true);
               Attribute lastModifiedAt = unitAttrs.get("com.sap.portal.pcd.unit.LastChangedAt");
               if (lastModifiedAt != null) {
                  transportData.updateLastModificationDate((Date)lastModifiedAt.get());
               }

               textProperties = new PcdTransportTextData(transactionHandle, unit);
            } catch (Exception ex) {
               throw new TransportException("Failed to initialize text data.", ex);
            }

            TransportDataEntry xmlStructureEntry = new TransportDataEntry(XML_DATA, STRUCTURE_QUALIFIER);
            OutputStream xmlDataStream = null;

            try {
               xmlDataStream = aDataOutput.putNextEntry(xmlStructureEntry);
               PcdXMLSerializer xmlSerializer = new PcdXMLSerializer(xmlDataStream, true, true);
               this.serialize(transactionHandle, xmlSerializer, transportData, textProperties);
               Date lastModificationDateOfUnit = transportData.getLastModificationDate();
               if (lastModificationDateOfUnit != null) {
                  // The date is known only after serialization, so it goes into the descriptor
                  // here, creating and caching the descriptor if no caller has asked for it yet.
                  BasicObjectDescriptor theObjectDescriptor = (BasicObjectDescriptor)this.getObjectDescriptor();
                  theObjectDescriptor.setValue("com.torberel.portal.transport.lastModificationDate", LAST_MODIFICATION_DATE_FORMAT.format(lastModificationDateOfUnit));
               }
            } catch (Exception ex) {
               throw new TransportException("Failed to serialize object to XML.", ex);
            } finally {
               if (xmlDataStream != null) {
                  try {
                     xmlDataStream.close();
                  } catch (IOException ioEx) {
                  }
               }

            }

            try {
               NameMappingDataCollector nmdCollector = new NameMappingDataCollector();
               // Collects the names under the exported object so an import can recreate their
               // short-string mappings through createNameMappingData.
               xfsObject.traverseSubtree(transactionHandle, nmdCollector, 2);
               nmdCollector.writeNameMappingData(aDataOutput);
            } catch (Exception ex) {
               throw new TransportException("Failed to write name mapping data entry.", ex);
            }

            try {
               transportData.writeBinaryData(aDataOutput);
            } catch (Exception ex) {
               throw new TransportException("Failed to write binary data entries.", ex);
            }

            try {
               textProperties.writeTextData(aDataOutput);
            } catch (Exception ex) {
               throw new TransportException("Failed to write text data entries.", ex);
            }
         }

         if ("acl_only".equals(transportMode) || "data_and_acl".equals(transportMode)) {
            TransportDataEntry aclEntry = new TransportDataEntry(ACL_ENTRY, ACL_QUALIFIER);
            OutputStream os = null;

            try {
               os = aDataOutput.putNextEntry(aclEntry);
               // The ACL is read through accessUrl, not pcdObjectName; for tree 1 the two denote
               // the same object.
               IPcdProtectable pcdContext = (IPcdProtectable)getInitialContextForPcdGl(this.environment).lookup(this.accessUrl);
               AclHandle aclHandle = (AclHandle)pcdContext.getAclHandle();
               aclHandle.serializeOwnAcl(os);
            } catch (Exception ex) {
               throw new TransportException("Failed to serialize ACL data for object " + this.pcdObjectName.toString(), ex);
            } finally {
               if (os != null) {
                  try {
                     os.close();
                  } catch (IOException ioEx) {
                  }
               }

            }

         }
      }
   }

   /**
    * Both flags give the full descriptor, and one flag alone gives the matching explicit or
    * implicit variant. The tree walk runs with a null transaction handle and fills the descriptor,
    * which is then cached for later calls.
    */
   public IDependenciesDescriptor getDependenciesDescriptor() throws TransportException {
      if (this.dependenciesDescriptor == null) {
         if (this.explicitReferenceResolving && this.implicitReferenceResolving) {
            this.dependenciesDescriptor = new PcdTransportDependenciesDescriptor();
         } else if (this.explicitReferenceResolving) {
            this.dependenciesDescriptor = new PcdTransportExplicitDependenciesDescriptor();
         } else if (this.implicitReferenceResolving) {
            this.dependenciesDescriptor = new PcdTransportImplicitDependenciesDescriptor();
         }

         try {
            XfsObject xfsObject = xfsLookup(null, this.pcdObjectName);
            xfsObject.traverseSubtree(null, this.dependenciesDescriptor, 2);
         } catch (Exception ex) {
            throw new TransportException("Failed to get dependencies descriptor:", ex);
         }
      }

      return this.dependenciesDescriptor;
   }

   /**
    * Always throws. A PermissionControlException root cause becomes
    * RepositoryAccessControlException, any other root cause an import failure, and no root cause a
    * parse failure.
    */
   private void handleXmlException(PcdXMLException aXmlException) throws TransportException {
      Throwable rootCause = aXmlException.getRootCause();
      if (rootCause != null) {
         if (rootCause instanceof PermissionControlException) {
            throw new RepositoryAccessControlException(rootCause);
         } else {
            throw new TransportException("Import failed.", rootCause);
         }
      } else {
         throw new TransportException("Error when parsing import file", aXmlException);
      }
   }

   /**
    * 58 is the char code of ':'. "pcd:a/b" gives name a/b and "a/b" is taken as is. "pcdpers:x"
    * fails, because only the "pcd:" prefix is accepted even though nameToPcdUrl can produce other
    * schemes.
    */
   public static PcdName pcdUrlToName(String aUrl) throws InvalidNameException {
      int idx = aUrl.indexOf(58);
      if (idx == -1) {
         return new PcdName(aUrl);
      } else {
         String name = null;
         String prefix = null;

         try {
            name = aUrl.substring(idx + 1);
            prefix = aUrl.substring(0, idx + 1);
         } catch (IndexOutOfBoundsException ex) {
            throw new InvalidNameException("Invalid URL: " + aUrl + " - must not end with :");
         }

         if (!"pcd:".equals(prefix)) {
            throw new InvalidNameException("Not a PCD URL " + aUrl + " (expected prefix " + "pcd:" + ").");
         } else {
            return new PcdName(name);
         }
      }
   }

   /**
    * Any name containing ':' is returned unchanged; otherwise "pcd:" is put in front, so "a/b"
    * becomes "pcd:a/b".
    */
   public static String nameToPcdUrl(String aName) {
      return aName.indexOf(58) == -1 ? "pcd:" + aName : aName;
   }

   public static String nameToPcdUrl(PcdName aName) {
      return nameToPcdUrl(aName, 1);
   }

   /**
    * Tree 1 maps to "pcd:", 2 to the personalization scheme and 3 to the UCD root scheme. Any
    * other id gives the bare name with no prefix.
    */
   public static String nameToPcdUrl(PcdName aName, int treeId) {
      String prefix = null;
      switch(treeId) {
      case 1:
         prefix = "pcd:";
         break;
      case 2:
         prefix = PcdPersURLContext.PCDPERS_SCHEMA_PREFIX;
         break;
      case 3:
         prefix = UcdRootURLContext.UCDROOT_SCHEMA_PREFIX;
         break;
      default:
         prefix = "";
      }

      return prefix + aName.toString();
   }

   /**
    * Maps the manifest's Implementation-Title, Implementation-Version and Implementation-Vendor to
    * unit attributes. ModificationItem code 2 is DirContext.REPLACE_ATTRIBUTE. Returns null rather
    * than an empty array when the manifest or all three values are missing.
    */
   protected ModificationItem[] getManifestAttributeModifications(IImportDescriptor aImportDescriptor) {
      Manifest manifest = aImportDescriptor.getManifest();
      IPcdAttribute attr = null;
      ModificationItem modItem = null;
      List<ModificationItem> modItemList = new ArrayList();
      if (manifest != null) {
         String attrValue = manifest.getMainAttributes().getValue(java.util.jar.Attributes.Name.IMPLEMENTATION_TITLE);
         if (attrValue != null) {
            attr = PlFactory.getInstance().getAttributeFactory().createPlAttribute("com.sap.portal.pcd.unit..transport.mf.implementation_title", PcdAttributeValueType.STRING, true, attrValue);
            modItem = new ModificationItem(2, attr);
            modItemList.add(modItem);
         }

         attrValue = manifest.getMainAttributes().getValue(java.util.jar.Attributes.Name.IMPLEMENTATION_VERSION);
         if (attrValue != null) {
            attr = PlFactory.getInstance().getAttributeFactory().createPlAttribute("com.sap.portal.pcd.unit..transport.mf.implementation_version", PcdAttributeValueType.STRING, true, attrValue);
            modItem = new ModificationItem(2, attr);
            modItemList.add(modItem);
         }

         attrValue = manifest.getMainAttributes().getValue(java.util.jar.Attributes.Name.IMPLEMENTATION_VENDOR);
         if (attrValue != null) {
            attr = PlFactory.getInstance().getAttributeFactory().createPlAttribute("com.sap.portal.pcd.unit..transport.mf.implementation_vendor", PcdAttributeValueType.STRING, true, attrValue);
            modItem = new ModificationItem(2, attr);
            modItemList.add(modItem);
         }
      }

      if (!modItemList.isEmpty()) {
         return modItemList.toArray(new ModificationItem[0]);
      } else {
         return null;
      }
   }

   /**
    * Reads Implementation-Version from the manifest of the jar holding this class's package; it is
    * null when the manifest has no such value.
    */
   private String getPcdGlVersion() {
      String glVersion = null;
      Package glPackage = this.getClass().getPackage();
      if (glPackage != null) {
         glVersion = glPackage.getImplementationVersion();
         if (trace.levelIsActive(4, traceLocation)) {
            trace.message(4, traceLocation, "Got PCD GL version from package: " + glVersion);
         }
      } else if (trace.levelIsActive(2, traceLocation)) {
         trace.message(2, traceLocation, "PcdGlTransportManager.getPcdGlVersion(): Could not get PCD GL package. Transport manifest file will not contain the PCD GL version.");
      }

      return glVersion;
   }

   /**
    * Reads the entry as UTF-8, one long name per line. longToShort is called only for its effect
    * of registering each name; its result is ignored. A package without this entry is accepted
    * silently.
    */
   private void createNameMappingData(ITransportDataInput aTransportDataInput) throws IOException {
      TransportDataEntry nameMappingDataEntry = aTransportDataInput.getEntry("NameMappingData.dat");
      if (nameMappingDataEntry != null) {
         IShortStringConverter converter = PlFactory.getInstance().getShortStringConverter();
         InputStream is = null;

         try {
            is = aTransportDataInput.getInputStream(nameMappingDataEntry);
            LineNumberReader lnReader = new LineNumberReader(new InputStreamReader(is, "UTF-8"));
            String nextName = null;

            while((nextName = lnReader.readLine()) != null) {
               converter.longToShort(nextName);
               if (trace.levelIsActive(4, traceLocation)) {
                  trace.message(4, traceLocation, "PcdGlTransportManager.createNameMappingData(): creating shortstring for " + nextName);
               }
            }
         } finally {
            if (is != null) {
               try {
                  is.close();
               } catch (IOException e) {
               }
            }

         }
      }

   }

   /**
    * True only for the three delta-link structure names below; matching is exact and
    * case-sensitive.
    */
   public static boolean isDlBone(String name) {
      return "com.sap.portal.pcd.gl.xfs.dl.Plus".equals(name) || "com.sap.portal.pcd.gl.xfs.dl.Modif".equals(name) || "com.sap.portal.pcd.gl.xfs.dl.Target".equals(name);
   }

   /**
    * Returns null for a missing, empty or unparseable value; checkOverwrite treats null as "no
    * date", so the import goes ahead.
    */
   private Date getLastModificationDate(IImportDescriptor aImportDescriptor) {
      String lastModificationDateString = aImportDescriptor.getValue("com.torberel.portal.transport.lastModificationDate");
      if (lastModificationDateString != null && lastModificationDateString.length() > 0) {
         try {
            return LAST_MODIFICATION_DATE_FORMAT.parse(lastModificationDateString);
         } catch (ParseException e) {
            StringBuffer sb = new StringBuffer(150);
            sb.append("Could not parse last modification date in import descriptor: ");
            sb.append(lastModificationDateString);
            sb.append("(object-URL: ").append(aImportDescriptor.getObjectURL());
            sb.append(").");
            getTrace().message(2, getTraceLocation(), sb.toString());
            return null;
         }
      } else {
         return null;
      }
   }

   private Date getLastModificationDate(IPcdContext aPcdContext) throws NamingException {
      IUnit unit = aPcdContext.getUnit("");
      return getLastModificationDate(unit);
   }

   private Date getLastModificationDate(PcdGlObject glObject) throws NamingException {
      IUnit unit = glObject.getUnit();
      return getLastModificationDate(unit);
   }

   /**
    * A unit without LastChangedAt is dated at the epoch, Date(0), rather than null.
    */
   private Date getLastModificationDate(IUnit unit) throws NamingException {
      Attribute lastChangedAtAttr = unit.getUnitAttributes().get("com.sap.portal.pcd.unit.LastChangedAt");
      return lastChangedAtAttr == null ? new Date(0L) : (Date)lastChangedAtAttr.get();
   }

   /**
    * Absent, or a null environment, means FALSE. A value that is not a Boolean throws
    * PcdNamingException instead of a ClassCastException.
    */
   protected static Boolean getFlattenExportOption(Hashtable<?, ?> environment) throws NamingException {
      Boolean flattenExport = Boolean.FALSE;
      if (environment != null) {
         try {
            flattenExport = (Boolean)environment.get("com.sap.portal.transport.flatten_export");
            if (flattenExport == null) {
               flattenExport = Boolean.FALSE;
            }
         } catch (ClassCastException e) {
            throw new PcdNamingException("Illegal environment parameter " + "com.sap.portal.transport.flatten_export" + ": value has to be an instance of " + Boolean.class, e);
         }
      }

      return flattenExport;
   }

   static {
      // Runs when the class loads. It fixes the shared date format to GMT and fetches the trace
      // from the Pcd singleton, which must already be available, or class loading fails.
      LAST_MODIFICATION_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
      trace = Pcd.getInstance().getTrace();
      traceLocation = trace.getLocation("Gl.Transport");
   }
}
