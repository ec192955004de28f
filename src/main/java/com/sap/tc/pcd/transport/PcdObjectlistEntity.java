/*
 * A list entry for one PCD object read from a package file, with every value supplied by the
 * constructor. The second parent ID links the entry to its change list entry, while parent ID and
 * parent version are never set. The name comes from the first language part, and the master
 * language is derived from the stored locale.
 */
package com.sap.tc.pcd.transport;

import com.sap.tc.ts.common.ResourceId;
import com.sap.tc.ts.es.epi.ObjectlistEntity;
import com.sap.tc.ts.es.epi.ObjectlistEntityParent;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PcdObjectlistEntity extends ObjectlistEntity implements ObjectlistEntityParent {
  
  private String objectId;
  private String objectType;
  private List<PcdObjectListLanguagePart> languageParts;
  private long lastModifiedAt;
  private String lastModifiedBy;
  private boolean isDeletion;
  private boolean isCompletelyContained;
  private Locale masterLocale;
  private String versionId;
  private String changelistId;
  
  
  /**
   * getObjectName needs languageParts to be non-empty, and getMasterLanguage needs masterLocale to
   * be non-null; versionId and changelistId may be null.
   */
  public PcdObjectlistEntity(String objectId, String objectType, List<PcdObjectListLanguagePart> languageParts, long lastModifiedAt, String lastModifiedBy, boolean isDeletion, boolean isCompletelyContained, Locale masterLocale, String versionId, String changelistId) {
    this.objectId = objectId; 
    this.objectType = objectType;
    this.languageParts = languageParts;
    this.lastModifiedAt = lastModifiedAt;
    this.lastModifiedBy = lastModifiedBy;
    this.isDeletion = isDeletion;
    this.isCompletelyContained = isCompletelyContained;
    this.masterLocale = masterLocale;
    this.versionId = versionId;
    this.changelistId = changelistId;  
  } 
 
  //the first three are self-evident 
  @Override
  public String getObjectID() { 
    return objectId; 
  } 
 
  @Override
  public String getObjectType() { 
    return objectType; 
  } 
 
  @Override
  public String getAdditionalInfo() { 
    return null; 
  } 
 
  //fourth: link to object details UI element (null if no details necessary) 
  @Override
  public ResourceId getDetailsUiElement() {
    return null; 
  } 
 
  //fifth: language-dependent facets about the object 
  @Override
  public Iterator getLanguageParts() { 
    // Returns an iterator over the stored list itself, not over a copy.
    return languageParts.iterator(); 
  } 
 
  //sixth: timestamp when the modification was performed on the object 
  @Override
  public long getLastModifiedAt() { 
    return lastModifiedAt; 
  } 
 
  //seventh: user who performed the modification on the object 
  @Override
  public String getLastModifiedBy() { 
    return lastModifiedBy; 
  } 
 
  //eighth: the origin master language 
  @Override
  public String getMasterLanguage() { 
    // Only the language code is returned: a locale de_DE gives "de".
    return masterLocale.getLanguage(); 
  } 
  
  @Override
  public String getObjectName() {
    // The first language part supplies the name; an empty list throws IndexOutOfBoundsException.
    return languageParts.get(0).getObjectCaption();
  }
 
  @Override
  public String getParent2ObjectID() { 
    // Returns the change list key, which is the same value ChangeListObjectlistEntity reports as
    // its ID, or null when there was no change list.
    return changelistId; 
  } 
  
  @Override
  public String getParentObjectID() { 
    return null; 
  } 
 
  @Override
  public String getParentVersionID() { 
    return null; 
  } 
  
  public String getVersionID() {
    return versionId;
  }
  
  @Override
  public Boolean isCompletelyContained() {
    return isCompletelyContained;
  }
  
  public Boolean isDeletion() {
    return isDeletion;
  }
  
 
}
