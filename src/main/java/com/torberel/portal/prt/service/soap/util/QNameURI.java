/*
 * Holds a QName together with a URI string, set in the constructor; the class has no setters.
 */
package com.torberel.portal.prt.service.soap.util;

/**
 * Handling of type - URI mapping
 */

public final class QNameURI {
	
	QName mm_qname=null;
	String mm_URI=null;
	
	public QNameURI(QName qname,String URI){
		mm_qname = qname;
		mm_URI = URI;
	}
	public String getURI(){ return mm_URI; }
	public QName getQName(){return mm_qname; } 

}
