package com.torberel.htmlb.enums;

/**
 * Stand-in for the HTMLB table data types; a table cell type names one.
 */
public class DataType {
}
