package com.torberel.portal.navigation;

/**
 * Navigation Error Constants
 */

public interface INavigationErrorConstants {

	/**
	 * Connector prefix used for error nodes of type TYPE_ERROR when no other connector is given.
	 */
	public static final String DEFAULT_ERROR_CONNECTOR_PREFIX = "com.sap.portal.navigation.connector.ErrorNavigationConnector";
		
	/**interface IErrorType provides types of errors on the ErrorNode
 	*/
	public static interface IErrorType{
		/**
		* constant for error node of type "Error"
 		*/
		public static final String ERROR = "Error";
		/**
		* constant for error node of type "Warning"
 		*/
		public static final String WARNING = "Warning";
	}


	/** interface that defines the attributes names of the node that represents a error on the navigation hierachy
	 */
	public static interface IAttributes{

		
		/** attribute  "com.sap.portal.navigation.connector.node.attribute.errorMessage" that keeps the error message of the error
		 */
		public static final String ERROR_MESSAGE = "com.sap.portal.navigation.connector.node.attribute.errorMessage";
		
		/** attribute  "com.sap.portal.navigation.connector.node.attribute.errorMessageDetailed" that keeps the detailed error message of the error
		 */
		public static final String ERROR_MESSAGE_DETAILED = "com.sap.portal.navigation.connector.node.attribute.errorMessageDetailed" ;
		
		/** attribute  "com.sap.portal.navigation.connector.node.attribute.errorType" that defines the type of the error (error or warning)
		 */
		public static final String ERROR_TYPE = "com.sap.portal.navigation.connector.node.attribute.errorType";
		
		/** attribute  "com.sap.portal.navigation.connector.node.attribute.errorStackTrace" that keeps the stack trace of the error
		 */
		public static final String ERROR_STACK_TRACE ="com.sap.portal.navigation.connector.node.attribute.errorStackTrace";
	}



}
