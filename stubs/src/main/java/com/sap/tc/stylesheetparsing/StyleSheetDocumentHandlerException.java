/*
 * Stand-in for the stylesheet parsing and image spriting library (com.sap.tc.stylesheetparsing),
 * which no registry serves. Only the members that the design generator's SpriteOutputManager calls.
 */
package com.sap.tc.stylesheetparsing;

/** Raised when a parsed style sheet cannot be handled. */
public class StyleSheetDocumentHandlerException extends Exception {
}
