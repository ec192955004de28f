/*
 * Holds one language's view of a PCD object: language, additional info, caption and name, all set
 * once by the constructor. PcdObjectlistProvider builds one for each imported object, with the
 * object URL as name and the display title as caption.
 */
package com.sap.tc.pcd.transport;

import com.sap.tc.ts.es.epi.ObjectlistLanguagePart;

public class PcdObjectListLanguagePart extends ObjectlistLanguagePart {

  private final String mm_language; 
  private final String mm_additionalInfo; 
  private final String mm_objectCaption; 
  private final String mm_objectName; 
  
  /**
   * The protected constructor limits creation to this package and subclasses.
   */
  protected PcdObjectListLanguagePart(final String language, final String additionalInfo, final String objectCaption, final String objectName) { 
    mm_language = language; 
    mm_additionalInfo = additionalInfo; 
    mm_objectCaption = objectCaption; 
    mm_objectName = objectName; 
  } 
 
  @Override
  public String getLanguage() { 
    return mm_language; 
  } 
 
  @Override
  public String getAdditionalInfo() { 
    return mm_additionalInfo; 
  } 
 
  @Override
  public String getObjectName() { 
    return mm_objectName; 
  } 
 
  @Override
  public String getObjectCaption() { 
    return mm_objectCaption; 
  } 
 
}
