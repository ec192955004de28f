/*
 * Sets up an admin tool in a fixed order: it merges the tool's config file and the PCD startup
 * file into one Properties, passes them to the shared Init accessor, and unregisters six
 * transaction listener classes from the TransactionHandleFactory. It then loads saved connection
 * values from a connect.properties file beside the config file, applies the system look and feel,
 * and builds the InitDialog. That dialog reads the accessor, config and stored properties back
 * through this class and saves its values with putStoredProperties. Until init has run, the
 * accessor and dialog getters throw IllegalStateException, and putStoredProperties has no file
 * path. The shared Swing icons load from the icons folder beside this class when the class is
 * first loaded.
 */
package com.torberel.portal.pcd.admintools;

import com.torberel.portal.pcd.gl.admin.AdminTraceabilityTransactionListener;
import com.torberel.portal.pcd.gl.cr.RecordedTransactionHandle;
import com.torberel.portal.pcd.gl.nzdm.PcdRecordingManager;
import com.torberel.portal.pcd.gl.standalone.Init;
import com.torberel.portal.pcd.gl.xfs.notif.NotificationTransactionListener;
import com.torberel.portal.pcd.pl.transaction.ConsistentValidationTransactionListener;
import com.torberel.portal.pcd.pl.transaction.LockUnitsTransactionListener;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * The abstract class to be extended by the actual admin tool. An instance of the admin tool should be created and <code>init()</code> method
 * should be called with the parameters supplied to be able to use the admin tool.<br>
 * <br>
 * Provides the Icons to be used by the tool, holds the tool-level configuration and connection, and also provides access to method to get and
 * set the stored properties.<br>
 */
public abstract class AbstractAdminTool {

	protected AbstractAdminTool() {
	}

	/** Icon for accepting */
    public static final Icon acceptIcon = AbstractAdminTool.getImage("accept.gif");

    /** Icon for cancelling*/
    public static final Icon cancelIcon = AbstractAdminTool.getImage("cancel.gif");


    public static final Icon closeFileIcon = AbstractAdminTool.getImage("closeFile.gif");

    public static final Icon connectedIcon = AbstractAdminTool.getImage("connected.gif");

    public static final Icon contextIcon = AbstractAdminTool.getImage("context.gif");

    public static final Icon contextUnitIcon = AbstractAdminTool.getImage("contextUnit.gif");

    public static final Icon relationIcon = AbstractAdminTool.getImage("relation.gif");

    public static final Icon createIcon = AbstractAdminTool.getImage("create.gif");

    public static final Icon deleteIcon = AbstractAdminTool.getImage("delete.gif");

    public static final Icon disconnectedIcon = AbstractAdminTool.getImage("disconnected.gif");

    public static final Icon downloadIcon = AbstractAdminTool.getImage("download.gif");

    public static final Icon editIcon = AbstractAdminTool.getImage("edit.gif");

    public static final Icon folderIcon = AbstractAdminTool.getImage("folder.gif");

    public static final Icon generateIcon = AbstractAdminTool.getImage("generator.gif");

    public static final Icon helpIcon = AbstractAdminTool.getImage("help.gif");

    public static final Icon insertAfterIcon = AbstractAdminTool.getImage("insertAfter.gif");

    public static final Icon insertBeforeIcon = AbstractAdminTool.getImage("insertBefore.gif");

    public static final Icon openFileIcon = AbstractAdminTool.getImage("openFile.gif");

	/**
	 * Icon for New
	 */
	public static final Icon newIcon = getImage("new.gif");

    /** Icon for Save */
    public static final Icon saveIcon = getImage("save.gif");

    public static final Icon showIcon = getImage("show.gif");

    public static final Icon subtreeChildIcon = getImage("subtreechild.gif");

    public static final Icon subtreeRootIcon = getImage("subtreeroot.gif");

    public static final Icon undoIcon = getImage("undo.gif");

    public static final Icon uploadIcon = getImage("upload.gif");

	public static final Icon refreshIcon = getImage("refresh.gif");

	/**
	 * Holds only the tool's own config file as loaded by init, not the merged startup values.
	 */
	private Properties configProperties = new Properties();
    /**
     * Connection values read from connect.properties and replaced wholesale by
     * putStoredProperties; it stays empty if that file is missing or unreadable.
     */
    private Properties storedProperties = new Properties();

    /**
	 * The known PCD table names.
	 */
	public static final String[] tableNames = {"EP_ATTRS1","EP_ATTR_DEFS","EP_ATTR_HEADERS","EP_ATTR_HEADERS3","EP_ATTR_NAMES","EP_ATTR_NAMES3","EP_ATTR_VALUES","EP_ATTR_VALUES3","EP_HORIZ_ATTRS1","EP_ID_COUNTERS","EP_LOCK_APPLS","EP_LOCK_ENTRIES","EP_OBJECTS","EP_OBJECTS3","EP_OBJECT_TYPES","EP_PRT_CACHE","EP_SHORT_STRS","EP_TMP_ATTRIDMAPPI","EP_TMP_IDMAPPING","EP_UNIT_ATTRS3","EP_VERSION_INFO"};
	/**
	 * Set by init and used by putStoredProperties to find the directory of connect.properties;
	 * before init it is null, and new File(null) throws NullPointerException.
	 */
	private String filepath;

	private InitDialog initDialog;
	private Init pcdAccessor;

	public Properties getConfigProperties() {
		return configProperties;
	}

	public Properties getStoredProperties() {
		return storedProperties;
	}

	/**
	 * Initialization of the tool.
	 * @param configPropertiesFilepath the path of the tool's configuration properties file
	 * @param pcdStartupPropertiesPath the path of the PCD startup properties file
	 * @throws IOException in case of failure
	 */
	public void init(String configPropertiesFilepath, String pcdStartupPropertiesPath) throws IOException {
        Properties props = new Properties();

        File configFile = new File(configPropertiesFilepath);
		// When both files define the same key, the later load below overwrites it, so the startup
		// file's value wins.
		props.load(new FileInputStream(configFile));

		File startupFile = new File(pcdStartupPropertiesPath);
		props.load(new FileInputStream(startupFile));

        Init init = Init.getInstance();
		init.init(props);

		//deregister listeners
		TransactionHandleFactory.getInstance().unregisterTransactionListener(AdminTraceabilityTransactionListener.class);
		TransactionHandleFactory.getInstance().unregisterTransactionListener(ConsistentValidationTransactionListener.class);
		TransactionHandleFactory.getInstance().unregisterTransactionListener(LockUnitsTransactionListener.class);
		TransactionHandleFactory.getInstance().unregisterTransactionListener(NotificationTransactionListener.class);
		TransactionHandleFactory.getInstance().unregisterTransactionListener(PcdRecordingManager.class);
		TransactionHandleFactory.getInstance().unregisterTransactionListener(RecordedTransactionHandle.class);

		this.filepath = configPropertiesFilepath;
		File file = new File(configPropertiesFilepath);
        try {
            // connect.properties sits in the directory of the config file. The path is made
            // absolute first, so a bare file name resolves to the working directory and
            // getParentFile does not return null.
            String storedConfig = file.getAbsoluteFile().getParentFile().getCanonicalPath() + File.separator + "connect.properties";
            File connprops = new File(storedConfig);
            if (connprops.exists()) {
                this.storedProperties.load(new FileInputStream(connprops));
            }
        } catch (IOException e) {
            this.messageOut("IOException when initializing the admin tool: " + e.getMessage());
            // Clearing drops any entries read before the failure, so a half-loaded file never
            // reaches the dialog.
            this.storedProperties.clear();
        }
		try {
            // Set system Look-And-Feel
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (UnsupportedLookAndFeelException e) {
            e.printStackTrace();
        }
        // If this load throws, the method exits before pcdAccessor and initDialog are set, so both
        // getters keep throwing IllegalStateException.
        this.configProperties.load(new FileInputStream(file));
		// Must be assigned before the dialog is built, because the InitDialog constructor calls
		// getPcdAccessor.
		this.pcdAccessor = init;
		this.initDialog = new InitDialog(this);
	}

	public Init getPcdAccessor() throws IllegalStateException {
		if (this.pcdAccessor == null) {
			throw new IllegalStateException("Not yet initialized");
		}
		return this.pcdAccessor;
	}

	/**
	 * Writes props to connect.properties in the directory init read from and keeps the given
	 * object as the new stored properties, so a later upload in the dialog sees exactly these
	 * values.
	 */
	public void putStoredProperties(Properties props) throws Exception {
		File file = new File(this.filepath);
        String storedConfig = file.getAbsoluteFile().getParentFile().getCanonicalPath() + File.separator + "connect.properties";
        File connprops = new File(storedConfig);
        if (!connprops.exists()) {
            connprops.createNewFile();
        }
        FileOutputStream fos = new FileOutputStream(connprops);
		props.store(fos, "Stored connection properties");
        fos.close();
		this.storedProperties = props;
	}

	public void messageOut(String message) {
		System.out.println(message);
	}

	public InitDialog getInitDialog() {
		if(this.initDialog==null) {
			throw new IllegalStateException("AbstractAdminTool not yet initialized");
		}
		return this.initDialog;
	}

	/**
	 * getResource resolves the relative name against this class's package, so the gif files must
	 * sit in an icons folder beside the class on the classpath.
	 */
	private static ImageIcon getImage(String fileName) {
		ImageIcon icon = new ImageIcon(AbstractAdminTool.class.getResource("icons/"+fileName));
		return  icon;
	}

}
