package com.torberel.portal.security.usermanagement;

class Identity {
    public String subject_dn = null;
    public String issuer_dn = null;
    
    public Identity(String subject, String issuer) {
	subject_dn = subject;
	issuer_dn = issuer;
    }

    /**
     * Two Identity objects are equal if both their subject_dn and issuer_dn are equal.
     * With the system property sap.debug set, the compared values are printed.
     */
    public boolean equals(Object o) {
	
	// instanceof is false for null, so equals(null) returns false.
	if (false == o instanceof Identity) {
	    return false;
	}
	
	Identity i = (Identity)o;

        if (null != System.getProperty("sap.debug")) {
	    System.out.println("Comparing Identity1 ("+subject_dn+","+issuer_dn+") und\n"+
                               "Identity2 ("+i.subject_dn+","+i.issuer_dn+") miteinander.");
        }

        // Both fields of o must be non-null, or this throws NullPointerException.
        return (i.subject_dn.equals(subject_dn) && i.issuer_dn.equals(issuer_dn));
    }

    /**
     * Hash code consistent with equals, built from subject_dn and issuer_dn.
     */
    public int hashCode() {
	int h = (null == subject_dn) ? 0 : subject_dn.hashCode();
	return 31 * h + ((null == issuer_dn) ? 0 : issuer_dn.hashCode());
    }
}
