/*
 * Builds and hands out transaction handles for the persistence layer, through one shared instance
 * created when the class loads. It keeps two listener registries: listener objects shared by every
 * handle, and listener classes instantiated anew for each handle. The require methods ask the
 * PlFactory's transaction manager for a ticket. They then reuse the handle already registered for
 * the current transaction, or create, populate and register a new one, and return handle and
 * ticket together in a TransactionHandleWrapper. It also builds two comparators that order
 * listeners by fixed class-name lists for the before-completion and after-completion phases.
 */
package com.torberel.portal.pcd.pl.transaction;

import com.torberel.portal.pcd.gl.admin.AdminTraceabilityTransactionListener;
import com.torberel.portal.pcd.gl.admin.IndexerTransactionListener;
import com.torberel.portal.pcd.gl.cr.RecordedTransactionHandle;
import com.torberel.portal.pcd.gl.internal.IPlTxManager;
import com.torberel.portal.pcd.gl.internal.IPlTxTicket;
import com.torberel.portal.pcd.gl.internal.PlTxRollbackException;
import com.torberel.portal.pcd.gl.nzdm.PcdRecordingManager;
import com.torberel.portal.pcd.gl.xfs.notif.NotificationTransactionListener;
import com.torberel.portal.pcd.pl.PlException;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.PlRuntimeException;
import com.torberel.portal.pcd.pl.transaction.stmt.ModificationWriterTransactionListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;

/**
 * Factory class for transaction handles and transaction listeners
 */
public class TransactionHandleFactory {

  /**
   * User recorded on the handles created through requireNewTransactionHandle.
   */
  private static final String PCD_INTERNAL = "pcd_internal";
  public static final String ANONYMOUS_TRANSACTION_USER = "com.torberel.portal.pcd.anonymousprincipal";
  public static final String TRANSACTION_CACHE_NAME_XFS = "com.sap.portal.pcd.gl.XfsObjectTransactionCache";
  public static final String TRANSACTION_CACHE_NAME_PERS = "com.sap.portal.pcd.gl.PcdPersObjectTransactionCache";
  public static final String TRANSACTION_CACHE_NAME_BASIC = "com.sap.portal.pcd.gl.BasicObjectTransactionCache";

  /**
   * Listener instances added as they are to every new handle, so one object is shared by all
   * transactions.
   */
  private Set<ITransactionListener> statelessListeners = new HashSet<ITransactionListener>();

  /**
   * Listener classes instantiated with their no-argument constructor for each new handle, giving
   * each transaction its own listener; the set ignores a class registered twice.
   */
  private Set<Class<? extends ITransactionListener>> statefullListeners = new HashSet<Class<? extends ITransactionListener>>();

  private static final String PROP_LISTENERS_ORDER_BEFORE_COMPLITION = "Pcd.Pl.Transaction.ListenersOrderInBeforeCompletion";

  private static final String PROP_LISTENERS_ORDER_AFTER_COMPLITION = "Pcd.Pl.Transaction.ListenersOrderInAfterCompletion";

  /**
   * Class-name order used by the before-completion comparator; a listener whose class is not
   * listed gets index -1 and therefore sorts ahead of all listed ones.
   */
  private final static String LISTENERS_ORDER_BEFORE_COMPLETION = LockUnitsTransactionListener.class.getName() + ","
      + ConsistentValidationTransactionListener.class.getName() + ","
      + RecordedTransactionHandle.class.getName() + ","
      + ModificationWriterTransactionListener.class.getName() + ","
      + PcdRecordingManager.class.getName(); // NZDM

  /**
   * Class-name order for the after-completion phase; LockUnitsTransactionListener appears in both
   * lists and is second here.
   */
  private final static String LISTENERS_ORDER_AFTER_COMPLETION = AdminTraceabilityTransactionListener.class.getName()
      + // traceability
      "," + LockUnitsTransactionListener.class.getName() + ","
      + NotificationTransactionListener.class.getName() + "," // notif
      + IndexerTransactionListener.class.getName(); // indexing

  private Comparator<ITransactionListener> listenersBeforeCompletionComparator;

  private Comparator<ITransactionListener> listenersAfterCompletionComparator;

  /**
   * Created eagerly when the class loads, so the constructor's default listeners are in place
   * before any caller registers more.
   */
  private static TransactionHandleFactory INSTANCE = new TransactionHandleFactory();

  private TransactionHandleFactory() {
    // Seeds the defaults: the notification and modification-writer listeners as shared instances,
    // and the lock-units and consistent-validation listeners as per-handle classes.
    statelessListeners.add(new NotificationTransactionListener());
    statelessListeners.add(new ModificationWriterTransactionListener());
    statefullListeners.add(LockUnitsTransactionListener.class);
    statefullListeners.add(ConsistentValidationTransactionListener.class);

    listenersBeforeCompletionComparator = createComparator(LISTENERS_ORDER_BEFORE_COMPLETION);
    listenersAfterCompletionComparator = createComparator(LISTENERS_ORDER_AFTER_COMPLETION);
  }

  /**
   * Turns a comma-separated class-name list into a comparator by list position. Example with the
   * before-completion list: LockUnits is at 0 and ModificationWriter at 3, so compare returns 0 -
   * 3 = -3 and LockUnits comes first. A string with no comma after its first character yields a
   * comparator that treats all listeners as equal.
   */
  private Comparator<ITransactionListener> createComparator(String listenerOrder) {
    if (listenerOrder.indexOf(',') > 0) {
      final String[] order = listenerOrder.split(",");
      final List<String> list = new ArrayList<String>(order.length);
      for (String listenerClass : order) {
        list.add(listenerClass);
      }
      return new Comparator<ITransactionListener>() {
        public int compare(ITransactionListener o1, ITransactionListener o2) {
          // Indices are small list positions, so the subtraction cannot overflow; an unlisted
          // class gives -1 on either side.
          return list.indexOf(o1.getClass().getName()) - list.indexOf(o2.getClass().getName());
        }
      };
    } else {
      return new Comparator<ITransactionListener>() {
        public int compare(ITransactionListener o1, ITransactionListener o2) {
          return 0;
        }
      };
    }
  }

  /**
   * Package-visible accessors for the comparators built once in the constructor.
   */
  Comparator<ITransactionListener> getListenersComparatorBeforeCompletion() {
    return listenersBeforeCompletionComparator;
  }

  Comparator<ITransactionListener> getListenersComparatorAfterCompletion() {
    return listenersAfterCompletionComparator;
  }

  public void registerTransactionListener(Class<? extends ITransactionListener> listenerClass) {
    registerTransactionListener(listenerClass, false);
  }

  /**
   * Stateless registration creates one instance now and shares it, and a failure to instantiate is
   * rethrown unchecked as PlRuntimeException. Otherwise only the class is stored, and it is
   * instantiated per handle later.
   */
  public void registerTransactionListener(Class<? extends ITransactionListener> listenerClass, boolean statless) {
    if (statless)
      try {
        statelessListeners.add(listenerClass.newInstance());
      } catch (Exception e) {
        throw new PlRuntimeException(e);
      }
    else
      statefullListeners.add(listenerClass);
  }

  /**
   * Tries the per-handle class set first. Only if the class was not there does it remove the first
   * shared instance whose class name matches, leaving any further instances of that class.
   */
  public void unregisterTransactionListener(Class<? extends ITransactionListener> listenerClass) {
    if (!statefullListeners.remove(listenerClass)) {
      for (Iterator<ITransactionListener> iterator = statelessListeners.iterator(); iterator.hasNext();) {
        ITransactionListener listener = iterator.next();
        if (listenerClass.getName().equals(listener.getClass().getName())) {
          iterator.remove();
          break;
        }
      }
    }
  }

  /**
   * Returns the shared instance; the null branch recreates it only if the static field is null.
   */
  public static TransactionHandleFactory getInstance() {
    if (INSTANCE == null)
      INSTANCE = new TransactionHandleFactory();
    return INSTANCE;
  }

  /**
   * Returns the current <code>TransactionHandle</code>. <br>
   * Note: If there is currently no transaction handle available the method
   * returns <code>null</code>
   * 
   * @return the current <code>TransactionHandle</code> - or <code>null</code> if
   *         there is none.
   */
  public TransactionHandle getTransactionHandle() throws PlException {
    // Only looks up the handle registered with the current transaction manager; it never creates
    // one.
    IPlTxManager plTxManager = PlFactory.getInstance().getPlTxManager();
    return (TransactionHandle) plTxManager.getTransactionHandle();
  }

  /**
   * Checks if there is currently an active transaction for the principal of the
   * given environment. <br>
   * If the user has already an active transaction this transaction is returned.
   * If the user has currently no active transaction a new one is created.
   * 
   * @param prop the environment holding the security principal.
   * @return a transaction handle for the principal.
   */
  public TransactionHandleWrapper requireTransactionHandle(Hashtable prop) throws NamingException {
    // Standard JNDI key for the security principal; a missing entry becomes null and is mapped to
    // the anonymous user.
    Object principal = prop.get("java.naming.security.principal");
    return requireTransactionHandle(principal);
  }
  
  /**
   * Always starts a new transaction level with a fresh handle owned by the internal user, even if
   * a transaction is active.
   */
  public TransactionHandleWrapper requireNewTransactionHandle() throws NamingException {
    return requireTransactionHandle(PCD_INTERNAL, true);
  }
  
  /**
   * Checks if there is currently an active transaction for the given user. <br>
   * If the user has already an active transaction this transaction is returned.
   * If the user has currently no active transaction a new one is created.
   * 
   * @param user the user for which the transaction handle is requested.
   * @return a transaction handle for the specified user.
   */
  public TransactionHandleWrapper requireTransactionHandle(Object user) throws PlException {
    return requireTransactionHandle(user, false);
  }

  /**
   * Shared by all require variants: it obtains a ticket, then reuses or creates the handle. The
   * user is applied only to a newly created handle, so an existing handle keeps the user it was
   * created with.
   */
  private TransactionHandleWrapper requireTransactionHandle(Object user, boolean reqNew) throws PlException {
    if (null == user) {
      user = ANONYMOUS_TRANSACTION_USER;
    }
    PlFactory plFactory = PlFactory.getInstance();
    IPlTxManager plTxManager = plFactory.getPlTxManager();
    TransactionHandle transactionHandle = null;
    IPlTxTicket txTicket;
    // With reqNew the handle stays null, which forces creation of a new handle for the new
    // transaction.
    if (reqNew)
      txTicket = plTxManager.requiresNew();
    else {
      try {
        txTicket = plTxManager.required();
      } catch (PlTxRollbackException e) {
        String messageText = "retrieve transaction handle while transaction is set rollback only";
        plFactory.getTrace().severe(plFactory.getTraceLocation(), messageText, e);
        throw new PlException(messageText, e);
      }
      transactionHandle = (TransactionHandle) plTxManager.getTransactionHandle();
    }
    // A new handle gets the shared listeners first, then a fresh instance of each registered
    // class. An instantiation failure aborts with PlException before the handle is registered.
    if (null == transactionHandle) {
      transactionHandle = new TransactionHandle();
      for (ITransactionListener listener : statelessListeners) {
        transactionHandle.addListener(listener);
      }
      for (Class<? extends ITransactionListener> listenerClass : statefullListeners) {
        try {
          transactionHandle.addListener(listenerClass.newInstance());
        } catch (Exception e) {
          throw new PlException(e);
        }
      }
      transactionHandle.setUser(user);
      // Registering makes getTransactionHandle and later required calls return this handle for the
      // same transaction.
      plTxManager.registerTransactionHandle(transactionHandle);
    }
    return new TransactionHandleWrapper(transactionHandle, txTicket);
  }
}
