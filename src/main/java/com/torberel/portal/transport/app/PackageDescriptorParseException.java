package com.torberel.portal.transport.app;

/**
 * Exception that indicates an error that occured during parsing a PackageDescriptor XML file.
 */
public class PackageDescriptorParseException extends EpaException {
	/**
	 * A fixed serial version keeps serialized instances compatible as long as the fields do not
	 * change.
	 */
	private static final long serialVersionUID = 0L;
	
	/**
	 * Creates a basic exception.
	 *
	 * @param msg failure description.
	 */
	public PackageDescriptorParseException(String msg) {
		super(msg);
	}


	/**
	 * Creates an exception that wraps another Throwable instance.
	 *
	 * @param msg failure description.
	 * @param exception encapsulated Throwable instance.
	 */
	public PackageDescriptorParseException(String msg, Throwable exception) {
		super(msg, exception);
	}
}
