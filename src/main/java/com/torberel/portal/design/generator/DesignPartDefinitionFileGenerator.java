/*
 * Builds an XML definition document that lists every available designpart under one root element,
 * serializes it, and passes a stream over the bytes to the output manager. The root element is
 * marked with the portal type and names a default design. That default is either the configured
 * one, if it is available, or the first available design. The constructor captures the configured
 * default and a version string read once from the data manager; run() then calls generate with the
 * managers stored at construction and logs the elapsed time. Each subdesignpart becomes its own
 * sibling element whose name, prefix and description are derived from its parent designpart.
 */
package com.torberel.portal.design.generator;

import com.torberel.portal.design.DataManager;
import com.torberel.portal.design.IPortalDesignPartInfo;
import com.torberel.portal.design.IPortalSubdesignpart;
import com.torberel.portal.design.design.DesignManager;
import com.torberel.portal.design.designpart.DesignPart;
import com.torberel.portal.design.designpart.DesignpartManager;
import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;
import com.torberel.portal.design.util.XMLSerializerWrapper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The <code>DesignPartDefinitionFileGenerator</code> generates an XML file containing a metadata description of the
 * available designparts and hands it to the <code>IOutputManager</code>.
 */
class DesignPartDefinitionFileGenerator extends Generator implements Runnable {

	/**
	 * Raw "defaultDesign" configuration value; it may be null, in which case getDefaultDesign
	 * falls back to the first available design.
	 */
	private String defaultDesign;
	private ILogger logger = LogManager.getLogger("designDefinitionFileGeneratorLogger");
	private DesignpartManager designpartManager = null;
	private DesignManager designManager = null;
	private static final String THEME_TYPE_PORTAL = "portal";
	/**
	 * Read once at construction and written onto every designpart element, subdesignparts
	 * included.
	 */
	private final String version;

	/**
	 * Creates an instance of <code>DesignPartDefinitionFileGenerator</code>.
	 * 
	 * @param  outputManager The <code>IOutputManager</code> to use for storing the generated file.
	 * @param  configuration The <code>Properties</code> containing the configuration values.
	 * @param  genId The name of the generator for logging purposes.
	 * @param  designpartManager The <code>DesignpartManager</code> to use to obtain designpart information.
	 * @param  designManager The <code>DesignManager</code> to use to obtain design information.
	 * @param  dataManager The <code>DataManager</code> providing the version.
	 */
	DesignPartDefinitionFileGenerator(IOutputManager outputManager, Properties configuration, String genId, DesignpartManager designpartManager, DesignManager designManager, DataManager dataManager) {
		super(outputManager, genId);
		defaultDesign = configuration.getProperty("defaultDesign");
		this.designpartManager = designpartManager;
		this.designManager = designManager;
		// A missing default design is only logged here; construction continues and the fallback
		// happens later during generation.
		if (defaultDesign == null)
			if (logger.doLog(LogLevel.ERROR))
				logger.error("No default design found in the configuration file.");
		// The chain is dereferenced directly, so the data manager, its parameter pool and the
		// pool's version must all be non-null.
		version = dataManager.getDesignParameterPool().getVersion().toString();
		if (logger.doLog(LogLevel.INFO))
			logger.info("DesignPartDefinition Generator is ready for work.");
	}

	/**
	 * Runs the generation procedure.
	 */
	public void run() {
		logger.debug("thread start:" + Thread.currentThread().getName());
		ILogger generatorLogger = LogManager.getLogger("generatorLogger");
		// Catching Exception logs any failure in generate, runtime exceptions included, to both
		// loggers instead of letting it escape the thread.
		try {
			if (logger.doLog(LogLevel.INFO))
				logger.info("Method run() of the DesignPartDefinitionFileGenerator has been invoked.");
			long start = System.currentTimeMillis();
			generate(designpartManager, designManager);
			if (generatorLogger.doLog(LogLevel.INFO))
				generatorLogger.info(new StringBuffer(128).append("DesignPartDefinitionFile generated in ").append(System.currentTimeMillis() - start).append(" milliseconds."));
		}
		catch (Exception ex) {
			if (generatorLogger.doLog(LogLevel.ERROR))
				generatorLogger.error(new StringBuffer(128).append("Exception caught while generating DesignPartDefinitionFile: ").append(ex.getMessage()),ex);
			if (logger.doLog(LogLevel.ERROR))
				logger.error(new StringBuffer(128).append("Exception caught while generating DesignPartDefinitionFile: ").append(ex.getMessage()),ex);
		}
		logger.debug("thread end:" + Thread.currentThread().getName());
	}

	/**
	 * Adds a designpart element to the specified parent node.
	 */
	private void addDesignpartElement(Document doc, Element designElement, String name, String prefix, String path, Boolean hasBrowserDependancy, boolean autoLoad, String description, String version) {
		// hasBrowserDependancy must be non-null because toString is called on it; autoLoad is a
		// primitive, so a Boolean argument is unboxed on the call.
		Element designpartElement = doc.createElement(TagNames.designpart);
		designpartElement.setAttribute(AttNames.name, name);
		designpartElement.setAttribute(AttNames.prefix, prefix);
		designpartElement.setAttribute(AttNames.path, path);
		designpartElement.setAttribute(AttNames.hasBrowserDependancy, hasBrowserDependancy.toString());
		designpartElement.setAttribute(AttNames.autoLoad, String.valueOf(autoLoad));
		designpartElement.setAttribute(AttNames.description, description);
		designpartElement.setAttribute(AttNames.version, version);
		designElement.appendChild(designpartElement);
	}

	/**
	 * Takes the managers as arguments rather than using the fields; if either is null, it logs and
	 * returns without producing any output.
	 */
	void generate(DesignpartManager designpartManager, DesignManager designManager) {
		long start = System.currentTimeMillis();
		if (designpartManager == null) {
			if (logger.doLog(LogLevel.ERROR))
				logger.fatalError("DesignpartManager is null. Unable to generate.");
			return;
		}
		if (designManager == null) {
			if (logger.doLog(LogLevel.ERROR))
				logger.fatalError("DesignManager is null. Unable to generate.");
			return;
		}

		//create DOM structure
		Document doc = null;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}
		catch (ParserConfigurationException ex) {
			if (logger.doLog(LogLevel.FATAL_ERROR))
				logger.fatalError(new StringBuffer(128).append("ParserConfigurationException caught: ").append(ex.getMessage()).append(". Unable to generate themPartDefinitionFile."),ex);
		}

		// The comment node is appended before the root element, so it comes first in the
		// serialized document.
		doc.appendChild(doc.createComment(getComment()));

		Element designElement = doc.createElement(TagNames.design);
		designElement.setAttribute(AttNames.type, THEME_TYPE_PORTAL);
		designElement.setAttribute(AttNames.defaultDesign, getDefaultDesign(designManager));
		doc.appendChild(designElement);

		IPortalDesignPartInfo[] designPartInfos = designpartManager.getAvailableDesignparts();
		// The output is flat: each designpart element is followed directly by its subdesignpart
		// elements, and all are direct children of the root.
		for (int i = 0; i < designPartInfos.length; i++) {
			DesignPart currentDesignPart = designpartManager.getDesignPart(designPartInfos[i]);
			if (logger.doLog(LogLevel.INFO))
				logger.info(new StringBuffer(128).append("Inserting designPart \"").append(currentDesignPart.getId()).append("\" into designDefinitionFile."));
			String name = currentDesignPart.getName();
			String prefix = getPrefix(currentDesignPart);
			String path = getPath(currentDesignPart);
			Boolean hasBrowserDependancy = new Boolean(currentDesignPart.hasBrowserDependancy());
			Boolean autoLoad = new Boolean(currentDesignPart.isAutoload());
			String description = currentDesignPart.getDescription();
			addDesignpartElement(doc, designElement, name, prefix, path, hasBrowserDependancy, autoLoad, description, version);

			// add subdesignpart information
			IPortalSubdesignpart[] subdesignparts = currentDesignPart.getSubdesignparts();
			for (int j = 0; j < subdesignparts.length; j++) {
				// For example, parent name "nav" and subdesignpart id "top" give name "nav_top",
				// prefix "nav_top_" and description "<parent description>:Subdesignpart". Unlike
				// the parent prefix, which is built from the id, this prefix is built from the
				// name. Path and browser dependency are copied from the parent, while autoload
				// comes from the subdesignpart.
				String subdesignpartName = name + "_" + subdesignparts[j].getId();
				String subdesignpartPrefix = subdesignpartName + "_";
				String subdesignpartDescription = description + ":Subdesignpart";
				addDesignpartElement(doc, designElement, subdesignpartName, subdesignpartPrefix, path, hasBrowserDependancy, subdesignparts[j].getAutoload(), subdesignpartDescription, version);
			}
		}

		// serialize to BufferedOutputStream
		BufferedOutputStream os = null;
		ByteArrayOutputStream bos = null;
		ByteArrayInputStream bis = null;
		try {
			bos = new ByteArrayOutputStream();
			os = new BufferedOutputStream(bos);
			if (logger.doLog(LogLevel.DEBUG))
				logger.debug("Serializing designpartdefinition file.");
			XMLSerializerWrapper.serialize(doc, os);
			// Flushing before toByteArray ensures the buffered tail of the XML is included in the
			// copy.
			os.flush();
			bis = new ByteArrayInputStream(bos.toByteArray());
		 }
		catch (IOException ex) {
			// Serialization I/O failures are only logged as warnings here; generation continues to
			// the transfer step.
			LogManager.getLogger("designDefinitionFileGeneratorLogger").warning(ex.getMessage(),ex);
		} finally {
			try {
				// Closing the buffered stream also closes bos; bis reads from the array copied out
				// earlier, so it is unaffected.
				if (os != null)
					os.close();
			}
			catch (IOException ex) {
				LogManager.getLogger("designDefinitionFileGeneratorLogger").warning(ex.getMessage(),ex);
			}
		}
		if (logger.doLog(LogLevel.INFO))
			logger.info("Transfering designDefinitionFile to outputManager");
		getOutputManager().putDesignDefinitionFile(bis);
		if (logger.doLog(LogLevel.INFO))
			logger.info(new StringBuffer(128).append("DesignPartDefinitionFile generated in ").append(System.currentTimeMillis() - start).append(" milliseconds."));
	}

	/**
	 * Returns the prefix for the specified <code>DesignPart</code> derived from the designpart id.
	 */
	private String getPrefix(DesignPart currentDesignPart) {
		// The prefix is the designpart id followed by an underscore, for example id "nav" gives
		// "nav_".
		StringBuffer sb = new StringBuffer(32);
		sb.append(currentDesignPart.getId());
		sb.append("_");
		return sb.toString();
	}

	/**
	 * Returns the default path for the specified <code>DesignPart</code>. It is derived from the
	 * designpart id and the relative path to the css file base directory
	 */
	private String getPath(DesignPart currentDesignPart) {
		// Returns the id alone when the CSS base directory is null or empty, otherwise the id, the
		// platform separator and the directory; for example, "nav" and "css" give "nav/css" on
		// Unix.
		StringBuffer sb = new StringBuffer(32);
		String cssBaseDir = currentDesignPart.getCssFileBaseDir();
		sb.append(currentDesignPart.getId());
		if (cssBaseDir != null && cssBaseDir.length() > 0) {
			sb.append(File.separator);
			sb.append(cssBaseDir);
		}
		return sb.toString();
	}

	/**
	 * Returns the configured default only when it exactly equals (case-sensitively) one of the
	 * available design ids; in every other case it returns the first available id and logs a
	 * warning.
	 */
	private String getDefaultDesign(DesignManager designManager) {
		if (this.defaultDesign == null) {
			String result = designManager.getAvailableDesigns()[0];
			if (logger.doLog(LogLevel.WARNING))
				logger.warning(new StringBuffer(128).append("No default design available. Using \"").append(result).append("\" instead."));
			return result;
		}
		else {
			boolean designFound = false;
			String[] designIds = designManager.getAvailableDesigns();
			for (int i = 0; i < designIds.length; i++) {
				if (designIds[i].equals(defaultDesign)) {
					designFound = true;
					break;
				}
			}
			String result;
			if (designFound)
				result = this.defaultDesign;
			else {
				result = designManager.getAvailableDesigns()[0];
				if (logger.doLog(LogLevel.WARNING))
					logger.warning(new StringBuffer(128).append("Default design \"").append(this.defaultDesign).append("\" is not available. Using design \"").append(result).append("\" as default design."));
			}
			return result;
		}
	}

	/**
	 * Holds the element names that are actually written: the root is "Theme" and each designpart
	 * entry is "ThemePart".
	 */
	private interface TagNames {
		String design = "Theme";
		String designpart = "ThemePart";
	}

	private interface AttNames {
		String name = "name";
		String prefix = "prefix";
		String path = "path";
		String hasBrowserDependancy = "hasBrowserDependancy";
		String autoLoad = "autoLoad";
		String description = "description";
		String version = "version";
		String type = "type";
		/**
		 * The defaultDesign constant writes an attribute named "defaultTheme".
		 */
		String defaultDesign = "defaultTheme";
	}

}
