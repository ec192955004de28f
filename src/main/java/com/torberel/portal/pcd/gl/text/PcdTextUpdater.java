package com.torberel.portal.pcd.gl.text;

import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.transport.PcdTransportTextData;
import com.torberel.portal.pcd.gl.transport.TextDataMerger;
import com.torberel.portal.pcd.gl.transport.VendorNamePair;
import com.torberel.portal.pcd.gl.xfs.XfsFactory;
import com.torberel.portal.pcd.gl.xfs.XfsObject;
import com.torberel.portal.pcd.gl.xfs.notif.XfsOperation;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleWrapper;

import java.util.ResourceBundle;

import javax.naming.NamingException;

/**
 * Brings the texts that the text container keeps for PCD objects into the PCD. The text container
 * names a bundle by the "pcd:" URL of its object and a component by "vendor/name" of its
 * development component.
 */
public final class PcdTextUpdater {

  /**
   * Only static methods; no instances.
   */
  private PcdTextUpdater() {
  }

  /**
   * Adds the text container's texts of the object to the text data of an import.
   */
  public static void addTextContainerTexts(PcdTransportTextData textData, VendorNamePair developmentComponent, String pcdObjectUrl)
    throws NamingException {
    ITextContainerProxy proxy = Pcd.getInstance().getTextContainerProxy();
    // Without a text container proxy, nothing is added and the import goes on without texts.
    if (proxy != null) {
      ResourceBundle[] bundles = proxy.getTexts(developmentComponent.toString(), pcdObjectUrl);
      for (int i = 0; i < bundles.length; i++) {
        textData.putTextResourceBundle(bundles[i]);
      }
    }
  }

  /**
   * Writes the text container's texts of the component into the text attributes of the units with
   * the given URLs, one transaction per unit.
   */
  public static void synchronizeTextsFromTextContainer(String componentName, String[] pcdUrls) throws NamingException {
    ITextContainerProxy proxy = Pcd.getInstance().getTextContainerProxy();
    for (int i = 0; i < pcdUrls.length; i++) {
      PcdTransportTextData textData = new PcdTransportTextData(pcdUrls[i]);
      ResourceBundle[] bundles = proxy.getTexts(componentName, pcdUrls[i]);
      for (int j = 0; j < bundles.length; j++) {
        textData.putTextResourceBundle(bundles[j]);
      }
      // Each unit has its own transaction, so a failure rolls back only the current unit. Units
      // finished earlier stay committed.
      TransactionHandleWrapper wrapper = TransactionHandleFactory.getInstance().requireTransactionHandle(Pcd.getInstance().getServiceUser());
      try {
        try {
          // Everything up to and including the first colon is dropped, so "pcd:a/b" gives "a/b". A
          // URL without a colon is used whole, since indexOf returns -1.
          PcdName name = new PcdName(pcdUrls[i].substring(pcdUrls[i].indexOf(':') + 1));
          XfsObject unit = XfsFactory.getInstance().getXfsObjectFromCacheOrTransaction(wrapper.getHandle(), name, 1);
          // a copy of the transaction, as the text-only import merges: other transactions keep
          // the cached object until the commit
          unit = wrapper.getHandle().cloneAndPutIntoTransactionCache(unit);
          TextDataMerger merger = new TextDataMerger(wrapper.getHandle(), unit, textData);
          merger.doMerge();
          merger.reInitializeDeltaLinks();
          // The event is registered inside the transaction, before the commit.
          wrapper.getHandle().registerEvent(unit, XfsOperation.UNIT_REIMPORTED, unit.getObjectClass(), null, null);
        } catch (NamingException e) {
          // Only a NamingException leads to a rollback here. The finally block leaves the
          // transaction in every case.
          wrapper.rollback();
          throw e;
        }
        // The commit is outside the inner try, so a NamingException from the commit is not
        // followed by a rollback here.
        wrapper.commit();
      } finally {
        wrapper.leave();
      }
    }
  }
}
