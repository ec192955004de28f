package com.torberel.portal.transport.app;

import com.torberel.portal.transport.ITransport;
import com.torberel.portal.transport.ITransportDataInput;
import com.torberel.portal.transport.TransportException;

import java.io.IOException;
import java.util.zip.ZipException;

/**
 * Defines all methods that import strategy classes must implement.
 * These methods include methods to handle different import types
 * i.e. from the file system or from any other transport location.
 */

public interface IImportStrategy {

	/** performs the unit import 
	 * @throws TransportException
	 * this method is called for each object after prepareImportProcess() has finished successfully
	 */
	public void performUnitImport() throws TransportException;

	/** to be called after each object import to clean up after performUnitImport() 
	 */
	public void finishUnit();

	/** @return the current import object
	 */
	public IImportObject getImportObject();

	/** sets the current object for all further processing */
	public void setImportObject(IImportObject object);

	/** @return the displayable form of 'currentObject', to be used in an import log or similar 
	 */
	public String getUnitImportSource();
	
	/** @return the displayable form of the current import source, to be used in an import log or similar 
	 */
	public String getImportSource();

	/** to be called once before the package file is read 
	 * @throws IOException if the temp dir can not be created or the zip file can not be extracted
	 * @throws ZipException
	 */
	public void prepareImportProcess() throws IOException, ZipException;

	/** to be called after the import process has finished
	 */
	public void postImportProcess();

	/** @return the value of the overwritemode flag for this import
	 */
	public boolean getIsOverwriteMode();

	/** @return the ITransport instance that is used for this import
	 */
	public ITransport getTransport();

	/**
	 * Returns a fresh stream over the package content; a missing package file is reported as
	 * TransportApplicationException.
	 */
	public ITransportDataInput getTransportDataInput() throws TransportApplicationException;
}
