package com.torberel.portal.design.generator;

import com.torberel.portal.design.CssDeclarationPortalImageParameter;
import com.torberel.portal.design.DuplicatePathException;
import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.IPortalCssDeclarationImageParameter;
import com.torberel.portal.design.IPortalCssDeclarationParameter;
import com.torberel.portal.design.IPortalCssDeclarationParameterPool;
import com.torberel.portal.design.IPortalCssDeclarationPortalImageParameter;
import com.torberel.portal.design.IPortalDesignDataManager;
import com.torberel.portal.design.IPortalDesignInfo;
import com.torberel.portal.design.IPortalDesignPartInfo;
import com.torberel.portal.design.IPortalDesignVersionInfo;
import com.torberel.portal.design.TextDirection;
import com.torberel.portal.design.design.DesignManager;
import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * the ResourceProcessor class runs as a thread transfers the resources (e.g. images) for the
 * given design to the
 * output manager configured within the style pack generator.<br>
 * 
 */
public class ResourceProcessor extends Generator implements Runnable
{
	/**
	 * Setting this system property to "true" makes run() skip all resource work.
	 */
	private static final String SYS_PROP_DO_NOT_PROCESS_RESOURCES = "com.sap.portal.design.do.not.process.resources";
	private IPortalDesignDataManager dataManager = null;
	private DesignManager designManager = null;
	private IPortalDesignInfo design = null;
	private final Set textDirections;
	/* Logger */
	private ILogger logger = LogManager.getLogger("resourceProcessorLogger");
	

	/*
	 * used to locate the directory within the mimes where a template design is saved.
	 */ 
	private static final String SYS_PROP_BASE_DIR = "com.torberel.portal.design.designdata.baseDirectory";
	private static final String CONFIG_FILE_FILE_SYSTEM_PERSISTENCY_MANAGER =
		"/META-INF/services/FileSystemPersistencyManagerConfig.properties";
	private static final String CONFIG_FILE_PERSISTENCY_MANAGER = "/META-INF/services/PersistencyManagerConfig.properties";
	/**
	 * configuration properties for the mime files
	 */
	private static final String CONFIG_MIME_DIR = "mime.directory";
	private static final String CONFIG_PORTAL_DIR = "portal.mime.dir";
	private static final String CONFIG_LTR_PATH_ID = "pathIdentifierLeftToRight";
	private static final String CONFIG_RTL_PATH_ID = "pathIdentifierRightToLeft";

	/**
	 * creates an instance of the ResourceProcessor class during Design Mode
	 * 
	 * @param outputManager
	 * <br>
	 *            the outputManager configured within the style pack generator
	 * @param config
	 * <br>
	 *            global mime configurations
	 * @param genId
	 * <br>
	 *            current generation id
	 * @param textDirections
	 * <br>
	 *            right-to-left-centric or left-to-right-centric
	 * @param designManager
	 * <br>
	 *            currently designManager (holding design information)
	 * @param dataManager
	 * <br>
	 *            the dataManager for the current template design
	 */
	ResourceProcessor(
		IOutputManager outputManager,
		Properties config,
		String genId,
		TextDirection[] textDirections,
		DesignManager designManager,
		IPortalDesignDataManager dataManager)
	{
		// Delegates first so that the shared fields are set before the design manager is checked.
		// dataManager is not checked for null.
		this(outputManager, config, genId, textDirections, dataManager);
		if (designManager == null)
		{
			throw new IllegalArgumentException("designManager must not be null.");
		}
		this.designManager = designManager;
		logger.info("ResourceProcessor has been instancated.");

	}

	/**
	 * creates an instance of the ResourceProcessor class during no-Design Mode
	 * 
	 * @param outputManager
	 * <br>
	 *            the outputManager configured within the style pack generator
	 * @param config
	 * <br>
	 *            global mime configurations
	 * @param genId
	 * <br>
	 *            current generation id
	 * @param textDirections
	 * <br>
	 *            right-to-left-centric or left-to-right-centric
	 * @param design
	 * <br>
	 *            the current design (defines the location of the resources)
	 * @param dataManager
	 * <br>
	 *            the dataManager for the current template design
	 */
	ResourceProcessor(
		IOutputManager outputManager,
		Properties config,
		String genId,
		TextDirection[] textDirections,
		IPortalDesignInfo design,
		IPortalDesignDataManager dataManager)
	{
		// Same order as the design mode constructor. Here the single design marks no-design mode
		// for run().
		this(outputManager, config, genId, textDirections, dataManager);
		if (design == null)
		{
			throw new IllegalArgumentException("design must not be null.");
		}
		this.design = design;
		logger.info("ResourceProcessor has been instancated.");

	}

	/**
	 * constructor of the ResourceProcessor class
	 * 
	 * @param outputManager
	 * <br>
	 *            the outputManager configured within the style pack generator
	 * @param config
	 * <br>
	 *            global mime configurations
	 * @param genId
	 * <br>
	 *            current generation id
	 * @param textDirections
	 * <br>
	 *            right-to-left-centric or left-to-right-centric
	 * @param dataManager
	 * <br>
	 *            the dataManager for the current template design
	 */
	private ResourceProcessor(
		IOutputManager outputManager,
		Properties config,
		String genId,
		TextDirection[] textDirections,
		IPortalDesignDataManager dataManager)
	{
		super(outputManager, genId);
		this.dataManager = dataManager;
		// The directions are copied into an unmodifiable set, so changes to the caller's array
		// later have no effect. Duplicate entries collapse, and a null array fails here.
		this.textDirections =
			Collections.unmodifiableSet(
				new HashSet(Arrays.asList(textDirections)));
	}

	/**
	 * This is a small copy of the IPortalDesignInfo object to allow the hover hack copy over
	 * of a empty 1px Gif as a background image
	 */
	class emptyHoverhack implements IPortalDesignInfo {
	   
		private String id;
		private String name;
		private String sourceTemplateDesignId;
		private IPortalDesignVersionInfo version;
		private boolean isSapDesign;
		private boolean isVisible;
		private boolean isDefault;
		
		public emptyHoverhack(String id, String name, String sourceTemplateDesignId, IPortalDesignVersionInfo version, boolean isSapDesign, boolean isVisible, boolean isDefault) {
			this.id = id;
			this.name = name;
			this.sourceTemplateDesignId = sourceTemplateDesignId;
			this.version = version;
			this.isSapDesign = isSapDesign;
			this.isVisible = isVisible;
			this.isDefault = isDefault;
		}
	
		public String getId()
		{
			return id;
		}
	
		public String getName()
		{
			return name;
		}
	
		public String getSourceTemplateDesignId()
		{
			return sourceTemplateDesignId;
		}
	
		public IPortalDesignVersionInfo getVersion()
		{
			return version;
		}
	
		public boolean hasModified()
		{
			return false;
		}
	
		public boolean isDefault()
		{
			return isDefault;
		}
	
		public boolean isSapTemplate()
		{
			return isSapDesign;
		}
	
		public boolean isVisible()
		{
			return isVisible;
		}
	
		public void setDefault(boolean aBoolean)
		{
	
			/*empty hack*/
		}
	
		public void setIsSapTemplate(boolean aBoolean)
		{
	
			/*empty hack*/
		}
	
		public void setName(String s)
		{
	
			/*empty hack*/
		}
			
		public void setVersion(String s)
		{
	
			/*empty hack*/
		}
			
		public void setVisibility(boolean isVisible)
		{
		}
	
		
	}

	
	/**
	 * implements Runnable.run(): transfers the resources and writes them to the
	 * given outputManager.
	 */
	public void run()
	{
		this.logger.debug(
			new StringBuffer().append("thread start:").append(
				Thread.currentThread().getName()).toString());
		this.logger.info(
			"Method run() of ResourceProcessor has been invoked.");
		// Boolean.getBoolean is true only if the system property is set to "true" (in any case).
		// Any other value or no value lets processing run.
		if (!Boolean.getBoolean(SYS_PROP_DO_NOT_PROCESS_RESOURCES))
		{

			// Libs images are copied before the parameter images, and for the same designs: all
			// designs in design mode, otherwise the single design.
			copyLibsImages();

			// When both are set, the design manager wins. In practice the two public constructors
			// set only one of them.
			if (designManager != null)
			{
				processResources(designManager, dataManager);
			} else if (design != null)
			{
				processResources(
					design,
					dataManager,
					true);
			}
			if (logger.doLog(LogLevel.DEBUG))
			{
				logger.debug("ResourceProcessorThread has been executed.");
			}
		} else
		{
			if (logger.doLog(LogLevel.INFO))
			{
				logger.info(
					"ResourceProcessorThread is not executed. SystemProperty \""
						+ SYS_PROP_DO_NOT_PROCESS_RESOURCES
						+ "\" has been set.");
			}
		}
		this.logger.debug(
			new StringBuffer().append("thread end:").append(
				Thread.currentThread().getName()).toString());
	}

	private void processResources(
		DesignManager designManager,
		IPortalDesignDataManager dataManager)
	{
		String[] designIds = designManager.getAvailableDesigns();
		for (int i = 0; i < designIds.length; i++)
		{
			/*run for each design*/
			processResources(
				designManager.getDesignInfo(designIds[i]),
				dataManager,
				i == 0);
		}
	}

	private void processResources(
		final IPortalDesignInfo design,
		final IPortalDesignDataManager dataManager,
		boolean isFirstDesign)
	{
		Set/*<ImageLocationDescriptor>*/ pathDescriptors =
			new HashSet/*<ImageLocationDescriptor>*/();
		logger.info(
			new StringBuffer(64)
				.append("Processing resources for design \"")
				.append(design.getId())
				.append("\".")
				.toString());
		IPortalCssDeclarationParameterPool parameterPool =
			dataManager.getDesignParameterPool();
		IBrowserDescriptor[] browsers = dataManager.getBrowsers();
		TextDirection[] textDirections = TextDirection.getAllTextDirections();
		// Parameters are collected per browser, so the same image parameter may be handled once
		// for each browser.
		for (int i = 0; i < browsers.length; i++)
		{
			IPortalCssDeclarationParameter[] params =
				parameterPool.getRulingParameters(browsers[i], false);
			for (int j = 0; j < params.length; j++)
			{
				if (!(params[j] instanceof IPortalCssDeclarationImageParameter))
				{
					if (LogManager.getLogLevel() == LogLevel.DEBUG)
					{
						logger.debug(
							new StringBuffer(128).append("Parameter \"").append(
								params[j].getId()).append(
								"\" is not an image parameter."));
					}
					/*no image parameter*/
					continue;
				}
				try
				{
					IPortalCssDeclarationImageParameter iParam =
						(IPortalCssDeclarationImageParameter) params[j];
					/*check if image is already been processed*/
					if (iParam instanceof IPortalCssDeclarationPortalImageParameter
						&& isFirstDesign)/*
											   * portal images have to be saved browser- and
											   * textdirection-independendly (i.e. REALLY
											   * just once)
											   */
					{
						/*
						 * descriptor for identification of unique pathes: one path shall be
						 * given just once.
						 */
						class ImageLocationDescriptor
						{
							final IPortalDesignPartInfo designpartInfo;
							final String path;

							ImageLocationDescriptor(
								IPortalCssDeclarationPortalImageParameter portalImageParameter)
							{
								this.designpartInfo =
									portalImageParameter.getDesignpartInfo();
								this.path =
									portalImageParameter.getImageLocation();
							}
							/**
							 * Two descriptors are equal when they hold the same design part
							 * instance (compared by reference) and the same path, ignoring case.
							 * Both null design parts also count as the same part.
							 */
							public boolean equals(Object o)
							{
								if (o == null)
								{
									return false;
								}
								if (!(o instanceof ImageLocationDescriptor))
								{
									return false; /*different class*/
								}
								ImageLocationDescriptor ild =
									(ImageLocationDescriptor) o;
								if (ild.getDesignpartInfo()
									!= getDesignpartInfo())
								{
									return false;
								}
								return getPath().equalsIgnoreCase(
									ild.getPath());
							}
							/**
							 * The hash is built from the design part id plus "/" plus the path,
							 * for example "part1/img/a.gif". With no design part it is the path
							 * alone.
							 */
							public int hashCode()
							{
								StringBuffer sb =
									new StringBuffer(128);
								if (getDesignpartInfo() != null)
								{
									sb.append(
										getDesignpartInfo().getId()).append("/");
								}
								sb.append(getPath());
								return sb.toString().hashCode();
							}
							IPortalDesignPartInfo getDesignpartInfo()
							{
								return this.designpartInfo;
							}
							String getPath()
							{
								return this.path;
							}
							/**
							 * Used as the DuplicatePathException message; a missing design part
							 * shows as "<no designpart>/".
							 */
							public String toString()
							{
								StringBuffer sb = new StringBuffer(32);
								if (getDesignpartInfo() != null)
								{
									sb.append(getDesignpartInfo().getId()).append("/");
								} else
								{
									sb.append("<no designpart>/");
								}
								sb.append(getPath());
								return sb.toString();
							}
						}
						ImageLocationDescriptor ild =
							new ImageLocationDescriptor(
							(IPortalCssDeclarationPortalImageParameter) iParam);
						if (pathDescriptors.contains(ild))
						{
							throw new DuplicatePathException(ild.toString());
						} else
						{
							pathDescriptors.add(ild);
						}
					}
					logger.info(
						new StringBuffer(64)
							.append("Processing image parameter \"")
							.append(iParam.getId())
							.append("\".")
							.toString());
					// Counts down from the last text direction. UNKNOWN is skipped, and so is any
					// direction not passed to the constructor, so only the requested directions
					// are read and written.
					int k = textDirections.length;
					while (--k >= 0)
					{
						if (textDirections[k] == TextDirection.UNKNOWN
							|| !(this.textDirections.contains(textDirections[k])))
						{
							continue;
						}
											
						
						InputStream resource;
						// The parameter with this id is read from the "sap_standard" design,
						// whatever design is being processed. The stream is still written under
						// the current design, so every generated design gets the same empty hover
						// image.
						if (iParam.getId().equals("parHTMLBEmptyHover")) { // the empty hover image is always taken from the sap_standard design
							// This wraps only the fields getImageResource may need: id
							// "sap_standard", the current design's version and an empty source
							// template id. Its setters do nothing, so it cannot be changed
							// afterwards.
							IPortalDesignInfo hackdesign = new emptyHoverhack(
								"sap_standard",
								"SAP_STANDARD",
								"",
								design.getVersion(),
								true,
								true,
								false);
							resource =
								dataManager.getImageResource(
									hackdesign,
									textDirections[k],
									iParam);
						} 
						else {
							resource =
								dataManager.getImageResource(
									design,
									textDirections[k],
									iParam);
						}
						
						// A null resource means there is no image for this design and direction.
						// It is logged at debug level only and is not an error.
						if (resource != null)
						{
							/*
							 * transport the resource, including metadata (path relative to
							 * designpart)
							 */
							
							getOutputManager().putResource(
								design,
								(iParam instanceof CssDeclarationPortalImageParameter
									? ((CssDeclarationPortalImageParameter) iParam)
										.getDesignpartInfo()
									: null),
								textDirections[k],
								/*
								 * use the unprocessed image location, not
								 * iParam.getLocationRelativeToDesignpartRoot() of the iParam
								 */

								(iParam.getImageLocation()),
								resource);
							if (logger.doLog(LogLevel.DEBUG))
							{
								logger.debug(
									new StringBuffer(64)
										.append(
											"Corresponding image resource for parameter \"")
										.append(iParam.getId())
										.append(
											"\", textDirection \"")
										.append(
											textDirections[k])
										.append(
											"\"and for design \"")
										.append(
											design.getId())
										.append(
											"\" has been transfered to the outputManager.")
										.toString());
							}
						} else
						{
							if (logger.doLog(LogLevel.DEBUG))
							{
								logger.debug(
									new StringBuffer(64)
										.append(
											"Corresponding image resource for parameter \"")
										.append(iParam.getId())
										.append(
											"\" and textDirection \"")
										.append(
											textDirections[k])
										.append(
											"\" not found for design \"")
										.append(
											design.getId())
										.append(
											"\".")
										.toString());
							}
						}
					}
				} catch (RuntimeException ex)
				{ /*
					 * catch runtime exception not to break loop, if there is an error
					 * processing the resources.
					 */
					if (logger.doLog(LogLevel.ERROR))
					{
						logger.error(
							new StringBuffer()
								.append(
									"Exception caught during processing images: ")
								.append(ex)
								.toString(),
							ex);
					}
					/* otherwise do nothing: just log error */
				}
			}
						
					
		}
				
	}

	/**
	* Copy all images in the template specific libs folder into all generated styles.
	*/
	private void copyLibsImages() {
		
		if (null != this.designManager) {
			String[] designIds = this.designManager.getAvailableDesigns();
			for (int i = 0; i < designIds.length; i++) {
				copyLibsImages(this.designManager.getDesignInfo(designIds[i]));
			}
		} else if (null != this.design) {
			copyLibsImages(this.design);
		}
	}
			
	/**
	* main method to extract images from the libs folder and copy to all stylepack generated instances
	*/
	public void copyLibsImages(IPortalDesignInfo design) {	 
		  
		File imageBaseDir = null;
		
		// Any failure while reading the configuration, resolving the base directory or listing
		// files is logged and ends the copy for this design only. If the left-to-right folder
		// fails, the right-to-left folder is not tried.
		try {

			Properties config = getConfiguration();
			
			//get libs files
			imageBaseDir = new File(
				new StringBuffer(256)
					.append(this.getBaseDir().getAbsolutePath())
					.append(File.separator)
					.append(config.getProperty(CONFIG_MIME_DIR))
					.append(File.separator)
					.append(config.getProperty(CONFIG_PORTAL_DIR))
					.append(File.separator)
					.append(design.getId())
					.append(File.separator)
					.append("common")
					.append(File.separator)
					.append("libs")
					.toString());
			// The folder is <baseDir>/<mime.directory>/<portal.mime.dir>/<designId>/common/libs.
			// Subfolders are copied recursively and plain files directly.
			File[] themeFolders = imageBaseDir.listFiles();
			//for libs themes
			for ( int f=0; f < themeFolders.length; f++ ) {
				if ( themeFolders[f].isDirectory() ){
					copyLibsFolder(themeFolders[f],design);		
				}
				else {
					copyLibsImage(themeFolders[f],design);
				}
			}
	 		
			//for libs themes-rtl
			imageBaseDir = new File(
				new StringBuffer(256)
					.append(this.getBaseDir().getAbsolutePath())
					.append(File.separator)
					.append(config.getProperty(CONFIG_MIME_DIR))
					.append(File.separator)
					.append(config.getProperty(CONFIG_PORTAL_DIR))
					.append(File.separator)
					.append(design.getId())
					.append(File.separator)
					.append("r")
					.append(File.separator)
					.append("common")
					.append(File.separator)
					.append("libs")
					.toString());
			themeFolders = imageBaseDir.listFiles();
			for ( int f=0; f < themeFolders.length; f++ ) {
				if ( themeFolders[f].isDirectory() ) {
					copyLibsFolder(themeFolders[f], design);
				}
				else {
					copyLibsImage(themeFolders[f],design);
				}
			}
			
			logger.info((new StringBuffer(64)
				.append("Copied Libs resources for design \"")
				.append(design.getId()))
				.append("\".")
				.toString());				
		}catch (Exception e) {
			logger.error(new StringBuffer().append("copyLibsImages out of loop: ").append(e.toString()).toString());			
		}
	}
	
	/**
	* copy all images under any folder under libs recursively
	*/
	private void copyLibsFolder(File themeFolder, IPortalDesignInfo design) {

		File[] images = themeFolder.listFiles();
		for ( int f=0; f < images.length; f++ ) {
			if ( images[f].isDirectory() ){
				copyLibsFolder(images[f],design);
			}
			else {
				copyLibsImage(images[f],design);
			}
		}  
	}
		
	/**
	* copy single image file to destination folder
	*/
	private void copyLibsImage(File image, IPortalDesignInfo design) {
		
		// Windows thumbnail cache files are skipped so they are not published as resources.
		if (image.getPath().endsWith("Thumbs.db")) {
			return;
		}
		
		try {
			InputStream is = new FileInputStream(image);
			// The output path keeps everything from the last "libs" on. For example,
			// ".../d1/common/libs/x/a.gif" becomes "libs/x/a.gif".
			String path = image.getPath().substring(image.getPath().lastIndexOf("libs"));
			
			// The direction comes from the file path. A "<sep>r<sep>" segment anywhere in it means
			// right-to-left. No design part is passed, so the path counts from the design root.
			if (image.getPath().lastIndexOf(new StringBuffer().append(File.separator).append("r").append(File.separator).toString()) == -1) {
				getOutputManager().putResource(design, null, TextDirection.LEFT_TO_RIGHT, path, is);
		}
		else {
				getOutputManager().putResource(design, null, TextDirection.RIGHT_TO_LEFT, path, is);
			}
		}   
		catch (Exception ex) {
			logger.error(new StringBuffer().append("Exception caught during copying lib image: ").append(image.getPath()).append("exception: ").append(ex).toString(),
				ex);				
		}
	}

	
    /**
     * the configuration for the given output manager based on the mime.xml information<br>
     * 
     * @return a Properties object holding the necessary mime.xml information.
     * @throws IOException
     */
    private Properties getConfiguration() throws IOException {
        InputStream is = null;
        Properties config = null;

        try {

            // The keys are returned sorted, which makes enumeration order independent of the hash
            // table.
            config = new Properties() {
				private static final long serialVersionUID = 1L;

				public synchronized Enumeration keys() {
                    Enumeration keysEnum = super.keys();
                    java.util.ArrayList keys = Collections.list(keysEnum);
                    Collections.sort(keys);
                    return Collections.enumeration(keys);
                }
            };

            is = getClass().getResourceAsStream(CONFIG_FILE_FILE_SYSTEM_PERSISTENCY_MANAGER);
            // Each file must be on the class path. A missing one stops with IllegalStateException,
            // which copyLibsImages catches and logs.
            if (is == null) {
                throw new IllegalStateException(
                    "Configuration file \""
                        + CONFIG_FILE_FILE_SYSTEM_PERSISTENCY_MANAGER
                        + "\" not found.");
            }

            // The file system file is loaded first. The general file is loaded over it, so its
            // keys override the same keys from the first.
            config.load(is);
            is.close();

            is = getClass().getResourceAsStream(CONFIG_FILE_PERSISTENCY_MANAGER);
            if (is == null) {
                throw new IllegalStateException(
                    "Configuration file \"" + CONFIG_FILE_PERSISTENCY_MANAGER + "\" not found.");
            }

            config.load(is);

        } finally {
            if (is != null) {
                is.close();
            }
        }

        return config;
    }

    /**
     * method collects and validates the information about the baseDirectory of the stored designs<br>
     * 
     * @return
     * <br>
     *         <b>a File pointing to the baseDir</b> [current baseDirectory where of DesignManager where the
     *         default design files can be found]
     * @throws BaseDirNotFoundExceptionI
     *             if no baseDirectory is provided by the System Environment.
     */
    private final File getBaseDir() throws BaseDirNotFoundExceptionI {
        File baseDir;
        String baseDirName = System.getProperty(SYS_PROP_BASE_DIR);
        // The base directory system property must be set and not empty, must exist, and must be a
        // directory. Otherwise an exception is thrown and the libs copy for the design is
        // abandoned.
        if (baseDirName == null || baseDirName.length() == 0) {
            throw new BaseDirNotFoundExceptionI();
        }

        if (baseDirName != null && baseDirName.length() != 0) {
            baseDir = new File(baseDirName);
        } else {
            throw new IllegalStateException("No baseDirectory available.");
        }

        if (baseDir.exists() == false) {
            throw new IllegalStateException("baseDir is not available.");
        }

        if (baseDir.isDirectory() == false) {
            throw new IllegalStateException("baseDir is not a directory.");
        }
        return baseDir;
    }

}
