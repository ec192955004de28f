/*
 * Declares generic administration of provider data of a type T that implements IProviderData: add,
 * delete, update and fetch by id, plus listing all added providers, each done on behalf of a given
 * IUser. Failures are reported through ProviderDataException and its subclasses for existing ids,
 * missing ids and missing permission.
 */
package com.torberel.portal.navigation.content.providers;

import com.sap.security.api.IUser;

import java.util.List;
import java.util.Locale;

public interface IProviderAdministration<T extends IProviderData> {

  public void addProviderData(T anProviderData, IUser user) throws ProviderDataIdAlreadyExistsException, ProviderDataPermissionException, ProviderDataException;

  public void deleteProviderData(String providerId, IUser user) throws ProviderDataIdNotFoundException, ProviderDataException;
  
  public void updateProviderData(T providerDataToBeUpdated,IUser user, Locale originalLocale) throws ProviderDataIdNotFoundException,ProviderDataPermissionException, ProviderDataException;

  public T getProviderData(String providerId, IUser user, Locale originalLocale) throws ProviderDataIdNotFoundException, ProviderDataPermissionException, ProviderDataException;

  public List<T> getAllAddedProvidersWithoutFiltering(IUser user, Locale originalLocale) throws ProviderDataException;


}
