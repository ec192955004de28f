package com.torberel.portal.pcd.admintools.standalone.plbrowser;

import com.torberel.portal.pcd.admintools.AbstractAdminTool;
import com.torberel.portal.pcd.admintools.plbrowser.tree.PlObjectTreeNode;
import com.torberel.portal.pcd.admintools.plbrowser.util.AnalysisData;
import com.torberel.portal.pcd.gl.WriteProtectException;
import com.torberel.portal.pcd.pl.PlBinaryId;
import com.torberel.portal.pcd.pl.PlContext;
import com.torberel.portal.pcd.pl.PlException;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.PlNameClassPair;
import com.torberel.portal.pcd.pl.PlNamespace;
import com.torberel.portal.pcd.pl.PlObject;
import com.torberel.portal.pcd.pl.PlRelation;
import com.torberel.portal.pcd.pl.PlRuntimeException;
import com.torberel.portal.pcd.pl.pooling.PlPoolFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.stmt.ModificationWriterTransactionListener;

import java.awt.Event;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class BaseFrame extends JFrame implements PropertyChangeListener
{

	// constants
	public final static String NODE_CHILD_ADDED = "ChildAddedProperty";
	public final static String ATTRIBUTES_CHANGED = "AttributesChangedProperty";

	private static final long serialVersionUID = 1L;

	private TransactionHandle transactionHandle; 
	
	private com.torberel.portal.pcd.admintools.plbrowser.dialogs.AttributesDialog attributesDialog;
	private com.torberel.portal.pcd.admintools.plbrowser.dialogs.AnalysisDialog analysisDialog;
	private com.torberel.portal.pcd.admintools.plbrowser.dialogs.CreateSubcontextDialog createSubcontextDialog;

	private JMenuBar menuBar;

	private JTextField contextName;
	private JTree contextTree;
	private JScrollPane treeView;

	private JPopupMenu contextMenu;
	private JMenuItem contextMenuDelete = new JMenuItem();
	private JMenuItem contextMenuFrom = new JMenuItem();
	private JMenuItem contextMenuTo = new JMenuItem();
	private JMenuItem contextMenuNew = new JMenuItem();
	private JPanel mainPanel = null;
	private ContextMetaData metaDataFields = null;
	private JToolBar toolBar = null;
	private JButton save = null;
	private JMenuItem saveMenuEntry = new JMenuItem("Commit");

	private PlContext currentContext = null;
	
	private DbUtilities dbUtitlities = null;
	/**
	 * This method is used to begin a transaction in the AdminTool.
	 *
	 */
	private void beginTransaction(){		
		// Each transaction gets its own ModificationWriterTransactionListener and user name. The
		// previous handle is dropped without being committed, so callers must commit before
		// beginning again.
		transactionHandle = new TransactionHandle();
		transactionHandle.addListener(new ModificationWriterTransactionListener());
		transactionHandle.setUser("PlBrowser");
	}
	/**
	 * This method is used to commit a transaction in the AdminTool.
	 */
	private void commitTransaction(){
		// beforeCompletion must run before the connection commit, because the listeners added in
		// beginTransaction act at this point.
		transactionHandle.beforeCompletion();
		try {
			transactionHandle.getConnection().commit();
		} catch (SQLException e){
			e.printStackTrace();
			throw new PlRuntimeException(e);
		}
		
	}
  
	private final AbstractAdminTool tool;

	public BaseFrame(AbstractAdminTool tool) {
		super();
		this.tool = tool;
		getContentPane().setLayout(new GridBagLayout());
		initialize();
	}
	/**
	 * Returns Context Name textfield.
	 * @return TextField
	 */
	private JTextField getContextName() {
		if (contextName == null) {
			contextName = new JTextField();
			contextName.setEditable(false);
		}
		return contextName;
	}
	/**
	 * Initializes the Frame.
	 */
	private void initialize() {
		this.setResizable(true);
		this.setContentPane(getMainPanel());
		this.setSize(new java.awt.Dimension(900, 600));
		this.setTitle("PCD Persistence Layer Editor");
		this.setJMenuBar(getPlBrowserMenuBar());
		// The init dialog is shown before the transaction begins, so the connection setup it gives
		// is in place for the first handle.
		tool.getInitDialog().setVisible(true);
		beginTransaction();
		refresh();
	}
	/**
	 * Refresh the tree and reread the connection.
	 */
	private void refresh() {
		boolean connected;
		// A failure to reach the pool counts as not connected; the tree then stays hidden instead
		// of throwing.
		try {
			connected = (PlPoolFactory.getInstance() != null);
		} catch (SQLException e) {
			connected = false;
		}
		// The tree is hidden first and shown again only after a new model has been built, so
		// without a connection it stays hidden.
		this.getContextTree().setVisible(false);
		if (connected) {
		    tool.messageOut("Creating tree model");
			getContextTree().setModel(createTreeModel());
			getContextTree().setVisible(connected);
		}
	}

	/**
	 * Returns the connection.
	 * @return Connection
	 */
	private Connection getConnection() {
		return transactionHandle.getConnection(); 
	}

	/**
	 * Returns the transaction handle of this application.
	 * @return TransactionHandle
	 */
	public TransactionHandle getTransactionHandle() {
		return transactionHandle;
	}

	/**
	 * Returns the context last selected in the tree, or 'null' if nothing has been selected yet.
	 * @return PlContext. Current object.
	 */
	public PlContext getCurrentObject() {
		return currentContext;
	}

	/**
	 * Returns the menu entry "Commit". With this menu entry the modifications made to the object could be committed.
	 * @return JMenuItem
	 */
	private JMenuItem getSaveMenuEntry() {
		if (saveMenuEntry == null) {
			saveMenuEntry = new JMenuItem();
			saveMenuEntry.setText("Commit");
			saveMenuEntry.addActionListener(
				new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						doSaveChanges();
					}
				});
			saveMenuEntry.setEnabled(false);
		}
		return saveMenuEntry;
	}

	/**
	 * Returns the object for a namespace and a name.
	 * @param namespace PlNamespace
	 * @param fullName Name
	 * @return PlContext
	 */
	private PlContext getObject(PlNamespace namespace, Name fullName){
		PlFactory factory = PlFactory.getInstance();
		PlContext ictx = factory.getInitialContext(namespace);
		try {
			return (PlContext) ictx.lookup(getTransactionHandle(), fullName);
		} catch (PlException e) {
			throw new PlRuntimeException("unexpected PlException", e);
		} catch (SQLException eSql) {
			throw new PlRuntimeException("unexpected SQLException", eSql);
		}
	}
	/**
	 * Creates a new Subcontext.
	 */
	private void newSubContextMenuEntry_actionPerformed(java.awt.event.ActionEvent e) {
		getCreateSubcontextDialog().setVisible(true);
	}


	/**
	 * Shows a table dialog with all soft links whose source is the selected object.
	 */
	private void getRelationSourceLinks() {
		PlNamespace namespace =
			PlNamespace.getNamespaceByName(
				getNamespaceOfSelectedObjectInTree());
		Name fullName = getNameOfSelectedObjectInTree();

		if (fullName.isEmpty() == true) return;

		PlObject object = getObject(namespace, fullName);

		// title of the dialog
		String title = "Source links to object: " + fullName;
		// column names of the table
		String[] columNames =
			{ "Type", "Link" };
		// one row of the table
		List<String> oneRow = new ArrayList<String>();
		// all rows of the table
		List<List<String>> returnList = new ArrayList<List<String>>();

		// get PlFactory
		PlFactory factory = PlFactory.getInstance();

		// get soft sources
		List<PlObject> softLinks = factory.searchRelationSoftSourceLink(object.getName().toString());

		// add all soft sources
		for (int i = 0; i < softLinks.size(); i++) {
			// Each row is a new two-column list of type and relation name; it is replaced after
			// adding so rows never share a list.
			oneRow.add("Soft");
			oneRow.add(((PlRelation) softLinks.get(i)).getName().toString());
			returnList.add(oneRow);
			oneRow = new ArrayList<String>();
		}

		// create table analysis data
		com.torberel.portal.pcd.admintools.plbrowser.util.AnalysisData data =
			new com.torberel.portal.pcd.admintools.plbrowser.util.AnalysisData(title, returnList, columNames);

		// show dialog
		showTableDialog(data);

	}

	/**
	 * Shows a table dialog with all soft links whose target is the selected object.
	 */
	private void getRelationTargetLinks() {
		PlNamespace namespace =
			PlNamespace.getNamespaceByName(getNamespaceOfSelectedObjectInTree());
		Name fullName = getNameOfSelectedObjectInTree();

		if (fullName.isEmpty() == true) return;

		PlObject object = getObject(namespace, fullName);

		// title of the dialog
		String title = "Target links to object: " + fullName;
		// column names of the table
		String[] columNames =
			{ "Type", "Link" };
		// one row of the table
		List<String> oneRow = new ArrayList<String>();
		// all rows of the table
		List<List<String>> returnList = new ArrayList<List<String>>();

		// get PlFactory
		PlFactory factory = PlFactory.getInstance();

		// get soft targets
		List<PlObject> softLinks = factory.searchRelationSoftTargetLink(object.getName().toString());

		// add all soft targets
		for (int i = 0; i < softLinks.size(); i++) {
			oneRow.add("Soft");
			oneRow.add(((PlRelation) softLinks.get(i)).getName().toString());
			returnList.add(oneRow);
			oneRow = new ArrayList<String>();
		}

		// create table analysis data
		com.torberel.portal.pcd.admintools.plbrowser.util.AnalysisData data =
			new com.torberel.portal.pcd.admintools.plbrowser.util.AnalysisData(title, returnList, columNames);

		// show dialog
		showTableDialog(data);
	}

	/**
	 * Deletes the selected object and all its children.
	 * @param event ActionEvent
	 */
	private void deleteMenuEntry_actionPerformed(java.awt.event.ActionEvent event) {
		PlNamespace namespace =
			PlNamespace.getNamespaceByName(getNamespaceOfSelectedObjectInTree());
		Name fullName = getNameOfSelectedObjectInTree();

		if (fullName.isEmpty() == true) return;

		PlObject object = getObject(namespace, fullName);
		// destroy selected object



		try {
			((PlContext) object).destroyTree(getTransactionHandle(), null);			

			getSave().setEnabled(true);

		} catch (WriteProtectException e) {
			throw new PlRuntimeException(
				"unexpected WriteProtectException when destroying object",
				e);
		} catch (Exception e) {
			throw new PlRuntimeException("cannot write modifications", e);
		}
		// update tree

		// get tree path to object
		TreePath path = getContextTree().getSelectionPath();

		// get deleted node
		javax.swing.tree.DefaultMutableTreeNode deletedNode =
			(javax
				.swing
				.tree
				.DefaultMutableTreeNode) getContextTree().getLastSelectedPathComponent();
		// delete node in tree model
		((DefaultTreeModel) getContextTree().getModel()).removeNodeFromParent(
			deletedNode);
		// collpase and expand parent path
		TreePath parentPath = path.getParentPath();
		// Collapsing and then expanding the parent redraws its child list without the removed
		// node.
		getContextTree().collapsePath(parentPath);
		getContextTree().expandPath(parentPath);

	}
	
	/**
	 * Shows attributes of a selected object.
	 * @param e java.awt.event.ActionEvent
	 */
	private void attributesMenuEntry_actionPerformed(java.awt.event.ActionEvent e) {

		// Get TreePath to selected object
		TreePath path = getContextTree().getSelectionPath();

		// get namespace of selected object
		PlNamespace namespace = PlNamespace.getNamespaceByName(getNamespaceNameByTreePath(path));

		// get name of selected object
		Name name = getNameOfSelectedObjectInTree();

		// lookup object
		PlObject obj;

		// get PlFactory
		PlFactory factory = PlFactory.getInstance();

		// get initial Context
		PlContext ictx = factory.getInitialContext(namespace);

		// lookup object
		try {
			obj = (PlObject) ictx.lookup(getTransactionHandle(), name);
		} catch (PlException eLookup) {
			throw new PlRuntimeException("object does not exist anymore", eLookup);
		} catch (SQLException eSql) {
			throw new PlRuntimeException("unexpected SQL exception when doing lookup", eSql);
		}

		// set object, this shows the attributes
		getAttributesDialog().setObject(obj);

		// show the dialog
		getAttributesDialog().setVisible(true);

	}

	/**
	 * Shows the analysis dialog.
	 * @param data analysis data
	 */
	private void showAnalysisDialog(AnalysisData data) {
		// if there is no output show messagebox
		if (data.getData().isEmpty()) {
			JOptionPane.showMessageDialog(this, "Nothing found", "DB Analysis " + data.getTitle(), JOptionPane.INFORMATION_MESSAGE);
		} else { // set data
			// set table contents
			getAnalyisDialog().setTableContents(data.getData(), data.getColumNames());

			// set title
			getAnalyisDialog().setTitle("DB Analysis " + data.getTitle());

			// show analysis dialog
			getAnalyisDialog().setVisible(true);
		}
	}

	/**
	 * Shows the analysis dialog.
	 * @param data analysis data
	 */
	private void showTableDialog(AnalysisData data) {
		// if there is no output show messagebox
		if (data.getData().isEmpty()) {
			JOptionPane.showMessageDialog(this, "Nothing found", data.getTitle(), JOptionPane.INFORMATION_MESSAGE);
		} else { // set data
			// set table contents
			getAnalyisDialog().setTableContents(data.getData(), data.getColumNames());

			// set title
			getAnalyisDialog().setTitle(data.getTitle());

			// show analysis dialog
			getAnalyisDialog().setVisible(true);
		}
	}

	/**
	 * Find sourceless links and refresh the contents of the analysis dialog.
	 */
	private void doFindSourcelessLinks() {
		try {
			AnalysisData data = getDbUtilities().doFindSourcelessLinks();
			showAnalysisDialog(data);

		} catch (SQLException e) {
			JOptionPane.showConfirmDialog(this, "SQL Exception encountered: " + e.getMessage());
		}
	}

	/**
	 * Find targetless links and refresh the contents of the analysis dialog.
	 */
	private void doFindTargetlessLinks() {
		try {
			AnalysisData data = getDbUtilities().doFindTargetlessLinks();
			showAnalysisDialog(data);
		} catch (SQLException e) {
			JOptionPane.showConfirmDialog(this, "SQL Exception encountered: " + e.getMessage());
		}
	}

	/**
	 * Find invalid source hard links and refresh the contents of the analysis dialog.
	 */
	private void doFindInvalidSourceHardLinks() {
		try {
			AnalysisData data = getDbUtilities().doFindInvalidSourceHardLinks();
			showAnalysisDialog(data);
		} catch (SQLException e) {
			JOptionPane.showConfirmDialog(this, "SQL Exception encountered: " + e.getMessage());
		}
	}

	/**
	 * Find invalid source soft links and refresh the contents of the analysis dialog.
	 */
	private void doFindInvalidSourceSoftLinks() {
		try {
			AnalysisData data = getDbUtilities().doFindInvalidSourceSoftLinks();
			showAnalysisDialog(data);

		} catch (SQLException e) {
			JOptionPane.showConfirmDialog(this, "SQL Exception encountered: " + e.getMessage());
		}
	}

	/**
	 * Find invalid target hard links and refresh the contents of the analysis dialog.
	 */
	private void doFindInvalidTargetHardLinks() {
		try {
			AnalysisData data = getDbUtilities().doFindInvalidTargetHardLinks();
			showAnalysisDialog(data);
		} catch (SQLException e) {
			JOptionPane.showConfirmDialog(this, "SQL Exception encountered: " + e.getMessage());

		}
	}

	/**
	 * Find invalid target soft links and refresh the contents of the analysis dialog.
	 */
	private void doFindInvalidTargetSoftLinks() {
		try {
			AnalysisData data = getDbUtilities().doFindInvalidTargetSoftLinks();
			showAnalysisDialog(data);
		} catch (SQLException e) {
			JOptionPane.showConfirmDialog(this, "SQL Exception encountered: " + e.getMessage());
		}
	}

	/**
	 * Get Long String for a given Short String. 
	 */
	private void doGetLongStringToShortString() {
		String title = "Conversion from Short String to Long String";
		// Cancel returns null and ends the action; an empty entry still goes on to the conversion.
		String shortString = JOptionPane.showInputDialog(this, "Short String", title, JOptionPane.PLAIN_MESSAGE);
		if (shortString == null)
			return;
		String longString = PlFactory.getInstance().convertShortNameToName(shortString);

		if (longString == null)
			longString = "There is no long string to this short string.";

		JOptionPane.showMessageDialog(this, longString, title, JOptionPane.PLAIN_MESSAGE);
	}

	/**
	 * Get Url for a given Object Id. 
	 */
	private void doGetUrlToObjectId() {
		String title = "Conversion from Object Id to URL";
		String objIdString = JOptionPane.showInputDialog(this, "Object Id", title, JOptionPane.PLAIN_MESSAGE);
		if (objIdString == null)
			return;
		
		// The entered text is turned into the binary id here; lookup errors are only printed and
		// end in the "no object" message.
		byte[] binary = PlBinaryId.stringToByteArray(objIdString);
		 
		Connection conn = getConnection();

		PlObject plObj;
		String urlString = null;
		
		try
		{
			plObj = PlFactory.getInstance().getObjectById(conn, binary);
			// Any exception, including a null result, leaves urlString null and shows the fallback
			// message.
			urlString = plObj.getName().toString();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		if (urlString == null)
			urlString = "There is no object with this id.";

		JOptionPane.showMessageDialog(this, urlString, title, JOptionPane.PLAIN_MESSAGE);
	}
	
	/**
	 * Get Name of Attribute for a given Attribute Id. 
	 */
	private void doGetAttrNameFromId() {
		String title = "Conversion from Attribute ID to Attribute Name";
		String objIdString = JOptionPane.showInputDialog(this, "Attribute Id", title, JOptionPane.PLAIN_MESSAGE);
		if (objIdString == null)
			return;
		
		byte[] binary = PlBinaryId.stringToByteArray(objIdString);
		String attributeName = null;

		try
		{
			attributeName = PlFactory.getInstance().getAttribteNameFromId(binary);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		if (attributeName == null)
			attributeName = "There is no attribute with this id.";

		JOptionPane.showMessageDialog(this, attributeName, title, JOptionPane.PLAIN_MESSAGE);
	}	

	/**
	 * Find parent less objects and refresh the contents of the analysis dialog.
	 */
	private void doFindParentlessObjects() {
		try {
			AnalysisData data = getDbUtilities().doFindParentlessObjects();
			showAnalysisDialog(data);
		} catch (SQLException e) {

			JOptionPane.showConfirmDialog(this, "SQL Exception encountered: " + e.getMessage());

		}
	}

	/**
	 * Find attributeless values and refresh the contents of the analysis dialog.
	 */
	private void doFindAttributelessValues() {
		try {
			AnalysisData data = getDbUtilities().doFindAttributelessValues();
			showAnalysisDialog(data);
		} catch (SQLException e) {
			JOptionPane.showConfirmDialog(this, "SQL Exception encountered: " + e.getMessage());
		}
	}

	/**
	 * Find objectless attributes and refresh the contents of the analysis dialog.
	 */
	private void doFindObjectlessAttributes() {
		try {
			AnalysisData data = getDbUtilities().doFindObjectlessAttributes();
			showAnalysisDialog(data);
		} catch (SQLException e) {
			JOptionPane.showConfirmDialog(this, "SQL Exception encountered: " + e.getMessage());
		}
	}

	/**
	 * Find objectless relation attributes and refresh the contents of the analysis dialog.
	 */
	private void doFindObjectlessRelationAttributes() {
		try {
			AnalysisData data = getDbUtilities().doFindObjectlessRelationAttributes();
			showAnalysisDialog(data);
		} catch (SQLException e) {
			JOptionPane.showConfirmDialog(this, "SQL Exception encountered: " + e.getMessage());

		}
	}

	/**
	 * Find objectless unit attributes and refresh the contents of the analysis dialog.
	 */
	private void doFindObjectlessUnitAttributes() {
		try {
			AnalysisData data = getDbUtilities().doFindObjectlessUnitAttributes();
			showAnalysisDialog(data);
		} catch (SQLException e) {
			JOptionPane.showConfirmDialog(this, "SQL Exception encountered: " + e.getMessage());
		}
	}

	/**
	 * Perform the ID consistency check and refresh the contents of the analysis dialog.
	 */
	private void doIdConsistencyCheck() {
		try {
			AnalysisData data = getDbUtilities().doFindIdUrlInconsistencies(false);
			showAnalysisDialog(data);
		} catch (SQLException sqlEx) {
		    // This check reports to the tool's message output instead of a dialog; the false
		    // argument is passed on as given.
		    tool.messageOut("SQL Exception during ID consistency check: " + sqlEx.getMessage());
			sqlEx.printStackTrace();
		} 
	}

	/**
	 * Show the ID to URL mapping.
	 */
	private void doShowUrlIdMapping() {
		try {
			AnalysisData data = getDbUtilities().doGetUrlIdMapping();
			showAnalysisDialog(data);
		} catch (SQLException sqlEx) {
		    tool.messageOut("SQL Exception while getting URL to ID mapping: " + sqlEx.getMessage());
			sqlEx.printStackTrace();
		} 
	}

	/**
	 * Show the database statistics in the analysis dialog.
	 */
	private void doDbStatistics() {
		try {
			// Only runtime failures are caught here, because this call declares no SQLException.
			AnalysisData data = getDbUtilities().doDbStatistics();
			showAnalysisDialog(data);

		} catch (RuntimeException e) {

			JOptionPane.showConfirmDialog(this, "RuntimeException encountered: " + e.getMessage());
		}
	}

	/**
	 * Saves all modifications to the database.
	 */
	private void doSaveChanges() {
		// Committing and then beginning again replaces the handle, so every later lookup runs in
		// the new transaction. If the commit fails, no new transaction is begun and Commit stays
		// enabled.
		try {
			commitTransaction();
			beginTransaction();
			attributesDialog = null;
			disableSave();
		} catch (Exception e) {
			throw new PlRuntimeException("Unexpected SQLException when commiting transaction", e);
		}
	}
	/**
	 * This method disables the menuitem Commit.
	 */
	private void disableSave(){
		getSave().setEnabled(false);
		getSaveMenuEntry().setEnabled(false);
	}
	/**
	 * This method is used to exit the PlBrowser. If you have not committed your changes, this method will ask you for a commit.
	 */
	private void exitMenuEntry_actionPerformed(boolean windowClosing) {
		// The enabled state of the Save button is the only record of uncommitted changes; both
		// enableSave and disableSave keep the button and the menu entry in step.
		if (getSave().isEnabled() == true) {

			int decision;
			// On window closing only Yes and No are offered; from the menu, Cancel is also
			// offered, and closing the dialog gives CLOSED_OPTION. Both fall to the default case
			// and return without exiting.
			if (windowClosing == true) {
				decision =
					JOptionPane.showConfirmDialog(
						this,
						"Do you want to commit your changes?",
						"Confirm exit",
						JOptionPane.YES_NO_OPTION);
			} else {
				decision =
					JOptionPane.showConfirmDialog(
						this,
						"Do you want to commit your changes?",
						"Confirm exit",
						JOptionPane.YES_NO_CANCEL_OPTION);
			}
			switch (decision) {
				case JOptionPane.YES_OPTION :
					// commit changes and exit
					try {
						// Exit runs beforeCompletion and then commits on the connection, as
						// commitTransaction does.
						transactionHandle.beforeCompletion();
						getConnection().commit();
					} catch (SQLException e) {
						JOptionPane.showMessageDialog(this, "SQL Exception during commit: " + e.getMessage());
						// A failed commit ends the process with status 1, and the changes are not
						// written.
						System.exit(1);
					}
					System.exit(0);
					break;
				case JOptionPane.NO_OPTION :
					// rollback and exit
					try {
						getConnection().rollback();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					System.exit(0);
					break;
				default :
					// if cancel event is not consumed then PlBrowser will exit immediately
					return;
			}
		}

		// exit if no save is needed
		System.exit(0);

	}
	/**
	 * Processes window events.
	 * @param e WindowEvent.
	 */
	protected void processWindowEvent(WindowEvent e) {
		// Only WINDOW_CLOSING triggers the commit prompt. Every exit path calls System.exit, so
		// super is reached only after a Cancel return or an IllegalStateException.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			try {
				exitMenuEntry_actionPerformed(true);
			} catch (IllegalStateException e1) {
				return;
			}
		}
		super.processWindowEvent(e);
	}
	/**
	 * Creates the Tree Model for the JTree.
	 * @return TreeModel
	 */
	private TreeModel createTreeModel() {
		DefaultMutableTreeNode top = new DefaultMutableTreeNode("initial context");
		PlFactory factory = PlFactory.getInstance();

		// create top nodes <dataNode>, <userNode>, <schemaNode>, <ucdNode>
		try {
			// The four namespace roots share the current transaction handle; refresh builds new
			// nodes with the handle current at that time.
			PlObjectTreeNode dataNode =	new PlObjectTreeNode(factory.getInitialContext(PlNamespace.DATA), PlNamespace.DATA.getName(), getTransactionHandle());
			top.add(dataNode);

			PlObjectTreeNode userNode =	new PlObjectTreeNode(factory.getInitialContext(PlNamespace.USER), PlNamespace.USER.getName(), getTransactionHandle());
			top.add(userNode);

			PlObjectTreeNode schemaNode	= new PlObjectTreeNode(factory.getInitialContext(PlNamespace.SCHEMA), PlNamespace.SCHEMA.getName(), getTransactionHandle());
			top.add(schemaNode);

			PlObjectTreeNode ucdNode =	new PlObjectTreeNode(factory.getInitialContext(PlNamespace.UCD), PlNamespace.UCD.getName(), getTransactionHandle());
			top.add(ucdNode);
		
		} catch (Exception e) {
			throw new PlRuntimeException("unexpected SQLException reading root nodes", e);
		}

		// create TreeModel and set <AskAllowsChildren> to "false"
		DefaultTreeModel model = new DefaultTreeModel(top);
		// With false, leaf display depends on child count instead of the allows-children flag of
		// each node.
		model.setAsksAllowsChildren(false);

		return model;
	}
	/**
	 * Reads all direct children of a context and returns them as a list.
	 */
	private List<PlObject> getChildren(PlContext actCtx, TransactionHandle handle)
		throws SQLException, NamingException {
		List<PlObject> result = new ArrayList<PlObject>();
		NamingEnumeration<PlNameClassPair> names = actCtx.list(handle);
		while (names.hasMore()) {
			Object child = actCtx.lookup(handle, names.next().getAtomicName());
			if (child instanceof PlObject) {
				result.add((PlObject) child);
			}
		}
		return result;
	}
	/**
	 * Returns the namespace name of a selected tree node.
	 * @param path Treepath of selected object
	 * @return namespace name.
	 */
	private String getNamespaceNameByTreePath(TreePath path) {
		// Index 1 is the namespace node just below the hidden root, so path element 0 is always
		// "initial context".
		return path.getPathComponent(1).toString();
	}
	/**
	 * Returns namspace name of the selected node in the tree. If no node is selected an exception is thrown.
	 * @return Name of the namespace.
	 */
	private String getNamespaceOfSelectedObjectInTree() {
		int count = getContextTree().getSelectionCount();
		// Single tree selection mode normally limits this to 0 or 1; 0 means nothing is selected
		// and throws.
		if (count == 1) {
			TreePath path = getContextTree().getSelectionPath();
			return getNamespaceNameByTreePath(path);
		} else {
			throw new PlRuntimeException(	"Expected selection of 1 node in tree, but "+ count + " nodes are selected.");
		}
	}
	/**
	 * Returns the object name of a selected tree node.
	 * @param path Treepath of selected object.
	 * @return object name.
	 */
	private Name getObjectNameByTreePath(TreePath path) {
		// get atomic names
		Object[] atomicNames = path.getPath();

		// create composite name
		CompositeName fullName = new CompositeName();

		// if no object is selected return empty name
		int length = atomicNames.length;
		// A path of only the root gives an empty name; a path of root and namespace also gives an
		// empty name, because the loop starts at 2. Callers use an empty name to mean that nothing
		// under a namespace is selected.
		if (length <= 1) {
			return fullName;
		}

		// Elements from index 2 on are the atomic parts of the object name. For example,
		// root/data/a/b gives the name "a/b".
		for (int i = 2; i < atomicNames.length; i++) {
			try {
				fullName.add(atomicNames[i].toString());
			} catch (InvalidNameException e) {
				throw new PlRuntimeException("unexpected InvalidNameException", e);
			}
		}
		return fullName;
	}

	/**
	 * Returns name of object selected in tree.
	 * @return Name
	 */
	Name getNameOfSelectedObjectInTree() {
		int count = getContextTree().getSelectionCount();
		if (count == 1) {
			TreePath path = getContextTree().getSelectionPath();
			return getObjectNameByTreePath(path);
		} else {
			throw new PlRuntimeException("Expected selection of 1 node in tree, but " + count + " nodes are selected.");
		}
	}
	/**
	 * This method updates the currently selected node.
	 */
	private void updateCurrentNodeInTree() {
		TreePath path = getContextTree().getSelectionPath();
		PlObjectTreeNode node = (PlObjectTreeNode) path.getLastPathComponent();
		node.refresh();
		((DefaultTreeModel) getContextTree().getModel()).reload(node);
	}
	/**
	 * This method selects the current node in the tree and show the Popup context menu.
	 * @param event MouseEvent.
	 */
	private void doMousePressed(java.awt.event.MouseEvent event) {

		// detect if the right mouse button is pressed in a tree node
		int row = getContextTree().getRowForLocation(event.getX(), event.getY());
		// test if a row exists
		if (row >= 0) {
			// get treepath of current mouse location
			TreePath path =	getContextTree().getPathForLocation(event.getX(), event.getY());

			// test if the right mousebutton is pressed
			if ((event.getModifiers() & Event.META_MASK) != 0
				&& event.getClickCount() == 1) {
				// set clicked node as active node in tree
				getContextTree().setSelectionRow(row);
				// get menu Coordinates
				int xx = event.getX();
				int yy = event.getY();

				// test if root node is selected and disable menu items
				if (path.getPathCount() <= 2) {
					contextMenuDelete.setEnabled(false);
					contextMenuFrom.setEnabled(false);
					contextMenuTo.setEnabled(false);
				} else {
					contextMenuDelete.setEnabled(true);
					contextMenuFrom.setEnabled(true);
					contextMenuTo.setEnabled(true);
				}

				// Show menu
				getContextMenu().show(getContextTree(), xx, yy);
			}
		}
	}

	/**
	 * Returns object specific menu.
	 * @return JPopupMenu
	 */
	private JPopupMenu getContextMenu() {
		if (contextMenu == null) {
			contextMenu = new JPopupMenu();
			contextMenuNew.setText("Create new sub-context...");

			contextMenuNew.setAction(new AbstractAction("Create new sub-context...") {
				private static final long serialVersionUID = 1L;
				public void actionPerformed(java.awt.event.ActionEvent e) {			
					newSubContextMenuEntry_actionPerformed(e);
				}
			});

			contextMenu.add(contextMenuNew);
			JMenuItem contextMenuAttributes = new JMenuItem();
			contextMenuAttributes.setText("Attributes ...");
			contextMenuAttributes.setAction(
				new AbstractAction("Attributes ...") {
					private static final long serialVersionUID = 1L;
					public void actionPerformed(java.awt.event.ActionEvent e) {
						attributesMenuEntry_actionPerformed(e);
					}
				});
			contextMenu.add(contextMenuAttributes);

			contextMenuFrom.setText("Source links to this object");
			contextMenuFrom.setAction(
				new AbstractAction("Source links to this object") {
					private static final long serialVersionUID = 1L;

					public void actionPerformed(java.awt.event.ActionEvent e) {
						getRelationSourceLinks();
					}
				});
			contextMenu.add(contextMenuFrom);

			contextMenuTo.setText("Target links to this object");
			contextMenuTo.setAction(
				new AbstractAction("Target links to this object") {
					private static final long serialVersionUID = 1L;

					public void actionPerformed(java.awt.event.ActionEvent e) {
						getRelationTargetLinks();
					}
				});
			contextMenu.add(contextMenuTo);

			contextMenu.addSeparator();

			contextMenuDelete.setText("Delete");
			contextMenuDelete.setAction(
				new AbstractAction("Delete ...") {
					private static final long serialVersionUID = 1L;
					public void actionPerformed(java.awt.event.ActionEvent e) {
						deleteMenuEntry_actionPerformed(e);
					}
				});
			contextMenu.add(contextMenuDelete);
		}
		return contextMenu;
	}
	/**
	 * Returns main panel.
	 * @return JPanel
	 */
	private JPanel getMainPanel() {
		if (mainPanel == null) {
			java.awt.GridBagConstraints constraints7 =
				new java.awt.GridBagConstraints();
			constraints7.fill = java.awt.GridBagConstraints.BOTH;
			constraints7.anchor = java.awt.GridBagConstraints.WEST;
			constraints7.gridwidth = 2;
			constraints7.weightx = 1.0D;
			java.awt.GridBagConstraints constraints6 =
				new java.awt.GridBagConstraints();
			constraints6.gridx = 0;
			constraints6.gridwidth = 2;
			constraints6.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraints6.weighty = 0.0D;
			constraints6.anchor = java.awt.GridBagConstraints.NORTH;
			constraints6.gridy = 3;
			java.awt.GridBagConstraints constraints5 =
				new java.awt.GridBagConstraints();
			constraints5.fill = java.awt.GridBagConstraints.BOTH;
			constraints5.weighty = 1.0D;
			constraints5.gridx = 0;
			constraints5.gridy = 2;
			constraints5.gridwidth = 2;
			constraints5.anchor = java.awt.GridBagConstraints.CENTER;
			constraints5.weightx = 1.0D;
			java.awt.GridBagConstraints constraints4 =
				new java.awt.GridBagConstraints();
			constraints4.anchor = java.awt.GridBagConstraints.WEST;
			constraints4.gridy = 1;
			mainPanel = new JPanel();
			mainPanel.setLayout(new java.awt.GridBagLayout());
			java.awt.GridBagConstraints constraints1 =
				new java.awt.GridBagConstraints();
			constraints1.fill = java.awt.GridBagConstraints.BOTH;
			constraints1.weighty = 1.0D;
			constraints1.gridx = 0;
			constraints1.gridwidth = 2;
			constraints1.weightx = 1.0D;
			java.awt.GridBagConstraints constraints =
				new java.awt.GridBagConstraints();
			constraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraints.anchor = java.awt.GridBagConstraints.WEST;
			constraints.gridy = 1;
			constraints.weightx = 1.0D;

			JLabel contextNameLabel = new JLabel();
			contextNameLabel.setText("Context Name");

			mainPanel.add(getToolBar(), constraints7);
			mainPanel.add(contextNameLabel, constraints4);
			mainPanel.add(this.getContextName(), constraints);
			mainPanel.add(getTreeView(), constraints5);
			mainPanel.add(getMetaDataFields(), constraints6);
		}
		return mainPanel;
	}
	/**
	 * Returns the menu bar.
	 * @return JMenuBar
	 */
	private JMenuBar getPlBrowserMenuBar() {
		if (menuBar == null) {
			JMenu menuDataBase = new JMenu("Database");
			JMenu menuView = new JMenu("Show");
			JMenu menuUtils = new JMenu("Utilities");
			JMenuItem exitMenuEntry = new JMenuItem();
			JMenuItem parentlessMenuEntry = new JMenuItem();
			JMenuItem attributelessMenuEntry = new JMenuItem();
			JMenuItem objectlessAttributesMenuEntry = new JMenuItem();
			JMenuItem objectlessUnitAttributesMenuEntry = new JMenuItem();
			JMenuItem objectlessRelationMenuEntry = new JMenuItem();
			JMenuItem sourcelessLinksMenuEntry = new JMenuItem();
			JMenuItem targetlessLinksMenuEntry = new JMenuItem();
			JMenuItem invalidSourceHardLinksMenuEntry = new JMenuItem();
			JMenuItem invalidTargetHardLinksMenuEntry = new JMenuItem();
			JMenuItem invalidSourceSoftLinksMenuEntry = new JMenuItem();
			JMenuItem invalidTargetSoftLinksMenuEntry = new JMenuItem();
			JMenuItem shortStringToLongStringMenuEntry = new JMenuItem();
			JMenuItem convertObjectIdToUrlMenuEntry = new JMenuItem();
			JMenuItem convertAttrNameNumToAttrName = new JMenuItem();
			JMenuItem urlIdMappingMenuEntry = new JMenuItem();
			JMenuItem idConsistencyCheckMenuEntry = new JMenuItem();

			// main menu bar
			menuBar = new JMenuBar();

			/**
			 * main menu
			 */
			menuBar.add(menuDataBase);

			/**
			 * sub menu database
			 */

			JMenuItem refresh = new JMenuItem("Refresh");
			refresh.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					refresh();
				}
			});
			menuDataBase.add(refresh);

			// The Commit entry is built with the field, so this is the only place its listener is
			// attached; getSaveMenuEntry is reached later only to toggle its enabled state.
			saveMenuEntry.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doSaveChanges();
				}
			});
			menuDataBase.add(saveMenuEntry);

			menuDataBase.addSeparator();

			exitMenuEntry.setText("Exit");
			exitMenuEntry.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					exitMenuEntry_actionPerformed(false);
				}
			});
			menuDataBase.add(exitMenuEntry);

			parentlessMenuEntry.setText("Parent-less objects");
			parentlessMenuEntry.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doFindParentlessObjects();
				}
			});

			attributelessMenuEntry.setText("Attribute-less values");
			attributelessMenuEntry.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doFindAttributelessValues();
				}
			});
			
			objectlessAttributesMenuEntry.setText("Object-less Attributes");
			objectlessAttributesMenuEntry.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doFindObjectlessAttributes();
				}
			});

			objectlessUnitAttributesMenuEntry.setText("Object-less Unit Attributes");
			objectlessUnitAttributesMenuEntry.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doFindObjectlessUnitAttributes();
				}
			});

			objectlessRelationMenuEntry.setText("Object-less Relation Attributes");
			objectlessRelationMenuEntry.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doFindObjectlessRelationAttributes();
				}
			});

			sourcelessLinksMenuEntry.setText("Source-less Links");
			sourcelessLinksMenuEntry.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doFindSourcelessLinks();
				}
			});

			targetlessLinksMenuEntry.setText("Target-less Links");
			targetlessLinksMenuEntry.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doFindTargetlessLinks();
				}
			});

			invalidSourceHardLinksMenuEntry.setText("Dangling Source Hard Links");
			invalidSourceHardLinksMenuEntry.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doFindInvalidSourceHardLinks();
				}
			});

			invalidSourceSoftLinksMenuEntry.setText("Dangling Source Soft Links");
			invalidSourceSoftLinksMenuEntry.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doFindInvalidSourceSoftLinks();
				}
			});

			invalidTargetHardLinksMenuEntry.setText("Dangling Target Hard Links");
			invalidTargetHardLinksMenuEntry.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doFindInvalidTargetHardLinks();
				}
			});

			invalidTargetSoftLinksMenuEntry.setText("Dangling Target Soft Links");
			invalidTargetSoftLinksMenuEntry.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doFindInvalidTargetSoftLinks();
				}
			});

			shortStringToLongStringMenuEntry.setText("Convert Short String to Long String");
			shortStringToLongStringMenuEntry.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doGetLongStringToShortString();
				}
			});

			urlIdMappingMenuEntry.setText("URL-ID mapping");
			urlIdMappingMenuEntry.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doShowUrlIdMapping();
				}
			});
			
			convertObjectIdToUrlMenuEntry.setText("Convert Object Id to URL");
			convertObjectIdToUrlMenuEntry.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doGetUrlToObjectId();
				}
			});

			convertAttrNameNumToAttrName.setText("Convert Attribute ID to Attribute Name");
			convertAttrNameNumToAttrName.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doGetAttrNameFromId();
				}
			});

			/**
			 * sub menu show
			 */

			menuView.setText("Show");
			menuView.add(parentlessMenuEntry);
			menuView.add(objectlessAttributesMenuEntry);
			menuView.add(objectlessUnitAttributesMenuEntry);
			menuView.add(objectlessRelationMenuEntry);
	
			menuView.add(attributelessMenuEntry);
			menuView.addSeparator();
			
			menuView.add(sourcelessLinksMenuEntry);
			menuView.add(targetlessLinksMenuEntry);
			menuView.addSeparator();
			
			menuView.add(invalidSourceHardLinksMenuEntry);
			menuView.add(invalidSourceSoftLinksMenuEntry);
			menuView.addSeparator();
			
			menuView.add(invalidTargetHardLinksMenuEntry);
			menuView.add(invalidTargetSoftLinksMenuEntry);
			menuView.addSeparator();
			
			menuView.add(urlIdMappingMenuEntry);
			
			JMenuItem statisticsMenuItem = new JMenuItem();
			statisticsMenuItem.setText("Statistics");
			statisticsMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doDbStatistics();
				}
			});
			menuView.add(statisticsMenuItem);
			menuBar.add(menuView);

			/**
			 * sub menu utilities
			 */

			menuUtils.add(shortStringToLongStringMenuEntry);
			menuUtils.add(convertObjectIdToUrlMenuEntry);
			menuUtils.add(convertAttrNameNumToAttrName);

			menuBar.add(menuUtils);

			/**
			 * identifier consistency check entry (not added to any menu)
			 */

			idConsistencyCheckMenuEntry.setText("Check database Identifier consistency");
			// Built and wired but not placed in any menu, so it can't be reached from the menu
			// bar.
			idConsistencyCheckMenuEntry.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doIdConsistencyCheck();
				}
			});
		}
		return menuBar;
	}

	/**
	 * Returns the Metadata fields part of the mainframe.
	 * @return ContextMetaData
	 */
	private ContextMetaData getMetaDataFields() {
		if (metaDataFields == null) {
			metaDataFields = new ContextMetaData();
		}
		return metaDataFields;
	}
	/**
	 * This method initializes toolBar
	 * 
	 * @return javax.swing.JToolBar
	 */
	private JToolBar getToolBar() {
		if (toolBar == null) {
			toolBar = new JToolBar();
			toolBar.setFloatable(false);
			toolBar.add(getSave());

			JButton refresh = new JButton();
			refresh.setIcon(PlBrowser.refreshIcon);
			refresh.setToolTipText("Refresh");
			refresh.setMargin(new Insets(0, 0, 0, 0));
			refresh.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					refresh();
				}
			});

			toolBar.add(refresh);
		}
		return toolBar;
	}
	/**
	 * This method initializes save	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getSave() {
		if (save == null) {
			save = new JButton();
			save.setIcon(PlBrowser.saveIcon);
			save.setEnabled(false);
			save.setMargin(new Insets(0, 0, 0, 0));
			save.setToolTipText("Commit changes");

			save.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doSaveChanges();
				}
			});
		}
		return save;
	}

	/**
	 * This method initializes AnalyisDialog.
	 * This is the dialog for database analysis.
	 * @return Analyis Dialog
	 */
	private com.torberel.portal.pcd.admintools.plbrowser.dialogs.AnalysisDialog getAnalyisDialog() {
		if (analysisDialog == null) {
			analysisDialog = new com.torberel.portal.pcd.admintools.plbrowser.dialogs.AnalysisDialog(this, "", true);
		}
		return analysisDialog;
	}

	/**
	 * This method initializes AttributesDialog.
	 * This is the dialog to show the attributes of an object in the tree.
	 * @return AttributesDialog
	 */
	private com.torberel.portal.pcd.admintools.plbrowser.dialogs.AttributesDialog getAttributesDialog() {
		if (attributesDialog == null) {
			attributesDialog = new com.torberel.portal.pcd.admintools.plbrowser.dialogs.AttributesDialog(getTransactionHandle(), this, true);
			// The dialog is created with the transaction handle current at that moment; a commit
			// drops it so that it is created again with the new handle.
			attributesDialog.addPropertyChangeListener(this);
		}
		return attributesDialog;
	}

	/**
	 * This method initializes CreateSubcontextDialog.
	  * @return CreateSubcontextDialog
	 */
	private com.torberel.portal.pcd.admintools.plbrowser.dialogs.CreateSubcontextDialog getCreateSubcontextDialog() {
		if (createSubcontextDialog == null) {
			createSubcontextDialog = new com.torberel.portal.pcd.admintools.plbrowser.dialogs.CreateSubcontextDialog(this);
			// Only NODE_CHILD_ADDED events from this dialog reach propertyChange, while the
			// attributes dialog is registered for all of its property names.
			createSubcontextDialog.addPropertyChangeListener(NODE_CHILD_ADDED, this);
		}
		return createSubcontextDialog;
	}

	/**
	 * Returns class DbUtilities.
	 * @return DbUtilities
	 */
	private DbUtilities getDbUtilities() {
		if (dbUtitlities == null) {
			// Created once with the handle current at first use; a later commit replaces
			// transactionHandle but this instance keeps the earlier one.
			dbUtitlities = DbUtilities.createInstance(getTransactionHandle());
		}
		return dbUtitlities;
	}

	/**
	 * Returns tree component.
	 * @return contextTree
	 */
	private JTree getContextTree() {
		if (contextTree == null) {
			/** 
			 * Creates a placeholder TreeModel with the top node "initial context".
			 * The root node is hidden.
			 */
			DefaultMutableTreeNode top = new DefaultMutableTreeNode("initial context");
			// A placeholder model until refresh puts in the real one; the hidden root makes the
			// namespaces appear as top-level nodes.
			contextTree = new JTree(new DefaultTreeModel(top));
			contextTree.setName("contextTree");
			// Make the root node invisible 
			contextTree.setRootVisible(false);
			contextTree.setCellRenderer(new com.torberel.portal.pcd.admintools.plbrowser.tree.PlTreeCellRenderer());
			contextTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

			// adds a selection listener to the tree
			contextTree.addTreeSelectionListener(new TreeSelectionListener() {
				public void valueChanged(javax.swing.event.TreeSelectionEvent e) {

					// get current PlContext
					TreePath path = e.getPath();
					// A path count of 1 is the hidden root, which is reached only by a deselect
					// event; it clears the metadata and the name field.
					int pathLength = path.getPathCount();

					// check if a valid object in a namespace is selected
					if (pathLength > 1) {

						// Name of PlNamespace
						PlNamespace namespace = PlNamespace.getNamespaceByName(getNamespaceNameByTreePath(path));

						// name of object
						Name name = getObjectNameByTreePath(path);
						
						// instanciate current Object
						PlContext buffered = getObject(namespace, name);
						
						currentContext = buffered;

						// display Metadata of current context
						getMetaDataFields().setObject(currentContext);

						// display name of current context
						getContextName().setText(currentContext.getName().toString());

					} else {
						getMetaDataFields().setObject(null);
						getContextName().setText("");
					}
				}
			});

			MouseListener ml = new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					doMousePressed(e);
				}
			};
			contextTree.addMouseListener(ml);

		}
		return contextTree;
	}

	/**
	 * Returns scrolling container of tree.
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getTreeView() {
		if (treeView == null) {
			treeView = new JScrollPane();
			treeView.setViewportView(getContextTree());
		}
		return treeView;
	}

	/**
	 * Handles change events from the subcontext and attributes dialogs. A new child only marks the
	 * work as uncommitted and rebuilds the tree, and changed attributes only mark it as
	 * uncommitted; nothing is written to the database here.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		String propName = evt.getPropertyName();
		if (propName.equals(NODE_CHILD_ADDED)) {
			JOptionPane.showMessageDialog(this, "Tree must be refreshed after creation of an object");
			enableSave();
			// The tree is rebuilt from the open transaction, so the new, still uncommitted
			// subcontext becomes visible before it is committed.
			refresh();
		}
		if (propName.equals(ATTRIBUTES_CHANGED)) {
			enableSave();
		}
	}
	/**
	 * This method enables the menuitem "Commit".
	 */
	private void enableSave(){
		getSave().setEnabled(true);
		getSaveMenuEntry().setEnabled(true);
	}
}
