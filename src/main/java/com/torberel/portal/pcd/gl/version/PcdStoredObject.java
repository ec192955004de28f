/*
 * Wraps the naming context of one stored object version and reads its owner, original location and
 * serialized state from that context's attributes. Those three getters all go through
 * getAttributeValue, which fetches the whole attribute set on every call. toString joins key,
 * location and owner, turning naming failures into runtime exceptions.
 */
package com.torberel.portal.pcd.gl.version;

import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.PcdRuntimeException;

import java.io.InputStream;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

public class PcdStoredObject {
    /**
     * Package-private so VersionStorageManager writes versions under the same attribute ids that
     * are read here.
     */
    static final String ATTR_OWNER_ID = "com.sap.portal.pcd.gl.version.ownerId";
    static final String ATTR_SERIALIZED_OBJECT = "com.sap.portal.pcd.gl.version.serializedObject";
    static final String ATTR_ORIGINAL_LOCATION = "com.sap.portal.pcd.gl.version.originalLocation";

    private IPcdContext objectContext;
    
    public PcdStoredObject(IPcdContext ctx) {
        super();
        objectContext = ctx;
    }
    
    public String getOriginalLocation() throws NamingException {
        return (String)getAttributeValue(ATTR_ORIGINAL_LOCATION);
    }
    
    public String getKey() {
        try {
            // Naming errors become unchecked here, while getName below returns null on the same
            // failure.
            return objectContext.getAtomicName();
            
        } catch (NamingException e) {
            throw new PcdRuntimeException(e);
        }
    }
    
    public String getName(){
    	try {
			return objectContext.getNameInNamespace();
		} catch (NamingException e) {
			return null;
		}
    }
    
    public String getOwnerId() throws NamingException {
        return (String)getAttributeValue(ATTR_OWNER_ID);
    }
    
    public InputStream getStoredObjectAsStream() throws NamingException {
        return (InputStream)getAttributeValue(ATTR_SERIALIZED_OBJECT);
    }
    public Attributes getAttributes() throws NamingException {
        return objectContext.getAttributes("");
    }

    /**
     * Yields null when the attribute is missing, so getStoredObjectAsStream returns null for a
     * version stored without serialized state, which restore treats as an object to delete.
     */
    private Object getAttributeValue(String attrId) throws NamingException {
        IPcdAttributes attrs = (IPcdAttributes)getAttributes();
        IPcdAttribute attr = (IPcdAttribute)attrs.get(attrId);
        if (attr == null) {
            return null;
        }
        // Returns only the attribute's first value.
        return attr.get();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("PcdStoredObject: ");
        sb.append("key=").append(getKey()).append(";");
        try {
            sb.append("original location=").append(getOriginalLocation()).append(";");
            sb.append("owner=").append(getOwnerId()).append(";");
        } catch (NamingException e) {
            throw new PcdRuntimeException(e);
        }
        return sb.toString();
    }
    
}
