/*
 * Shows the context hierarchy behind an initial PCD context as a Swing tree, with panels that
 * describe whichever node is selected. The constructor creates a transaction handle and builds the
 * layout, shows the tool's init dialog, then calls refresh(). refresh() obtains the initial
 * context and installs a tree model rooted at it. Each selection turns the tree path into a
 * composite name and looks it up relative to the initial context; the result fills the panels and
 * becomes the target of the right-click "Attributes" dialog. initialPcdContext and
 * selectedPcdContext are the shared state that links these steps, so a lookup needs a successful
 * refresh() first.
 */
package com.torberel.portal.pcd.admintools.standalone.plbrowser;

import com.torberel.portal.pcd.admintools.AbstractAdminTool;
import com.torberel.portal.pcd.admintools.plbrowser.dialogs.GlAttributesDialog;
import com.torberel.portal.pcd.admintools.plbrowser.tree.PcdContextTreeNode;
import com.torberel.portal.pcd.admintools.plbrowser.tree.PcdTreeCellRenderer;
import com.torberel.portal.pcd.gl.IDlModificationState;
import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.standalone.Init;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlRuntimeException;
import com.torberel.portal.pcd.pl.pooling.PlPoolFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Builds its widgets lazily: each getter creates its component on first call and returns the same
 * instance afterwards, so every caller sees one shared widget.
 */
public class PcdBaseFrame extends JFrame {

	private static final long serialVersionUID = 1L;

    /**
     * Indexed by the integer DeltaLinkState attribute once negatives are clamped to 0. For
     * example, -1 becomes 0 and shows "No Deltalink", while 3 shows "Added".
     */
    private static final String DLSTATES[] = { "No Deltalink", "Virtual copy", "Modified",
                                               "Added", "Deleted", "Added and modified"};

    /**
     * Supplies the init dialog shown in initialize() and the messageOut() channel used by
     * refresh().
     */
    private AbstractAdminTool tool;
    /**
     * Created once per frame and passed to the root tree node in createTreeModel(), so it has to
     * exist before initialize() runs.
     */
    private TransactionHandle transactionHandle;
	private JTree contextTree = null;
    private JScrollPane treeView = null;
	private JPanel mainPanel = null;
    /**
     * Set by refresh(); every selected name is looked up relative to it, so it stays null until
     * refresh() gets past the point where it is assigned.
     */
    private IPcdContext initialPcdContext;
    /**
     * The last context looked up by setSelection(); showAttributes() hands it to the dialog, and
     * refresh() hides the panels while it is still null.
     */
    private IPcdContext selectedPcdContext;
	private JPanel unitAttributesPanel = null;
	private JLabel lastChangedAtLabel = null;
	private JTextField lastChangedAt = null;
	private JLabel lastChangedByLabel = null;
	private JTextField lastChangedBy = null;
	private JLabel createdAtLabel = null;
	private JLabel createdByLabel = null;
	private JTextField createdBy = null;
	private JTextField createdAt = null;
	private JLabel originalLocaleLabel = null;
	private JTextField originalLocale = null;
	private JPanel attributePanel = null;
	private JLabel objectClassLabel = null;
	private JTextField objectClass = null;
	private JLabel urlLabel = null;
	private JTextField objectUrl = null;
    private JPopupMenu contextMenu = null;
    /**
     * Created on the first "Attributes" request and reused for every later one.
     */
    private GlAttributesDialog attributeDialog = null;
	private JLabel dlStateLabel = null;
	private JTextField deltaLinkState = null;
	private JLabel dlSourceLabel = null;
	private JTextField dlSource = null;
	private JLabel domainLabel = null;
	private JTextField domain = null;
	private JLabel collectionLabel = null;
	private JTextField collection = null;

    /**
     * The transaction handle is assigned before initialize(), because initialize() reaches
     * createTreeModel() through refresh(), and that method reads the handle.
     */
    public PcdBaseFrame(AbstractAdminTool tool) {
        super();
        this.tool = tool;
        
        this.transactionHandle = new TransactionHandle();
        // Records a fixed user name on the handle that every tree node created from the root
        // receives.
        transactionHandle.setUser("PlBrowser");

        getContentPane().setLayout(new GridBagLayout());
        initialize();
    }

    /**
     * Initializes this application frame
     */
    private void initialize() {
        // Replaces the content pane with the lazily built main panel, so the whole layout is the
        // one built in getMainPanel().
        setResizable(true);
        setContentPane(getMainPanel());
        setSize(new java.awt.Dimension(900,600));
        setTitle("PCD Generic Layer Browser");
        
        // The tool's init dialog is shown before refresh(), which is the step that reads the
        // initial context and builds the tree model.
        tool.getInitDialog().setVisible(true);

        // Without a connection the tree stays hidden and the frame shows no context data.
        refresh();
	}

    /**
     * This method initializes mainPanel	
     * 	
     * @return javax.swing.JPanel	
     */    
	private JPanel getMainPanel() {
		// Lays out one column in three rows. The tree sits in row 0 and takes all extra space
		// (weights 1.0). The context attribute panel sits in row 1 and the unit attribute panel in
		// row 2; both stretch only horizontally.
		if (mainPanel == null) {
            GridBagConstraints attributePanelConstraints = new GridBagConstraints();
            attributePanelConstraints.gridx = 0;
            attributePanelConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
            attributePanelConstraints.anchor = java.awt.GridBagConstraints.NORTH;
            attributePanelConstraints.weightx = 0.0;
            attributePanelConstraints.gridy = 1;
            createdByLabel = new JLabel();
            createdByLabel.setText("Created By");
            GridBagConstraints unitAttributesPanelConstraints = new GridBagConstraints();
            unitAttributesPanelConstraints.gridx = 0;
            unitAttributesPanelConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
            unitAttributesPanelConstraints.anchor = java.awt.GridBagConstraints.NORTH;
            unitAttributesPanelConstraints.gridy = 2;
            GridBagConstraints treeViewConstraints = new GridBagConstraints();
            treeViewConstraints.fill = java.awt.GridBagConstraints.BOTH;
            treeViewConstraints.gridx = 0;
            treeViewConstraints.weighty = 1.0;
            treeViewConstraints.gridy = 0;
            treeViewConstraints.weightx = 1.0;
            treeViewConstraints.anchor = java.awt.GridBagConstraints.NORTH;
            mainPanel = new JPanel();
            mainPanel.setLayout(new GridBagLayout());
            // The add order matters only through the constraints, since each child has an explicit
            // gridy.
            mainPanel.add(getTreeView(),treeViewConstraints);
            mainPanel.add(getUnitAttributesPanel(), unitAttributesPanelConstraints);
            mainPanel.add(getAttributePanel(), attributePanelConstraints);

		}
		return mainPanel;
	}

    /**
     * This method initializes treeView	
     * 	
     * @return javax.swing.JScrollPane	
     */    
    private JScrollPane getTreeView() {
        // Wraps the tree so a deep or wide hierarchy scrolls instead of growing the frame.
        if (treeView == null) {
            treeView = new JScrollPane();
            treeView.setViewportView(getContextTree());
        }
        return treeView;
    }

    /**
     * This method initializes contextTree	
     * 	
     * @return javax.swing.JTree	
     */    
    private JTree getContextTree() {
        // Starts with a one-node placeholder model that refresh() replaces once a connection is
        // made.
        if (contextTree == null) {
            DefaultMutableTreeNode top = new DefaultMutableTreeNode("initial context");
            contextTree = new JTree(new DefaultTreeModel(top));
            contextTree.setName("contextTree");
            // The hidden root stands for the initial context, so its children appear as top-level
            // entries; getObjectNameByTreePath() drops that root to match.
            contextTree.setRootVisible(false);

            PcdTreeCellRenderer renderer = new PcdTreeCellRenderer();
            contextTree.setCellRenderer(renderer);
            // Single selection means each selection event maps to exactly one context for
            // setSelection().
            contextTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            contextTree.addTreeSelectionListener(new TreeSelectionListener() {
                    public void valueChanged(TreeSelectionEvent e) {
                        TreePath path = e.getPath();
                        // A NamingException from the lookup is only printed, and both panels stay
                        // hidden because setSelection() hides them before looking anything up.
                        Name name = getObjectNameByTreePath(path);
                        try {
                            setSelection(name);
                        } catch (NamingException e1) {
                            e1.printStackTrace();
                        }
                    }
                });
            // Routes presses to doMousePressed(), which decides whether the context menu opens.
            MouseListener mouseListener = new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    doMousePressed(e);
                }
            };
            contextTree.addMouseListener(mouseListener);
        }
        return contextTree;
    }

    /**
     * Hides both panels first, so any exception part way through leaves them hidden instead of
     * showing stale values. It looks up the name relative to the initial context, fills the unit
     * panel only for a unit root, and then fills the context panel.
     */
    void setSelection(Name name) throws NamingException {
        getUnitAttributesPanel().setVisible(false);
        getAttributePanel().setVisible(false);
        selectedPcdContext = (IPcdContext)initialPcdContext.lookup(name);
		// The empty name refers to the selected context itself, here and in the later
		// getAttributes, getUnit and getDlModificationState calls.
		if (selectedPcdContext.isRootOfUnit("")) {
			IPcdAttributes atts = selectedPcdContext.getUnit("").getUnitAttributes();
			// A default SimpleDateFormat uses the default locale's pattern;
			// DateFormat.format(Object) accepts a Date or a Number and throws
			// IllegalArgumentException for anything else.
			SimpleDateFormat dateformat = new SimpleDateFormat();

			// Created-at and created-by are read with no fallback, so an exception here leaves
			// setSelection() with both panels still hidden.
			getCreatedAt().setText(dateformat.format(atts.get("com.sap.portal.pcd.unit.CreatedAt").get()));
			getCreatedBy().setText((String)atts.get("com.sap.portal.pcd.unit.CreatedBy").get());
			// Each optional attribute has its own try block, so a RuntimeException while reading
			// or formatting one shows "<null>" for that field and the later fields are still
			// filled.
			try {
				getLastChangedAt().setText(dateformat.format(atts.get("com.sap.portal.pcd.unit.LastChangedAt").get()));
            } catch (RuntimeException e) {
                    getLastChangedAt().setText("<null>");
            }
			try {
                getLastChangedBy().setText((String)atts.get("com.sap.portal.pcd.unit.LastChangedBy").get());
            } catch (RuntimeException e) {
                    getLastChangedBy().setText("<null>");
            }
            try {
                getOriginalLocale().setText(atts.get("com.sap.portal.pcd.unit.OriginalLocale").get().toString());
            } catch (RuntimeException e) {
            	 getOriginalLocale().setText("<null>");
            }
            try {
                getDomain().setText(atts.get("com.sap.portal.pcd.unit.Domain").get().toString());
            } catch (RuntimeException e) {
                getDomain().setText("<null>");
            }
            try {
                getCollection().setText(atts.get("com.sap.portal.pcd.unit.Collection").get().toString());
            } catch (RuntimeException e) {
            	 getCollection().setText("<null>");
            }
			// Shown only after every unit field has been set.
			getUnitAttributesPanel().setVisible(true);
		} else { // this is not the root of a unit
			// The panel is already hidden from the start of this method; the call keeps it hidden
			// for contexts that are not unit roots.
			getUnitAttributesPanel().setVisible(false); 
		}
		
        // Reads the context's own attributes through the empty name, for units and non-units
        // alike.
        IPcdAttributes atts = (IPcdAttributes)selectedPcdContext.getAttributes("");
        getObjectClass().setText((String)atts.get("com.sap.portal.pcd.gl.ObjectClass").get());
        getObjectUrl().setText(selectedPcdContext.getAccessUrl());
        // The attribute value is cast to Integer, so a value of any other type raises
        // ClassCastException before the panel is shown.
        int dlState = ((Integer)atts.get("com.sap.portal.pcd.gl.DeltaLinkState").get()).intValue();
        getDeltaLinkState().setText(DLSTATES[Math.max(0, dlState)]);
		// A null modification state is shown as "<No Deltalink>"; otherwise the field shows the
		// delta link's source URL.
		IDlModificationState state = selectedPcdContext.getDlModificationState("");
        if (state == null) {
            getDlSource().setText("<No Deltalink>");
        }
        else {
            getDlSource().setText(state.getSourceUrl());
        }
		// The context panel becomes visible only after all four of its fields are filled.
		getAttributePanel().setVisible(true);
    }

    /**
     * Creates the dialog on first use, owned by this frame with an 800x400 size, then loads the
     * current selection into it. If setObject() throws NamingException, the trace is printed and
     * the dialog is not made visible.
     */
    void showAttributes() {
        // display dialog
        if (attributeDialog == null) {
            attributeDialog = new GlAttributesDialog(this);
            attributeDialog.setSize(new java.awt.Dimension(800,400));
        }
        try {
            attributeDialog.setObject(selectedPcdContext);
            attributeDialog.setVisible(true);
        } catch (NamingException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds a JNDI composite name from the node objects on the path, using each node's toString()
     * as one component. For example, a path [root, "a", "b"] yields "a/b". A path holding only the
     * root, or an empty path, yields an empty name, and looking that up returns the initial
     * context itself.
     */
    Name getObjectNameByTreePath(TreePath path) {
        // get all objects from complete path (path starts with the initial context)
        Object atomicNames[] = path.getPath();
        // compose object name
        CompositeName fullName = new CompositeName();
        int length = atomicNames.length;
        if (length < 1) {
            return fullName;
        }
        // loop over all elements, starting with index 1
        // this eliminates initialContext from path
        for (int i = 1; i < atomicNames.length; i++) {
            try {
                fullName.add(atomicNames[i].toString());
            } catch (InvalidNameException e1) {
                // CompositeName.add() declares InvalidNameException; it is rethrown unchecked so
                // the method needs no throws clause.
                throw new PlRuntimeException("unexpected InvalidNameException", e1);
            }
        }
        return fullName;
    }
    
    /**
     * Opens the menu only for a single right-button press over a row; getRowForLocation() returns
     * -1 for empty space below the rows. Selecting the row first fires the selection listener, so
     * setSelection() updates selectedPcdContext before the menu's action can use it.
     */
    void doMousePressed(MouseEvent event) {
        int row = getContextTree().getRowForLocation(event.getX(), event.getY());
        if ((row >= 0) &&  
            ((event.getModifiers() & InputEvent.BUTTON3_MASK) != 0) && 
            (event.getClickCount() == 1)) {
            getContextTree().setSelectionRow(row);
            getContextMenu().show(getContextTree(), event.getX(), event.getY());
        }  
	}

    /**
     * refreshes view 
     * server availability is detected here
     */
    private void refresh() {
        // connected is true only when the pool factory returns an instance and the initial context
        // is obtained without an SQLException or NamingException.
        boolean connected; 
        try {
            connected = PlPoolFactory.getInstance() != null;
            initialPcdContext = Init.getInstance().getInitialPcdContext(null);
            // Puts the JNDI object-factory property into the context's environment before any
            // lookup goes through it.
            initialPcdContext.addToEnvironment("java.naming.factory.object",
                                               "__IPcdContext__");
        } catch (SQLException e) {
            connected = false;
        } catch (NamingException e) {
            connected = false;
        }
        // The tree is hidden first; when not connected it stays hidden and keeps whatever model it
        // had.
        getContextTree().setVisible(false);
        if (connected) {
            tool.messageOut("Creating tree model");
            // Exceptions from building the root node come out of createTreeModel() as
            // PlRuntimeException and are not caught here, so they propagate to the constructor.
            DefaultTreeModel model = (DefaultTreeModel) this.createTreeModel();
            getContextTree().setModel(model);
            // connected is always true at this point, so this shows the tree.
            getContextTree().setVisible(connected);
            // Panels are hidden only while nothing has been selected; an existing selection keeps
            // its displayed values.
            if (selectedPcdContext == null) {
                getUnitAttributesPanel().setVisible(false);
                getAttributePanel().setVisible(false);
            }
        }
    }

    /**
     * Create tree model rooted at the initial PCD context
     */
    private TreeModel createTreeModel() { 
        // Wraps the initial context as the tree root with an empty PcdName and the frame's shared
        // transaction handle.
        DefaultMutableTreeNode top;
        try {
            top = new PcdContextTreeNode(initialPcdContext, // tree does not use root node itself
                                          new PcdName(), // this is the root of all names
                                          transactionHandle);
        } catch (Exception e) {
            // Any exception from building the root, checked or not, is wrapped in
            // PlRuntimeException.
            throw new PlRuntimeException("unexpected SQLException reading root nodes", e);
        }

        DefaultTreeModel model = new DefaultTreeModel(top);
        // With this false, DefaultTreeModel decides leaf status from each node's isLeaf() instead
        // of getAllowsChildren().
        model.setAsksAllowsChildren(false);
        return model;
    }

	/**
	 * This method initializes unitAttributesPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getUnitAttributesPanel() {
		// Two columns: labels in column 0 anchored WEST, fields in column 1 taking all extra width
		// (weightx 1.0). Rows are created-by 0, created-at 1, last-changed-at 3, last-changed-by
		// 4, locale 5, domain 6 and collection 7.
		if (unitAttributesPanel == null) {
			GridBagConstraints collectionConstraints = new GridBagConstraints();
			collectionConstraints.fill = java.awt.GridBagConstraints.BOTH;
			collectionConstraints.gridy = 7;
			collectionConstraints.weightx = 1.0D;
			collectionConstraints.anchor = java.awt.GridBagConstraints.WEST;
			collectionConstraints.gridx = 1;
			GridBagConstraints collectionLabelConstraints = new GridBagConstraints();
			collectionLabelConstraints.gridx = 0;
			collectionLabelConstraints.anchor = java.awt.GridBagConstraints.WEST;
			collectionLabelConstraints.gridy = 7;
			collectionLabel = new JLabel();
			collectionLabel.setText("Collection");
			GridBagConstraints domainConstraints = new GridBagConstraints();
			domainConstraints.fill = java.awt.GridBagConstraints.BOTH;
			domainConstraints.gridy = 6;
			domainConstraints.weightx = 1.0D;
			domainConstraints.anchor = java.awt.GridBagConstraints.WEST;
			domainConstraints.gridx = 1;
			GridBagConstraints domainLabelConstraints = new GridBagConstraints();
			domainLabelConstraints.gridx = 0;
			domainLabelConstraints.anchor = java.awt.GridBagConstraints.WEST;
			domainLabelConstraints.gridy = 6;
			domainLabel = new JLabel();
			domainLabel.setText("Domain");
			GridBagConstraints originalLocaleConstraints = new GridBagConstraints();
			originalLocaleConstraints.fill = java.awt.GridBagConstraints.BOTH;
			originalLocaleConstraints.gridy = 5;
			originalLocaleConstraints.weightx = 1.0D;
			originalLocaleConstraints.anchor = java.awt.GridBagConstraints.WEST;
			originalLocaleConstraints.gridx = 1;
			GridBagConstraints originalLocaleLabelConstraints = new GridBagConstraints();
			originalLocaleLabelConstraints.gridx = 0;
			originalLocaleLabelConstraints.anchor = java.awt.GridBagConstraints.WEST;
			originalLocaleLabelConstraints.gridy = 5;
			originalLocaleLabel = new JLabel();
			originalLocaleLabel.setText("Original Locale");
			GridBagConstraints createdAtConstraints = new GridBagConstraints();
			createdAtConstraints.fill = java.awt.GridBagConstraints.BOTH;
			createdAtConstraints.gridy = 1;
			createdAtConstraints.weightx = 1.0D;
			createdAtConstraints.anchor = java.awt.GridBagConstraints.WEST;
			createdAtConstraints.gridx = 1;
			GridBagConstraints createdByConstraints = new GridBagConstraints();
			createdByConstraints.fill = java.awt.GridBagConstraints.BOTH;
			createdByConstraints.gridy = 0;
			createdByConstraints.weightx = 1.0D;
			createdByConstraints.anchor = java.awt.GridBagConstraints.WEST;
			createdByConstraints.gridx = 1;
			GridBagConstraints createdByLabelConstraints = new GridBagConstraints();
			createdByLabelConstraints.gridx = 0;
			createdByLabelConstraints.anchor = java.awt.GridBagConstraints.WEST;
			createdByLabelConstraints.gridy = 0;
			// gridx is left at RELATIVE here and in lastChangedAtConstraints; because these two
			// are added first in row 3, the label lands in column 0 and the field in column 1.
			GridBagConstraints lastChangedAtLabelConstraints = new GridBagConstraints();
			lastChangedAtLabelConstraints.gridy = 3;
			lastChangedAtLabelConstraints.anchor = java.awt.GridBagConstraints.WEST;
			GridBagConstraints createdAtLabelConstraints = new GridBagConstraints();
			createdAtLabelConstraints.gridx = 0;
			createdAtLabelConstraints.anchor = java.awt.GridBagConstraints.WEST;
			createdAtLabelConstraints.gridy = 1;
			createdAtLabel = new JLabel();
			createdAtLabel.setText("Created At");
			GridBagConstraints lastChangedByConstraints = new GridBagConstraints();
			lastChangedByConstraints.fill = java.awt.GridBagConstraints.BOTH;
			lastChangedByConstraints.gridy = 4;
			lastChangedByConstraints.weightx = 1.0D;
			lastChangedByConstraints.anchor = java.awt.GridBagConstraints.WEST;
			lastChangedByConstraints.gridx = 1;
			GridBagConstraints lastChangedByLabelConstraints = new GridBagConstraints();
			lastChangedByLabelConstraints.gridx = 0;
			lastChangedByLabelConstraints.anchor = java.awt.GridBagConstraints.WEST;
			lastChangedByLabelConstraints.gridy = 4;
			lastChangedByLabel = new JLabel();
			lastChangedByLabel.setText("Last Changed By");
			GridBagConstraints lastChangedAtConstraints = new GridBagConstraints();
			lastChangedAtConstraints.fill = java.awt.GridBagConstraints.BOTH;
			lastChangedAtConstraints.gridy = 3;
			lastChangedAtConstraints.anchor = java.awt.GridBagConstraints.WEST;
			lastChangedAtConstraints.weightx = 1.0D;
			lastChangedAtLabel = new JLabel();
			lastChangedAtLabel.setText("Last Changed At");
			unitAttributesPanel = new JPanel();
			unitAttributesPanel.setLayout(new GridBagLayout());
			// Font style 1 is Font.BOLD, so the title is bold 12-point Dialog.
			unitAttributesPanel.setBorder(BorderFactory.createTitledBorder(
				null,
				"Unit attributes",
				javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
				javax.swing.border.TitledBorder.DEFAULT_POSITION,
				new java.awt.Font("Dialog", 1, 12),
				java.awt.Color.black));
			// These two adds must stay first in row 3 so the RELATIVE column placement holds.
			unitAttributesPanel.add(lastChangedAtLabel, lastChangedAtLabelConstraints);
			unitAttributesPanel.add(getLastChangedAt(), lastChangedAtConstraints);
			unitAttributesPanel.add(lastChangedByLabel, lastChangedByLabelConstraints);
			unitAttributesPanel.add(getLastChangedBy(), lastChangedByConstraints);
			unitAttributesPanel.add(createdAtLabel, createdAtLabelConstraints);
			// Relies on createdByLabel having been created in getMainPanel() before this method
			// first runs.
			unitAttributesPanel.add(createdByLabel, createdByLabelConstraints);
			unitAttributesPanel.add(getCreatedBy(), createdByConstraints);
			unitAttributesPanel.add(getCreatedAt(), createdAtConstraints);
			unitAttributesPanel.add(originalLocaleLabel, originalLocaleLabelConstraints);
			unitAttributesPanel.add(getOriginalLocale(), originalLocaleConstraints);
			unitAttributesPanel.add(domainLabel, domainLabelConstraints);
			unitAttributesPanel.add(getDomain(), domainConstraints);
			unitAttributesPanel.add(collectionLabel, collectionLabelConstraints);
			unitAttributesPanel.add(getCollection(), collectionConstraints);
		}
		return unitAttributesPanel;
	}

	/**
	 * This method initializes lastChangedAt	
	 * 	
	 * @return javax.swing.JTextField	
	 */    
	private JTextField getLastChangedAt() {
		// Display fields are read-only; setSelection() is the only code shown that writes their
		// text.
		if (lastChangedAt == null) {
			lastChangedAt = new JTextField();
			lastChangedAt.setEditable(false);
		}
		return lastChangedAt;
	}

	/**
	 * This method initializes lastChangedBy	
	 * 	
	 * @return javax.swing.JTextField	
	 */    
	private JTextField getLastChangedBy() {
		// Shows "<null>" whenever the last-changed-by value cannot be read.
		if (lastChangedBy == null) {
			lastChangedBy = new JTextField();
			lastChangedBy.setEditable(false);
		}
		return lastChangedBy;
	}

	/**
	 * This method initializes createdBy	
	 * 	
	 * @return javax.swing.JTextField	
	 */    
	private JTextField getCreatedBy() {
		if (createdBy == null) {
			createdBy = new JTextField();
			createdBy.setEditable(false);
		}
		return createdBy;
	}

	/**
	 * This method initializes createdAt	
	 * 	
	 * @return javax.swing.JTextField	
	 */    
	private JTextField getCreatedAt() {
		// Formatted with the default SimpleDateFormat in setSelection().
		if (createdAt == null) {
			createdAt = new JTextField();
			createdAt.setEditable(false);
		}
		return createdAt;
	}

	/**
	 * This method initializes originalLocale	
	 * 	
	 * @return javax.swing.JTextField	
	 */    
	private JTextField getOriginalLocale() {
		// Holds the toString() of the locale attribute, or "<null>".
		if (originalLocale == null) {
			originalLocale = new JTextField();
			originalLocale.setEditable(false);
		}
		return originalLocale;
	}

	/**
	 * This method initializes attributePanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getAttributePanel() {
		// Same two-column scheme as the unit panel: object URL in row 0, object class 1, delta
		// link state 2 and delta link source 3.
		if (attributePanel == null) {
			GridBagConstraints dlSourceConstraints = new GridBagConstraints();
			dlSourceConstraints.fill = java.awt.GridBagConstraints.BOTH;
			dlSourceConstraints.gridy = 3;
			dlSourceConstraints.weightx = 1.0D;
			dlSourceConstraints.anchor = java.awt.GridBagConstraints.WEST;
			dlSourceConstraints.gridx = 1;
			GridBagConstraints dlSourceLabelConstraints = new GridBagConstraints();
			dlSourceLabelConstraints.gridx = 0;
			dlSourceLabelConstraints.anchor = java.awt.GridBagConstraints.WEST;
			dlSourceLabelConstraints.gridy = 3;
			dlSourceLabel = new JLabel();
			dlSourceLabel.setText("Deltalink source");
			GridBagConstraints deltaLinkStateConstraints = new GridBagConstraints();
			deltaLinkStateConstraints.fill = java.awt.GridBagConstraints.BOTH;
			deltaLinkStateConstraints.gridy = 2;
			deltaLinkStateConstraints.weightx = 1.0D;
			deltaLinkStateConstraints.anchor = java.awt.GridBagConstraints.WEST;
			deltaLinkStateConstraints.gridx = 1;
			GridBagConstraints dlStateLabelConstraints = new GridBagConstraints();
			dlStateLabelConstraints.gridx = 0;
			dlStateLabelConstraints.anchor = java.awt.GridBagConstraints.WEST;
			dlStateLabelConstraints.gridy = 2;
			dlStateLabel = new JLabel();
			dlStateLabel.setText("Deltalink state");
			GridBagConstraints objectUrlConstraints = new GridBagConstraints();
			objectUrlConstraints.fill = java.awt.GridBagConstraints.BOTH;
			objectUrlConstraints.gridy = 0;
			objectUrlConstraints.weightx = 1.0D;
			objectUrlConstraints.anchor = java.awt.GridBagConstraints.WEST;
			objectUrlConstraints.gridx = 1;
			GridBagConstraints objectClassLabelConstraints = new GridBagConstraints();
			// gridx stays RELATIVE; the label is the first component added in row 1, so it lands
			// in column 0.
			objectClassLabelConstraints.gridy = 1;
			objectClassLabelConstraints.anchor = java.awt.GridBagConstraints.WEST;
			GridBagConstraints urlLabelConstraints = new GridBagConstraints();
			urlLabelConstraints.gridx = 0;
			urlLabelConstraints.anchor = java.awt.GridBagConstraints.WEST;
			urlLabelConstraints.gridy = 0;
			urlLabel = new JLabel();
			urlLabel.setText("Object URL");
			GridBagConstraints objectClassConstraints = new GridBagConstraints();
			objectClassConstraints.fill = java.awt.GridBagConstraints.BOTH;
			objectClassConstraints.gridy = 1;
			objectClassConstraints.weightx = 1.0D;
			objectClassConstraints.anchor = java.awt.GridBagConstraints.WEST;
			objectClassConstraints.gridx = 1;
			objectClassLabel = new JLabel();
			objectClassLabel.setText("Object class");
			attributePanel = new JPanel();
			attributePanel.setLayout(new GridBagLayout());
			attributePanel.setBorder(BorderFactory.createTitledBorder(
				null,
				"Context attributes",
				javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
				javax.swing.border.TitledBorder.DEFAULT_POSITION,
				new java.awt.Font("Dialog", 1, 12),
				java.awt.Color.black));
			// objectClassLabel must be added before getObjectClass() for the RELATIVE placement
			// above.
			attributePanel.add(objectClassLabel, objectClassLabelConstraints);
			attributePanel.add(getObjectClass(), objectClassConstraints);
			attributePanel.add(urlLabel, urlLabelConstraints);
			attributePanel.add(getObjectUrl(), objectUrlConstraints);
			attributePanel.add(dlStateLabel, dlStateLabelConstraints);
			attributePanel.add(getDeltaLinkState(), deltaLinkStateConstraints);
			attributePanel.add(dlSourceLabel, dlSourceLabelConstraints);
			attributePanel.add(getDlSource(), dlSourceConstraints);
		}
		return attributePanel;
	}

	/**
	 * This method initializes objectClass	
	 * 	
	 * @return javax.swing.JTextField	
	 */    
	private JTextField getObjectClass() {
		// Filled with the ObjectClass attribute cast to String.
		if (objectClass == null) {
			objectClass = new JTextField();
			objectClass.setEditable(false);
		}
		return objectClass;
	}

	/**
	 * This method initializes objectUrl	
	 * 	
	 * @return javax.swing.JTextField	
	 */    
	private JTextField getObjectUrl() {
		// Filled with the selected context's access URL.
		if (objectUrl == null) {
			objectUrl = new JTextField();
			objectUrl.setEditable(false);
		}
		return objectUrl;
	}

    private JPopupMenu getContextMenu() {
        // Built once with a single item; setAction() also sets the item's text to the action name.
        if (contextMenu == null) {
            contextMenu = new JPopupMenu();
            JMenuItem attributes = new JMenuItem("Attributes");
            attributes.setAction(new AbstractAction("Attributes") {

                private static final long serialVersionUID = 1L;

                // Runs on the event thread against selectedPcdContext, which doMousePressed() has
                // just updated by selecting the row.
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    showAttributes();
                }
                });
            contextMenu.add(attributes);
        }
        return contextMenu;
    }

	/**
	 * This method initializes deltaLinkState	
	 * 	
	 * @return javax.swing.JTextField	
	 */    
	private JTextField getDeltaLinkState() {
		// Holds the DLSTATES entry chosen for the clamped state value.
		if (deltaLinkState == null) {
			deltaLinkState = new JTextField();
			deltaLinkState.setEditable(false);
		}
		return deltaLinkState;
	}

	/**
	 * This method initializes dlSource	
	 * 	
	 * @return javax.swing.JTextField	
	 */    
	private JTextField getDlSource() {
		// Holds the delta link source URL or "<No Deltalink>".
		if (dlSource == null) {
			dlSource = new JTextField();
			dlSource.setEditable(false);
		}
		return dlSource;
	}

	/**
	 * This method initializes domain	
	 * 	
	 * @return javax.swing.JTextField	
	 */    
	private JTextField getDomain() {
		// Holds the domain attribute's toString(), or "<null>".
		if (domain == null) {
			domain = new JTextField();
			domain.setEditable(false);
		}
		return domain;
	}

	/**
	 * This method initializes collection	
	 * 	
	 * @return javax.swing.JTextField	
	 */    
	private JTextField getCollection() {
		// Holds the collection attribute's toString(), or "<null>".
		if (collection == null) {
			collection = new JTextField();
			collection.setEditable(false);
		}
		return collection;
	}
    
    /**
     * Process the WindowEvent
     * 
     * @param e WindowEvent
     */
    protected void processWindowEvent(WindowEvent e) {

        // Closing the window ends the whole JVM, so the superclass never handles WINDOW_CLOSING;
        // all other events go on to it.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            System.exit(0);
        }
        // Pass all other events to the superclass
        super.processWindowEvent(e);
    } 

    /**
     * Starts the browser on the tool of the persistence layer editor: args[0] is the tool's
     * configuration properties file, args[1] the PCD startup properties file.
     */
    public static void main(String[] args) throws java.io.IOException {
        // Both arguments are required: fewer than two throws ArrayIndexOutOfBoundsException before
        // any window appears.
        PlBrowser browser = new PlBrowser();
        // init() runs before the frame is built, because the constructor already uses the tool's
        // init dialog and connects through refresh().
        browser.init(args[0], args[1]);
        new PcdBaseFrame(browser).setVisible(true);
    }
}
