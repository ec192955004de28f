/*
 * Presents a wrapped TableModel in sorted row order without changing it. A mouse listener on the
 * header maps the clicked view column to its model index and calls sortBy, which rebuilds
 * viewToModel by that column and fires a data-changed event. getValueAt, setValueAt and
 * isCellEditable translate their row through modelRow. Any change event from the wrapped model
 * clears the sort.
 */
package com.torberel.portal.pcd.admintools.plbrowser.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * Shows a table model sorted by the column whose header was clicked last; a second click on the
 * same header reverses the order. Changes of the wrapped model are passed on unsorted.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener {

	private static final long serialVersionUID = 1L;

	private final TableModel tableModel;
	/**
	 * Entry i is the model row shown at view row i. It is null before the first sort and after
	 * every model change.
	 */
	private Integer[] viewToModel;
	/**
	 * Model index of the sorted column, or -1 when unsorted, so the first click on any column
	 * sorts ascending.
	 */
	private int sortColumn = -1;
	private boolean ascending = true;

	public TableSorter(TableModel tableModel, final JTableHeader tableHeader) {
		this.tableModel = tableModel;
		tableModel.addTableModelListener(this);
		tableHeader.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int column = tableHeader.getColumnModel().getColumnIndexAtX(e.getX());
				if (column >= 0) {
					sortBy(tableHeader.getColumnModel().getColumn(column).getModelIndex());
				}
			}
		});
	}

	public TableModel getTableModel() {
		return tableModel;
	}

	private void sortBy(final int column) {
		// Clicking column 2 twice sorts ascending, then descending. A later click on column 3
		// starts ascending again.
		ascending = column == sortColumn ? !ascending : true;
		sortColumn = column;
		viewToModel = new Integer[tableModel.getRowCount()];
		for (int i = 0; i < viewToModel.length; i++) {
			viewToModel[i] = i;
		}
		Arrays.sort(viewToModel, new Comparator<Integer>() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public int compare(Integer r1, Integer r2) {
				Object o1 = tableModel.getValueAt(r1, column);
				Object o2 = tableModel.getValueAt(r2, column);
				int result;
				// When ascending, nulls come first, and two nulls tie.
				if (o1 == null || o2 == null) {
					result = o1 == null ? (o2 == null ? 0 : -1) : 1;
				} else if (o1 instanceof Comparable && o1.getClass() == o2.getClass()) {
					result = ((Comparable) o1).compareTo(o2);
				} else {
					result = o1.toString().compareTo(o2.toString());
				}
				return ascending ? result : -result;
			}
		});
		fireTableDataChanged();
	}

	public int modelRow(int row) {
		// If the array's length no longer matches the model, it is ignored and the row passes
		// through unchanged.
		return viewToModel == null || viewToModel.length != tableModel.getRowCount() ? row : viewToModel[row];
	}

	public void tableChanged(TableModelEvent e) {
		viewToModel = null;
		sortColumn = -1;
		fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
	}

	public int getRowCount() {
		return tableModel.getRowCount();
	}

	public int getColumnCount() {
		return tableModel.getColumnCount();
	}

	public String getColumnName(int column) {
		return tableModel.getColumnName(column);
	}

	public Class<?> getColumnClass(int column) {
		return tableModel.getRowCount() > 0 ? tableModel.getColumnClass(column) : Object.class;
	}

	public boolean isCellEditable(int row, int column) {
		return tableModel.isCellEditable(modelRow(row), column);
	}

	public Object getValueAt(int row, int column) {
		return tableModel.getValueAt(modelRow(row), column);
	}

	public void setValueAt(Object value, int row, int column) {
		tableModel.setValueAt(value, modelRow(row), column);
	}
}
