/*
 * Holds one object row's id, parent id, atomic name and XFS type. The package-private constructor
 * sets them once and getters read them; there are no setters.
 */
package com.torberel.portal.pcd.admintools.standalone.console.commandimpl;

class DataSetObjectChain
  {
     private String id, parent, atomic_name;
     private int xfs_type;

     DataSetObjectChain(String pId, String pParent, String pName, int pXfsType)
     {
        super();
        this.id          = pId;
        this.parent      = pParent;
        this.atomic_name = pName;
        this.xfs_type    = pXfsType;
     }

     String getAtomicName()        { return this.atomic_name; }
     String getId()                { return this.id; }
     String getParentId()          { return this.parent; }
     int    getXfs_type()          { return this.xfs_type; }
  }
