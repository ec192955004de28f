/*
 * Migrates parameter editability: it reads a pageInfo-style XML file and sets the editability
 * level to STANDARD on every parameter named there, for one browser. The browser is resolved
 * first, then each "parameter" element's name attribute is looked up as the ruling parameter in
 * the data manager's design parameter pool. Unknown names are reported and skipped, and an
 * optional third argument turns on output for each parameter. Errors from parsing, file access or
 * the data manager are all routed to handleException, so the command never fails noisily beyond
 * printing a trace.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.EditabilityLevel;
import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.IPortalCssDeclarationParameter;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UserCommandMigrationEditableFlag extends UserCommand {

	UserCommandMigrationEditableFlag(CommandLineUserInterface c) {
		super("xxMigEditableFlag", "Editable flag migration", c);
	}

	void execute(String[] args) {
		boolean debug = false;
		// The first argument is the XML file path and the second is the browser id.
		if (args.length < 2) {
			System.out.println("Please provide pageInfo.xml location and browser");
			return;
		}

		if (args.length > 2) {
			// Boolean.valueOf gives true only for "true" in any letter case, and any other text
			// leaves the debug output off.
			debug = Boolean.valueOf(args[2]);
		}
		
		try {
			IBrowserDescriptor browser = c.getDataManager().getBrowser(args[1]);

			InputStream is = null;

			try {
				is = new BufferedInputStream(new FileInputStream(args[0]));

				// External entities and DTDs are not resolved while parsing
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				factory.setExpandEntityReferences(false);

				// getElementsByTagName finds "parameter" elements at any depth in the document,
				// not only direct children of the root.
				NodeList parameters = factory.newDocumentBuilder().parse(is).getElementsByTagName("parameter");
				
				int i = parameters.getLength();
				// The elements are walked from last to first. Each update stands alone, so the
				// order only changes the order of the printed lines.
				while (--i >= 0) {
					Element elem = (Element) parameters.item(i);
					String name = elem.getAttribute("name");
					// The ruling parameter for this browser is fetched from the pool, and the
					// third argument is passed as true.
					IPortalCssDeclarationParameter param = c.getDataManager().getDesignParameterPool().getRulingParameter(browser, name, true);
					// A name with no parameter for this browser is reported with an arrow prefix
					// and skipped, and the loop goes on.
					if (param == null) {
						System.out.println("----> Parameter \"" + name + "\" does not exist for browser \"" + browser.getId() + "\".");
						continue;
					}
					
					if (debug) {
						System.out.println("Handling parameter \"" + param.getId() + "\" in browser section \"" + browser.getId() + "\".");
					}

					// The level is set to STANDARD whatever it was before, so running the command
					// again changes nothing further.
					param.setEditabilityLevel(EditabilityLevel.STANDARD);

					if (debug) {
						System.out.println("Editability level for parameter \"" + param.getId() + "\" to \"" + param.getEditabilityLevel().getName() + "\".");
					}
				}

				// The summary is printed even when some names were skipped above.
				System.out.println("EditabilityLevels has been set for all parameters that are contained in \"" + args[0] + "\"");

			} catch (ParserConfigurationException ex) {
				handleException(ex);
			} catch (SAXException ex) {
				handleException(ex);
			} finally {
				// The stream is closed in finally, and an IOException from close reaches the outer
				// handler.
				if (is != null) {
					is.close();
				}
			}

		} catch (IOException ex) {
			handleException(ex);
		} catch (Exception ex) {
			handleException(ex);
		}
	}

	/**
	 * Prints the exception and its stack trace to standard error, and is shared by every failure
	 * path.
	 */
	private void handleException(Exception ex) {
		System.err.println("Exception caught while migrating: " + ex);
		ex.printStackTrace();
	}
}
