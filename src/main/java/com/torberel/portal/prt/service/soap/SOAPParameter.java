package com.torberel.portal.prt.service.soap;

import com.torberel.portal.prt.service.soap.util.QName;

/**
 * 
 * Description: This class defines the parameter used for a SOAP Call and the corresponding result of this call
 * 
 */

public class SOAPParameter
{

	//Qualified name associated to the SOAP Parameter
	private QName mm_qualifiedName = null;
	//Value of the SOAP Parameter
	private Object mm_value = null;
	//Class of the value of the SOAP Parameter
	private Class mm_type = null;
	//In case of an Array, define the list of inherited classes 
	private Class mm_listOfClasses[] = null;
	
	
	
	/**
	 * @param qName
	 * @param type
	 * @param value
	 */
	public SOAPParameter(QName qName,Class type,Object value)
	{
		// Type is kept separately from value so the parameter's class is still known when the
		// value is null.
		mm_qualifiedName = qName;
		mm_value = value;
		mm_type = type;
	}
	
	/**
	 * @return The qualified name associated to this SOAP Parameter
	 */
	public QName getQualidiedName() {return mm_qualifiedName;}

	/**
	 * @return The type of this SOAP parameter
	 */
	public Class getType() {return mm_type;}

	/**
	 * @return Return the value associated to this parameter 
	 */
	public Object getValue() {return mm_value;}
	
	/**
	 * @return The list of the classes present inside the array
	 */
	public Class[] getArrayContainedClasses() {return mm_listOfClasses;}
	
	/**
	 * Set the array of classes associated to an array
	 * @param classes The list of classes contained inside the array
	 */
	public void setArrayContainedClasses(Class[] classes){mm_listOfClasses = classes;}
	
	/**
	 * Clears only the value; the type and array element classes stay, so the parameter can still
	 * be described.
	 */
	public void setValueNull() {mm_value=null;}
}
