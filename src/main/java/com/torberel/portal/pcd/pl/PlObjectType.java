/*
 * Describes one object type: an id and a name, its attribute definitions indexed both by name and
 * by column number, the class name used to build its objects, and a per-type attribute table.
 * initialize fills both indexes from the attribute-definitions table, then initializes the
 * attribute table. save writes the type row, then one row per definition. Both go through
 * PlFactory's singleton tables, using the connection the caller passes.
 */
package com.torberel.portal.pcd.pl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;


public final class PlObjectType implements IPlObjectType {

    private int id;
    private String name;
    /**
     * Only addAttrDef fills the two maps. A definition whose name or column number is already
     * present replaces the old entry in that map only, so the maps can then hold different sets.
     */
    private Hashtable<String, AttributeDefinition> nameToAttributeDef;
    private Hashtable<Integer, AttributeDefinition> columnToAttributeDef;
    private AttributesObjectsTable attrObjTab;
    private String className;
    /**
     * Default for className. PlObjectTypes.initialize switches only the relation type to
     * PlRelation.
     */
    private static String stdClassName = PlContext.class.getName();

    public PlObjectType(int id, String name) {
        this.id = id;
        this.name = name;
        nameToAttributeDef = new Hashtable();
        columnToAttributeDef = new Hashtable();
        // The table name is the prefix plus the numeric id, so id 1 gives EP_HORIZ_ATTRS1.
        attrObjTab = new AttributesObjectsTable("EP_HORIZ_ATTRS" + id, this);
        className = stdClassName;
    }

    public void initialize(Connection conn) throws SQLException {
        PlFactory fact = PlFactory.getInstance();
        List<String> attrNames = fact.getAttributeDefinitionsTable()
                .selectAttrNamesOfObjectType(conn, id);
        // Each name costs one further select, so loading n definitions takes 1 + n queries.
        for (String attrName : attrNames) {
            AttributeDefinition attrDef = fact.getAttributeDefinitionsTable()
                    .selectAttrDefs(conn, id, attrName);
            addAttrDef(attrDef);
        }
        // Runs last, after both definition maps are filled.
        attrObjTab.initialize(conn);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return (getName());
    }

    public void addAttrDef(AttributeDefinition attrDef) {
        nameToAttributeDef.put(attrDef.getAttrName(), attrDef);
        // The column number is boxed through PlUtilities so that lookups by int in getAttrDef(int)
        // use the same key form.
        columnToAttributeDef.put(PlUtilities.getInstance().getInteger(
                attrDef.getAttrNum()), attrDef);
    }

    /**
     * Returns null for an unknown name, unlike the column lookup below, which throws.
     */
    public AttributeDefinition getAttrDef(String attrId) {
        return nameToAttributeDef.get(attrId);
    }

    /**
     * Counts entries by name, so definitions sharing a name count once.
     */
    public int getNumberOfAttrDefs() {
        return nameToAttributeDef.size();
    }

    public AttributeDefinition getAttrDef(int attrNum) {
        AttributeDefinition attrDef = columnToAttributeDef.get(PlUtilities
                .getInstance().getInteger(attrNum));
        if (attrDef == null) {
            throw new PlRuntimeException("no attribute definition for column "
                    + attrNum + " in object type " + getName());
        }
        return attrDef;
    }

    public AttributesObjectsTable getAttributesObjectsTable() {
        return attrObjTab;
    }

    public void save(Connection conn) throws SQLException {
        PlFactory fact = PlFactory.getInstance();
        // Writes the type row first, then the definitions in Hashtable order, which is
        // unspecified.
        fact.getObjectTypesTable().insert(conn, this);
        Enumeration<AttributeDefinition> attrDefs = nameToAttributeDef
                .elements();
        while (attrDefs.hasMoreElements()) {
            AttributeDefinition attrDef = attrDefs.nextElement();
            fact.getAttributeDefinitionsTable().insert(conn, getId(), attrDef);
        }
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Equality and hashCode are both by id only, so two distinct instances with the same id are
     * equal and hash alike.
     */
    @Override
    public boolean equals(Object objType) {

        if (objType != null && objType instanceof PlObjectType) {
            return getId() == ((PlObjectType) objType).getId();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getId();
    }

}
