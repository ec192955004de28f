/*
 * Builds a one-element XML document that describes a single design (its name, SAP-theme flag and
 * version) and serializes it to bytes. When an output manager is configured, it receives a stream
 * over those bytes. The same bytes are also returned to the caller. A missing XML document builder
 * is raised as an IllegalStateException, while a serialization failure is logged and yields null.
 */
package com.torberel.portal.design.generator;

import com.torberel.portal.design.IPortalDesignInfo;
import com.torberel.portal.design.design.DesignManager;
import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;
import com.torberel.portal.design.util.XMLSerializerWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DesignInfoXmlFileGenerator extends DesignInfoFileGenerator {

	/**
	 * The close-failure handler in generate fetches this same named logger again instead of using
	 * this field.
	 */
	private ILogger logger = LogManager.getLogger("designInfoFileGeneratorLogger");

	DesignInfoXmlFileGenerator(IOutputManager outputManager, Properties configuration, String genId, DesignManager designManager) {
		super(outputManager, configuration, genId, designManager);
	}

	public DesignInfoXmlFileGenerator(IOutputManager outputManager, Properties configuration, String genId, IPortalDesignInfo design) {
		super(outputManager, configuration, genId, design);
	}

	/**
	 * Returns the serialized XML, or null when serialization throws an IOException; the design
	 * must supply a non-null version, since toString is called on it.
	 */
	public byte[] generate(IPortalDesignInfo design) {

		Document doc = null;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}
		catch (ParserConfigurationException ex) {
			if (logger.doLog(LogLevel.ERROR))
				logger.error(new StringBuffer(128).append("ParserConfigurationException caught during generating DesignInfoFile: ").append(ex.getMessage()));
		}

		// The document is null only when the ParserConfigurationException above was caught, so
		// that failure is turned into an unchecked exception rather than a null result.
		if (doc == null) {
			if (logger.doLog(LogLevel.ERROR))
				logger.error("No Document available. Unable to generate designInfoFile.");
			throw new IllegalStateException("No Document available. Unable to generate designInfoFile.");
		}

		// For example, a design that is not an SAP template is written with isSapTheme set to
		// "false".
		Element themeElement = doc.createElement("theme");
		themeElement.setAttribute("name", design.getName());
		themeElement.setAttribute("isSapTheme", String.valueOf(design.isSapTemplate()));
		themeElement.setAttribute("version", design.getVersion().toString());
		doc.appendChild(themeElement);

		ByteArrayOutputStream bos = null;
		BufferedOutputStream buffOs = null;
		BufferedInputStream buffIs = null;

		try {
			bos = new ByteArrayOutputStream();
			buffOs = new BufferedOutputStream(bos);
			XMLSerializerWrapper.serialize(doc, buffOs);
			// Pushes the buffered tail into bos; without this flush, toByteArray below would
			// return a truncated document.
			buffOs.flush();
			bos.flush();

			byte[] bytes = bos.toByteArray();
			buffIs = new BufferedInputStream(new ByteArrayInputStream(bytes));

			IOutputManager outputManager = getOutputManager();
			// With no output manager the transfer is skipped, but the bytes are still returned.
			if (outputManager != null) {
				outputManager.putDesignInfoFile(design, buffIs);
				if (logger.doLog(LogLevel.INFO))
					logger.info(new StringBuffer(128).append("DesignInfoFile for design \"").append(design.getId()).append("\" transfered to OutputManager."));
			}
			// The finally block below still runs after this return and closes the buffered stream.
			return bytes;
		}
		catch (IOException ex) {
			if (logger.doLog(LogLevel.ERROR))
				logger.error(new StringBuffer(128).append("IOException caught during serialization of DesignInfoFile: ").append(ex.getMessage()),ex);
		}
		finally {
			try {
				// Closing the BufferedOutputStream also closes bos beneath it, and the byte array
				// already taken is unaffected.
				if(buffOs!=null)
					buffOs.close();
			}
			catch (IOException ex) {
				LogManager.getLogger("designInfoFileGeneratorLogger").error(ex.getMessage(),ex);
			}
		}
		// Reached only after an IOException was caught and logged.
		return null;
	}

}
