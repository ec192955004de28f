/*
 * Registry of object types, kept in two maps keyed by name and by id. initialize passes this
 * registry to the object-types table's selectAll. It then requires the types with ids
 * TYPE_STANDARD_ID and TYPE_RELATION_ID to be present, caches both, and sets the relation type's
 * class name to PlRelation. The standard and relation getters return null until initialize has
 * run.
 */
package com.torberel.portal.pcd.pl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Hashtable;

public final class PlObjectTypes {

    public static final int TYPE_STANDARD_ID = 0;
    public static final String TYPE_STANDARD_NAME = "SAP_PL_Standard";
    public static final int TYPE_RELATION_ID = 1;
    public static final String TYPE_RELATION_NAME = "SAP_PL_Relation";
    /**
     * Equals the larger of the two fixed ids above.
     */
    public static final int MAX_TYPE_ID = 1;
    private Hashtable<String, PlObjectType> nameTable;
    private Hashtable<Integer, PlObjectType> idTable;

    private PlObjectType standardObjectType;
    private PlObjectType relationObjectType;

    public PlObjectTypes() {
        nameTable = new Hashtable();
        idTable = new Hashtable();
    }

    public PlObjectType getStandardObjectType() {
        return standardObjectType;
    }

    public PlObjectType getRelationObjectType() {
        return relationObjectType;
    }

    public void addObjectType(PlObjectType objectType) {
        // A type whose name or id is already present replaces the old entry in that map. If only
        // one key matched, the old entry survives in the other map, so size and getObjectTypes can
        // then count differently.
        nameTable.put(objectType.getName(), objectType);
        idTable.put(PlUtilities.getInstance().getInteger(objectType.getId()),
                objectType);
    }

    /**
     * Removes both keys of the given instance, whichever types those keys currently map to.
     */
    public void removeObjectType(PlObjectType ObjectType) {
        nameTable.remove(ObjectType.getName());
        idTable.remove(PlUtilities.getInstance().getInteger(
                ObjectType.getId()));
    }

    /**
     * Returns the name map's values, so its count can differ from size, which counts ids.
     */
    public Collection<PlObjectType> getObjectTypes() {
        return nameTable.values();
    }

    public PlObjectType getObjectType(String name) {
        return nameTable.get(name);
    }

    public PlObjectType getObjectType(int id) {
        return idTable.get(PlUtilities.getInstance().getInteger(id));
    }

    public int size() {
        return idTable.size();
    }

    public void initialize(Connection conn) throws SQLException {
        PlFactory fact = PlFactory.getInstance();
        fact.getObjectTypesTable().selectAll(conn, this);
        // Both fixed types are mandatory. A missing one raises a runtime exception instead of
        // leaving the cached field null.
        standardObjectType = getObjectType(TYPE_STANDARD_ID);
        if (standardObjectType == null) {
            throw new PlRuntimeException("PlObjectType.initialize: no standard "
                    + "object type defined");
        }
        relationObjectType = getObjectType(TYPE_RELATION_ID);
        if (relationObjectType == null) {
            throw new PlRuntimeException("PlObjectType.initialize: no relation "
                    + "object type defined");
        }
        // Only the relation type changes its class name; the standard type keeps the PlContext
        // default set in its constructor.
        relationObjectType.setClassName(PlRelation.class.getName());
    }

}
