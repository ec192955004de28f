package com.torberel.portal.prt.service.soap.types;

/**
 * Represents an XML schema type qname
 */
public final class QName {

	/**
	 * Never null after any constructor: a missing namespace is stored as "", which equals and
	 * hashCode depend on.
	 */
	private String namespaceURI = null;

	private String localPart = null;

	/**
	 * QName constructor
	 * 
	 * @param localPart
	 *            local part of the QName
	 */
	public QName(String localPart) {

		if (localPart == null) {
			throw new IllegalArgumentException(
					"Local part not allowed to be null");
		}

		namespaceURI = "";

		this.localPart = localPart;
	}

	/**
	 * QName constructor
	 * 
	 * @param namespaceURI
	 *            namespaceURI of the QName
	 * @param localPart
	 *            local part of the QName
	 */
	public QName(String namespaceURI, String localPart) {
		if (localPart == null) {
			throw new IllegalArgumentException(
					"Local part not allowed to be null");
		}

		if (namespaceURI == null) {
			namespaceURI = "";
		}

		this.namespaceURI = namespaceURI;

		this.localPart = localPart;
	}

	/**
	 * QName copy constructor
	 * 
	 * @param qname
	 *            WSDL QName
	 */
	public QName(javax.xml.namespace.QName qname) {
		// A null qname argument throws NullPointerException here instead of
		// IllegalArgumentException.
		if (qname.getLocalPart() == null) {
			throw new IllegalArgumentException(
					"Local part not allowed to be null");
		}

		if (qname.getNamespaceURI() == null) {
			namespaceURI = "";
		} else {
			namespaceURI = qname.getNamespaceURI();
		}
		localPart = qname.getLocalPart();

	}

	/**
	 * Gets the namespaceURI attribute
	 * 
	 * @return the namespaceURI qname attribute
	 */
	public String getNamespaceURI() {
		return namespaceURI;
	}

	/**
	 * Gets the localPart attribute
	 * 
	 * @return the localPart qname attribute
	 */
	public String getLocalPart() {
		return localPart;
	}

	/**
	 * Get the human readable form of a qname
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder(255);

		builder.append("QName(");

		// With an empty namespace the output is "QName(local)"; otherwise "QName(ns, local)".
		if (!namespaceURI.equals("")) {
			builder.append(namespaceURI);
			builder.append(", ");
		} else
			builder.append(namespaceURI);
		builder.append(localPart);
		builder.append(")");

		return builder.toString();
       
	} 
	
	
	public int hashCode() {
		// XOR of both hashes; a namespace equal to the local part hashes to 0, which is legal but
		// collides.
		return namespaceURI.hashCode() ^ localPart.hashCode();
	}
	
	public boolean equals(Object obj) {
		if (obj==null) return false;
		if (!(obj instanceof QName)) return false;
		QName qname = (QName)obj;
		// Both fields are non-null by construction, so no null checks are needed here.
		return namespaceURI.equals(qname.namespaceURI) && localPart.equals(qname.localPart);
	}
	
	/**
	 * Gets the WSDL representation of a qname
	 */
	public javax.xml.namespace.QName getWsdlQName() {
		return new javax.xml.namespace.QName(namespaceURI, localPart);

	}
	
	/**
	 * Gets the XMLRPC QName representation of the QName instance
	 * @return convenient XMLRPC QName
	 */
	public javax.xml.namespace.QName getXmlRPCQName() {
		return new javax.xml.namespace.QName(namespaceURI, localPart);
	}
	

	

}
