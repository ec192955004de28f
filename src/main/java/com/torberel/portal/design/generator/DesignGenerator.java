package com.torberel.portal.design.generator;

import com.torberel.portal.design.CssDeclarationParameterPool;
import com.torberel.portal.design.DataManager;
import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.IPortalDesignInfo;
import com.torberel.portal.design.IPortalDesignPartInfo;
import com.torberel.portal.design.PortalDesignException;
import com.torberel.portal.design.TextDirection;
import com.torberel.portal.design.design.DesignManager;
import com.torberel.portal.design.designpart.DesignPart;
import com.torberel.portal.design.designpart.DesignpartManager;
import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

/**
 * <p>
 * Title: Design
 * </p>
 * <p>
 * Description: Generation for a CSS framework.
 * </p>
 * this class generates all resources out of the basis of design definition xmls
 *
 */

public class DesignGenerator {
    /**
     * The leading slash makes Class.getResourceAsStream resolve the path from the classpath root
     * rather than relative to this class's package; the file is read once per instance, in the
     * constructor.
     */
    private static final String CONFIG_FILE = "/META-INF/services/GeneratorConfiguration.properties";
    /**
     * Property key whose value is the fully qualified class name that getDesignInfoFileGenerator
     * instantiates.
     */
    private static final String CONFIG_DESIGN_INFO_FILE_GENERATOR = "designInfoFileGenerator";
    /**
     * Property key; if the properties file lacks it, the constructor stores the
     * includeVersionInImageUrls argument under it, so tasks reading config always find a value.
     */
    private static final String RENDER_VERSION_INTO_IMAGE_URLS =
            "renderVersionForImageParameters";
    /**
     * Property key read once in the constructor into generateVersionStyleSheets.
     */
    private static final String GENERATE_VERSIONS_STYLE_SHEETS =
            "generateVersionsStyleSheets";

    private static final boolean DEFAULT_SINGLE_THREAD_MODE = false;
    private static final boolean DEFAULT_GENERATE_VERSION_STYLE_SHEETS = false;

    /**
     * Used by the overloads that take no explicit generateVersionStyleSheets argument; overloads
     * that do take one shadow this field with their parameter.
     */
    private final boolean generateVersionStyleSheets;

    /**
     * Millisecond clock value taken at construction, passed to every generator task this instance
     * creates and logged at INFO so output can be tied to one run; two instances built in the same
     * millisecond get the same ID.
     */
    private final String GEN_ID = String.valueOf(System.currentTimeMillis());

    protected ILogger logger = LogManager.getLogger("generatorLogger");
    /**
     * Loaded in the constructor, then passed by reference to every task and read here for
     * outputManager, the design-info generator class and generateAsychron.
     */
    private final Properties config = new Properties();


    /**
     * Same as passing false: image URLs carry version info only when the properties file asks for
     * it.
     */
    public DesignGenerator() {
        this(false);
    }

    public DesignGenerator(boolean includeVersionInImageUrls) {
        super();

        try {
            // getResourceAsStream returns null when the file is missing; Properties.load then
            // throws NullPointerException, which lands in the RuntimeException branch below, not
            // the IOException one.
            config.load(getClass().getResourceAsStream(CONFIG_FILE));
        } catch (IOException ex) {
            logger.error("Unable to load config file for CSSGenerator: " +
                                 CONFIG_FILE + " " +
                                 "IOException caught: " + ex.getMessage(), ex);
            // Turns the checked IOException into an unchecked one so construction fails; only the
            // message is carried over, while the full exception goes to the log above.
            throw new IllegalStateException(
                    "Unable to load config file for CSSGenerator: " + CONFIG_FILE + " " +
                            "IOException caught: " + ex.getMessage());
        } catch (RuntimeException ex) {
            logger.error("Unable to load config file for CSSGenerator: " +
                                 CONFIG_FILE + " " +
                                 "NullPointerException caught: " + ex.getMessage(), ex);
            // Rethrown unchanged after logging, so a missing config file aborts construction with
            // the original exception.
            throw ex;
        }

        // An empty file is only warned about; the failure surfaces later, when getOutputManager
        // finds no outputManager property and returns null.
        if (config.isEmpty() && logger.doLog(LogLevel.WARNING)) {
            logger.warning(new StringBuffer(128).append(
                    "Configuration contains no data. " +
                            "ConfigFile was: ").append(CONFIG_FILE).
                                   append("\"."));
        }

        // Boolean.valueOf accepts "true" in any letter case and maps every other value to false;
        // when the key is absent the default false applies. Example:
        // generateVersionsStyleSheets=Yes yields false.
        this.generateVersionStyleSheets =
                config.containsKey(
                        GENERATE_VERSIONS_STYLE_SHEETS) ?
                        Boolean.valueOf(config.getProperty(GENERATE_VERSIONS_STYLE_SHEETS)).booleanValue() :
                        DesignGenerator.DEFAULT_GENERATE_VERSION_STYLE_SHEETS;
        // The constructor argument is only a fallback: with renderVersionForImageParameters=false
        // in the file, new DesignGenerator(true) still renders no versions. The value is written
        // into config so that tasks receiving config see it.
        if (!config.containsKey(RENDER_VERSION_INTO_IMAGE_URLS)) {
            config.setProperty(RENDER_VERSION_INTO_IMAGE_URLS,
                               String.valueOf(includeVersionInImageUrls));
            if (logger.doLog(LogLevel.DEBUG)) {
                logger.debug(
                        "Rendering version info into image urls not set from " +
                                "properties file.");
            }
        }

        if (logger.doLog(LogLevel.INFO)) {
            logger.info("Rendering version info into image urls :" +
                                config.getProperty(RENDER_VERSION_INTO_IMAGE_URLS));
            logger.info(new StringBuffer(128).append(
                    "ID of all files generated by this task is: \"").append(
                    GEN_ID).
                                   append("\"."));
        }
    }

    //**********************************************************************
    //** Methods to start design generation
    //**********************************************************************
    public void generate(DataManager dataManager, IPortalDesignInfo design,
                         TextDirection[] textDirections,
                         boolean generateSubdesignparts,
                         boolean singleThreadMode) {
        // Adds the configured version-style-sheet flag and continues into the overload that
        // supplies a null output directory.
        generate(dataManager, design, textDirections, generateSubdesignparts,
                 generateVersionStyleSheets, singleThreadMode);
    }

    public void generate(DataManager dataManager, IPortalDesignInfo design,
                         TextDirection[] textDirections,
                         boolean generateSubdesignparts,
                         boolean generateVersionStyleSheets,
                         boolean singleThreadMode) {
        // A null output directory is passed through to the output manager's constructor as it is;
        // getOutputManager only warns about it.
        generate(dataManager, design, textDirections, generateSubdesignparts,
                 generateVersionStyleSheets, singleThreadMode, (File) null);
    }


    public void generate(DataManager dataManager, IPortalDesignInfo design,
                         TextDirection[] textDirections,
                         boolean generateSubdesignparts,
                         boolean singleThreadMode,
                         File outputBaseDirLaf) {
        // Same path as the single-design overload above, but with an explicit output directory;
        // the version-style-sheet flag comes from configuration.
        generate(dataManager, design, textDirections, generateSubdesignparts,
                 generateVersionStyleSheets, singleThreadMode, outputBaseDirLaf);
    }

    public void generate(DataManager dataManager, IPortalDesignInfo design,
                         TextDirection[] textDirections,
                         boolean generateSubdesignparts,
                         boolean generateVersionStyleSheets,
                         boolean singleThreadMode,
                         File outputBaseDirLaf) {
        // The output manager is created here, once per call; if reflective creation fails it is
        // null and the package-private generate throws IllegalStateException before any thread is
        // built.
        generate(dataManager, design, textDirections, generateSubdesignparts,
                 generateVersionStyleSheets,
                 getOutputManager(outputBaseDirLaf, singleThreadMode));
    }

    public void generate(DataManager dataManager, IPortalDesignInfo design,
                         TextDirection[] textDirections,
                         boolean generateSubdesignparts) {
        // No output directory and, through the next overload, single-thread mode off.
        generate(dataManager, design, textDirections, generateSubdesignparts, (File) null);
    }

    public void generate(DataManager dataManager, IPortalDesignInfo design,
                         TextDirection[] textDirections,
                         boolean generateSubdesignparts,
                         File outputBaseDirLaf) {
        // Resolves to the overload taking singleThreadMode and a File, so false means
        // multi-threaded output.
        generate(dataManager, design, textDirections, generateSubdesignparts, false, outputBaseDirLaf);
    }

    public void generate(
            DataManager dataManager,
            IPortalDesignInfo[] designInfos,
            IPortalDesignPartInfo[] designpartInfos,
            IBrowserDescriptor browsers[], TextDirection[] textDirections,
            boolean generateSubdesignparts) {
        // The null binds to the File parameter of the next overload, since no other seven-argument
        // overload accepts an IPortalDesignPartInfo array here.
        generate(dataManager, designInfos, designpartInfos, browsers,
                 textDirections, generateSubdesignparts, null);
    }

    public void generate(
            DataManager dataManager,
            IPortalDesignInfo[] designInfos,
            IPortalDesignPartInfo[] designpartInfos,
            IBrowserDescriptor browsers[], TextDirection[] textDirections,
            boolean generateSubdesignparts,
            File outputBaseDirLaf) {
        // Resolves each info to its design part before any thread starts, so the style-sheet tasks
        // receive ready objects; the cast requires the data manager to return DesignPart
        // instances. A null info array throws NullPointerException here.
        final DesignPart[] designparts = new DesignPart[designpartInfos.length];
        // Counts down from length-1 to 0, filling each slot at its own index so the order matches
        // designpartInfos; an empty array skips the loop and yields an empty result.
        for (int i = designpartInfos.length; --i >= 0; ) {
            designparts[i] =
                    (DesignPart) dataManager.getDesignpart(designpartInfos[i]);
        }
        generate(dataManager, designInfos, designparts,
                 browsers, textDirections, generateSubdesignparts,
                 outputBaseDirLaf);

    }

    public void generate(DataManager dataManager, IPortalDesignInfo[] designs,
                         DesignPart[] designparts,
                         IBrowserDescriptor[] browsers,
                         TextDirection[] textDirections,
                         boolean generateSubdesignparts) {
        // Defaults: single-thread mode off and no output directory.
        generate(dataManager, designs, designparts, browsers, textDirections,
                 generateSubdesignparts, false, (File) null);
    }

    public void generate(DataManager dataManager, IPortalDesignInfo[] designs,
                         DesignPart[] designparts,
                         IBrowserDescriptor[] browsers,
                         TextDirection[] textDirections,
                         boolean generateSubdesignparts,
                         File outputBaseDirLaf) {
        // Defaults single-thread mode to false.
        generate(dataManager, designs, designparts, browsers, textDirections,
                 generateSubdesignparts, false, outputBaseDirLaf);
    }

    public void generate(DataManager dataManager, IPortalDesignInfo[] designs,
                         DesignPart[] designparts,
                         IBrowserDescriptor[] browsers,
                         TextDirection[] textDirections,
                         boolean generateSubdesignparts,
                         boolean singleThreadMode) {
        generate(dataManager, designs, designparts, browsers, textDirections,
                 generateSubdesignparts, singleThreadMode, (File) null);
    }

    public void generate(DataManager dataManager, IPortalDesignInfo[] designs,
                         DesignPart[] designparts,
                         IBrowserDescriptor[] browsers,
                         TextDirection[] textDirections,
                         boolean generateSubdesignparts,
                         boolean singleThreadMode, File outputBaseDirLaf) {
        // Creates the output manager and passes it on; the next overload adds the configured
        // version-style-sheet flag.
        generate(dataManager, designs, designparts, browsers, textDirections,
                 generateSubdesignparts,
                 getOutputManager(outputBaseDirLaf, singleThreadMode));
    }

    public void generate(DataManager dataManager, IPortalDesignInfo[] designs,
                         DesignPart[] designparts,
                         IBrowserDescriptor[] browsers,
                         TextDirection[] textDirections,
                         boolean generateSubdesignparts,
                         IOutputManager outputManager) {
        // Plugs in the flag read from configuration.
        generate(dataManager, designs, designparts, browsers, textDirections,
                 generateSubdesignparts, generateVersionStyleSheets,
                 outputManager);
    }

    public void generate(DataManager dataManager, IPortalDesignInfo[] designs,
                         DesignPart[] designparts,
                         IBrowserDescriptor[] browsers,
                         TextDirection[] textDirections,
                         boolean generateSubDesignparts,
                         boolean generateVersionStyleSheets,
                         IOutputManager outputManager) {
        // A null here normally means getOutputManager failed and logged the reason; failing now
        // keeps tasks from starting without an output target.
        if (outputManager == null) {
            throw new IllegalArgumentException("OutputMangager was null.");
        }

        //Set up threads
        Thread[] threads = new Thread[1 + textDirections.length];

        //CSS
        for (int i = textDirections.length; --i >= 0; ) {
            // One task per text direction, each given the same outputManager, config, designs and
            // designparts objects, which are therefore shared by threads running at once. Example:
            // two directions give two threads, each named StyleSheetsGenerationThread_ plus that
            // direction's string form. Only style sheets are produced by this path; no resource,
            // script or design-info tasks are created.
            threads[i] = new Thread(new StyleSheetGenerator(outputManager, config, GEN_ID,
                                                            (CssDeclarationParameterPool) dataManager.
                                                                    getDesignParameterPool(),
                                                            browsers, designs,
                                                            designparts, textDirections[i],
                                                            generateSubDesignparts, generateVersionStyleSheets),
                                    "StyleSheetsGenerationThread" + "_" +
                                            textDirections[i]);
        }

        // Blocks until every started thread has finished and the output manager has been stopped.
        generate(threads, dataManager, outputManager);
    }

    /**
     * Package-private entry taking an already built output manager; the version-style-sheet flag
     * comes from configuration.
     */
    void generate(DataManager dataManager, IPortalDesignInfo design,
                  TextDirection[] textDirections,
                  boolean generateSubdesignparts,
                  IOutputManager outputManager) {
        generate(dataManager, design, textDirections, generateSubdesignparts,
                 generateVersionStyleSheets, outputManager);
    }

    void generate(DataManager dataManager, IPortalDesignInfo design,
                  TextDirection[] textDirections,
                  boolean generateSubdesignparts,
                  boolean generateVersionStyleSheets,
                  IOutputManager outputManager) {
        // Start time for the duration logged once all threads are joined.
        long start = System.currentTimeMillis();
        if (outputManager == null) {
            // Thrown before any thread is built, so nothing is generated against a null output
            // manager.
            throw new IllegalStateException("OutputManager was null");
        }

        //Set up threads
        Thread[] threads = new Thread[2 + textDirections.length]; //ReourceProcessor, DesignInfoFileGenerator + n * StyleSheetGenerator

        //Resources
        threads[0] = new Thread(new ResourceProcessor(
                outputManager, config, GEN_ID, textDirections, design,
                dataManager),
                                "ResourcesGenerationThread");

        //DesignInfo.xml
        threads[1] =
                new Thread(
                        getDesignInfoFileGenerator(outputManager, config, GEN_ID,
                                                   design),
                        "DesignInfoFilesGenerationThread");

        //CSS
        for (int i = textDirections.length; --i >= 0; ) {
            // Index 2+i keeps slots 0 and 1 for the resources and design-info tasks. The single
            // design is wrapped in a one-element array, while the browsers and every available
            // design part come from the data manager; getDesignParts builds a new array for each
            // direction.
            threads[2 + i] = new Thread(new StyleSheetGenerator(outputManager, config, GEN_ID,
                                                                (CssDeclarationParameterPool) dataManager.
                                                                        getDesignParameterPool(),
                                                                dataManager.
                                                                        getBrowsers(),
                                                                new IPortalDesignInfo[] {design},
                                                                getDesignParts(dataManager.
                    getDesignpartManager()),
                                                                textDirections[i],
                                                                generateSubdesignparts, generateVersionStyleSheets),
                                        "StyleSheetsGenerationThread" + "_" +
                                                textDirections[i]);
        }

        // If getDesignInfoFileGenerator returned null, slot 1 holds a Thread with a null target,
        // whose run does nothing, so the other tasks still run.
        generate(threads, dataManager, outputManager);
        // The elapsed time covers thread setup, all task runs and stopping the output manager; it
        // is logged without a doLog check.
        logger.info("Generation of design \"" + design.getId() + "\" took " +
                            (System.currentTimeMillis() - start) +
                            " milliseconds.");
    }

    public void generate(DataManager dataManager,
                         TextDirection[] textDirections,
                         boolean generateSubdesignparts,
                         File outputBaseDirLaf) {
        // Single-thread mode defaults to false.
        generate(dataManager, textDirections, generateSubdesignparts, false,
                 outputBaseDirLaf);
    }


    public void generate(DataManager dataManager,
                         TextDirection[] textDirections,
                         boolean generateSubdesignparts,
                         boolean singleThreadMode,
                         File outputBaseDirLaf) {
        // Adds the configured version-style-sheet flag.
        generate(dataManager, textDirections, generateSubdesignparts,
                 generateVersionStyleSheets,
                 singleThreadMode, outputBaseDirLaf);
    }

    public void generate(DataManager dataManager,
                         TextDirection[] textDirections,
                         boolean generateSubdesignparts,
                         boolean generateVersionStyleSheets,
                         boolean singleThreadMode,
                         File outputBaseDirLaf) {
        long start = System.currentTimeMillis();
        // Created before the null checks so that a failed reflective creation is caught by the
        // first check below.
        final IOutputManager outputManager =
                getOutputManager(outputBaseDirLaf, singleThreadMode);

        // Each manager and the browser list are fetched once and shared by all tasks built below.
        final DesignpartManager designpartManager =
                dataManager.getDesignpartManager();

        final DesignManager designManager = dataManager.getDesignManager();
        final IBrowserDescriptor[] browsers = dataManager.getBrowsers();
        // The cast requires the data manager's parameter pool to be a CssDeclarationParameterPool;
        // another type throws ClassCastException here.
        final CssDeclarationParameterPool cssDeclParamPool =
                (CssDeclarationParameterPool) dataManager.getDesignParameterPool();

        // All checks run before any thread exists, so a partial setup never starts only some of
        // the tasks.
        if (outputManager == null) {
            throw new IllegalStateException("outputManager must not be null.");
        }
        if (designpartManager == null) {
            throw new IllegalStateException(
                    "designpartManager must not be null.");
        }
        if (designManager == null) {
            throw new IllegalStateException("designManager must not be null.");
        }
        if (cssDeclParamPool == null) {
            throw new IllegalStateException(
                    "cssDeclParamPool must not be null.");
        }

        //Set up threads
        Thread[] threads = new Thread[6 + textDirections.length]; //Six fixed tasks + n * StyleSheetGenerator

        //JavaScript
        threads[0] = new Thread(new ScriptFileGenerator(
                outputManager, config, GEN_ID, designpartManager,
                cssDeclParamPool, browsers),
                                "JavaScriptFilesGenerationThread");

        //DesignPartDefinitions
        threads[1] =
                new Thread(new DesignPartDefinitionFileGenerator(
                        outputManager, config, GEN_ID,
                        designpartManager,
                        designManager, dataManager),
                        "DesignPartDefinitionFileGenerationThread");

        //DesignInfo.xml
        threads[2] =
                new Thread(getDesignInfoFileGenerator(outputManager, config, GEN_ID,
                                                      designManager),
                           "DesignInfoFilesGenerationThread");

        //Resources
        threads[3] = new Thread(new ResourceProcessor(
                outputManager, config, GEN_ID, textDirections, designManager,
                dataManager),
                                "ResourcesGenerationThread");

        //Image checks
        threads[4] = new Thread(new ImageAvailabilityChecker(designManager,
                dataManager),
                                "ImageAvailabilityCheckerThread");
        // Created without a name, so its start is logged under the JVM's default Thread-N name.
        threads[5] = new Thread(new PortalImageCompletenessChecker(dataManager));

        //CSS
        for (int i = textDirections.length; --i >= 0; ) {
            // Each style-sheet task covers every available design and every design part for one
            // text direction; index 6+i leaves the six fixed tasks in place.
            threads[6 + i] = new Thread(new StyleSheetGenerator(outputManager, config, GEN_ID,
                                                                (
                                                                        CssDeclarationParameterPool)
                                                                dataManager.
                                                                        getDesignParameterPool(),
                                                                browsers,
                                                                designManager.
                                                                        getAvailableDesignInfos(),
                                                                getDesignParts(
                    designpartManager),
                                                                textDirections[i],
                                                                generateSubdesignparts,
                                                                generateVersionStyleSheets),
                                        "StyleSheetsGenerationThread" + "_" +
                                                textDirections[i]);
        }

        // Runs the fixed tasks and the per-direction style-sheet tasks together and returns only
        // after all have ended.
        generate(threads, dataManager, outputManager);
        // Logged without a doLog check; the time includes stopping the output manager.
        logger.info("Generation of all designs took " +
                            (System.currentTimeMillis() - start) +
                            " milliseconds.");
    }

    /**
     * Gets array of Threads (that should be fully configured).
     * Starts all threads and waits until all threads are terminated (joined).
     * @param threads
     * @param dataManager
     * @param outputManager
     */

    private void generate(final Thread[] threads, final DataManager dataManager,
                          final IOutputManager outputManager) {
        // Suspension must come before any thread starts, and the finally block re-enables cleaning
        // even when a start fails or the wait is interrupted, so cleaning is never left switched
        // off after a run.
        dataManager.suspendDesignpartCacheCleaning();
        try {
            //Start all threads
            for (int i = 0; i < threads.length; i++) {
                //Start only initialized Threads
                if (threads[i] != null) {
                    logger.info(new StringBuffer(128).append(
                            "Starting Thread ").
                                        append(threads[i].getName()));
                    // Every thread is started before any is joined, so all tasks run concurrently;
                    // null slots are skipped both here and in the join loop.
                    threads[i].start();
                }
            }
            try {
                //WaitUntilAllthreads are done
                for (int i = 0; i < threads.length; i++) {
                    //Wait only for initialized Threads
                    if (threads[i] != null) {
                        // Joining in array order still waits for all of them: a thread that ended
                        // early simply returns from join at once.
                        threads[i].join();
                    }
                }
                if (logger.doLog(LogLevel.INFO)) {
                    logger.info(
                            "All tasks that has been invoked in separate threads are finished.");
                }
            } catch (InterruptedException ex) {
                // The interrupt ends the waiting loop early, so threads later in the array may
                // still be running when the finally block stops the output manager.
                logger.error("InterruptedException caught during generation: " +
                                     ex.getMessage(), ex);
            }
        } catch (Exception ex) {
            // Catches failures while starting or waiting, such as IllegalThreadStateException; an
            // exception thrown inside a task's run stays in that thread and never reaches here.
            if (logger.doLog(LogLevel.FATAL_ERROR)) {
                logger.fatalError(new StringBuffer(128).append(
                        "Exception caught during generating designs: ")
                                          .append(ex.getMessage()), ex);
            }
        }  finally {
            // Runs after all joins complete, or after the loop was left early through an
            // exception.
            dataManager.unsuspendDesignpartCacheCleaning();
            if (logger.doLog(LogLevel.INFO)) {
                logger.info("Stopping outputManager.");
            }
            // Boolean.valueOf(null) is false, so an absent property gives stop(true); "true" in
            // any letter case gives stop(false), and every other value gives stop(true).
            outputManager.stop(!Boolean.valueOf(config.getProperty("generateAsychron")).booleanValue()); //If property generateAsychron is not set do sychron generation.
        }
    }

    /**
     * Shortcut that passes singleThreadMode as false.
     */
    private IOutputManager getOutputManager(Class[] c, Object[] o) {
        return getOutputManager(c, o, false);
    }

    private IOutputManager getOutputManager(File outputBaseDirLaf,
                                            boolean singleThreadMode) {
        // The constructor signature becomes (File, boolean) once the flag is appended below;
        // File's Class object is loaded through loadClass on first use and cached in fileClass.
        return
                this.getOutputManager(new Class[] {
                                              fileClass == null
                                              ? fileClass =
                                              loadClass("java.io.File")
                                              : fileClass
                                      },
                                      new Object[] {outputBaseDirLaf},
                                      singleThreadMode);
    }

    /**
     * Gets the outputmanager that was configured in config file.
     * the outputmanagerclass has to provide a constructur with the types contained of parameter c
     * to initialize the returned output manager use the objects that are contained in parameter o.
     * @param c The types of parameters that has to be provided as objects to the construktor of the specified output manager.
     * @param o The objects that should be given to the construktor of the output manager.
     */
    protected IOutputManager getOutputManager(Class[] c, Object[] o,
                                              boolean singleThreadMode) {
        // Fully qualified name of the IOutputManager implementation; when absent, a fatal error is
        // logged and null is returned.
        final String implementingClassOutputManager =
                config.getProperty("outputManager");
        IOutputManager outputManager = null;

        // Thrown outside the try block, so it reaches the caller directly instead of being logged.
        if (o.length != c.length) {
            throw new PortalDesignException("c.length and o.lenght are not equal.");
        }

        // Every output manager constructor receives the single-thread flag as its last argument.
        // Example: c = [File], o = [dir] gives newC = [File, boolean] and newO = [dir,
        // Boolean(singleThreadMode)].
        final Class[] newC = new Class[c.length + 1];
        final Object[] newO = new Object[o.length + 1];

        System.arraycopy(c, 0, newC, 0, c.length);
        System.arraycopy(o, 0, newO, 0, o.length);
        // boolean.class rather than Boolean.class, so the constructor's last parameter must be a
        // primitive boolean; reflection unboxes the Boolean when invoking.
        newC[newC.length - 1] = boolean.class;
        newO[newO.length - 1] = new Boolean(singleThreadMode);

        try {
            if (implementingClassOutputManager == null) {
                logger.fatalError("Configuration contains no information " +
                                          "about the outputManager that " +
                                          "should be used. There was no " +
                                          "property \"outputManager\" specified.");

            } else {

                //Log the outputManager with construction signature.
                final StringBuffer sb = new StringBuffer(512);
                sb
                        .append("Trying to get OutputManager \"")
                        .append(implementingClassOutputManager)
                        .append("\" with construction signature: ");
                // Validates each class/object pair and builds the signature text for the debug
                // log, for example "java.io.File, boolean".
                for (int i = 0; i < newC.length; i++) {
                    if (newC[i] == null) {
                        // Caught by the PortalDesignException branch below and rethrown, rather
                        // than being swallowed by the generic Exception branch.
                        throw new PortalDesignException(new StringBuffer(128)
                                                                .append("Argument ")
                                                                .append(i)
                                                                .append(
                                " of classArray was null during resolving outputManager.")
                                                                .toString());
                    }
                    // A null argument is allowed for a reference parameter, which is how a null
                    // output directory reaches the constructor.
                    if (newO[i] == null) {
                        logger.warning(new StringBuffer(128).append("Argument ").
                                append(i).append(" of objectArray is null."));
                    }
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(newC[i].getName());
                }
                sb.append("\".");
                logger.debug(sb);


                final Class outputManagerClass =
                        Class.forName(implementingClassOutputManager);
                // getConstructor finds only public constructors whose parameter types equal newC
                // exactly; one declared with a supertype of File would not match.
                final Constructor cons = outputManagerClass.getConstructor(newC);
                // Any reflective failure below is logged and leaves outputManager null.
                outputManager = (IOutputManager) cons.newInstance(newO);
                logger.debug(new StringBuffer(128).append(
                        "OutputManager has been resolved: ").
                                     append(outputManager));
            }
        } catch (ClassNotFoundException ex) {
            logger.fatalError("The implementing class read from configFile is " +
                                      implementingClassOutputManager + ". " +
                                      "This class could not be found.", ex);
        } catch (NoSuchMethodException ex) {
            logger.fatalError("NoSuchMethodException caught during getting the class " +
                                      implementingClassOutputManager + ". ", ex);
        } catch (InvocationTargetException ex) {
            logger.fatalError("InvocationTargetException caught during getting the class " +
                                      implementingClassOutputManager + ".", ex);
        } catch (IllegalAccessException ex) {
            logger.fatalError("IllegalAccessException caught during getting the class " +
                                      implementingClassOutputManager + " : " +
                                      ex.getMessage(), ex);
        } catch (InstantiationException ex) {
            logger.fatalError("InstantiationException caugth during getting the class " +
                                      implementingClassOutputManager + " : " +
                                      ex.getMessage(), ex);
        } catch (ClassCastException ex) {
            logger.fatalError("ClassCast exception caugth during " +
                                      "getting the outputManager. Class " +
                                      implementingClassOutputManager +
                                      "does not implement interface " +
                                      "IOutputManager.", ex);
        }
          catch (PortalDesignException ex) {
            // Listed before the catch-all so that this exception propagates instead of being
            // logged.
            throw ex;
        } catch (Exception ex) {
            // Any other exception is logged and also ends with a null result.
            logger.fatalError("Exception caugth during getting the outputManager: " +
                                      ex.getMessage(), ex);
        }

        // Null after every logged failure; the callers check for null and throw.
        return outputManager;
    }

    /**
     * Looks up a constructor taking (IOutputManager, Properties, String, IPortalDesignInfo); each
     * Class object is loaded on first use and then kept in its static field.
     */
    private final DesignInfoFileGenerator getDesignInfoFileGenerator(
            IOutputManager outputManager,
            Properties config,
            String genId,
            IPortalDesignInfo designInfo) {

        return getDesignInfoFileGenerator(outputManager, config, genId,
                                          new Class[]{
                outputManagerInterfaceClass == null ?
                        (outputManagerInterfaceClass = loadClass("com.torberel.portal.design.generator.IOutputManager")) :
                        outputManagerInterfaceClass,
                propertiesClass ==null ?
                        (propertiesClass = loadClass("java.util.Properties")):
                        propertiesClass,
                stringClass==null?
                        (stringClass = loadClass("java.lang.String")): stringClass,
                portalDesignInfoClass ==null?
                        (portalDesignInfoClass = loadClass("com.torberel.portal.design.IPortalDesignInfo")):
                                portalDesignInfoClass},
                                          new Object[] {outputManager, config, genId, designInfo});
    }

    /**
     * Same lookup, but the fourth parameter type is DesignManager, for the all-designs path.
     */
    private final DesignInfoFileGenerator getDesignInfoFileGenerator(
            IOutputManager outputManager,
            Properties config,
            String genId,
            DesignManager designManager) {
        return getDesignInfoFileGenerator(outputManager, config, genId,
                                          new Class[]{
                outputManagerInterfaceClass == null ?
                        (outputManagerInterfaceClass = loadClass("com.torberel.portal.design.generator.IOutputManager")) :
                        outputManagerInterfaceClass,
                propertiesClass ==null ?
                        (propertiesClass = loadClass("java.util.Properties")):
                                propertiesClass,
                stringClass==null?
                        (stringClass = loadClass("java.lang.String")): stringClass,
                designManagerClass==null?
                        (designManagerClass = loadClass("com.torberel.portal.design.design.DesignManager")) : designManagerClass},
                                          new Object[] {outputManager, config, genId, designManager});
    }

    /**
     * Shared by both lookups above; classes and values must line up position by position, as they
     * are passed on unchanged to the constructor lookup and the call.
     */
    private final DesignInfoFileGenerator getDesignInfoFileGenerator(
            IOutputManager outputManager,
            Properties config,
            String genId,
            Class[] classes,
            Object[] values) {
        DesignInfoFileGenerator result = null;
        try {

            // Read from the shared config; a missing entry logs a fatal error and leaves result
            // null.
            final String className =
                    config.getProperty(CONFIG_DESIGN_INFO_FILE_GENERATOR);
            if (className == null) {
                logger.fatalError(
                        "Unable to determine name of the class that should " +
                                "be used as DesignInfoFileGenerator. No entry in properties file " +
                                "\"" + CONFIG_FILE + "\".");
            } else {
                // Loaded and initialized through this class's own class loader;
                // getDeclaredConstructor matches only a constructor declared in that exact class
                // with exactly these parameter types.
                result = (DesignInfoFileGenerator) Class.forName(className, true,
                        getClass().getClassLoader())
                        .getDeclaredConstructor(classes).newInstance(values);
            }
        } catch (ClassNotFoundException ex) {
            // Each listed failure is logged with its message only and leaves result null;
            // exceptions not listed, such as IllegalArgumentException from newInstance, propagate
            // to the caller.
            logger.error(
                    "ClassNotFoundException caught during loading DesignInfoFileGenerator: " +
                            ex.getMessage());

        } catch (NoSuchMethodException ex) {
            logger.error(
                    "NoSuchMethodException caught during loading DesignInfoFileGenerator: " +
                            ex.getMessage());

        } catch (InvocationTargetException ex) {
            logger.error(
                    "InvokationTargetException caught during loading DesignInfoFileGenerator: " +
                            ex.getMessage());

        } catch (IllegalAccessException ex) {
            logger.error(
                    "IllegalAccessException caught during loading DesignInfoFileGenerator: " +
                            ex.getMessage());

        } catch (InstantiationException ex) {
            logger.error(
                    "InstantiationException caught during loading DesignInfoFileGenerator: " +
                            ex.getMessage());

        } catch (SecurityException ex) {
            logger.error(
                    "SecurityException caught during loading DesignInfoFileGenerator: " +
                            ex.getMessage());
        } catch (ClassCastException ex) {
            logger.error(
                    "ClassCastException caught during loading DesignInfoFileGenerator: " +
                            ex.getMessage());
        }

        // A null result is returned, not thrown; the caller wraps it in a Thread whose run does
        // nothing, so design-info files are skipped while the other tasks continue.
        if (result == null) {
            logger.fatalError("No DesignInfoFileGenerator available.");
        } else {
            logger.info(new StringBuffer(128).append(
                    "Returning new instance of DesignInfoFileGeneraor (").append(
                    result.getClass().getName()).append(").").
                                toString());

        }
        return result;
    }

    /**
     * Collects every design part the manager lists, in the same order as getAvailableDesignparts;
     * a fresh array is built on each call.
     */
    private final DesignPart[] getDesignParts(
            DesignpartManager designPartManager) {
        final IPortalDesignPartInfo[] designPartInfos =
                designPartManager.getAvailableDesignparts();
        final DesignPart[] designParts = new DesignPart[designPartInfos.length];
        for (int i = designPartInfos.length; --i >= 0; ) {
            // Filled from the last index down to 0; an empty list leaves the loop unentered and
            // returns an empty array.
            designParts[i] = designPartManager.getDesignPart(designPartInfos[i]);
        }
        return designParts;
    }

    // Lazily resolved class objects used for reflective constructor lookup.
    static Class fileClass;
    /**
     * Static, so shared by all instances; like the other Class fields here it stays null until the
     * conditional expressions in the constructor lookups load it.
     */
    static Class outputManagerInterfaceClass;
    static Class propertiesClass;
    static Class stringClass;
    static Class portalDesignInfoClass;
    static Class designManagerClass;

    /**
     * Class.forName(String) uses the loader of DesignGenerator and initializes the class. The
     * checked ClassNotFoundException becomes NoClassDefFoundError, an Error, so the lookups can
     * call this inside expressions without try blocks; the catch blocks of the callers do not
     * catch it.
     */
    static Class loadClass(final String className) {
        Class result = null;
        try {
            result = Class.forName(className);
        } catch (final ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return result;
    }

}
