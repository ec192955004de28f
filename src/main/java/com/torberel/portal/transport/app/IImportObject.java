package com.torberel.portal.transport.app;

/**
 * The IImportObject is used to
 *  - implement a holder for the extracted content and object metadata of an 
 *    epa file
 *  - implement a holder for the content and object metadata of an IExportObject
 */
public interface IImportObject extends IExtendedTransportObject {

   
}
