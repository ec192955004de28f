/*
 * Presents a change-recording change list as an object list entry. It reports the change list key
 * as ID, a fixed type text, the list's name, and the last-modified time and user from its admin
 * info. It has no master language and no details UI element, and it never reports a deletion.
 */
package com.sap.tc.pcd.transport;

import com.sap.tc.di.cr.crService.api.entities.IChangeList;
import com.sap.tc.ts.common.ResourceId;
import com.sap.tc.ts.es.epi.ObjectlistEntity;

public class ChangeListObjectlistEntity extends ObjectlistEntity {

  private IChangeList changeList;  
  private final static String CHANGELIST_TYPE = "Change Recording Changelist";
  
  public ChangeListObjectlistEntity(final IChangeList changelist) { 
    this.changeList = changelist; 
  } 
  
  @Override
  public String getObjectID() { 
    return changeList.getChangeListKey().getKeyValue(); 
  } 
 
  @Override
  public String getObjectType() { 
    return CHANGELIST_TYPE; 
  } 
 
  @Override
  public String getObjectName() { 
    return changeList.getName();
  } 
 
  @Override
  public String getMasterLanguage() { 
    return null; 
  } 
 
  @Override
  public ResourceId getDetailsUiElement() { 
    return null; 
  } 
 
  @Override
  public Boolean isDeletion() { 
    return false; 
  } 
 
  @Override
  public long getLastModifiedAt() { 
    // The modification time is converted with getTime to the long value the entry reports.
    return changeList.getAdminInfo().getLastModifiedAt().getTime(); 
  } 
 
  @Override
  public String getLastModifiedBy() { 
    return changeList.getAdminInfo().getLastModifiedBy().getName();
  } 
 
}
