/*
 * Stand-in for the stylesheet parsing and image spriting library (com.sap.tc.stylesheetparsing),
 * which no registry serves. Only the members that the design generator's SpriteOutputManager calls.
 */
package com.sap.tc.stylesheetparsing;

/** Raised when a style sheet in the archive cannot be parsed. */
public class StyleSheetParserException extends Exception {
}
