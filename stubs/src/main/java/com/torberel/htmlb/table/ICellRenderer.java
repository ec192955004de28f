package com.torberel.htmlb.table;

/**
 * Stand-in for the HTMLB table cell renderer type.
 */
public interface ICellRenderer {
}
