/*
 * Builds, for every non-abstract browser and every designpart, a JavaScript file that fills a
 * style array with comma-joined CSS selectors, plus one index file per browser that maps parameter
 * ids to array indices and back. The first pass walks every designpart and appends one line per
 * pool parameter to a per-browser, per-designpart script file, collecting selectors through the
 * parameter's descendants. The second pass gives each browser's parameters consecutive indices in
 * id order and then serializes and delivers the files. Both passes share the browserHandlers map,
 * so numbering and delivery only see what the first pass collected.
 */
package com.torberel.portal.design.generator;

import com.torberel.portal.design.CssDeclarationParameter;
import com.torberel.portal.design.CssDeclarationParameterPool;
import com.torberel.portal.design.GenericDesignParameter;
import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.IPortalCssDeclarationSequence;
import com.torberel.portal.design.IPortalDesignPartInfo;
import com.torberel.portal.design.LinkableGenericDesignParameter;
import com.torberel.portal.design.PortalDesignException;
import com.torberel.portal.design.designpart.DesignPart;
import com.torberel.portal.design.designpart.DesignpartManager;
import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogManager;
import com.torberel.portal.design.parametercontainer.BrowserSection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Generates a complete set of the required JavaScript -files.
 * <p>
 * In the first step, one JSF structure is created per designpart for every
 * browser description that has the property Abstract set to false.
 * <p>
 * In the second step, the array indices are set up and the files are
 * delivered to the output manager. Both steps are
 * invoked by the {@link #generate generate()} - method which itself
 * is invoked by the {@link #run run()} - method.
 *
 */
class ScriptFileGenerator extends Generator implements Runnable {

	private static final String CONFIGURATION_FILE = "/META-INF/services/GeneratorConfiguration.properties";
	private static final String BLANK = "";
	private static final String ROUND_OPENING_BRACKET = "(";
	private static final String ROUND_CLOSING_BRACKET = ")";
	private static final String OPENING_BRACKET = "[";
	private static final String CLOSING_BRACKET = "]";
	private static final String SLASH_SLASH = "//";
	private static final String GAENSEFUESSCHEN = "\"";
	private static final String SEMICOLON = ";";
	private static final String COMMA = ",";
	private static final String EQUALS = "=";
	/**
	 * Name of the system property whose integer value is the first index setupLineNumbers assigns;
	 * without it numbering starts at 0.
	 */
	private static final String PARAMETER_COUNT_OFFSET = "parameterCountOffset";

	/**
	 * Prefix of each file's array name; getStyleArrayName appends the designpart id with its first
	 * letter upper-cased.
	 */
	private String styleArray = "styleArray";
	private String prepareStyleSheetCommand = "prepareStylesheet";
	/**
	 * Browser id to BrowserHandler, filled lazily by getBrowserHandler, so one handler collects
	 * the script files of all designparts for that browser.
	 */
	private HashMap browserHandlers = new HashMap();
	private ILogger logger = LogManager.getLogger("javaScriptFileGeneratorLogger");
	private DesignpartManager designpartManager = null;
	private CssDeclarationParameterPool cssDeclParamPool;
	private IBrowserDescriptor[] browsers;
	private final boolean debugMode;

	ScriptFileGenerator(IOutputManager outputManager, Properties configuration, String genId,
			      DesignpartManager designpartManager, CssDeclarationParameterPool cssDeclParamPool, IBrowserDescriptor[] browsers) {
		super(outputManager, genId);
		this.designpartManager = designpartManager;
		this.cssDeclParamPool = cssDeclParamPool;
		this.browsers = browsers;
		// Boolean.valueOf yields true only for "true" in any case, so a missing or empty
		// configuration leaves debug output off.
		this.debugMode = Boolean.valueOf(configuration.getProperty("debugMode")).booleanValue();

		// An empty configuration keeps both defaults; otherwise each missing property is warned
		// about and its default kept.
		if (configuration.isEmpty()) {
			logger.warning("Configuration contains no data. Using default values.");
		} else {
			// extract name for style array
			String styleArray = configuration.getProperty("styleArrayName");
			// extract name of prepare style sheet method
			String prepareStyleSheetCommand = configuration.getProperty("prepareStyleSheetCommand");

			if (styleArray != null) {
				this.styleArray = styleArray;
			} else {
				logger.warning(new StringBuffer().append("Property \"styleArrayName\" not found. Using default value \"").append(this.styleArray).append("\".").toString());
			}

			if (prepareStyleSheetCommand != null) {
				this.prepareStyleSheetCommand = prepareStyleSheetCommand;
			} else {
				logger.warning(new StringBuffer().append("Property \"prepareStyleSheetCommand\" not found. Using default value \"").append(this.prepareStyleSheetCommand).append("\".").toString());
			}
		}
		logger.info("JavaScriptFile generator is ready for work.");
	}

	public void run() {
		logger.debug("thread start:" + Thread.currentThread().getName());
		logger.info("Method run() of the ScriptFileGenerator has been invoked.");

		long start = System.currentTimeMillis();
		// Runs both passes against the manager given to the constructor and logs the total time to
		// the general generator logger.
		generate(designpartManager);
		LogManager.getLogger("generatorLogger").info(new StringBuffer().append("JavaScriptFiles generated in ").append(System.currentTimeMillis() - start).append(" milliseconds.").toString());
		logger.debug("thread end:" + Thread.currentThread().getName());
	}

	void generate(DesignpartManager designpartManager) {
		long start = System.currentTimeMillis();

		// Without a manager nothing is built or delivered, and the second pass is skipped too.
		if (designpartManager == null) {
			logger.error("designpartManager is null. Unable to generate ScriptFiles.");
			return;
		}
		IPortalDesignPartInfo[] designpartInfos = designpartManager.getAvailableDesignparts();
		for (int i = 0; i < designpartInfos.length; i++) {
			generate(designpartManager.getDesignPart(designpartInfos[i]));
		}

		// set up output from all created scriptfiles
		BrowserSection[] browserSections = cssDeclParamPool.getBrowserSections();
		// Second pass: browser sections come from the pool, not from the browsers array; a section
		// that got no structures gets a fresh empty handler and delivers nothing.
		for (int i = 0; i < browserSections.length; i++) {
			if (!browserSections[i].getBrowserDescriptor().isAbstract()) {
				BrowserHandler browserHandler = getBrowserHandler(browserSections[i].getBrowserDescriptor().getId());
				// Lines still carry negative placeholder numbers until this runs, so numbering
				// must come before any serialize call.
				browserHandler.setupLineNumbers();
				ScriptFile[] scriptFiles = browserHandler.getScriptFiles();
				for (int j = 0; j < scriptFiles.length; j++) {
					DesignPart designpart = scriptFiles[j].getDesignpart();
					String browserId = browserHandler.getBrowserId();
					logger.info(new StringBuffer().append("Delivering javascript file for designpart \"").append(designpart.getId()).append("\" and browser section \"").append(browserId).append("\" to the outputManager.").toString());
					IOutputManager outputManager = getOutputManager();
					outputManager.putJavaScriptFile(designpart.getDesignpartInfo(), browserId, scriptFiles[j].serialize());
					// The index file is the same for every designpart of a browser, so it is
					// handed over again with each script file.
					outputManager.putJavaScriptIndexFile(browserId, browserHandler.getIndexFile().serialize());
				}
			}
		}
		logger.info(new StringBuffer().append("JavaScriptFiles generated in ").append(System.currentTimeMillis() - start).append(" milliseconds.").toString());
	}

	/**
	* create the JSF structures
	* @param designpart the designpart to process
	*/
	private void generate(DesignPart designpart) {

		long start = System.currentTimeMillis();
		BrowserSection browserSection;

		// create javaScriptFile for every configured browser
		for (int i = 0; i < browsers.length; i++) {
			// Each configured browser is looked up in the pool; abstract descriptions get no file.
			browserSection = cssDeclParamPool.getBrowserSection(browsers[i]);
			// do not create file if browser description is abstract
			if (!browserSection.getBrowserDescriptor().isAbstract()) {
				createJavaScriptFileStructures(designpart, browserSection);
			}
		}
		logger.info(new StringBuffer().append("JavaScriptFileStructures for designpart \"").append(designpart.getId()).append("\" build in ").append(System.currentTimeMillis() - start).append(" milliseconds.").toString());
	}

	private void createJavaScriptFileStructures(DesignPart designpart, BrowserSection browserSection) {

		logger.info(new StringBuffer().append("Creating javaScriptFile for designPart \"").append(designpart.getId()).append("\" and browser \"").append(browserSection.getBrowserDescriptor().getId()).append("\".").toString());

		BrowserHandler browserHandler = getBrowserHandler(browserSection.getBrowserDescriptor().getId());
		// Every parameter is cast to LinkableGenericDesignParameter below, so the pool must return
		// only linkable parameters for this call.
		GenericDesignParameter[] parameters = cssDeclParamPool.getParameters(browserSection.getBrowserDescriptor(), true);

		for (int i = 0; i < parameters.length; i++) {
			browserHandler.appendParameter(designpart, parameters[i],	getCssSelectors(designpart.getId(), browserSection.getBrowserDescriptor(), (LinkableGenericDesignParameter)parameters[i]));
		}
	}

	private Collection getCssSelectors(String designPartId, IBrowserDescriptor browserDescriptor, LinkableGenericDesignParameter parameter) {
		// Starts the descendant walk with an empty visited set shared by the whole recursion.
		return getCssSelectors(designPartId, browserDescriptor, parameter, new HashSet());
	}

	/**
	 * Depth-first walk collecting selectors into a TreeSet, so the result is sorted and without
	 * duplicates. Example: A has selector "x" and descendants B ("y") and C, and C also lists B; B
	 * is expanded once and the result is {"x","y"}.
	 */
	private Collection getCssSelectors(String designPartId, IBrowserDescriptor browserDescriptor, LinkableGenericDesignParameter parameter, Collection visited) {

		Collection classNames = new TreeSet();
		// Marked before descending so that any cycle back to this parameter stops here.
		visited.add(parameter);

		if ((parameter instanceof IPortalCssDeclarationSequence) && ((IPortalCssDeclarationSequence)parameter).getSelector() != null) {
			classNames.add(((IPortalCssDeclarationSequence)parameter).getSelector());
		}
		GenericDesignParameter[] desc = parameter.getDescendants(browserDescriptor, designPartId);
		// A parameter without descendants contributes only its own selector, if any.
		if (desc == null) {
			return classNames;
		}
		for (int i = 0; i < desc.length; i++) {
			// A direct self-reference is skipped with a warning; parameters already visited are skipped.
			if (parameter == desc[i]) {
				logger.warning(new StringBuffer().append("Parameter \"").append(parameter.getId()).append("\" references to inself (").append(browserDescriptor.getBrowserName()).append(")").toString());
			} else if (!visited.contains(desc[i])) {
				classNames.addAll(getCssSelectors(designPartId, browserDescriptor, (LinkableGenericDesignParameter)desc[i], visited));
			}
		}
		return classNames;
	}

	/**
	* returns the handler for the given browser, creating it if needed
	* @param browserId the id of the browser
	* @return the browser handler
	*/
	private BrowserHandler getBrowserHandler(String browserId) {
		BrowserHandler result;
		result = (BrowserHandler)browserHandlers.get(browserId);
		// Stores a new handler and re-reads it; the recursive call then finds the entry and
		// returns at once.
		if (result == null) {
			browserHandlers.put(browserId, new BrowserHandler(browserId));
			result = getBrowserHandler(browserId);
		}
		return result;
	}

	/**
	 * Per-browser state: one script file per designpart id, the set of parameters used by any of
	 * them, and the index file filled when numbers are assigned.
	 */
	private class BrowserHandler {
		/**
		 * Ordered and deduplicated by id, so equal ids share one index and the iteration order
		 * defines the numbering; elements must be CssDeclarationParameter or compare throws
		 * ClassCastException.
		 */
		Collection usedParameters = new TreeSet(new Comparator() {
				public int compare(Object o1, Object o2) {
					return ((CssDeclarationParameter)o1).getId().compareTo(((CssDeclarationParameter)o2).getId());
				}
			});
		Hashtable scriptFiles = new Hashtable(32);
		IndexFile indexFile = new IndexFile();
		String browserId;

		BrowserHandler(String browserId) {
			this.browserId = browserId;
		}

		String getBrowserId() {
			return this.browserId;
		}

		void appendParameter(DesignPart designPart, GenericDesignParameter parameter, Collection cssClasses) {
			getScriptFile(designPart).appendLine(parameter, cssClasses);
			// Recording the parameter here is what gives it an index later, even if only one
			// designpart used it.
			usedParameters.add(parameter);
		}

		private IndexFile getIndexFile() {
			return indexFile;
		}

		private ScriptFile getScriptFile(DesignPart designPart) {
			ScriptFile result = (ScriptFile)scriptFiles.get(designPart.getId());

			// Lazily creates the file for this designpart id; the recursive call then finds it.
			if (result == null) {
				scriptFiles.put(designPart.getId(), new ScriptFile(designPart));
				result = getScriptFile(designPart);
			}
			return result;
		}

		void setupLineNumbers() {
			long start = System.currentTimeMillis();
      int i = 0;

      if (System.getProperty(PARAMETER_COUNT_OFFSET) != null) {
        try {
          // A non-numeric value is logged and numbering starts at 0.
          i = Integer.parseInt(System.getProperty(PARAMETER_COUNT_OFFSET));
        } catch (NumberFormatException ex) {
          LogManager.getLogger("javaScriptFileGeneratorLogger").info("Nothing todo. Default has been set." + ex.getMessage(), ex);
        }
      }
      String parameterId = null;
			for (Iterator parameters = usedParameters.iterator(); parameters.hasNext();) {
				parameterId = ((GenericDesignParameter)parameters.next()).getId();
				getIndexFile().addIndexEntry(parameterId, String.valueOf(i));
				ScriptFile[] scriptFiles = getScriptFiles();
				for (int j = 0; j < scriptFiles.length; j++) {
					// Files without this parameter ignore the call; Line accepts the number only
					// while it is still a placeholder.
					scriptFiles[j].setLineNumber(parameterId, i);
				}
				i++;
			}
			logger.info(new StringBuffer().append("Array indices for browser \"").append(getBrowserId()).append("\" build up in ").append(System.currentTimeMillis() - start).append(" milliseconds.").toString());
		}

		ScriptFile[] getScriptFiles() {
			// Snapshot in Hashtable order, which follows no designpart order.
			ScriptFile[] result = new ScriptFile[scriptFiles.size()];
			Iterator i = scriptFiles.values().iterator();
			int counter = 0;

			while (i.hasNext()) {
				result[counter++] = (ScriptFile)i.next();
			}
			return result;
		}

	}

	private class IndexFile {
		/**
		 * Holds both directions: adding "a" with "0" stores "a"="0" and "0"="a".
		 */
		Properties index = new Properties();

		void addIndexEntry(String key, String value) {
			index.setProperty(key, value);
			index.setProperty(value, key);
		}

		InputStream serialize() {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			OutputStream os = new BufferedOutputStream(bos);
			try {
				index.store(os, BLANK);
				os.flush();
			} catch (IOException ex) {
				// Store failures are rethrown unchecked as PortalDesignException.
				throw new PortalDesignException(ex.getMessage(), ex);
			}
			return new BufferedInputStream(new ByteArrayInputStream(bos.toByteArray()));
		}

	}

	private class ScriptFile {
		HashMap lines = new HashMap(256);
		private DesignPart designPart;
		/**
		 * Placeholder counter: lines get -1, -2, … in append order, so each stays unique before
		 * numbering; re-appending an id replaces its line with a new placeholder.
		 */
		int lineNumber = -1;

		ScriptFile(DesignPart designPart) {
			this.designPart = designPart;
		}

		void appendLine(GenericDesignParameter parameter, Collection cssClasses) {
			lines.put(parameter.getId(), new Line(parameter, cssClasses, lineNumber--));
		}

		DesignPart getDesignpart() {
			return designPart;
		}

		Line getLine(String parameterId) {
			return (Line)lines.get(parameterId);
		}

		void setLineNumber(String parameterId, int number) {
			Line line = getLine(parameterId);
			if (line != null) {
				line.setLineNumber(number);
			}
		}

		InputStream serialize() {
			StringBuffer sb = new StringBuffer(10000);
			InputStream result = null;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			OutputStream os = new BufferedOutputStream(bos);
			// Orders lines by number; a TreeSet drops lines that compare equal, which cannot
			// happen after numbering because each id gets one distinct index.
			Collection lines = new TreeSet(new Comparator() {
					public int compare(Object o1, Object o2) {
						return ((Line)o1).getLineNumber() - ((Line)o2).getLineNumber();
					}
				});

			Iterator i = this.lines.values().iterator();

			while (i.hasNext()) {
				lines.add(i.next());
			}
			String styleArrayName = getStyleArrayName();
			String lineSeparator = System.getProperty("line.separator");

			sb.append(SLASH_SLASH);
			sb.append(getComment());
			sb.append(lineSeparator);
			sb.append("var ");
			sb.append(styleArrayName);
			sb.append("=new Array();");
			sb.append(lineSeparator);
			sb.append(lineSeparator);

			// Emits one assignment per non-empty line, e.g. styleArrayHeader[2]="x,y"; with a
			// trailing // parameter id in debug mode.
			for (i = lines.iterator(); i.hasNext();) {
				Line line = (Line)i.next();
				if (line.isEmpty()) {
					continue;
				}
				sb.append(styleArrayName);
				sb.append(OPENING_BRACKET);
				sb.append(line.getLineNumber());
				sb.append(CLOSING_BRACKET);
				sb.append(EQUALS);
				sb.append(GAENSEFUESSCHEN);
				line.toString(sb);
				sb.append(GAENSEFUESSCHEN);
				sb.append(SEMICOLON);
				if (debugMode) {
					sb.append(SLASH_SLASH);
					sb.append(line.getParameter().getId());
				}
				sb.append(lineSeparator);
			}
			sb.append(lineSeparator);
			sb.append(prepareStyleSheetCommand);
			sb.append(ROUND_OPENING_BRACKET);
			sb.append(styleArrayName);
            // Designparts with a preview namespace pass their id as a second quoted argument, e.g.
            // prepareStylesheet(styleArrayHeader,"header").
            if (getDesignpart().getDesignpartInfo().hasPreviewNamespace()) {
              sb.append(COMMA);
              sb.append(GAENSEFUESSCHEN);
              sb.append(getDesignpart().getId());
              sb.append(GAENSEFUESSCHEN);
            }
			sb.append(ROUND_CLOSING_BRACKET);
			sb.append(SEMICOLON);

			try {
				// getBytes uses the platform default charset; on IOException the error is logged
				// and null is returned instead of a stream.
				os.write(sb.toString().getBytes());
				os.flush();
				result = new BufferedInputStream(new ByteArrayInputStream(bos.toByteArray()));
				os.close();
				bos.close();
			} catch (IOException exc) {
				LogManager.getLogger("javaScriptFileGeneratorLogger").error(exc.getMessage(), exc);
			}
			return result;
		}

		/**
		 * Example: prefix "styleArray" and id "header" give "styleArrayHeader"; an empty id makes
		 * substring throw StringIndexOutOfBoundsException.
		 */
		private String getStyleArrayName() {
			StringBuffer sb = new StringBuffer(16);
			String designPartId = getDesignpart().getId();
			sb.append(styleArray);
			sb.append(designPartId.substring(0, 1).toUpperCase());
			sb.append(designPartId.substring(1));
			return sb.toString();
		}

		private class Line {
			private GenericDesignParameter parameter;
			private Collection cssClasses;
			/**
			 * Negative while a placeholder; setupLineNumbers replaces it with the real index.
			 */
			private int number = -1;

			Line(GenericDesignParameter parameter, Collection cssClasses, int lineNumber) {
				this.parameter = parameter;
				this.cssClasses = cssClasses;
				this.number = lineNumber;
			}

			void setLineNumber(int number) {
				// Accepts only a non-negative number and only once, so a second numbering run
				// keeps the first indices.
				if ((number >= 0) && (this.number < 0)) {
					this.number = number;
				}
			}

			int getLineNumber() {
				return number;
			}

			GenericDesignParameter getParameter() {
				return parameter;
			}

			public String toString() {
				StringBuffer sb = new StringBuffer(256);
				toString(sb);
				return sb.toString();
			}

			/**
			 * Appends the selectors joined by commas in collection order (sorted, since they come
			 * from a TreeSet) without escaping, so they land verbatim inside the quoted string.
			 */
			public void toString(StringBuffer sb) {
				if (isEmpty()) { return; }
				boolean first = true;

				for (Iterator i = cssClasses.iterator(); i.hasNext();) {
					if (!first) {
						sb.append(COMMA);
					}
					sb.append((String)i.next());
					first = false;
				}
			}

			boolean isEmpty() {
				// Empty lines are skipped by serialize, leaving their index unassigned in the
				// array.
				return cssClasses.size() == 0;
			}

		}

	}

}
