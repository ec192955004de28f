/*
 * Routes change notifications for portal units to registered listeners. addListener files each
 * registration into one or two of four lists, chosen by the listener's interfaces, with the
 * extended interfaces taking precedence. informListeners sorts a notification's operation into
 * object-change, namespace-change or trace-only groups. Each inform method then snapshots its list
 * under lock, filters entries with RegistrationEntry.isInterestedIn and calls the matching
 * callback, tracing and swallowing any listener failure. One shared instance is reached through
 * getInstance.
 */
package com.torberel.portal.pcd.gl.event;

import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.xfs.notif.NotifItem;
import com.torberel.portal.pcd.gl.xfs.notif.XfsOperation;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.ModificationItem;

public class EventDispatcher implements IEventDispatcher {

	// Singleton
	private static EventDispatcher INSTANCE;

	/**
	 * Arrays do speichern, fuer welche PcdUnittypen (und ggf. welche
	 * Rootfolder) sich ein Listener registriert hat
	 */
	private ArrayList namespaceChangeListeners = new ArrayList();
	/**
	 * Each list holds RegistrationEntry objects and serves as its own lock for every add, remove
	 * and snapshot.
	 */
	private ArrayList objectChangeListeners = new ArrayList();
	private ArrayList extendedNamespaceChangeListeners =
		new ArrayList();
	private ArrayList extendedObjectChangeListeners = new ArrayList();
	
	/**
	 * Both are read once at construction from the Pcd and GlConfiguration singletons, so those
	 * must be ready before the first getInstance call.
	 */
	private ITrace trace;
	private GlConfiguration glConf;

	public static EventDispatcher getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new EventDispatcher();
		}
		return INSTANCE;
	}

	private EventDispatcher() {
		trace = Pcd.getInstance().getTrace();
		glConf = GlConfiguration.getInstance();
	}

	/**
	 * @see IEventDispatcher#addListener(Name, String, PcdListener)
	 */
	public void addListener(Name target, String objectClass, PcdListener l)
				throws NamingException {
		// The target is kept as a string because isInterestedIn matches it as a string prefix of
		// the unit name.
		RegistrationEntry registration = new RegistrationEntry(
					target.toString(), objectClass, l);

		// A listener implementing either extended interface goes only into the extended lists,
		// even if it also implements a plain interface. Implementing both a namespace and an
		// object interface of the same kind puts it in two lists. A listener implementing none of
		// the four is not stored at all.
		if ((l instanceof ExtendedNamespaceChangePcdListener)
				|| (l instanceof ExtendedObjectChangePcdListener)) {

			if (l instanceof ExtendedNamespaceChangePcdListener) {
				synchronized (extendedNamespaceChangeListeners) {
					extendedNamespaceChangeListeners.add(registration);
				}
			}
			if (l instanceof ExtendedObjectChangePcdListener) {
				synchronized (extendedObjectChangeListeners) {
					extendedObjectChangeListeners.add(registration);
				}
			}
		} else {
			// NamespaceChangeListener
			if (l instanceof NamespaceChangePcdListener) {
				synchronized (namespaceChangeListeners) {
					namespaceChangeListeners.add(registration);
				}
			}
			// ObjectChangeListener
			if (l instanceof ObjectChangePcdListener) {
				synchronized (objectChangeListeners) {
					objectChangeListeners.add(registration);
				}
			}
		}

	}

	/**
	 * @see IEventDispatcher#removeListener(PcdListener)
	 */
	public void removeListener(PcdListener l) throws NamingException {
		// Both stay null when the listener's type maps to no list, and then the call removes
		// nothing.
		List objectChangeRegistrations = null;
		List namespaceChangeRegistrations = null;

		// List selection mirrors addListener, so removal searches exactly the lists the listener
		// could have been added to.
		if ((l instanceof ExtendedNamespaceChangePcdListener)
				|| (l instanceof ExtendedObjectChangePcdListener)) {

			if (l instanceof ExtendedNamespaceChangePcdListener) {

				namespaceChangeRegistrations = extendedNamespaceChangeListeners;
			}
			if (l instanceof ExtendedObjectChangePcdListener) {
				objectChangeRegistrations = extendedObjectChangeListeners;
			}
		} else {
			// NamespaceChangeListener
			if (l instanceof NamespaceChangePcdListener) {
				namespaceChangeRegistrations = namespaceChangeListeners;
			}
			// ObjectChangeListener
			if (l instanceof ObjectChangePcdListener) {
				objectChangeRegistrations = objectChangeListeners;
			}

		}
		RegistrationEntry element;

		if (objectChangeRegistrations != null) {
			synchronized (objectChangeRegistrations) {
				for (Iterator iter = objectChangeRegistrations.iterator();
							iter.hasNext();) {
					element = (RegistrationEntry) iter.next();
					// Entries are compared by identity and every match is removed. A listener
					// registered for several targets or classes is therefore dropped from all of
					// them at once.
					if (element.getListener() == l) {
						iter.remove();
					}
				}
			}
		}

		if (namespaceChangeRegistrations != null) {
			synchronized (namespaceChangeRegistrations) {
				for (Iterator iter = namespaceChangeRegistrations.iterator();
							iter.hasNext();) {
					element = (RegistrationEntry) iter.next();
					if (element.getListener() == l) {
						iter.remove();
					}
				}
			}
		}

	}

	/**
	 * @see IEventDispatcher#informListeners(Name, NotifItem)
	 */
	public void informListeners(Name theUnitName, NotifItem notifItem) {
		XfsOperation theOp = notifItem.getOp();
		String unitName = theUnitName.toString();

		// Operations in this group reach object-change listeners. Plain listeners are skipped when
		// the notification carries a non-empty internal name, while extended listeners are called
		// either way and receive that name.
		if (theOp == XfsOperation.OBJECT_CHANGED 
		|| theOp == XfsOperation.CHILDLIST_RESORTED 
		|| theOp == XfsOperation.DL_TARGET_CHANGED 
		|| theOp == XfsOperation.SUBTREE_CHANGED
	    || theOp == XfsOperation.UNIT_REIMPORTED) { // Object Changed , ChildlistResorted, DLTargetChanged
			// ObjectChangePcdListener nur informieren, wenn die Unit
			// keinen internen Namen hat
			if ((notifItem.getUnitInternalName() == null)
						|| (notifItem.getUnitInternalName().size() == 0)) {
				
				informObjectChangeListeners(notifItem, theOp, unitName);
			}

			informExtendedObjectChangeListeners(notifItem, theOp, unitName);

			
		} else if (theOp == XfsOperation.NODE_ADDED 
				|| theOp == XfsOperation.NODE_REMOVED 
				|| theOp == XfsOperation.OBJECT_RENAMED
				|| theOp == XfsOperation.SUBTREE_REMOVED )  //Object Added, Object Removed, Object Renamed
				
				{

			// NamespaceChangePcdListener nur informieren, wenn die Unit
			// keinen internen Namen hat
			if ((notifItem.getUnitInternalName() == null)
			|| (notifItem.getUnitInternalName().size() == 0)) {
				informNamespaceChangeListeners(notifItem, theOp, unitName);
			}
			
			informExtendedNamespaceChangeListeners(notifItem, theOp, unitName);

		} else if (theOp == XfsOperation.CHILD_ADDED 
				|| theOp == XfsOperation.CHILD_REMOVED
				|| theOp == XfsOperation.UNDANGLE_DELTALINK){
			// Child and delta-link operations reach no listener; they are only traced at level 4,
			// and only for units without an internal name.
			if ((notifItem.getUnitInternalName() == null)
			|| (notifItem.getUnitInternalName().size() == 0)) {
				String theObjectClass = notifItem.getObjectClass();
				Object additionalInfo = notifItem.getAdditionalInfo();
				traceMessage("Doing nothing", unitName, theOp, theObjectClass, additionalInfo);
			}
		} else {
			// Any other operation is raised as an unchecked exception, so a new XfsOperation value
			// needs its own branch here before it can be notified.
			throw new PcdRuntimeException(
			"[EventDispatcher.informListeners] Unknown XfsOperation \""
						+ theOp.getDescr() + "\".");
		}
	}

	private void informNamespaceChangeListeners(NotifItem notifItem,
				XfsOperation theOp, String unitName) {
		// Registrations are matched against the unit's object class, not the notification's object
		// class.
		String unitObjectClass = notifItem.getUnitObjectClass();
		Object additionalInfo = notifItem.getAdditionalInfo();
		traceMessage("Calling NamespaceChangeListeners", unitName, theOp,
					unitObjectClass, additionalInfo);
		// The list is copied under the lock and the copy is iterated. This lets a callback add or
		// remove listeners without a ConcurrentModificationException and keeps the lock free while
		// callbacks run. A listener removed in the meantime may still get this event.
		ArrayList clonedList = null;
		synchronized (namespaceChangeListeners) {
			clonedList = (ArrayList) namespaceChangeListeners.clone();
		}
		Iterator iter = clonedList.iterator();
		RegistrationEntry entry;
		NamespaceChangePcdListener listener;
		while (iter.hasNext()) {
			entry = (RegistrationEntry) iter.next();
			if (entry.isInterestedIn(unitName, unitObjectClass)) {
				listener = (NamespaceChangePcdListener) entry.getListener();

				// objectAdded
				if (theOp == XfsOperation.NODE_ADDED) {
					// Throwable is caught per listener, so one failing listener neither stops
					// delivery to the others nor propagates into the notifying code.
					try {
						listener.objectAdded(new PcdEvent(theOp.getId(),
									unitName));
					} catch (Throwable ex) {
						traceListenerException(listener, ex);
					}
				} else
				// objectRenamed
				if (theOp == XfsOperation.OBJECT_RENAMED) {
					try {
						listener.objectRenamed(new PcdEvent(theOp.getId(),
									unitName));
					} catch (Throwable ex) {
						traceListenerException(listener, ex);
					}
				} else {
					// Object Removed
					if ((theOp == XfsOperation.NODE_REMOVED) 
							|| (theOp == XfsOperation.SUBTREE_REMOVED)) {
						try {
							int publishedOp = theOp.getId();
							// Plain listeners see a subtree removal as a single removal because
							// the published id is rewritten. Example: SUBTREE_REMOVED on unit X
							// calls objectRemoved with NODE_REMOVED's id for X.
							if (theOp == XfsOperation.SUBTREE_REMOVED)
							{
									publishedOp = XfsOperation.NODE_REMOVED.getId(); 
							}
							listener.objectRemoved(new PcdEvent(
									publishedOp, unitName));
						} catch (Throwable ex) {
							traceListenerException(listener, ex);
						}
					}
				}
			}
		}
	}

	private void informExtendedNamespaceChangeListeners(NotifItem notifItem,
				XfsOperation theOp, String unitName) {
		String unitObjectClass = notifItem.getUnitObjectClass();
		Object additionalInfo = notifItem.getAdditionalInfo();
		// Unlike the plain path, these values are forwarded into ExtendedPcdEvent, so extended
		// listeners see the internal name, object class and acting user.
		Name internalName = notifItem.getUnitInternalName();
		String objectClass = notifItem.getObjectClass();
		String userName = notifItem.getUserName();
		String userId = notifItem.getUserId();

		traceMessage("Calling ExtendedNamespaceChangeListeners", unitName, theOp,
		unitObjectClass, additionalInfo);

		ArrayList clonedList = null;
		synchronized (extendedNamespaceChangeListeners) {
			clonedList = (ArrayList) extendedNamespaceChangeListeners.clone();
		}
		Iterator iter = clonedList.iterator();
		RegistrationEntry entry;
		ExtendedNamespaceChangePcdListener listener;
		while (iter.hasNext()) {
			entry = (RegistrationEntry) iter.next();
			if (entry.isInterestedIn(unitName, unitObjectClass)) {
				listener = (ExtendedNamespaceChangePcdListener) entry
						.getListener();

				if (theOp == XfsOperation.NODE_ADDED) {
					try {

						listener.objectAdded(new ExtendedPcdEvent(theOp.getId(),
						unitName, internalName, objectClass, userName, userId,
						null));
					} catch (Throwable ex) {
						traceListenerException(listener, ex);
					}
				} else if (theOp == XfsOperation.OBJECT_RENAMED) {
					try {

						listener.objectRenamed(new ExtendedPcdEvent(theOp.getId(),
						unitName, internalName, objectClass, userName, userId,
						null));
					} catch (Throwable ex) {
						traceListenerException(listener, ex);
					}
				} else if (theOp == XfsOperation.NODE_REMOVED) {
					try {
						listener.objectRemoved(new ExtendedPcdEvent(theOp
								.getId(), unitName, internalName, objectClass,
						userName, userId, null));
					} catch (Throwable ex) {
						traceListenerException(listener, ex);
					}
				} else if ((theOp == XfsOperation.SUBTREE_REMOVED)) {
					try {
						// Subtree removal keeps its own id and uses the constructor with the extra
						// true flag, instead of being folded into NODE_REMOVED as it is for plain
						// listeners.
						listener.objectRemoved(new ExtendedPcdEvent(theOp
								.getId(), true, unitName, internalName, objectClass,
								userName, userId, null));
					} catch (Throwable ex) {
						traceListenerException(listener, ex);
					}
				}
			}
		}
	}

	private void informObjectChangeListeners(NotifItem notifItem,
				XfsOperation theOp, String unitName) {
		String unitObjectClass = notifItem.getUnitObjectClass();
		Object additionalInfo = notifItem.getAdditionalInfo();
		traceMessage("Calling ObjectChangeListeners", unitName, theOp,
					unitObjectClass, additionalInfo);

		ArrayList clonedList = null;
		synchronized (objectChangeListeners) {
			clonedList = (ArrayList) objectChangeListeners.clone();
		}
		Iterator iter = clonedList.iterator();
		RegistrationEntry entry;
		ObjectChangePcdListener listener;
		while (iter.hasNext()) {
			entry = (RegistrationEntry) iter.next();
			if (entry.isInterestedIn(unitName, unitObjectClass)) {
				listener = (ObjectChangePcdListener) entry.getListener();
				// Object Changed
				if ((theOp == XfsOperation.OBJECT_CHANGED) || (theOp == XfsOperation.SUBTREE_CHANGED)){
					try {
						listener.objectChanged(new PcdEvent(theOp.getId(),
									unitName));
					} catch (Throwable ex) {
						traceListenerException(listener, ex);
					}
				} else if (theOp == XfsOperation.CHILDLIST_RESORTED) {
					// ChildlistResorted
					try {
						listener.childListResorted(new PcdEvent(theOp.getId(),
									unitName));
					} catch (Throwable ex) {
						traceListenerException(listener, ex);
					}
				} else if (theOp == XfsOperation.DL_TARGET_CHANGED) {
					// DLTargetChanged
					try {
						listener.dlTargetChanged(new PcdEvent(theOp.getId(),
									unitName));
					} catch (Throwable ex) {
						traceListenerException(listener, ex);
					}
				} else if (theOp == XfsOperation.UNIT_REIMPORTED){ //unitReimported
					try {
						listener.unitReimported(new PcdEvent(theOp.getId(),
									unitName));
					} catch (Throwable ex) {
						traceListenerException(listener, ex);
					}
				}				
			}
		}
	}

	private void informExtendedObjectChangeListeners(NotifItem notifItem,
				XfsOperation theOp, String unitName) {
		String unitObjectClass = notifItem.getUnitObjectClass();
		Object additionalInfo = notifItem.getAdditionalInfo();
		Name internalName = notifItem.getUnitInternalName();
		String objectClass = notifItem.getObjectClass();
		String userName = notifItem.getUserName();
		String userId = notifItem.getUserId();

		traceMessage("Calling ExtendedObjectChangeListeners", unitName, theOp,
		unitObjectClass, additionalInfo);

		ArrayList clonedList = null;
		synchronized (extendedObjectChangeListeners) {
			clonedList = (ArrayList) extendedObjectChangeListeners.clone();
		}
		Iterator iter = clonedList.iterator();
		RegistrationEntry entry;
		ExtendedObjectChangePcdListener listener;
		while (iter.hasNext()) {
			entry = (RegistrationEntry) iter.next();
			if (entry.isInterestedIn(unitName, unitObjectClass)) {
				listener = (ExtendedObjectChangePcdListener) entry
							.getListener();
				// Object Changed
				if ((theOp == XfsOperation.OBJECT_CHANGED) || (theOp == XfsOperation.SUBTREE_CHANGED)) {
					// Modifications are passed only when additionalInfo is a ModificationItem
					// array; any other value, including null, yields a null modifications
					// argument.
					ModificationItem[] modifications = null;
					if (additionalInfo instanceof ModificationItem[]) {
						modifications = (ModificationItem[]) additionalInfo;
					}
					try {

						listener.objectChanged(new ExtendedPcdEvent(theOp
								.getId(), unitName, internalName, objectClass,
						userName, userId, modifications));

					} catch (Throwable ex) {
						traceListenerException(listener, ex);
					}
				} else if (theOp == XfsOperation.CHILDLIST_RESORTED) {
					// ChildlistResorted
					try {
						listener.childListResorted(new ExtendedPcdEvent(theOp
								.getId(), unitName, internalName, objectClass,
						userName, userId, null));
					} catch (Throwable ex) {
						traceListenerException(listener, ex);
					}
				} else if (theOp == XfsOperation.DL_TARGET_CHANGED) {
					// DLTargetChanged
					try {
						listener.dlTargetChanged(new ExtendedPcdEvent(theOp
								.getId(), unitName, internalName, objectClass,
						userName, userId, null));
					} catch (Throwable ex) {
						traceListenerException(listener, ex);
					}
				} else if (theOp == XfsOperation.UNIT_REIMPORTED) { //unitReimported
					try {
						// Reimport events carry a null internal name and put the unit's object
						// class in the slot where the other extended events put the notification's
						// object class.
						listener.unitReimported(new ExtendedPcdEvent(theOp
								.getId(), unitName, null, unitObjectClass,
						userName, userId, null));
					} catch (Throwable ex) {
						traceListenerException(listener, ex);
					}
				}
			}
		}
	}

	/**
	 * The listener's class and the throwable are logged at level 2, and only when that level is
	 * active for the event-notification location.
	 */
	private void traceListenerException(PcdListener listener, Throwable ex) {
		if (trace.levelIsActive(2, glConf
					.getEventNotifLocation())) {
			StringBuffer message = new StringBuffer("Listener ");

			message.append(listener.getClass());
			message.append(" terminated with exception.");

			trace.message(2, glConf
						.getEventNotifLocation(), message.toString(), ex);
		}
	}

	private void traceMessage(String message, String unitName, XfsOperation theOp,
				String theObjectClass, Object additionalInfo) {
		ILocation loc = glConf.getEventNotifLocation();

		// The message is built only when level 4 is active, so the string work is skipped
		// otherwise. additionalInfo is printed only when it is a String.
		if (trace.levelIsActive(4, loc)) {
			StringBuffer sb = new StringBuffer(500);
			sb.append("[EventDispatcher.informListeners] ").append(message);
			sb.append(" for unit \"").append(unitName).append("\"");
			if (theObjectClass != null) {
				sb.append(" of type \"").append(theObjectClass).append("\"");
			} else {
				sb.append(", with unspecified object class (null)");
			}
			sb.append(", operation: \"").append(theOp.getDescr()).append("\"");
			if (additionalInfo instanceof String) {
				sb.append(", additionalInfo: \"")
						.append((String) additionalInfo).append("\".");
			} else {
				sb.append(".");
			}
			trace.message(4, glConf
						.getEventNotifLocation(), sb.toString());
		}
	}

	/**
	 * @see IEventDispatcher#shutdown
	 */
	public void shutdown() {
		// Clearing the plain namespace and object lists and then dropping the singleton means the
		// next getInstance call builds a new dispatcher.
		namespaceChangeListeners.clear();
		objectChangeListeners.clear();
		INSTANCE = null;
	}
}
