/*
 * Shows the attributes of one PCD context in a Swing dialog with two sorted tables: an overview
 * with one row per attribute, and a value table for the attribute picked in it. setObject fills
 * OverviewModel from the context's own attributes and, when it applies, its unit's attributes.
 * Selecting an overview row passes that attribute to ValueModel. Selecting a value row of a binary
 * stream, string or text attribute shows the download and show buttons. Both buttons map the
 * selected view row to a model row, fetch the raw value through ValueModel.getAttributeValue, and
 * then either save it to a new file or display it as text.
 */
package com.torberel.portal.pcd.admintools.plbrowser.dialogs;

import com.torberel.portal.pcd.admintools.AbstractAdminTool;
import com.torberel.portal.pcd.admintools.plbrowser.util.TableSorter;
import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.IUnit;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.pl.PlLocaleTextPair;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class GlAttributesDialog extends JDialog {

  private static final long serialVersionUID = 1L;

  /**
   * Read-only table model that builds one row per attribute. The row holds the id, the value type,
   * the text type (filled only for TEXT), the ordered flag, the value count, and the first value
   * turned into a string. It keeps both attribute sets so that getAttribute can resolve a row id
   * back to the attribute.
   */
  static final class OverviewModel extends DefaultTableModel {

    private static final long serialVersionUID = 1L;

    private IPcdAttributes attributes;
    private IPcdAttributes unitAttributes;

    /**
     * Rows are rebuilt from scratch on each setAttributes call and handed to setDataVector. A row
     * for an attribute with no values has only five cells, and DefaultTableModel pads it to the
     * six columns.
     */
    Vector<Vector<Object>> myData = new Vector<Vector<Object>>();

    private final static Vector<String> columnNames;
    static {
      columnNames = new Vector<String>();
      columnNames.add("ID");
      columnNames.add("Type");
      columnNames.add("Text Type");
      columnNames.add("Ordered");
      columnNames.add("Size");
      columnNames.add("First value");
    }

    @Override
    public boolean isCellEditable(int row, int column) {
      return false;
    }

    @Override
    public String getColumnName(int column) {
      return columnNames.get(column);
    }

    /**
     * Column 3 holds Boolean and column 4 holds Integer, so JTable renders them as a checkbox and
     * a number. Every other column uses the default Object class.
     */
    @Override
    public Class<?> getColumnClass(int columnIndex) {
      switch (columnIndex) {
        case 3:
          return Boolean.class;
        case 4:
          return Integer.class;
        default:
          return super.getColumnClass(columnIndex);
      }
    }

    /**
     * Clears the old rows before anything else, so passing (null, null) empties the table. Context
     * attributes are added first and unit attributes after them. Unit attributes are read only
     * when the context attribute set is non-null. A NamingException from the enumeration leaves
     * the table partly built.
     */
    public void setAttributes(IPcdAttributes attributes, IPcdAttributes unitAttributes) throws NamingException {

      myData.clear();
      this.attributes = attributes;
      this.unitAttributes = unitAttributes;
      if (this.attributes != null) {
        NamingEnumeration<? extends Attribute> atts = this.attributes.getAll();
        while (atts.hasMore()) {
          IPcdAttribute att = (IPcdAttribute) atts.next();
          Vector<Object> row = new Vector<Object>();
          // The row id uses the PCD id when present and otherwise the plain attribute id.
          // getAttribute later looks the attribute up by this same string.
          if (att.getPcdId() != null) {
            row.add(att.getPcdId().toString());
          }
          else {
            row.add(att.getID());
          }
          row.add(att.getType().toString());
          if (att.getType().equals(PcdAttributeValueType.TEXT)) {
            row.add(att.getTextType());
          }
          else {
            row.add("");
          }
          if (att.isOrdered()) {
            row.add(Boolean.TRUE);
          }
          else {
            row.add(Boolean.FALSE);
          }
          row.add(new Integer(att.size()));
          // A row gets a first value only when the attribute has at least one value, so an
          // attribute of size 0 shows an empty cell.
          if (att.size() > 0) {
            row.add(getFirstValue(att));
          }
          myData.add(row);
        }

        // add unit attributes
        if (this.unitAttributes != null) {
          atts = this.unitAttributes.getAll();
          while (atts.hasMore()) {
            IPcdAttribute att = (IPcdAttribute) atts.next();
            Vector<Object> row = new Vector<Object>();
            if (att.getPcdId() != null) {
              row.add(att.getPcdId().toString());
            }
            else {
              row.add(att.getID());
            }
            row.add(att.getType().toString());
            if (att.getType().equals(PcdAttributeValueType.TEXT)) {
              row.add(att.getTextType());
            }
            else {
              row.add("");
            }
            if (att.isOrdered()) {
              row.add(Boolean.TRUE);
            }
            else {
              row.add(Boolean.FALSE);
            }
            row.add(new Integer(att.size()));
            if (att.size() > 0) {
              row.add(getFirstValue(att));
            }
            myData.add(row);
          }
        } // if unit not null
      } // if attributes not null
      setDataVector(myData, columnNames);
    }

    /**
     * Ids that start with the unit prefix are looked up in the unit attribute set. If no unit set
     * was given, the result is null. Every other id is looked up in the context attribute set.
     */
    public IPcdAttribute getAttribute(String attrId) {
      if (attrId.startsWith("com.sap.portal.pcd.unit.")) {
        if (this.unitAttributes == null) {
          return null;
        }
        return (IPcdAttribute) this.unitAttributes.get(attrId);
      }
      else {
        return (IPcdAttribute) this.attributes.get(attrId);
      }
    }

    /**
     * Turns the first value into a display string by the type code. Binary streams show their
     * available() byte count, for example BinaryStream[512]. Dates are formatted with the dialog's
     * shared English format, text pairs show their text only, and anything else uses toString. A
     * failed read gives a placeholder string, not an exception.
     */
    private String getFirstValue(IPcdAttribute attribute) {
      int valueType = attribute.getType().getValue();
      Object value;
      try {
        value = attribute.get();
      }
      catch (NamingException e1) {
        return "<Exception getting first value>";
      }
      switch (valueType) {
        case 7: // binary stream
          InputStream is = (InputStream) value;
          try {
            int length = is.available();
            return "BinaryStream[" + length + "]";
          }
          catch (IOException e) {
            return "BinaryStream[Unknown length]";
          }
        case 8: // date
          Date date = (Date) value;
          return GlAttributesDialog.format.format(date);
        case 6: // text
          PlLocaleTextPair pltp = (PlLocaleTextPair) value;
          return pltp.getText();
        default:
          return value.toString();
      }
    }
  }

  /**
   * Read-only two-column model that lists every value of one attribute. TEXT attributes are keyed
   * by locale and all other types by index. It keeps the attribute so the raw value behind a row
   * can be fetched again for download or display.
   */
  static final class ValueModel extends DefaultTableModel {

    private static final long serialVersionUID = 1L;

    private Vector<Vector<String>> myData = new Vector<Vector<String>>();

    /**
     * Reported as the class of column 0. It is Locale for TEXT attributes and Integer otherwise,
     * although the cells themselves hold strings.
     */
    private Class<?> firstColumnClass;

    private IPcdAttribute myAttribute;

    @Override
    public boolean isCellEditable(int row, int column) {
      return false;
    }

    /**
     * Passing null clears the rows and sets up the index-style columns. The attribute is stored
     * before the rows are rebuilt, so getAttributeValue and getAttributeType always refer to the
     * attribute now shown.
     */
    public void setAttribute(IPcdAttribute att) {

      this.myAttribute = att;

      myData.clear();
      if (att != null) {
        for (Map.Entry<String, String> entry : getValues(att).entrySet()) {
          Vector<String> row = new Vector<String>();
          row.add(entry.getKey());
          row.add(entry.getValue());
          myData.add(row);
        }
      }

      Vector<String> columNames = new Vector<String>();
      if (att != null && att.getType().equals(PcdAttributeValueType.TEXT)) {
        columNames.add("Locale");
        this.firstColumnClass = Locale.class;
      }
      else {
        columNames.add("Index");
        this.firstColumnClass = Integer.class;
      }
      columNames.add("Value");

      setDataVector(myData, columNames);
    }

    /**
     * Builds a key-to-display-string map for each value. Values whose read throws NamingException
     * are skipped, so the map can have fewer entries than size(). For TEXT, two values with the
     * same locale string share one key, and the later one replaces the earlier. The HashMap gives
     * the rows no fixed order.
     */
    Map<String, String> getValues(IPcdAttribute attribute) {
      Map<String, String> result = new HashMap<String, String>();
      int valueType = attribute.getType().getValue();
      for (int i = 0; i < attribute.size(); i++) {
        Object value;
        try {
          value = attribute.get(i);
        }
        catch (NamingException e) {
          continue;
        }
        switch (valueType) {
          case 7: // binary stream
            InputStream is = (InputStream) value;
            try {
              int length = is.available();
              result.put(Integer.toString(i), "BinaryStream[" + length + "]");
            }
            catch (IOException e) {
              result.put(Integer.toString(i), "BinaryStream[Unknown lenght]");
            }
            break;
          case 8: // date
            Date date = (Date) value;
            result.put(Integer.toString(i), GlAttributesDialog.format.format(date));
            break;
          case 6: // text, keyed by locale
            PlLocaleTextPair pltp = (PlLocaleTextPair) value;
            result.put(pltp.getLocale().toString(), pltp.getText());
            break;
          default:
            result.put(Integer.toString(i), value.toString());
            break;
        }
      }
      return result;
    }

    /**
     * Reads straight from myData, so the cells returned are the string rows built in setAttribute.
     */
    @Override
    public Object getValueAt(int row, int column) {
      return this.myData.get(row).get(column);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      if (columnIndex == 0) {
        return this.firstColumnClass;
      }
      else {
        return super.getColumnClass(columnIndex);
      }
    }

    /**
     * For TEXT attributes, column 0 holds the locale string. The value is found by matching that
     * string, not by row position, because the value rows come from a HashMap in no fixed order.
     * For any other type, the index string in column 0 is parsed as the attribute index. If no
     * locale matches, it falls back to get(index).
     */
    public Object getAttributeValue(int index) throws NamingException {
      if (this.myAttribute.getType().equals(PcdAttributeValueType.TEXT)) {
        String stringLoc = (String) getValueAt(index, 0);
        NamingEnumeration<?> value = this.myAttribute.getAll();
        while (value.hasMore()) {
          PlLocaleTextPair pltp = (PlLocaleTextPair) value.next();
          if (pltp.getLocale().toString().equals(stringLoc)) {
            return pltp.getText();
          }
        }
      }
      else {
        // For non-text attributes, column 0 holds the index as a string, for example "2". It is
        // parsed back to the attribute index, so the right value is found even though the rows are
        // unordered.
        return this.myAttribute.get(Integer.parseInt((String) getValueAt(index, 0)));
      }
      return this.myAttribute.get(index);
    }

    /**
     * Throws NullPointerException when no attribute has been set. The value-table listener catches
     * that as a RuntimeException.
     */
    public PcdAttributeValueType getAttributeType() {
      return this.myAttribute.getType();
    }

  }

  private JPanel mainPanel = null;

  private JScrollPane attributeOverviewPane = null;

  private JTable attributeOverviewTable = null;

  /**
   * Both models are created with the dialog and wrapped by TableSorter when their tables are first
   * built. Each table's selection listener reads them directly.
   */
  final OverviewModel overviewModel = new OverviewModel();

  final ValueModel valueModel = new ValueModel();

  private JScrollPane attributeValuePane = null;

  private JTable attributeValueTable = null;

  /**
   * Shared by both models for date values. It always formats in English full date and time,
   * whatever the default locale.
   */
  static final DateFormat format = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.ENGLISH);

  private JPanel buttonRowPanel = null;

  private JButton downloadButton = null;

  private JButton showButton = null;

  public GlAttributesDialog(Frame owner) {
    super(owner);
    initialize();
  }

  /**
   * On hide, it hides both tables and clears both models, so stale attribute data is gone before
   * the dialog is next shown. setAttributes(null, null) enumerates nothing, so the catch is not
   * reached on that path.
   */
  @Override
  public void setVisible(boolean visible) {
    if (!visible) {
      try {
        getAttributeValueTable().setVisible(false);
        getAttributeOverviewTable().setVisible(false);
        this.valueModel.setAttribute(null);
        this.overviewModel.setAttributes(null, null);
      }
      catch (NamingException e) {
        // should never happen
      }
    }
    super.setVisible(visible);
  }

  /**
   * The download button starts hidden. Only the value-table selection listener makes it visible.
   */
  private void initialize() {
    setTitle("PCD Context Attributes");
    setContentPane(getMainPanel());
    getDownloadButton().setVisible(false);
  }

  /**
   * Hides the value table first, so values from the previous context are not left on screen while
   * the overview is replaced. A context that is part of a unit but not its root gets no unit
   * attributes. A unit root, or a context outside a unit, also gets
   * getUnit("").getUnitAttributes().
   */
  public void setObject(IPcdContext object) throws NamingException {
    getAttributeValueTable().setVisible(false);

    if (object.isPartOfUnit("") && !object.isRootOfUnit("")) {
      this.overviewModel.setAttributes((IPcdAttributes) object.getAttributes(""), null);
    }
    else {
      IUnit unit = object.getUnit("");
      this.overviewModel.setAttributes((IPcdAttributes) object.getAttributes(""), unit.getUnitAttributes());
    }
    getAttributeOverviewTable().setVisible(true);
  }

  /**
   * Uses a three-row grid bag. The overview fills the top with a vertical weight of 0.7, the
   * button row sits west-anchored in row 1, and the value table fills row 2 with a weight of 0.3.
   * RELATIVE gridx lets each component follow in its row.
   */
  private JPanel getMainPanel() {
    if (this.mainPanel == null) {
      GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
      gridBagConstraints4.gridy = 1;
      gridBagConstraints4.anchor = GridBagConstraints.WEST;
      gridBagConstraints4.gridx = -1;
      GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
      gridBagConstraints1.gridx = -1;
      gridBagConstraints1.anchor = GridBagConstraints.NORTH;
      gridBagConstraints1.fill = GridBagConstraints.BOTH;
      gridBagConstraints1.weightx = 1.0D;
      gridBagConstraints1.weighty = 0.3D;
      gridBagConstraints1.gridy = 2;
      GridBagConstraints gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.anchor = GridBagConstraints.NORTH;
      gridBagConstraints.weightx = 1.0D;
      gridBagConstraints.weighty = 0.7D;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      this.mainPanel = new JPanel();
      this.mainPanel.setLayout(new GridBagLayout());
      this.mainPanel.add(getAttributeOverviewPane(), gridBagConstraints);
      this.mainPanel.add(getButtonRowPanel(), gridBagConstraints4);
      this.mainPanel.add(getAttributeValuePane(), gridBagConstraints1);
    }
    return this.mainPanel;
  }

  /**
   * This method initializes attributeOverviewPane
   * 
   * @return javax.swing.JScrollPane
   */
  private JScrollPane getAttributeOverviewPane() {
    if (this.attributeOverviewPane == null) {
      this.attributeOverviewPane = new JScrollPane();
      this.attributeOverviewPane.setViewportView(getAttributeOverviewTable());
    }
    return this.attributeOverviewPane;
  }

  /**
   * This method initializes attributeOverviewTable
   * 
   * @return javax.swing.JTable
   */
  JTable getAttributeOverviewTable() {
    // The table shows the overview model through TableSorter, which also uses the header to sort.
    // Only one row can be selected at a time, so the listener reads a single index.
    if (this.attributeOverviewTable == null) {
      this.attributeOverviewTable = new JTable();
      this.attributeOverviewTable.setModel(new TableSorter(this.overviewModel, attributeOverviewTable
        .getTableHeader()));
      this.attributeOverviewTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      this.attributeOverviewTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

        public void valueChanged(ListSelectionEvent e) {
          // The buttons are hidden on every selection event, including adjusting ones. This keeps
          // them from staying visible for a value of the previous attribute.
          getDownloadButton().setVisible(false);
          getShowButton().setVisible(false);
          if (e.getValueIsAdjusting()) {
            return;
          }
          getAttributeValueTable().setVisible(false);
          // The index is a view row. The id is read through the table, so it comes from the sorted
          // view and matches what the user clicked. When the selection is empty, the index is -1
          // and the failed lookup ends in the caught exception, which leaves the value table
          // hidden.
          int index = getAttributeOverviewTable().getSelectionModel().getMinSelectionIndex();
          try {
            String attrId = (String) getAttributeOverviewTable().getValueAt(index, 0);
            IPcdAttribute att = overviewModel.getAttribute(attrId);
            valueModel.setAttribute(att);
            getAttributeValueTable().setVisible(true);
          }
          catch (ArrayIndexOutOfBoundsException e1) {

          }
        }
      });
    }
    return this.attributeOverviewTable;
  }

  /**
   * This method initializes attributeValuePane
   * 
   * @return javax.swing.JScrollPane
   */
  private JScrollPane getAttributeValuePane() {
    if (this.attributeValuePane == null) {
      this.attributeValuePane = new JScrollPane();
      this.attributeValuePane.setViewportView(getAttributeValueTable());
    }
    return this.attributeValuePane;
  }

  /**
   * This method initializes attributeValueTable
   * 
   * @return javax.swing.JTable
   */
  JTable getAttributeValueTable() {
    if (this.attributeValueTable == null) {
      this.attributeValueTable = new JTable();
      this.attributeValueTable.setModel(new TableSorter(this.valueModel, attributeValueTable.getTableHeader()));
      this.attributeValueTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      this.attributeValueTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

        // Shows the two buttons only for a selected row of a binary stream, string or text
        // attribute. Other types leave them hidden, because the overview listener already hid
        // them.
        public void valueChanged(ListSelectionEvent e) {
          if (e.getValueIsAdjusting()) {
            return;
          }
          try {
            PcdAttributeValueType actType = valueModel.getAttributeType();
            int index = getAttributeValueTable().getSelectionModel().getMinSelectionIndex();
            if (index >= 0
              && (actType.equals(PcdAttributeValueType.BINARY_STREAM) || actType.equals(PcdAttributeValueType.STRING) || actType
                .equals(PcdAttributeValueType.TEXT))) {
              getDownloadButton().setVisible(true);
              getShowButton().setVisible(true);
            }
          }
          catch (RuntimeException e1) {
            getDownloadButton().setVisible(false);
            getShowButton().setVisible(false);
          }
        }
      });
    }
    return this.attributeValueTable;
  }

  /**
   * This method initializes buttonRowPanel
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getButtonRowPanel() {
    if (this.buttonRowPanel == null) {
      this.buttonRowPanel = new JPanel();
      this.buttonRowPanel.setLayout(new GridBagLayout());
      this.buttonRowPanel.add(getDownloadButton(), new GridBagConstraints());
      this.buttonRowPanel.add(getShowButton(), new GridBagConstraints());
    }
    return this.buttonRowPanel;
  }

  /**
   * This method initializes downloadButton
   * 
   * @return javax.swing.JButton
   */
  JButton getDownloadButton() {
    // Saves the selected raw value to a file the user picks. Streams are copied byte for byte, and
    // strings are written with FileWriter. An existing file is never overwritten: the user is told
    // to pick another, and nothing is written.
    if (this.downloadButton == null) {
      this.downloadButton = new JButton();
      this.downloadButton.setIcon(AbstractAdminTool.downloadIcon);
      this.downloadButton.setToolTipText("Download value and save as file");
      this.downloadButton.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          // The selected view row is mapped to its model row before getAttributeValue is called.
          int index = getSelectedValueModelRow();
          Object value;
          try {
            value = valueModel.getAttributeValue(index);
            // Null comes back for a TEXT row whose locale no longer matches any value and whose
            // fallback get also gives null. The user gets a message and no file chooser.
            if (value == null) {
              JOptionPane.showMessageDialog(GlAttributesDialog.this, "No value selected");
              return;
            }
          }
          catch (NamingException e2) {
            e2.printStackTrace();
            return;
          }

          JFileChooser jfc = new JFileChooser();
          int returnval = jfc.showSaveDialog(GlAttributesDialog.this);
          if (returnval == JFileChooser.APPROVE_OPTION) {
            File file = jfc.getSelectedFile();
            if (file.exists()) {
              JOptionPane.showMessageDialog(GlAttributesDialog.this,
                "The file already exists, please select another one");
            }
            else {
              try {
                // The file is created before its type is checked. A value that is neither a stream
                // nor a string leaves an empty file behind.
                file.createNewFile();
                if (value instanceof InputStream) {
                  FileOutputStream fos = new FileOutputStream(file);
                  InputStream is = (InputStream) value;
                  // Copies the stream in chunks until read returns -1. The streams are closed only
                  // on the success path.
                  byte[] byteValue = new byte[10000];
                  int read;
                  while ((read = is.read(byteValue)) != -1) {
                    fos.write(byteValue, 0, read);
                  }
                  fos.flush();
                  fos.close();
                }
                else if (value instanceof String) {
                  FileWriter writer = new FileWriter(file);
                  writer.write((String) value);
                  writer.flush();
                  writer.close();
                }
              }
              catch (IOException e1) {
                JOptionPane.showMessageDialog(GlAttributesDialog.this, "IOException while creating file");
              }
            }
          } // if approved

        }
      });
    }
    return this.downloadButton;
  }

  /**
   * This method initializes showButton
   * 
   * @return javax.swing.JButton
   */
  JButton getShowButton() {
    // Shows the selected value as text in a 400 by 300 AttributeValueShowDialog. A stream is
    // decoded as UTF-8, a string is shown as is, and any other value is shown through toString.
    if (this.showButton == null) {
      this.showButton = new JButton();
      this.showButton.setIcon(AbstractAdminTool.showIcon);
      this.showButton.setToolTipText("Show the value (binary values UTF-8 decoded)");
      this.showButton.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          int index = getSelectedValueModelRow();
          Object value;
          try {
            value = valueModel.getAttributeValue(index);
            if (value == null) {
              JOptionPane.showMessageDialog(GlAttributesDialog.this, "No value selected");
              return;
            }
          }
          catch (NamingException e2) {
            e2.printStackTrace();
            return;
          }

          String stringValue = "";
          if (value instanceof InputStream) {
            InputStream is = (InputStream) value;
            try {
              char[] charBuffer = new char[10000];
              StringBuffer sb = new StringBuffer(10000);
              InputStreamReader reader = new InputStreamReader(is, "UTF-8");
              int read = 0;
              // Keeps reading into the 10000-char buffer until read returns -1. A read of 0
              // appends nothing, and each positive read appends just the chars that were read.
              while (read >= 0) {
                read = reader.read(charBuffer);
                if (read > 0)
                  sb.append(charBuffer, 0, read);
              }
              stringValue = sb.toString();
            }
            catch (IOException e1) {
              JOptionPane.showMessageDialog(GlAttributesDialog.this, "IOException");
              return;
            }
          }
          else if (value instanceof String) {
            stringValue = (String) value;
          }
          else {
            stringValue = value.toString();
          }

          AttributeValueShowDialog dialog = new AttributeValueShowDialog(GlAttributesDialog.this);
          dialog.setSize(new Dimension(400, 300));
          dialog.setValue(stringValue);
          dialog.setVisible(true);
        }
      });
    }
    return this.showButton;
  }

  /**
   * Maps the selected view row to its model row through the TableSorter that wraps the value
   * model. For example, if sorting puts model row 3 at the top, view row 0 becomes 3. A missing
   * selection (-1) is passed through unchanged.
   */
  private int getSelectedValueModelRow() {
    int viewRow = getAttributeValueTable().getSelectedRow();
    return viewRow < 0 ? viewRow : ((TableSorter) getAttributeValueTable().getModel()).modelRow(viewRow);
  }

}
