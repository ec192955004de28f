/*
 * Builds CSS style sheets for design parts and then fills them once per design, for one text
 * direction per instance. For each design part, createStyleSheet first builds a map of
 * StyleSheetHandler objects keyed by browser, subdesignpart and version. Each handler holds a
 * sheet of rules whose declaration values are ICSSValue objects that all rules share and that
 * start out empty. For each design, generateStyleSheetPerBrowser then looks up each handler,
 * clears those shared values, resolves them with resolveCssValue for that design, serializes the
 * sheet and passes the bytes to the output manager. Because of this, the structure phase must
 * finish for a design part before any design is generated from its map.
 */
package com.torberel.portal.design.generator;

import com.torberel.portal.css.stylesheet.ICSSSingleDeclaration;
import com.torberel.portal.css.stylesheet.ICSSStyleRule;
import com.torberel.portal.css.stylesheet.ICSSStyleSheet;
import com.torberel.portal.css.stylesheet.ICSSValue;
import com.torberel.portal.css.stylesheet.StyleSheetDocumentFactory;
import com.torberel.portal.css.stylesheet.StyleSheetDocumentFactoryException;
import com.torberel.portal.css.stylesheet.serializer.ICSSSerializer;
import com.torberel.portal.css.stylesheet.serializer.SerializerException;
import com.torberel.portal.css.stylesheet.serializer.StyleSheetSerializerFactory;
import com.torberel.portal.design.CssDeclarationParameterPool;
import com.torberel.portal.design.CssDeclarationPortalImageParameter;
import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.IPortalCssDeclaration;
import com.torberel.portal.design.IPortalCssDeclarationImageParameter;
import com.torberel.portal.design.IPortalCssDeclarationItem;
import com.torberel.portal.design.IPortalCssDeclarationParameter;
import com.torberel.portal.design.IPortalCssDeclarationPortalImageParameter;
import com.torberel.portal.design.IPortalCssDeclarationSequence;
import com.torberel.portal.design.IPortalDesignInfo;
import com.torberel.portal.design.IPortalDesignVersionInfo;
import com.torberel.portal.design.IPortalSubdesignpart;
import com.torberel.portal.design.PortalDesignException;
import com.torberel.portal.design.TextDirection;
import com.torberel.portal.design.designpart.CssDeclarationSequence;
import com.torberel.portal.design.designpart.DesignPart;
import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Generator class for creation of CSS files.<br>
 * For each Designpart, design and non-abstract browser it creates style sheets for the
 * configured text direction, optionally per subdesignpart and per version, from the
 * CssDeclarationSequences of the Designpart.<br>
 * The generated CSS files are passed to the IOutputManager given to the constructor.
 */
public class StyleSheetGenerator extends Generator implements Runnable {

    /**
     * The same logger name is fetched again through LogManager in createStyleSheet, so both calls
     * write to this logger.
     */
    private final ILogger logger = LogManager.getLogger("cssFileGeneratorLogger");

    
    /// <summary>
    /// Alternate Path Resolver for CSS-Generation.
    /// Directly creates all paths for a given TextDirection.
    /// </summary>
    private final CssImagePathResolver cssImagePathResolver;


    
    /**
     * A separate empty String instance. It is the text given to cleared values and the starting
     * value of the path entry in resolveCssValue and resolveTextDirectionLabel, where emptiness is
     * tested by length.
     */
    private static final String     EMPTY_STRING = new String();
    
    /**
     * Path separator that resolveTextDirectionLabel uses to decide where a slash must be added or
     * dropped around the text direction label.
     */
    private final static String      SLASH  = "/";

    /**
     * Label identifying the position of the current theme in a variable css
     * value.
     */
    private final static String      THEME  = "${theme}";

    /**
     * Label identifying the position of the current textDirection label in a
     * variable css value.
     */
    private final static String      TEXT_DIRECTION  = "${textdirection}";

    /**
     * StyleSheetHandlers contain all style rules for one style sheet. Every
     * StyleSheetHandler works only on one type of style sheet (browser,
     * subdesignpart and version). Each DesignPart owns its own set of
     * StyleSheetHandlers.
     */
    private class StyleSheetHandler {

        /**
         * Written as the debug comment after declaration items, because only parameters carry an
         * id.
         */
        private final static String      DECLARATION_ITEM = "declaration item (not parameterized)";
        
        /**
         * Stays null if the document factory fails in the constructor, which only logs the
         * failure.
         */
        private ICSSStyleSheet           styleSheet = null;
        /**
         * Maps each declaration used in this sheet to the single ICSSValue that every rule holding
         * that declaration points to, so each value is resolved only once per design. Keys are
         * matched by the declarations' equals and hashCode.
         */
        private Map      parameters = new HashMap(512);

        /**
         * Starts each sheet with the generator id comment at position 0, ahead of any rule that
         * putRule inserts.
         */
        StyleSheetHandler() {
            try {
                styleSheet = styleSheetDocumentFactory.getNewStyleSheetDocument();
                styleSheet.insertRule(styleSheet.createComment(getGenId()), 0);
            } catch (StyleSheetDocumentFactoryException ex) {
                logger.error(new StringBuffer().append("StyleSheetDocumentFactoryException caught while getting ")
                                      .append("a new style sheet: ").append(ex.getMessage()).toString(), ex);
            }
        }

        /**
         * Builds one rule from a selector and the declarations flattened by resolveParameter. The
         * property comes from resolveCssProperty for this instance's text direction. The value
         * object is taken from parameters when the same declaration was already added by an
         * earlier rule; otherwise an empty one is created and registered there. The text is filled
         * in later by generateStyleSheetPerBrowserAndSubdesignpartAndVersion, not here.
         */
        void putRule(String selectorText, IPortalCssDeclaration[] cssDecl, int index) {
            ICSSStyleRule styleRule = styleSheet.createStyleRule();
            styleRule.setSelectorText(selectorText);
            for (int i = 0; i < cssDecl.length; i++) {
                ICSSSingleDeclaration decl = styleSheet.createSingleDeclaration();
                // In debug mode each declaration is followed by a comment holding the parameter id
                // or the fixed item label.
                if (debugMode) {
                    decl.setCommentAfter(getId(cssDecl[i]));
                }
                try {
                    // On an invalid property the catch block writes an "ERROR:" text as the
                    // property, so the rule is still emitted and the fault is visible in the
                    // generated CSS.
                    decl.setProperty(resolveCssProperty(cssDecl[i], textDirection));
                } catch (InvalidCssPropertyException ex) {
                    decl.setProperty(new StringBuffer().append("ERROR: ").append("Invalid css property for css ")
                                              .append("declaration \"").append(cssDecl[i]).append("\".").toString());
                    if (logger.doLog(LogLevel.ERROR)) {
                        logger.error(new StringBuffer().append("Invalid css propery for css declaration \"")
                                          .append(cssDecl[i]).append("\" detected.").toString(), ex);
                    }
                }
                // Reusing the registered value object ties every occurrence of a declaration
                // across rules to one text, so a single setCssText call updates them all.
                ICSSValue cssValue = getCssValue(cssDecl[i]);
                if (cssValue == null) {
                    cssValue = styleSheet.createCssValue(EMPTY_STRING);
                    parameters.put(cssDecl[i], cssValue);
                }
                decl.setValue(cssValue);
                decl.setIsImportant(getIsImportant(cssDecl[i]));
                styleRule.appendDeclaration(decl);
            }
            // Position 0 holds the generator comment, so rule index i goes to i + 1; sequence 0
            // becomes position 1. The index is the sequence's position in the browser's sequence
            // array, counting skipped sequences too.
            styleSheet.insertRule(styleRule, index + 1);
        }

        /**
         * Used by the generation step to resolve each distinct declaration once, rather than once
         * per rule that holds it.
         */
        Iterator getParameters() {
            return parameters.keySet().iterator();
        }

        /**
         * Resets every shared value before the next design is filled in. A value whose resolution
         * then fails stays empty instead of keeping the previous design's text.
         */
        void clearCssValues() {
            Iterator it = parameters.values().iterator();
            while (it.hasNext()) {
                ((ICSSValue)it.next()).setCssText(EMPTY_STRING);
            }
        }

        /**
         * Returns null for a declaration that putRule never registered in this handler.
         */
        ICSSValue getCssValue(IPortalCssDeclaration cssDecl) {
            return (ICSSValue)parameters.get(cssDecl);
        }

        ICSSStyleSheet getStyleSheet() {
            return styleSheet;
        }

        /**
         * Parameters yield their own id and items yield the fixed label. A null declaration gives
         * IllegalArgumentException, and any other type gives IllegalStateException.
         */
        private String getId(IPortalCssDeclaration cssDecl) {
            if (cssDecl == null) {
                throw new IllegalArgumentException("cssDecl was null.");
            }
            if (cssDecl instanceof IPortalCssDeclarationParameter) {
                return ((IPortalCssDeclarationParameter)cssDecl).getId();
            } else if (cssDecl instanceof IPortalCssDeclarationItem) {
                return DECLARATION_ITEM;
            }
            throw new IllegalStateException(new StringBuffer().append("Cannot return id for Object of type \"")
                                                .append(cssDecl.getClass().getName()).append("\".").toString());
        }
    }

    /**
     * Parameters are tested before items, so a declaration that is both takes the parameter's
     * important flag. Other types give IllegalStateException.
     */
    private boolean getIsImportant(IPortalCssDeclaration cssDecl) {
        if (cssDecl == null) {
            throw new IllegalArgumentException("cssDecl was null.");
        }
        if (cssDecl instanceof IPortalCssDeclarationParameter) {
            return ((IPortalCssDeclarationParameter)cssDecl).isImportant();
        } else if (cssDecl instanceof IPortalCssDeclarationItem) {
            return ((IPortalCssDeclarationItem)cssDecl).isImportant();
        }
        throw new IllegalStateException(new StringBuffer()
                                              .append("Cannot return important flag for Object of type \"")
                                              .append(cssDecl.getClass().getName()).append("\".").toString());
    }

    /**
     * The StyleSheetHandlerKey is a synthetic 'key' (identity or set of all
     * attributes) of a StyleSheetHandler. Every StyleSheetHandler exists only
     * once per StyleSheetHandlerKey.
     */
    private class StyleSheetHandlerKey {
        /**
         * The browser is the only part of the key that must be present; the constructor rejects
         * null.
         */
        private final IBrowserDescriptor     browser;
        /**
         * Null stands for the sheet that is not limited to one subdesignpart, the one holding all
         * css classes.
         */
        private final IPortalSubdesignpart   subdesignpart;
        /**
         * Null stands for the sheet that is built without any version filter.
         */
        private final IPortalDesignVersionInfo version;

        /**
         * Builds the key that both the structure phase and the generation phase create from the
         * same three values, so both phases reach the same handler.
         */
        StyleSheetHandlerKey(IBrowserDescriptor browser, IPortalSubdesignpart subdesignpart,
                             IPortalDesignVersionInfo version) {
            if (browser == null) {
                throw new IllegalArgumentException("browser must not be null.");
            }
            this.browser = browser;
            this.subdesignpart = subdesignpart;
            this.version = version;
        }

        /**
         * Compares browser, subdesignpart and version with null-tolerant equality, where two nulls
         * count as equal. The argument is cast to StyleSheetHandlerKey, which is the only key type
         * this class puts into the handler maps.
         */
        public final boolean equals(Object otherObject) {
            StyleSheetHandlerKey otherStyleSheetHandlerKey = (StyleSheetHandlerKey)otherObject;
            return (equalsHideNull(this.getBrowserDescriptor(), ((StyleSheetHandlerKey)otherObject)
                                       .getBrowserDescriptor())
                    && equalsHideNull(this.getSubdesignpart(), ((StyleSheetHandlerKey)otherObject)
                                          .getSubdesignpart()) && equalsHideNull(this.getVersion(),
                    ((StyleSheetHandlerKey)otherObject).getVersion()));
        }

        /**
         * Multiplies the three part hashes, counting null as 1, so keys that are equal by equals
         * get equal hashes. With no subdesignpart and no version, the hash is the browser's hash
         * times 1 times 1.
         */
        public final int hashCode() {
            return (hashCodeHideNull(this.getBrowserDescriptor()) * hashCodeHideNull(this.getSubdesignpart()) * hashCodeHideNull(this
                                                                                                                      .getVersion()));
        }

        private IBrowserDescriptor getBrowserDescriptor() {
            return browser;
        }

        private IPortalSubdesignpart getSubdesignpart() {
            return subdesignpart;
        }

        private IPortalDesignVersionInfo getVersion() {
            return version;
        }

        /**
         * Null maps to 1 rather than 0 so that a missing part does not zero the whole product and
         * collapse every such key to the same hash.
         */
        private int hashCodeHideNull(Object obj) {
            if (obj == null) {
                return 1;
            }
            return obj.hashCode();
        }

        /**
         * Both null gives true. A non-null first value decides through its own equals. A null
         * first value with a non-null second value gives false.
         */
        private boolean equalsHideNull(Object obj1, Object obj2) {
            if ((obj1 == null) && (obj2 == null)) {
                return true;
            } else if (obj1 != null) {
                return obj1.equals(obj2);
            }
            return false;
        }
    }

    /**
     * If debug mode is on, every generated CSS declaration is followed by a
     * comment containing the id of its css declaration.
     */
    private final boolean debugMode;

    /**
     * List of all Designparts which should be generated.
     */
    private final DesignPart[] designparts;

    /**
     * List of all IPortalDesignInfo objects which should be generated.
     */
    private final IPortalDesignInfo[] designs;
    /**
     * Browsers processed in both phases; abstract ones are skipped in each.
     */
    private final IBrowserDescriptor[] browsers;

    /**
     * Supplies the browser sections used for the abstract check and the image parameters looked up
     * by path in resolveTextDirectionLabel.
     */
    private final CssDeclarationParameterPool cssDeclParamPool;
    
    /**
     * When true, the design's version string is passed to the image path resolver for image
     * parameter URLs; otherwise null is passed.
     */
    private final boolean renderVersionIntoImageUrls;
    
	/**
	 * Fixed for the lifetime of the instance; it selects property and value conversion and the
	 * image path labels. run does nothing for UNKNOWN.
	 */
	private final TextDirection textDirection;
    
    /**
     * When true, a sheet is also built and generated for each subdesignpart of a design part.
     */
    private final boolean generateSubdesignparts;

    /**
     * When true, a sheet is also built and generated for each version of a design part, both alone
     * and combined with each subdesignpart if that flag is set too.
     */
    private final boolean generateVersionsStyleSheets;
    
    /**
     * Creates the empty style sheet document that each StyleSheetHandler starts from.
     */
    private final StyleSheetDocumentFactory styleSheetDocumentFactory;
    /**
     * Creates a new serializer for each sheet, chosen by the configured class name.
     */
    private final StyleSheetSerializerFactory styleSheetSerializerFactory;

    
    /**
     * Null or empty means serialize with the platform default encoding; otherwise the name is
     * handed to the serializer.
     */
    private final String encoding;
    
    /**
     * Creates a StyleSheetGenerator for the given designparts, designs and
     * browsers and one text direction.
     *
     * @param iOutputManager
     * @param config
     * @param genComment
     * @param cssDeclParamPool
     * @param browsers
     * @param designs
     * @param designparts
     * @param textDirection
     * @param generateSubdesignparts
     * @param generateVersionStyleSheets
     */

    StyleSheetGenerator(IOutputManager iOutputManager, Properties config,
                        String genComment, CssDeclarationParameterPool cssDeclParamPool, 
                        IBrowserDescriptor[] browsers, IPortalDesignInfo[] designs, DesignPart[] designparts, 
                        TextDirection textDirection, boolean generateSubdesignparts, boolean generateVersionStyleSheets) {
        
        super(iOutputManager, genComment);
        
        // Boolean.valueOf is true only for the text "true" in any case, so a missing or other
        // value turns debug mode off.
        debugMode = Boolean
        .valueOf(config.getProperty("debugMode"))
        .booleanValue();
        logger.info(new StringBuffer(128).append("Debug mode is \"").append(debugMode).append("\".")); //$NON-NLS-1$
 
        this.textDirection = textDirection;
        this.generateSubdesignparts = generateSubdesignparts;
        this.generateVersionsStyleSheets = generateVersionStyleSheets;
        this.browsers = browsers;
       
        // build cssImagePathResolver from the outputManager's path identifiers
        
        cssImagePathResolver = new CssImagePathResolver(getOutputManager().getPathIdentifier(TextDirection.LEFT_TO_RIGHT), 
        												getOutputManager().getPathIdentifier(TextDirection.RIGHT_TO_LEFT), 
        												"common");
        
        // Instance field initializers run before this constructor body, so the default serializer
        // class name is already set when the configuration is checked here.
        setupCssSerializer(config);
        
        // Read with a null default; both null and an empty value later choose the serializer call
        // without an encoding.
        encoding = config.getProperty("encoding", null);
        if (logger.doLog(LogLevel.INFO)) {
            if (encoding == null || encoding.length() <= 0) {
                logger.info("Serializing styleSheets with the default encoding of the platform.");
            } else {
                logger.info(new StringBuffer()
                                  .append("Serializing styleSheets with encoding \"").append(encoding)
                                  .append("\"").toString());
            }
        }
        
        // The pool is required because both the abstract browser check and the image path lookup
        // go through it.
        if (cssDeclParamPool == null) {
            throw new IllegalArgumentException("cssDeclParameterPool must not be null.");
        }
        this.cssDeclParamPool = cssDeclParamPool;
        
        // A failure to create either factory is logged and rethrown as PortalDesignException, so
        // no generator is built without both factories.
        try {
            styleSheetDocumentFactory = (new StyleSheetDocumentFactory());
            styleSheetSerializerFactory = new StyleSheetSerializerFactory();
        } catch (StyleSheetDocumentFactoryException ex) {
            logger
            .error(new StringBuffer(128)
                         .append("StyleSheetDocumentException caught while getting StyleSheetDocumentFactory:")
                         .append(ex.getMessage()), ex);
            throw new PortalDesignException(new StringBuffer()
                                                  .append("StyleSheetDocumentException caught while getting ")
                                                  .append("StyleSheetDocumentFactory: ").append(ex.getMessage())
                                                  .toString(), ex);
        } catch (SerializerException ex) {
            logger.error(new StringBuffer(128).append("SerializerException caught while getting ")
                                 .append("StyleSheetSerializerFactory: ").append(ex.getMessage()), ex);
            throw new PortalDesignException(new StringBuffer()
                                                  .append("StyleSheetDocumentException caught while getting ")
                                                  .append("StyleSheetSerializerFactory: ").append(ex.getMessage())
                                                  .toString(), ex);
        }        
        
        this.designparts = designparts;
        this.designs = designs; 
               
        // Boolean.valueOf(String) is unboxed here, so a missing property gives false.
        this.renderVersionIntoImageUrls = Boolean.valueOf(config.getProperty("renderVersionForImageParameters"));
    }

    /**
     * Thread entry point. The only work it does is generate for the design parts and designs given
     * to the constructor, and it skips that when the text direction is UNKNOWN.
     */
    public void run() {
        logger.debug(new StringBuffer().append("thread start:").append(Thread.currentThread().getName()).toString());
        if (textDirection == TextDirection.UNKNOWN) {
            logger.debug(new StringBuffer().append("TextDirection \"").append(textDirection)
                              .append("\" needs not be handled regarding css generation.").toString());
        } else {
        	generate(designparts, designs);
        }
        logger.debug(new StringBuffer().append("thread end:").append(Thread.currentThread().getName()).toString());
    }

    /**
     * Walks the design parts from last to first. Each part gets a fresh handler map from the
     * structure phase, and then every design, also taken last to first, is generated from that
     * same map. A null design part throws IllegalStateException, leaving the parts at lower
     * indices unprocessed.
     */
    private void generate(DesignPart[] dp, IPortalDesignInfo[] d) {
        for (int i = dp.length; --i >= 0;) {
            if (dp[i] != null) {
                IPortalDesignVersionInfo[] versions = dp[i].getDesignpartInfo().getVersions();
                // A new map per design part keeps handlers, and their shared values, from mixing
                // between parts.
                Map styleSheetHandlers = new HashMap();
                createStyleSheet(dp[i], versions, styleSheetHandlers);
                // The handlers are reused for every design of this part; their values are cleared
                // and refilled on each pass.
                for (int j = d.length; --j >= 0;) {
                    generate(d[j], dp[i], versions, styleSheetHandlers);
                }
            } else {
                throw new IllegalStateException("designpart was null");
            }
        }
    }

    /**
     * Generates every browser's sheets for one design and design part, using handlers already
     * built by createStyleSheet, and logs the elapsed time.
     */
    private void generate(IPortalDesignInfo d, DesignPart designpart, IPortalDesignVersionInfo[] versions,
                          Map styleSheetHandlers) {
        long timestamp = System.currentTimeMillis();
        // Fetched once and passed down, so every browser walks the same subdesignpart array.
        IPortalSubdesignpart[] subdesignparts = designpart.getSubdesignparts();
        for (int i = 0; i < browsers.length; i++) {
            generateStyleSheetPerBrowser(browsers[i], subdesignparts, versions, d, designpart, styleSheetHandlers);
        }
        if (logger.doLog(LogLevel.INFO)) {
            logger.info(new StringBuffer().append("Style sheets for design ").append(d.getId())
                              .append(" and designPart ").append(designpart.getId()).append(" created in ")
                              .append(System.currentTimeMillis() - timestamp).append(" milliseconds.").toString());
        }
    }

    /**
     * Builds handlers for the same combinations, in the same order, that
     * generateStyleSheetPerBrowser later looks up. First come each subdesignpart with each version
     * and then without a version, next each version without a subdesignpart, and last the base
     * sheet with neither, which is always built. With 2 subdesignparts, 3 versions and both flags
     * on, that is 2 × (3 + 1) + 3 + 1 = 12 handlers per non-abstract browser.
     */
    private void createStyleSheet(DesignPart designpart, IPortalDesignVersionInfo[] versions, Map styleSheetHandlers) {
        if (LogManager.getLogLevel() == LogLevel.DEBUG) {
            logger.debug(new StringBuffer(128).append("Creating styleSheets for designpart \"")
                               .append(designpart.getId()).append("\"."));
        }
        long timestamp = System.currentTimeMillis();
        if (generateSubdesignparts) {
            IPortalSubdesignpart[] subdesignparts = designpart.getSubdesignparts();
            for (int i = 0; i < subdesignparts.length; i++) {
                if (generateVersionsStyleSheets) {
                    for (int j = 0; j < versions.length; j++) {
                        createStyleSheetStructurePerSubDesignpartAndVersion(subdesignparts[i], browsers,
                                                                            cssDeclParamPool, designpart, versions[j],
                                                                            styleSheetHandlers);
                    }
                }
                createStyleSheetStructurePerSubDesignpartAndVersion(subdesignparts[i],browsers, cssDeclParamPool, designpart, null, styleSheetHandlers);
            }
        }
        if (generateVersionsStyleSheets) {
            for (int i = 0; i < versions.length; i++) {
                createStyleSheetStructurePerSubDesignpartAndVersion(null,browsers, cssDeclParamPool, designpart, versions[i],
                                                                    styleSheetHandlers);
            }
        }
        createStyleSheetStructurePerSubDesignpartAndVersion(null,browsers, cssDeclParamPool, designpart, null, styleSheetHandlers);
        LogManager.getLogger("cssFileGeneratorLogger").info(new StringBuffer().append("Style sheet structure for designpart ").append(designpart.getId()).append(" created in ").append(System.currentTimeMillis() - timestamp).append(" milliseconds.").toString());
    }

/**
 * Runs the structure step for every browser that is not abstract. Abstractness is read from the
 * pool's browser section for the browser, whereas the generation step asks the browser descriptor
 * itself and logs a warning when no handler exists for a combination.
 */
private void createStyleSheetStructurePerSubDesignpartAndVersion(IPortalSubdesignpart subdesignpart, IBrowserDescriptor browserDescriptors[],
                                                                 CssDeclarationParameterPool cssDeclParamPool, DesignPart designpart, 
                                                                 IPortalDesignVersionInfo version, Map styleSheetHandlers) {
	for(int i=0; i< browserDescriptors.length; i++){
        // Abstract browser sections get no handler, so no sheet is built for them.
        if (cssDeclParamPool.getBrowserSection(browserDescriptors[i]).getBrowserDescriptor().isAbstract()) {
            if (LogManager.getLogLevel() == LogLevel.DEBUG) {
                logger.debug(new StringBuffer(128).append("Browser section \"").append(browserDescriptors[i].getId())
                                   .append("\" is abstract and will be skipped."));
            }
        } else {
            if (LogManager.getLogLevel() == LogLevel.DEBUG) {
                logger.debug(new StringBuffer(128).append("Processing browserDescriptor \"")
                                   .append(browserDescriptors[i].getId()).append("\"."));
            }
            createStyleSheetStructurePerBrowserAndSubdesignpartAndVersion(subdesignpart, browserDescriptors[i], this.cssDeclParamPool, designpart, version, styleSheetHandlers);
        }
	}

}

    /**
     * Builds one handler for a browser, optional subdesignpart and optional version, and adds a
     * rule for each of the browser's sequences that passes the filters. Values stay empty until
     * the generation step fills them for a design. The handler is registered even when no sequence
     * passes, in which case its sheet holds only the generator comment.
     */
    private void createStyleSheetStructurePerBrowserAndSubdesignpartAndVersion(IPortalSubdesignpart subdesignpart,
                                                                               IBrowserDescriptor browserDescriptor,
                                                                               CssDeclarationParameterPool cssDeclarationParameterPool,
                                                                               DesignPart designpart,
                                                                               IPortalDesignVersionInfo version, Map styleSheetHandlers) {
        StyleSheetHandler ssh = new StyleSheetHandler();
        // Sequences are selected per browser by the design part itself.
        IPortalCssDeclarationSequence[] sequences = designpart.getCssDeclarationSequences(browserDescriptor, true);
        if (logger.doLog(LogLevel.DEBUG)) {
            if (subdesignpart != null) {
                logger.debug(new StringBuffer(128).append(sequences.length).append(
                                   " sequences for browser \"").append(browserDescriptor.getId())
                                   .append("\" and subdesignpart \"").append(subdesignpart.getId()).append("\".")); //$NON-NLS-1$
            } else {
                logger.debug(new StringBuffer(128).append(sequences.length).append(
                                   " sequences for browser \"").append(browserDescriptor.getId())
                                   .append("\" generating the stylesheet containing all css classes.")); //$NON-NLS-1$
            }
        }

        for (int i = 0; i < sequences.length; i++) {
            // A sequence without a selector cannot form a rule; its declarations reach sheets only
            // when another sequence nests it.
            if (sequences[i].getSelector() == null) {
                continue;
            }
            // For a subdesignpart sheet, only sequences that list that subdesignpart are kept.
            if (subdesignpart != null
                && !Arrays.asList(sequences[i].getSubdesignparts()).contains(subdesignpart)) {
                continue;
            }
            // Bounds are inclusive and a null bound is open. With from 2 and to 4, version 3 is
            // kept, while version 5 is dropped here by the upper bound check because
            // to.compareTo(5) < 0.
            if (version != null
                && sequences[i].getFromVersion() != null
                && sequences[i].getFromVersion().compareTo(version) > 0) {
                continue;
            }
            if (version != null
                && sequences[i].getToVersion() != null
                && sequences[i].getToVersion().compareTo(version) < 0) {
                continue;
            }
            // Flattens nested sequences into one ordered list of parameters and items, so a rule
            // holds every declaration reachable from its sequence.
            Collection dpds = resolveParameter(sequences[i], new ArrayList(16), browserDescriptor, designpart.getId());
            IPortalCssDeclaration[] cssDeclarations = new IPortalCssDeclaration[dpds.size()];
            dpds.toArray(cssDeclarations);
            ssh.putRule(sequences[i].getSelector(), cssDeclarations, i);
        }
        // An earlier handler under an equal key would be replaced here.
        styleSheetHandlers.put(new StyleSheetHandlerKey(browserDescriptor, subdesignpart, version), ssh);
    }

    /**
     * Generates every sheet of one non-abstract browser for one design, in the same combination
     * order that createStyleSheet used when building the handlers.
     */
    private void generateStyleSheetPerBrowser(IBrowserDescriptor browserDescriptor,
                                              IPortalSubdesignpart[] subdesignparts, IPortalDesignVersionInfo[] versions,
                                              IPortalDesignInfo d, DesignPart designpart, Map styleSheetHandlers) {
        // An abstract browser produces no output for any combination.
        if (browserDescriptor.isAbstract()) {
            if (logger.doLog(LogLevel.DEBUG)) {
                logger.debug(new StringBuffer(128).append("Browser \"").append(browserDescriptor.getId()).append(
                                   "\" is abstract and will be skiped."));
            }
            return;
        }
        if (generateSubdesignparts) {
            for (int i = 0; i < subdesignparts.length; i++) {
                if (generateVersionsStyleSheets) {
                    for (int j = 0; j < versions.length; j++) {
                        generateStyleSheetPerBrowserAndSubdesignpartAndVersion(browserDescriptor, subdesignparts[i], d,
                                                                               designpart, versions[j], styleSheetHandlers);
                    }
                }
                generateStyleSheetPerBrowserAndSubdesignpartAndVersion(browserDescriptor, subdesignparts[i], d,
                                                                       designpart, null, styleSheetHandlers);
            }
        }
        if (generateVersionsStyleSheets) {
            for (int i = 0; i < versions.length; i++) {
                generateStyleSheetPerBrowserAndSubdesignpartAndVersion(browserDescriptor, null, d, designpart,
                                                                       versions[i], styleSheetHandlers);
            }
        }
        generateStyleSheetPerBrowserAndSubdesignpartAndVersion(browserDescriptor, null, d, designpart, null,
                                                               styleSheetHandlers);
    }

    /**
     * Fills in and writes out one sheet. It looks up the handler for the key, clears all shared
     * values, sets each to the text resolved for this design and text direction, serializes the
     * sheet to bytes and hands them as a stream to the output manager. The output manager also
     * receives the file extension, subdesignpart id or null, text direction and version.
     */
    private void generateStyleSheetPerBrowserAndSubdesignpartAndVersion(IBrowserDescriptor browserDescriptor,
                                                                        IPortalSubdesignpart subdesignpart,
                                                                        IPortalDesignInfo d, DesignPart designpart,
                                                                        IPortalDesignVersionInfo version, Map styleSheetHandlers) {
        StyleSheetHandler styleSheetHandler = (StyleSheetHandler)styleSheetHandlers.get(new StyleSheetHandlerKey(
                browserDescriptor, subdesignpart, version));
        // A combination without a handler, for example a browser whose pool section was abstract,
        // is only logged and skipped.
        if (styleSheetHandler == null) {
            if (logger.doLog(LogLevel.WARNING)) {
                logger.warning(new StringBuffer(128).append(
                                     "No styleSheetHandler available for browser \"").append(browserDescriptor.getId())
                                     .append("\" and subdesignpart \"").append(
                                             subdesignpart == null ? "<no subdesignpart>" : subdesignpart.getId())
                                     .append("\" and version \"").append(version).append("\"."));
            }
            return;
        }
        // Clearing first keeps text from the previously generated design out of values that fail
        // to resolve for this one.
        styleSheetHandler.clearCssValues();
        Iterator params = styleSheetHandler.getParameters();
        while (params.hasNext()) {
            IPortalCssDeclaration decl = (IPortalCssDeclaration)params.next();
            try {
                // Setting the text on the shared value updates every rule of the sheet that uses
                // this declaration.
                styleSheetHandler.getCssValue(decl).setCssText(
                        resolveCssValue(decl, browserDescriptor, d, textDirection));
            } catch (InvalidCssPropertyException ex) {
                if (logger.doLog(LogLevel.ERROR)) {
                    logger.error("Invalid CssProperty detected.", ex);
                }
            }
        }
        // Held outside the try so that the finally block can close it whether putCssFile succeeds
        // or throws.
        InputStream is = null;
        try {
            try {
                is = new BufferedInputStream(new ByteArrayInputStream(serializeStyleSheet(styleSheetHandler
                        .getStyleSheet(), styleSheetSerializerClass)));
                // The subdesignpart id is null for the sheet holding all css classes; version is
                // null for the unversioned sheet.
                getOutputManager().putCssFile(designpart.getDesignpartInfo(), d,
                                              browserDescriptor.getBrowserCssFileExtension(),
                                              (subdesignpart != null ? subdesignpart.getId() : null),
                                              textDirection, version, is);
            } catch (IOException ex) {
                logger.error(new StringBuffer().append("IOException caught during serializing stylesheet for ")
                                   .append("designpart \"").append(designpart.getId()).append("\" and design \"")
                                   .append(d.getId()).append("\": ").append(ex.getMessage()).toString(), ex);
            }
        } finally {
            try {
                // The stream is closed here after the output manager returns; a failure to close
                // is only logged.
                if (is != null) {
                    is.close();
                }
            } catch (IOException ex) {
                if (logger.doLog(LogLevel.ERROR)) {
                    logger.error(new StringBuffer().append("Cannot close inputStream: ").append(ex).toString());
                }
            }
        }
    }

    /**
     * Recursive method scanning the entire parameter tree of the given
     * IPortalCssDeclarationSequence, collects all DeclarationParameters and
     * adds them to result collection.
     */
    private Collection resolveParameter(IPortalCssDeclarationSequence seq, Collection result, IBrowserDescriptor browserDescriptor,
                                        String designId) {
        // Depth-first walk in declaration order. Parameters and items are appended to result,
        // nested sequences are walked in place, and declarations of other types are ignored. For S
        // = [p1, T, i1] with T = [p2], the result is [p1, p2, i1]. A sequence that lists itself
        // directly is skipped with a warning.
        IPortalCssDeclaration[] ancestors = seq.getDeclarations();
        for (int i = 0; i < ancestors.length; i++) {
            if (seq == ancestors[i]) {
                logger.warning(new StringBuffer().append("CssDeclarationSequence references to itself: ")
                                     .append(seq.getId()).append(". BrowserName: ")
                                     .append(browserDescriptor.getBrowserName()).append(". designId: ")
                                     .append(designId).append(". The related stylesheet will be incomplete.")
                                     .toString());
            } else if (ancestors[i] instanceof IPortalCssDeclarationParameter) {
                // Tested before items, so a declaration implementing both interfaces is still
                // added only once per occurrence.
                result.add(ancestors[i]);
            } else if (ancestors[i] instanceof IPortalCssDeclarationItem) {
                result.add(ancestors[i]);
            } else if (ancestors[i] instanceof IPortalCssDeclarationSequence) {
                resolveParameter((CssDeclarationSequence)ancestors[i], result, browserDescriptor, designId);
            }
        }
        return result;
    }

    /**
     * Returns the css property of the given IPortalCssDeclarationParameter or
     * IPortalCssDeclarationItem according to the text direction. 
     * Only works for object of type
     * IPortalCssDeclarationParameter or IPortalCssDeclarationItem. Throws an
     * exception for anything else.
     */
    private static String resolveCssProperty(IPortalCssDeclaration cssDecl, TextDirection textDirection)
            throws InvalidCssPropertyException {
        // The property is checked both before and after right-to-left conversion, so a conversion
        // that yields an empty property also raises InvalidCssPropertyException.
        String cssProperty = null;

        if (cssDecl == null) {
            throw new IllegalArgumentException("cssDecl was null.");
        }

        if (cssDecl instanceof IPortalCssDeclarationParameter) {
            cssProperty = ((IPortalCssDeclarationParameter)cssDecl).getCssProperty();
        } else if (cssDecl instanceof IPortalCssDeclarationItem) {
            cssProperty = ((IPortalCssDeclarationItem)cssDecl).getCssProperty();
        } else {
            throw new IllegalStateException(new StringBuffer()
                    .append("Cannot return cssProperty for Object of type \"").append(cssDecl.getClass().getName())
                    .append("\".").toString());
        }

        // A null or blank property fails before conversion, with the declaration named in the
        // message.
        if ((cssProperty == null) || cssProperty.trim().length()  == 0) {
            throw new InvalidCssPropertyException(new StringBuffer().append(
                    "Invalid css property deteced on declaration \"").append(cssDecl)
                    .append("\": ").append(cssProperty).append("\".").toString());
        }

        // Only right-to-left sheets convert the property; left-to-right and other directions use
        // it as given.
        if ((textDirection == TextDirection.RIGHT_TO_LEFT) && (cssProperty != null)){
            cssProperty = RtlStyleSheetConverter.convertCssProperty(cssProperty);
        }
        
        if ((cssProperty == null) || cssProperty.trim().length() == 0) {
            throw new InvalidCssPropertyException(new StringBuffer().append(
                    "Invalid css property deteced on declaration \"").append(cssDecl)
                    .append("\": ").append(cssProperty).append("\".").toString());
            
        } 
        
        return cssProperty;
    }

    /**
     * Gets a serializer for the configured class name, writes the sheet into a buffered in-memory
     * stream using the configured encoding when one is set, and returns the bytes. If getting the
     * serializer fails, the failure is logged as fatal. An IOException during serialization is
     * logged and rethrown as IllegalStateException.
     */
    private byte[] serializeStyleSheet(ICSSStyleSheet styleSheet, String cssSerializer) throws IOException {
        ICSSSerializer serializer = null;
        try {
			serializer = styleSheetSerializerFactory.getNewStyleSheetSerializer(cssSerializer);
		} catch (SerializerException ex) {
			logger.fatalError(new StringBuffer()
					.append("SerializerException caugth while getting new styleSheetSerializer: ")
					.append(ex)
					.toString(), ex);
		}
        // The sheet is serialized fully into memory, so the caller can wrap the bytes in a fresh
        // input stream for the output manager.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        OutputStream out = new BufferedOutputStream(bos);
        try {
            // Null or empty encoding selects the serializer call without an encoding.
            if ((encoding == null) || (encoding.length() == 0)) {
                serializer.serialize(styleSheet, out);
            } else {
                serializer.serialize(styleSheet, out, encoding);
            }
            // buffered bytes must reach bos before it is read
            out.flush();
            return bos.toByteArray();
        } catch (IOException ex) {
            if (logger.doLog(LogLevel.ERROR)) {
                logger.error(new StringBuffer().append("IOException caught during serialization of ")
                                   .append("styleSheet: ").append(ex.getMessage()).toString(), ex);
            }
            throw new IllegalStateException(new StringBuffer().append("Cannot generate styleSheet : \"").append(ex)
                                                  .toString());
        } finally {
            // Closing the buffered stream also closes the byte stream, which does not affect the
            // bytes already returned.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    if (logger.doLog(LogLevel.WARNING)) {
                        logger.warning(ex.getMessage(), ex);
                    }
                }
            }
        }
    }

    /**
     * Replaces the ${textdirection} label in an item value with the path label for the image's
     * text direction. It first extracts the image path that follows the label. For
     * url(/img/${textdirection}/s/a/b.gif) the text after the label is "/s/a/b.gif)", the leading
     * slash is dropped to give "s/a/b.gif)", the next segment is dropped to give "a/b.gif)", and
     * the cut at the closing parenthesis gives "a/b.gif". The textDirection parameter is
     * reassigned locally for the fallback; the instance field stays unchanged.
     */
    private String resolveTextDirectionLabel(String cssValue, IPortalDesignInfo d, TextDirection textDirection) {
        int textDirectionStartIndex = cssValue.indexOf(TEXT_DIRECTION);
        int textDirectionEndIndex = textDirectionStartIndex + TEXT_DIRECTION.length();
        
        String imagePath = cssValue.substring(textDirectionEndIndex);
        
        // Only one leading slash is removed; the following line then strips the first remaining
        // segment with its slash.
        if (imagePath.startsWith(SLASH)) {
        	imagePath = imagePath.substring(imagePath.indexOf(SLASH) + SLASH.length());
        }
        // With no further slash, indexOf returns -1 and the substring starts at 0, leaving the
        // path unchanged.
        imagePath = imagePath.substring(imagePath.indexOf(SLASH) + SLASH.length());

        String delimiters[] = {"\"" ,"'", ")"};
        int endIndex = -1;
        // Keeps the smallest index among the three delimiters, so the order in which they are
        // tested does not matter.
        for (int i = delimiters.length; --i >=0; ) {
        	int delimiterIndex = imagePath.indexOf(delimiters[i]);
        	
        	if((delimiterIndex != -1) && ((endIndex == -1) || (endIndex > delimiterIndex))) {
        		endIndex = delimiterIndex;  
        	} 
        }
        // With no delimiter, the whole remaining text is taken as the path after trimming nothing.
        if (endIndex >= 0) {
	    	imagePath = imagePath.substring(0, endIndex).trim();
        }
        
        String textDirPathEntry = EMPTY_STRING;
        
        // The pool returns null when no image parameter is known for the path, which counts as no
        // image for any direction.
        CssDeclarationPortalImageParameter iParam = cssDeclParamPool.getImageParameterForPath(imagePath);
        
        boolean twoSlashes = false;
        boolean imageExistsForTextDirection =  ((iParam != null) && (iParam.imageExists(d, textDirection)));
		// A missing left-to-right image has no fallback, so it is only warned about and the label
		// is later removed.
		if (!imageExistsForTextDirection && (textDirection == TextDirection.LEFT_TO_RIGHT)) {
			if (logger.doLog(LogLevel.WARNING)) {
				logger.warning(new StringBuffer()
	                               .append("There is no image available for text direction \"")
	                               .append(TextDirection.LEFT_TO_RIGHT)
	                               .append("\" for image \"")
	                               .append(imagePath)
	                               .append("\" in theme \"")
	                               .append(d.getId())
	                               .append("\". This image is used by a css declaration item.")
	                               .toString());
			}
		}
        
        // A missing right-to-left image falls back to the left-to-right one when that exists, and
        // that direction's label is used.
        if (!imageExistsForTextDirection && (textDirection == TextDirection.RIGHT_TO_LEFT)) {
	         textDirection = TextDirection.LEFT_TO_RIGHT;
	         imageExistsForTextDirection = ((iParam != null) && (iParam.imageExists(d, textDirection)));
        }

        // When an image exists, the label comes from the resolver for the chosen direction; a null
        // label is treated as empty.
        if (imageExistsForTextDirection) {
        	textDirPathEntry = cssImagePathResolver.getTextDirectionPathLabel(textDirection);
        	if (textDirPathEntry == null) {
        		textDirPathEntry = EMPTY_STRING;
        	}
            if (textDirPathEntry.length() > 0) {
                // A slash is added before the label only when text precedes it and that text does
                // not already end with a slash.
                if ((textDirectionStartIndex > 0) && (!cssValue.substring(0,textDirectionStartIndex).endsWith(SLASH))) {
                    textDirPathEntry = new StringBuffer().append(SLASH).append(textDirPathEntry).toString();
                }
                // A slash is added after the label only when text follows it and that text does
                // not already begin with a slash.
                if ((textDirectionEndIndex < cssValue.length()) && (!cssValue.substring(textDirectionEndIndex).startsWith(SLASH))) {
                    textDirPathEntry = new StringBuffer().append(textDirPathEntry).append(SLASH).toString();
                }
            }
        }
        
        // With no label to insert, the separators around the removed label are adjusted so exactly
        // one slash remains between the neighbouring segments.
        if (textDirPathEntry.length() == 0) {
        	// Slashes on both sides would leave "//". Replacing "/${textdirection}" instead turns
        	// /img/${textdirection}/x into /img/x.
        	if ((textDirectionStartIndex > 0) && (cssValue.substring(0,textDirectionStartIndex).endsWith(SLASH)) &&
        	    (textDirectionEndIndex < cssValue.length()) && (cssValue.substring(textDirectionEndIndex).startsWith(SLASH))) {
        		twoSlashes = true;
        	}
        		
        	
       		// With no slash on either side, a single slash is inserted so that the neighbouring
       		// segments stay separated.
       		if ((textDirectionStartIndex > 0) && (!cssValue.substring(0,textDirectionStartIndex).endsWith(SLASH)) &&
           	    (textDirectionEndIndex < cssValue.length()) && (!cssValue.substring(textDirectionEndIndex).startsWith(SLASH))) {
           		textDirPathEntry =  SLASH;
           	}
       	} 
        // Only the first label occurrence is replaced, since replaceAll replaces a single
        // occurrence.
        return replaceAll(cssValue, textDirPathEntry, twoSlashes ? (SLASH + TEXT_DIRECTION) : TEXT_DIRECTION);
       }

    /**
     * Replaces the first occurrence of templateToReplace in cssValue with
     * replacement (no regular expressions).
     */
    private String replaceAll(String cssValue, String replacement, String templateToReplace) {
        // Searches for the literal text without regular expressions.
        int index = cssValue.indexOf(templateToReplace);        
        
        // An absent template returns the input string itself.
        if (index == -1) {
            return cssValue;
        }
        
        String firstpart = cssValue.substring(0, index);

        // Everything after the matched template is kept, including any later occurrences of the
        // template.
        String secondpart = cssValue.substring(index + templateToReplace.length(),
                                               cssValue.length());
            
        // concat
        return new StringBuffer().append(firstpart).append(replacement).append(
                                                                                        secondpart).toString();
    }

    /**
     * Returns the value for a given parameter according to the text direction
     * AND according to the css property because some css properties (for
     * example background-position) depend on the text direction.
     */
    private String resolveCssValue(IPortalCssDeclaration decl, IBrowserDescriptor browserDescriptor,
                                   IPortalDesignInfo d, TextDirection textDirection) throws InvalidCssPropertyException {
        // Resolving the property first means an invalid property throws before any value is
        // computed, and the property is also what the right-to-left value conversion needs.
        String cssProperty = resolveCssProperty(decl, textDirection);
        // Stays empty when no branch assigns a value, for example a missing image or a non-portal
        // image parameter.
        String cssValue = new String();
        
        // Items carry literal CSS text. In it, ${theme} becomes the design id, and
        // ${textdirection} is resolved against the image that exists for the design.
        if (decl instanceof IPortalCssDeclarationItem) {
            cssValue = ((IPortalCssDeclarationItem)decl).getCssValue();
            // Only the first ${theme} occurrence is replaced.
            if (cssValue.indexOf(THEME) != -1) {
                cssValue = replaceAll(cssValue, d.getId(), THEME);
            }
            if (cssValue.indexOf(TEXT_DIRECTION) != -1) {
                cssValue = resolveTextDirectionLabel(cssValue, d, textDirection);
            }
            // Images given as literal URLs in items are warned about only for background-image and
            // list-style-image properties.
            if ((logger.doLog(LogLevel.WARNING)) && 
                (cssProperty.toLowerCase().startsWith("background-image") || 
                 cssProperty.toLowerCase().startsWith("list-style-image"))&&
                 (cssValue.toLowerCase().indexOf("url(") != -1)) {
                logger.warning(new StringBuffer(128).append(
                                     "Content using image found. This should be replaced by image parameter (")
                                     .append(cssProperty).append(":").append(cssValue).append(")."));
            }
        } else if (decl instanceof IPortalCssDeclarationPortalImageParameter) {
            // It is a PortalImageParameter
            IPortalCssDeclarationPortalImageParameter imageDecl = (IPortalCssDeclarationPortalImageParameter)decl;
            // Returns the image's type, with an empty string meaning that no image exists for this
            // design and direction.
            String sImageType = imageDecl.imageExistsWithType(d, textDirection);
            boolean bImageExists = (false == sImageType.equals(""));
            if (bImageExists) {
                // When the image's type differs from the URL's extension, the block below switches
                // between .png and .gif.
                cssValue = cssImagePathResolver.getImageUrlForOwnTextDirection
                (imageDecl, textDirection, renderVersionIntoImageUrls? d.getVersion().toString() : null);
                // Falls Extension nicht übereinstimmt, Korrigieren
                if (-1 == cssValue.indexOf("." + sImageType)) {
                    // With type "gif" and a URL ending in a.png, the first ".png" is replaced,
                    // giving a.gif. Types other than gif and png leave the URL unchanged.
                    if("gif".equals(sImageType)){
                        cssValue = replaceAll(cssValue, ".png", ".gif");
                    } else if ("png".equals(sImageType)) {
                        cssValue = replaceAll(cssValue, ".gif", ".png");
                    }
                }
                if (logger.doLog(LogLevel.DEBUG)) {
                    logger.debug(new StringBuffer(128).append("Image available").append(
                                       " for image parameter \"").append(imageDecl.getId()).append("\" and design \"")
                                       .append(d.getId()).append("\"."));
                }
                
            } else {
                if (logger.doLog(LogLevel.INFO)) {
                    logger.info(new StringBuffer(128).append("No image available").append(
                                       " for image parameter \"").append(imageDecl.getId()).append("\", design \"")
                                       .append(d.getId()).append("\" and text direction \"").append(textDirection)
                                       .append("\"."));
                }
                // Only right-to-left sheets fall back to the left-to-right image; a missing
                // left-to-right image leaves the value empty.
                if (textDirection == TextDirection.RIGHT_TO_LEFT) {
                    sImageType = imageDecl.imageExistsWithType(d, TextDirection.LEFT_TO_RIGHT);
                    bImageExists = (false == sImageType.equals(""));
                    if (bImageExists) {
                        if (logger.doLog(LogLevel.INFO)) {
                            logger.info(new StringBuffer(128).append("Fallback for image parameter \"").append(
                                               imageDecl.getId()).append("\" in design \"").append(d.getId()).append(
                                               "\". Using image for text direction \"").append(
                                               TextDirection.LEFT_TO_RIGHT).append("\"."));
                        }
                        // The fallback URL comes from the resolver's inverse-direction method for
                        // a right-to-left sheet, with the same extension correction afterwards.
                        cssValue = cssImagePathResolver.getImageUrlForInverseTextDirection(imageDecl,
                                                                                        TextDirection.RIGHT_TO_LEFT, 
                                                                                        renderVersionIntoImageUrls? d.getVersion().toString() : null);
                        // Falls Extension nicht übereinstimmt, Korrigieren
                        if (-1 == cssValue.indexOf("." + sImageType)) {
                            if("gif".equals(sImageType)){
                                cssValue = replaceAll(cssValue, ".png", ".gif");
                            } else if ("png".equals(sImageType)) {
                                cssValue = replaceAll(cssValue, ".gif", ".png");
                            }
                        }
                    } else {
                        if (logger.doLog(LogLevel.INFO)) {
                            logger.info(new StringBuffer(128).append("No fallback").append(" for image parameter \"")
                                               .append(imageDecl.getId()).append("\" in design \"").append(d.getId())
                                               .append("\". and \"").append(TextDirection.LEFT_TO_RIGHT).append(
                                                       "\" found."));
                        }
                    }
                }
            }
        } else if (decl instanceof IPortalCssDeclarationImageParameter) {
            // Image parameters that are not portal image parameters are only logged, and their
            // value stays empty.
            if (logger.doLog(LogLevel.ERROR)) {
                logger.error(new StringBuffer(128).append(
                                   "Image parameter detected which is no portal image parameter : \"").append(
                                           ((IPortalCssDeclarationImageParameter)decl).getId()).append("\""));
            }
        } else if (decl instanceof IPortalCssDeclarationParameter) {
            cssValue = ((IPortalCssDeclarationParameter)decl).getCssValue(d).toString();
            // An empty design-specific value falls back to the parameter's default value.
            if ((cssValue == null) || (cssValue.length() == 0)) {
                cssValue = ((IPortalCssDeclarationParameter)decl).getDefaultCssValue().toString();
            }
        }
        // Image parameter values are excluded from the right-to-left value conversion; all other
        // values in a right-to-left sheet go through it.
        if (!(decl instanceof IPortalCssDeclarationImageParameter) && (textDirection == TextDirection.RIGHT_TO_LEFT)) {
            cssValue = RtlStyleSheetConverter.convertCssValue(cssProperty, cssValue);
        }
        return cssValue;
    }
    
    
    /**
     * Default serializer class, used when the configuration has no styleSheetSerializer entry or
     * an empty one.
     */
    private String styleSheetSerializerClass = "com.torberel.portal.css.stylesheet.serializer.CSSSerializer";
    
    /**
     * Replaces the default serializer class name with the configured one if that is non-empty,
     * otherwise logs a warning naming the default. The chosen class is then logged either way.
     */
    private final void setupCssSerializer(Properties config) {
    	String styleSheetSerializerClass = config.getProperty("styleSheetSerializer");
    	if ((styleSheetSerializerClass != null) && (styleSheetSerializerClass.length() > 0)) {
    		this.styleSheetSerializerClass = styleSheetSerializerClass;
    	} else {
    		logger.warning(new StringBuffer().append("Configuration contains no information about the styleSheetSerializer class that should be used. Using default: ").append(this.styleSheetSerializerClass).toString());
    	}
    	logger.info(new StringBuffer().append("StyleSheetSerializer is: ").append(this.styleSheetSerializerClass).toString());
    }  
}
