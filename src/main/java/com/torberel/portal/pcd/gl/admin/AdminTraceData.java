/*
 * Holds one administration trace entry, filled by one of three constructors. The first reads a
 * notification item, the second a principal with an application source, extra info and severity,
 * and the third plain strings for a PCD event. Fields that a constructor does not set stay null,
 * or 0 for logSeverity. The getters return the stored values unchanged.
 */
package com.torberel.portal.pcd.gl.admin;

import com.torberel.portal.pcd.gl.xfs.notif.NotifItem;
import com.torberel.portal.pcd.pl.PcdName;

import java.util.ArrayList;
import java.util.Collection;

import javax.naming.directory.ModificationItem;

/**
 * Holds relevant data for admin traceability.
 */
public class AdminTraceData {

  private String operation;
  private String unitInternalName;
  private String unitName;
  private String objectClass;
  private String unitObjectClass;
  private String user;
  private String applicationSource;
  private int logSeverity;
  private String additionalInfo;
  /**
   * Set only by the notification constructor, and only when the item's additional info is a
   * ModificationItem array. Otherwise it stays null.
   */
  private Collection<String> attributes;


  public AdminTraceData(NotifItem notifItem, PcdName unitName) {
    operation = notifItem.getOp().toString();
    // A missing or empty internal name is stored as null, so readers need to test only for null.
    if (notifItem.getUnitInternalName() == null
        || "".equals(notifItem.getUnitInternalName().toString())) {
      unitInternalName = null;
    } else {
      unitInternalName = notifItem.getUnitInternalName().toString();
    }
    this.unitName = unitName.toString();
    this.objectClass = notifItem.getObjectClass();
    this.unitObjectClass = notifItem.getUnitObjectClass();
    this.user = notifItem.getUserName();
    // instanceof is false for null, so a null additional info also leaves attributes null.
    if (notifItem.getAdditionalInfo() instanceof ModificationItem[]) {
      ModificationItem[] changes = (ModificationItem[]) notifItem.getAdditionalInfo();
      this.attributes = new ArrayList<>(changes.length);
      for(int i=0; i < changes.length; i++) {
        ModificationItem modificationItem = changes[i];
        // Each modification adds its attribute's string form in array order, so two changes give a
        // list of two strings.
        this.attributes.add(modificationItem.getAttribute().toString());
      }
    }
  }

  public AdminTraceData(String operation, Object principal, String id,String applicationSource,String addInfo, int severity) {
    this.operation = operation;
    this.unitName = id;
    try {
      // A null principal gives an empty user name. Any failure while looking up the user name also
      // falls back to an empty string, so construction does not fail here.
      this.user = principal != null ? Pcd.getInstance().getPrincipalFactory().getUserName(principal) : "";
    } catch (Exception e) {
      user = "";
    }
    this.applicationSource = applicationSource;
    this.logSeverity = severity;
    this.additionalInfo = addInfo;
  }

  /**
   * The single class name fills both objectClass and unitObjectClass, and no internal name is
   * recorded.
   */
  public AdminTraceData(String mod, String oClass, String user, PcdName unitName) {
    this.operation = mod;
    this.unitInternalName = null;
    this.unitName = unitName.toString();
    this.objectClass = oClass;
    this.unitObjectClass = oClass;
    this.user = user;
  }


  public String getOperation() {	
	return operation;
  }

  public String getUnitInternalName() {	
	  return unitInternalName;
  }


  public String getUnitName() {	
	  return unitName;
  }

  public String getObjectClass() {
    return objectClass;
  }

  public String getUnitObjectClass() {	  
	return unitObjectClass;
  }

  public String getUser() {	  
	  return user;
  }

  public Collection<String> getAttributes() {	  
	  return attributes;
  }

  public String getApplicationSource() { 	  
	  return applicationSource;
  }

  public int getLogSeverity() {
	return logSeverity;
  }

  public String getAdditionalInfo() {
	return additionalInfo;
  }
}
