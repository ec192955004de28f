/*
 * Declares a user's change-recording session over PCD objects that are named either by String or
 * by javax.naming.Name. It creates, reads and saves object versions in a given IPcdChangeList,
 * checks objects out for add, edit or delete, lists change lists by user and ChangeListState, and
 * creates change operations from localized captions. Methods that can fail throw
 * PcdChangeRecordingException, which is a checked NamingException.
 */
package com.sap.portal.pcd.cr;

import com.sap.portal.pcd.cr.IPcdObjectVersion.ModificationType;
import com.sap.portal.pcd.cr.exceptions.PcdChangeRecordingException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.naming.Name;

/**
 * A user's change-recording session: checkouts, object versions, change lists and operations.
 */
public interface IChangeRecordingSession {

  /**
   * Unlike the checkoutFor* methods, this one takes the ModificationType (NONE, CREATE, UPDATE,
   * DELETE) as an argument.
   */
  public IPcdObjectVersion createObjectVersion(String name, String objectCaption, Locale originalLocale, String objectType, IPcdChangeList changelist, Map<String, Object> options, ModificationType modType) throws PcdChangeRecordingException;

  /**
   * Declares no exception, unlike the create, save and checkout methods.
   */
  public IPcdObjectVersion getObjectVersion(String name);

  /**
   * Returns a String; getChangeOperationCaption takes an operation id as a String.
   */
  public String createChangeOperation(TextLocalePair[] localizedCaptions);

  public void saveObjectVersion(Name name, String objectCaption, Locale originalLocale, String objectType, IPcdChangeList changelist, Map<String, Object> options) throws PcdChangeRecordingException;

  public void saveObjectVersion(String name, String objectCaption, Locale originalLocale, String objectType, IPcdChangeList changelist, Map<String, Object> options) throws PcdChangeRecordingException;

  public IPcdChangeList getChangeList(String changelistId) throws PcdChangeRecordingException;

  /**
   * ChangeListState is one of OPEN, CLOSED, ATTACHED or ACTIVATED; the user is passed as a plain
   * Object.
   */
  public List<IPcdChangeList> getChangeLists(Object user, IPcdChangeList.ChangeListState clState) throws PcdChangeRecordingException;

  /**
   * The three checkoutFor* methods take the same arguments and each exists for a String and for a
   * Name.
   */
  public IPcdObjectVersion checkoutForAdd(String name, String objectCaption, Locale originalLocale, String objectType, IPcdChangeList changelist, Map<String, Object> options) throws PcdChangeRecordingException;

  public IPcdObjectVersion checkoutForEdit(String name, String objectCaption, Locale originalLocale, String objectType, IPcdChangeList changelist, Map<String, Object> options) throws PcdChangeRecordingException;

  public IPcdObjectVersion checkoutForDelete(String name, String objectCaption, Locale originalLocale, String objectType, IPcdChangeList changelist, Map<String, Object> options) throws PcdChangeRecordingException;

  public IPcdObjectVersion checkoutForAdd(Name name, String objectCaption, Locale originalLocale, String objectType, IPcdChangeList changelist, Map<String, Object> options) throws PcdChangeRecordingException;

  public IPcdObjectVersion checkoutForDelete(Name name, String objectCaption, Locale originalLocale, String objectType, IPcdChangeList changelist, Map<String, Object> options) throws PcdChangeRecordingException;

  public IPcdObjectVersion checkoutForEdit(Name name, String objectCaption, Locale originalLocale, String objectType, IPcdChangeList changelist, Map<String, Object> options) throws PcdChangeRecordingException;

  public IPcdObjectVersion getObjectVersion(Name name);

  public String getChangeOperationCaption(String operationId);
}
