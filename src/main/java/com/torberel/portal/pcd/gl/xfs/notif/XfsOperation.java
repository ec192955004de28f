/*
 * Defines a closed set of operation constants, each carrying a numeric id and a description. The
 * private constructor means these are the only instances, so createNotifItem can compare them by
 * identity. Ids are not unique: four constants use -1, and two use 3.
 */
package com.torberel.portal.pcd.gl.xfs.notif;

public class XfsOperation {

    public static final XfsOperation CHILD_ADDED = new XfsOperation(0, "Child added");
    public static final XfsOperation NODE_ADDED = new XfsOperation(-1, "Node added");
    public static final XfsOperation CHILD_REMOVED = new XfsOperation(1, "Child removed");
    public static final XfsOperation NODE_REMOVED = new XfsOperation(-1, "Node removed");
    public static final XfsOperation SUBTREE_REMOVED = new XfsOperation(-1, "Subtree removed");
    public static final XfsOperation UNDANGLE_DELTALINK = new XfsOperation(-1, "InformDanglingDeltalink");
    public static final XfsOperation OBJECT_RENAMED = new XfsOperation(2, "Object renamed");
    public static final XfsOperation DL_TARGET_CHANGED = new XfsOperation(5, "DeltaLink target updated");
    public static final XfsOperation SUBTREE_CHANGED = new XfsOperation(3, "Subtree changed");
    public static final XfsOperation OBJECT_CHANGED = new XfsOperation(3, "Attributes changed");
    public static final XfsOperation CHILDLIST_RESORTED = new XfsOperation(4, "List of children re-sorted");
    public static final XfsOperation UNIT_REIMPORTED = new XfsOperation(6, "Unit re-imported");

    /**
     * Shared between constants, so it cannot tell operations apart; identity does that.
     */
    private int id;
    private String descr;

    private XfsOperation(int id, String descr) {
        this.id = id;
        this.descr = descr;
    }

    /**
     * Returns the description, so string concatenation shows text instead of the id.
     */
    public String toString()
    {
        return descr;
    }

    public String getDescr() {
        return descr;
    }

    public int getId() {
        return id;
    }

}
