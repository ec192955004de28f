package com.torberel.portal.prt.service.soap.util;

/**
 * Describe the name / URI - String pair needed to describe NamespaceURI
 * 
 */

public final class QName {
	
    /**
     * Both fields stay null after the no-argument constructor. Until they are set, toString,
     * hashCode and equals throw NullPointerException.
     */
    private String namespaceURI = null;
    private String localPart = null;
    
    /**
     * Method QName.
     * 
     */
    public QName() {
        super();
    }

    /**
     * Constructor QName.
     * @param localPart
     * @throws IllegalArgumentException if an the local part id null
     */
    public QName(String localPart) {
        super();
        if (localPart == null)
            throw new IllegalArgumentException("Local part not allowed to be null");
        this.namespaceURI = "";
        this.localPart = localPart;
    }

    /**
     * Constructor QName.
     * @param namespaceURI
     * @param localPart
     * @throws IllegalArgumentException if an the local part id null
     */
    public QName(String namespaceURI, String localPart) {
        super();
        if (localPart == null)
            throw new IllegalArgumentException("Local part not allowed to be null");

        // A null namespace is stored as "", so null and "" compare equal.
        if (namespaceURI == null)
            namespaceURI = "";

        this.namespaceURI = namespaceURI;
        this.localPart = localPart;
    }
    
    /**
     * qname must not be null.
     */
    public QName(javax.xml.namespace.QName qname){
    	if (qname.getLocalPart() == null)
            throw new IllegalArgumentException("Local part not allowed to be null");

        if (qname.getNamespaceURI() == null)
            namespaceURI = "";
        else
            namespaceURI = qname.getNamespaceURI();
        localPart = qname.getLocalPart();
    }

    /**
     * Method getNamespaceURI.
     * @return String URI
     */
    public String getNamespaceURI() {
        return this.namespaceURI;
    }

    /**
     * Method getLocalPart.
     * @return String local part
     */
    public String getLocalPart() {
        return this.localPart;
    }

    /**
     * Method toString.
     * 
     * @return String with a ready to use syntax
     */
    public String toString() {
        StringBuilder buf = new StringBuilder(255);
        buf.append("QName(");
        // Example: namespace "urn:a" and local part "x" give "QName(urn:a, x)". An empty namespace
        // gives "QName(x)".
        if (!namespaceURI.equals("")) {
            buf.append(namespaceURI);
            buf.append(", ");
        }
        else {
            buf.append(namespaceURI);
        }
        buf.append(localPart);
        buf.append(")");
        return buf.toString();
    }

    /**
     * Uses the same two fields as equals, so equal names hash alike.
     */
    public int hashCode() {
        return (this.namespaceURI.hashCode() ^ this.localPart.hashCode());
    }

    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        // Only this class compares equal; a javax.wsdl or javax.xml.namespace QName never does.
        if (!(obj instanceof QName))
            return false;

        QName other = (QName) obj;

        return (this.namespaceURI.equals(other.namespaceURI)
                && this.localPart.equals(other.localPart));
    }
    
    public javax.xml.namespace.QName getWsdlQName(){
    	return new javax.xml.namespace.QName(this.namespaceURI,this.localPart);
    }
    
    public javax.xml.namespace.QName getXmlRPCQName(){
    	return new javax.xml.namespace.QName(this.namespaceURI,this.localPart); 
    }
    
    /**
     * Changing either part changes hashCode, so a QName must not be modified while it is a key in
     * a hash collection.
     */
    public void setLocalPart(String lp){localPart=lp;}
    public void setNamespaceURI(String ns){namespaceURI=ns;}
}
