package com.torberel.portal.pcd.gl.xfs.notif.filtered;

import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.notif.IObserver;
import com.torberel.portal.pcd.gl.notif.filtered.FilteredObservableEvent;
import com.torberel.portal.pcd.gl.notif.filtered.IPcdNotificationFilter;
import com.torberel.portal.pcd.gl.xfs.XfsConfiguration;
import com.torberel.portal.pcd.gl.xfs.XfsFactory;
import com.torberel.portal.pcd.gl.xfs.XfsUnitHeader;
import com.torberel.portal.pcd.gl.xfs.notif.NotifItem;
import com.torberel.portal.pcd.gl.xfs.notif.NotifItems;
import com.torberel.portal.pcd.gl.xfs.notif.NotifKey;
import com.torberel.portal.pcd.gl.xfs.notif.XfsOperation;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;

public class XfsFilteredNotificationEngine
{
    private XfsEventsQueue eventsQueue;

    /**
     * Static fields are initialized in textual order, so trace, config and loc are set before
     * INSTANCE further down runs the constructor. Keep INSTANCE declared below them.
     */
    private static ITrace trace = Pcd.getInstance().getTrace();
    private static XfsConfiguration config = XfsConfiguration.getInstance();
    protected static ILocation loc = config.getXfsNotifLocation();

    private static final int REGISTRATION_DATA_LIST_INITIAL_SIZE = 4;
    private static final int FILTERS_MAP_INITIAL_SIZE = 4;

    /**
     * Queue of weak references to registered IObservers. Each registration
     * entry holds its observer weakly; once an observer is garbage collected
     * its reference appears in this queue. clearStaleRegistrations counts the
     * queued references and removes the registration entries whose observer
     * is gone from the unitHeaderToObservers map.
     */
    private ReferenceQueue observersRefQueue = null;
    // for information only (its not used by application logic).
    // updated by clearStaleRegistrations.
    private int totalCountOfStaleWeakReferences = 0;

    private NotificationFiltersHashMap filters;

    /**
     * A map from Xfs unit header objects to list of registration data entries.
     * Each object (header) can be added at most once as a key to map. So when
     * registering an IObserver on a specific unit we query first for the map to
     * check if we have already any registration for this unit. If the answer is
     * yes, we simply add this new registration data to the list. If its no, we
     * add the unit header to map as a key and create a new list of registration
     * data and add this entry to it.
     */
    private Map<XfsUnitHeader, List<RegistrationData>> unitHeaderToObservers;

    public static final XfsFilteredNotificationEngine getInstance()
    {
        return INSTANCE;
    }

    /**
     * The single instance of the manager
     *
     */
    private final static XfsFilteredNotificationEngine INSTANCE =
            new XfsFilteredNotificationEngine();

    /**
     * Private constructor used to allow access only using getInstance method.
     */
    private XfsFilteredNotificationEngine()
    {
        // The fields have no initializers, so both checks are always true here. Filters and the
        // map exist from class loading, before init is called.
        if (filters == null)
            filters = new NotificationFiltersHashMap(FILTERS_MAP_INITIAL_SIZE);
        if (unitHeaderToObservers == null)
            unitHeaderToObservers = Collections.synchronizedMap(new HashMap<XfsUnitHeader, List<RegistrationData>>());
    }

    /**
     * Initialize engine. Can be called on startup sequence.
     */
    public void init()
    {
        trace.info(loc, "[XfsFilteredNotificationEngine.init] Xfs Filtered " +
                "notification engine is initializing");
        // stop() drops the maps, so an init after a stop needs new ones
        if (filters == null)
            filters = new NotificationFiltersHashMap(FILTERS_MAP_INITIAL_SIZE);
        if (unitHeaderToObservers == null)
            unitHeaderToObservers = Collections.synchronizedMap(new HashMap<XfsUnitHeader, List<RegistrationData>>());
        // Every RegistrationData is tied to this queue. Registrations made before init receive a
        // null queue, and their collected observers are never counted by clearStaleRegistrations.
        observersRefQueue = new ReferenceQueue();
        totalCountOfStaleWeakReferences = 0;
        // The events queue exists only after init. sendEvent pushes to it, so observers must not
        // be informed before init has run.
        eventsQueue = new XfsEventsQueue();
        eventsQueue.init();
        trace.info(loc, "[XfsFilteredNotificationEngine.init] Xfs Filtered " +
                "notification engine initialized succesfully");
    }

    /**
     * Stop engine. Inform events queue that is used by engine that it should be
     * shut down.
     */
    public void stop()
    {
        trace.info(loc, "[XfsFilteredNotificationEngine.stop] Xfs Filtered " +
                "notification engine is going to stop");
        eventsQueue.shutdown();
        observersRefQueue = null;
        eventsQueue = null;
        filters = null;
        unitHeaderToObservers = null;
        trace.info(loc, "[XfsFilteredNotificationEngine.stop] Xfs Filtered " +
                "notification engine was stopped");
    }

    /**
     * Register a new notification filter. Cannot register filters with null
     * id.
     *
     * @param newFilter A filter to be added to filters map.
     *
     * @throws NamingException If you try to register null filter
     * or a filter with null id.
     */
    public void registerFilter(IPcdNotificationFilter newFilter)
            throws NamingException
    {
        // reject null filters or filters with null id
        if (newFilter == null)
            throw new NamingException("Cannot register null filter");
        // Filters are keyed by id in the filters map, so a null id could never be looked up or
        // removed by registerFilter's counterparts.
        if (newFilter.getFilterId() == null)
            throw new NamingException("Cannot register filter with null id");

        // The filter must be a PcdNotificationAbstractFilter, or this cast throws
        // ClassCastException. collectNotifData depends on that type for match and getFilterId.
        filters.put((PcdNotificationAbstractFilter)newFilter);
    }

    /**
     * Registers for notifications on a given unit. What will be registered is a
     * registration entry consisting of the given IObserver to get the
     * notification, the given filterId that specifies the filter to use to
     * filter and finally the given externalId which will be later sent to
     * observer you get the notification. In case you register the same
     * observer 2 times on the same unit using different filters (different
     * ids) you will get 2 notifications about each event relevant to the unit.
     *
     * @param unitName Unit to register on.
     * @param observer Observer to get notification.
     * @param filterId Filter to use.
     * @param externalId Id for the event.
     *
     * @throws NamingException If no filter is found with the given filterId
     * or no unit header found for unitName.
     */
    public void registerForNotifications(PcdName unitName, IObserver observer,
            String filterId, String externalId) throws NamingException
    {
        // The filter must already be registered. Registering with an unknown or since-removed id
        // is rejected before any state changes.
        if (filters.get(filterId) == null)
        {
            throw new NamingException("Cannot find filter with filterId: " +
                    filterId + ". Filter must be registered before " +
                    "registering for notifications on objects.");
        }

        // The unit name is split into parent prefix and last atom, which is the key form of the
        // headers cache. For a name a/b/c, the parent is a/b and the atomic name is c. An empty
        // name has no last atom, so get(-1) fails.
        int unitNameSize = unitName.size();
        String atomicChildName = unitName.get(unitNameSize - 1);
        PcdName parent = (PcdName) unitName.getPrefix(unitNameSize - 1);

        XfsUnitHeader unitHdr = XfsFactory.getInstance().
                getXfsUnitHeaderFromCache(parent, atomicChildName);
        if (unitHdr == null)
        {
            if (trace.levelIsActive(4, loc))
            {
                trace.message(4, loc,
                        "Cannot find unit header object in cache. Unit name:",
                        unitName);
            }
            throw new NamingException("Cannot find unit header object in " +
                    "cache. During registration Xfs object and its header " +
                    "must be in cache");
        }


        // The observer is held weakly through the reference queue. A registration does not keep
        // its observer alive.
        RegistrationData registrationEntry =
                new RegistrationData(observer, filterId,
                externalId, observersRefQueue);

        boolean newRegistration = false;
        // The map is synchronized, but the get-then-put below is a compound step. It needs the
        // explicit lock so two threads cannot each create a list for the same header.
        synchronized(unitHeaderToObservers)
        {
            List<RegistrationData> registrationDataList =
                unitHeaderToObservers.get(unitHdr);
            if (registrationDataList == null)
            {
                registrationDataList =
                        new ArrayList<RegistrationData>
                        (REGISTRATION_DATA_LIST_INITIAL_SIZE);
                unitHeaderToObservers.put(unitHdr, registrationDataList);
            }

            // Dont add the same registration entry 2 times.
            if (!registrationDataList.contains(registrationEntry))
            {
                registrationDataList.add(registrationEntry);
                newRegistration = true;
            }
        }
        // This runs outside the lock and only for a first-time entry. Repeating an identical
        // registration does not rebuild the graph.
        if (newRegistration)
        {
            // Build the dependency graph directly on the registered unit header.
            unitHdr.buildDependenciesGraph(false);
        }
    }

    /**
     * Unregister observer from notifications on given unit. If filterId is null
     * all registrations of the observer on the unit will be removed.
     * Otherwise only registrations that match the given filter id will be
     * removed. If after the unregister process are no registered observers on
     * the unit, it will be also removed from the registration map.
     *
     * @param unitName Unit to unregister from.
     * @param observer Observer to unregister.
     * @param filterId Filter id. Used to unregister specific registrations. In
     * case null is passed, all registrations of the observer will be removed.
     *
     * @throws NamingException In case unitName cannot be converted to PcdName.
     */
    public void unregisterFromNotifications(Name unitName,
            IObserver observer, String filterId) throws NamingException
    {
        PcdName pcdNameUnitName = null;

        // This throws NamingException when unitName cannot be converted. That is the only checked
        // failure of this method.
        pcdNameUnitName = new PcdName(unitName);

        int unitNameSize = pcdNameUnitName.size();
        String atomicChildName = pcdNameUnitName.get(unitNameSize - 1);
        PcdName parent = (PcdName) pcdNameUnitName.getPrefix(unitNameSize - 1);

        XfsUnitHeader unitHeader = XfsFactory.getInstance().
                                      getXfsUnitHeaderFromCache(parent, atomicChildName);
        // If the header is no longer cached, the call silently does nothing. Its registrations, if
        // any, stay in the map.
        if (unitHeader != null)
        {
            unregisterObserver(observer, filterId, unitHeader);
        }
    }

    /**
     * Collect notifications data into summary. Then for every xfs object
     * (of tree 1, not a plain folder) that needs to be notified get its header
     * from Xfs cache and call "handleEvent" on the Xfs unit header to handle
     * this event.
     *
     * @param transactionHandle Current running transaction.
     * @param notifRegistry Notifications registry.
     * @param oldObjects Old objects.
     *
     * @throws NamingException In case of a general failure during the process of
     * collecting notifications data.
     *
     */
    public void sendNotifications(TransactionHandle transactionHandle,
            Map<NotifKey, NotifItems> notifRegistry,
            Map<NotifKey, Object> oldObjects) throws NamingException
    {
        Collection<PcdNotificationAbstractFilter> allFilters = null;

        Iterator<NotifKey> itr = notifRegistry.keySet().iterator();
        // Go over all changes within this transaction
        while (itr.hasNext())
        {
            NotifKey notifKey = itr.next();
            // Only tree 1 changes produce filtered notifications. Entries of any other tree are
            // skipped entirely.
            if (notifKey.getTreeId() == 1)
            {
                NotifItems notifItems = notifRegistry.get(notifKey);
                // Plain folders never produce filtered notifications. Their NotifItems get no
                // event summary.
                if (!notifItems.isPlainFolder())
                {
                    // if the modified object is not a plain folder that means
                    // also a filtered notification should be sent.
                    PcdName unitName = notifKey.getUnitName();
                    int unitNameSize = unitName.size();
                    String atomicChildName = notifKey.getUnitName().
                                                get(unitNameSize - 1);
                    PcdName parent = (PcdName) notifKey.getUnitName().
                                                getPrefix(unitNameSize - 1);

                    // oldUnit and newUnit may be null. Both are passed as-is to every filter's
                    // match.
                    Object oldUnit = oldObjects.get(notifKey);
                    // the new data for this modified unit
                    Object newUnit = transactionHandle.getFromCache(notifKey.
                            getTreeId(), parent, atomicChildName);

                    // Get all the filters registered in the system if not had
                    // that data already
                    if (allFilters == null) {allFilters = filters.values();}

                    // Go over all filters and collect all the data about the
                    // operations for given NotifItems entry. Give data to each
                    // filter to see if its interested in the given change. All
                    // data is collected into one EventSummary object and then
                    // associated with the given NotifItems.
                    EventSummary eventSummary = collectNotifData(allFilters, notifItems,
                                                                 parent, atomicChildName, newUnit,
                                                                 oldUnit);

                    // The summary is attached even when no notification is triggered, so it stays
                    // available on the NotifItems afterwards.
                    notifItems.setEventSummary(eventSummary);

                    if (eventSummary.needToTriggerNotifications())
                    {
                        XfsUnitHeader unitHeader = null;
                        unitHeader = XfsFactory.getInstance().
                                            getXfsUnitHeaderFromCache(parent, atomicChildName);
                        // A changed unit with no cached header cannot have registrations. Its
                        // events are dropped and only traced.
                        if (unitHeader != null)
                        {
                            if (trace.levelIsActive(4, loc))
                            {
                                trace.message(4, loc,
                                    "[XfsFilteredNotificationEngine." +
                                    "sendNotifications] is going to trigger " +
                                    "notifications. Changed unit: ",
                                    unitHeader);
                            }
                            unitHeader.handleEvent(eventSummary);
                        }
                        // Unit header not found in the Xfs headers cache
                        else if (trace.levelIsActive(4, loc))
                        {
                            trace.message(4, loc,
                                "[XfsFilteredNotificationEngine.sendNotifications] " +
                                "Cannot find in Xfs headers cache Unit header of unit: ",
                                unitName, ". Events will not be sent !");
                        }
                    }
                }
            }
        }
    }

    /**
     * For the given NotifItems entry go over all the filters. Inform each of
     * the filters on the change. Gives objects and modification operation and
     * let the filter decide if it is interested in this "kind" of change.
     * Collect all the data about interested filters and operation type into
     * one event summary object which is then returned.
     *
     * @param allFilters All the filters (some of them may no be interested in
     * the change and choose not go react on it).
     * @param notifItems Object that describes the modifications for given
     * unit.
     * @param unitParent Unit parent.
     * @param unitAtomicName Unit atomic name.
     * @param newUnit New unit.
     * @param oldUnit Old unit.
     *
     * @return Event summary object.
     */
    private EventSummary collectNotifData
            (Collection<PcdNotificationAbstractFilter> allFilters,
            NotifItems notifItems, PcdName unitParent, String unitAtomicName,
            Object newUnit, Object oldUnit)
    {
        HashSet<String> matchingFilters = null;
        EventSummary eventSummary =
                new EventSummary(unitParent, unitAtomicName);

        EventSummary.EventType eventType =
                EventSummary.EventType.ATTRIBUTES_MODIFIED;

        // The transaction cache returns this marker string in place of a unit deleted in the
        // transaction. Deletion takes precedence over any item operations.
        if (newUnit != null &&
                newUnit.equals("com.sap.portal.pcd.gl.DeletedInTransaction"))
        {
            eventType = EventSummary.EventType.UNIT_DELETED;
        }
        else
        {
            Set<NotifItem> items = notifItems.getEntries();
            if (items != null)
            {
                for (NotifItem notifItem : items)
                {
                    // One item other than OBJECT_CHANGED is enough to make the whole event a
                    // structure change. Only all-OBJECT_CHANGED items, or an empty or null item
                    // set, leave ATTRIBUTES_MODIFIED.
                    if (notifItem.getOp() != XfsOperation.OBJECT_CHANGED)
                    {
                        eventType = EventSummary.EventType.STRUCTURE_CHANGED;
                        break;
                    }
                }
            }
        }

        eventSummary.setEventType(eventType);

        /*
         * Unless filters are ignored for this event type, run over all
         * filters and collect the ids of the matching ones.
         */
        if (!EventSummary.ignoreFilters(eventType))
        {
            for (PcdNotificationAbstractFilter pcdNotificationFilter : allFilters)
            {
                if (pcdNotificationFilter.match(notifItems, newUnit,
                                                oldUnit, eventType))
                {
                    // The set is created only on the first match. When nothing matches,
                    // setMatchingFilters receives null rather than an empty set.
                    if (matchingFilters == null)
                    {
                        // Sized to the filter count, since at most every filter can match.
                        matchingFilters = new HashSet<String>
                                (allFilters.size());
                    }
                    matchingFilters.add(pcdNotificationFilter.getFilterId());
                }
            }
        }

        eventSummary.setMatchingFilters(matchingFilters);
        return eventSummary;
    }

    /**
     * Sends event about the modified unit to the observer of the given
     * registration data. A new event is created carrying the unit name, the
     * filter id and the external id of the registration, and is pushed to the
     * events queue.
     *
     * @param regData Registration data.
     * @param xfsUnitHeader Xfs unit header.
     *
     * @throws InvalidNameException In case the unit name cannot be built.
     */
    private void sendEvent(RegistrationData regData, XfsUnitHeader xfsUnitHeader)
            throws InvalidNameException
    {
        // The full name is rebuilt as parent plus atomic name. The parent is cloned first so the
        // header's own parent name is not modified by appendUrl.
        PcdName unitName =
                xfsUnitHeader.getParentName().pclone().appendUrl(xfsUnitHeader.getAtomicName(), true);

        FilteredObservableEvent event =
            new FilteredObservableEvent(unitName, regData.getFilterId(), null,
                regData.getExternalId());

        // Delivery goes through the events queue. The observer is called later by EventSender, not
        // while the caller holds the registrations lock.
        eventsQueue.pushEvent(new EventSender(regData.getObserver(), event));
    }

    /**
     * Unregister a given observer from given Xfs unit header. When filterId is
     * null all registrations of the observer on the unit header are removed.
     * Otherwise only registration entries that fit both the observer and the
     * filterId will be removed. Used by unregisterFromNotifications.
     *
     * @param curObserver Current observer.
     * @param filterId Filter id.
     * @param xfsUnitHeader Xfs unit header.
     *
     */
    private void unregisterObserver(IObserver curObserver,
            String filterId, XfsUnitHeader xfsUnitHeader)
    {
        synchronized(unitHeaderToObservers)
        {
            List<RegistrationData> unitRegDataList =
                    unitHeaderToObservers.get(xfsUnitHeader);

            if (unitRegDataList != null)
            {
                Iterator<RegistrationData> itr = unitRegDataList.iterator();
                while (itr.hasNext())
                {
                    RegistrationData curRegData = itr.next();
                    // Observers are compared by identity. Entries whose weak reference was cleared
                    // return null and never match, so they are left for clearStaleRegistrations.
                    if (curRegData.getObserver().get() == curObserver)
                    {
                        // If not null then unregister all observers whose id
                        // is filterId. Otherwise unregister all observers.
                        if (filterId == null ||
                                filterId.equals(curRegData.getFilterId()))
                        {
                            itr.remove();
                        }
                    }
                }

                // Removing the last entry drops the header key as well. An empty list is never
                // left in the map by this path.
                if (unitRegDataList.size() == 0)
                {
                    unregisterCompleteUnit(xfsUnitHeader);
                }
            }
        }
    }

    /**
     * Unregisters completely a unit header from unitHeaderToObservers map.
     * Callers should hold the lock of this map:
     *           synchronized(unitHeaderToObservers) {...}
     * 
     * @param xfsUnitHeader Unit header to remove from the map.
     */
    private void unregisterCompleteUnit(XfsUnitHeader xfsUnitHeader)
    {
        // This must run under the map lock. informExternalObservers and clearStaleRegistrations
        // call it while their own iteration over that unit's list is finished, not in progress.
        unitHeaderToObservers.remove(xfsUnitHeader);
        trace.message(4, loc,
                "[XfsFilteredNotificationEngine.unregisterObserver] " +
                "removing unit header from registration map since no " +
                "observer is registered to it anymore. Unit name: ",
                 xfsUnitHeader);
    }

    /**
     * Removes all registration entries for the filter with the given id. All
     * the IObservers that are registered for notifications with this filter
     * won't get any more notifications triggered by this filter. Put a lock on
     * unitHeaderToObservers while going over the registrations.
     *
     * @param filterId Filter id to remove.
     *
     * @return The removed filter.
     */
    public IPcdNotificationFilter unregisterFilter(String filterId)
    {
        // The filter is removed before its registrations. Any new registerForNotifications with
        // this id is rejected from this point on.
        IPcdNotificationFilter removedFilter = filters.remove(filterId);

        synchronized(unitHeaderToObservers)
        {
            Iterator<XfsUnitHeader> keySetItr = unitHeaderToObservers.keySet().iterator();
            while (keySetItr.hasNext())
            {
                XfsUnitHeader curUnitHeader = keySetItr.next();
                List<RegistrationData> registrationDataList =
                    unitHeaderToObservers.get(curUnitHeader);

                if (registrationDataList != null)
                {
                    Iterator<RegistrationData> listItr =
                            registrationDataList.iterator();

                    while (listItr.hasNext())
                    {
                        RegistrationData curRegistrationData = listItr.next();
                        // Every registration carries a non-null filter id, since registration
                        // requires the filter to exist under that id.
                        if (curRegistrationData.getFilterId().equals(filterId))
                        {
                            listItr.remove();
                        }
                    }

                    if (registrationDataList.size() == 0)
                    {
                        // Removal goes through the key-set iterator, so the map entry is dropped
                        // without breaking the ongoing iteration.
                        keySetItr.remove();
                    }
                }
            }
        }

        return removedFilter;
    }

    /**
     * Drain the reference queue and count how many observers were removed
     * from memory. If any, remove the "stale" registrations (those whose
     * observer is null) from registration map, until as many registrations
     * as counted stale references were removed.
     *
     */
    public void clearStaleRegistrations()
    {
        int countStaleReferences = 0;

        // poll does not block. Only references enqueued so far are counted, and the references
        // themselves are discarded.
        while (observersRefQueue.poll() != null)
        {
            ++countStaleReferences;
        }

        if (countStaleReferences > 0)
        {
            // This total is kept only for tracing and never drives removal.
            totalCountOfStaleWeakReferences += countStaleReferences;

            if (trace.levelIsActive(4, loc))
            {
                trace.message(4, loc,
                        "[XfsFilteredNotificationEngine.clearStaleRegistrations] " +
                        "In current run found " + countStaleReferences +
                        " new stale weak references to observers");

                trace.message(4, loc,
                        "[XfsFilteredNotificationEngine.clearStaleRegistrations] " +
                        "Total number of stale weak references to observers since start of service:",
                        totalCountOfStaleWeakReferences);
            }

            /*
            Go over all headers of unit and remove registrations whose observer
            is null.
            */

            ArrayList<XfsUnitHeader> allUnitHeaders = new ArrayList<XfsUnitHeader>(unitHeaderToObservers.size());

            synchronized(unitHeaderToObservers)
            {
                Iterator<XfsUnitHeader> keySetItr = unitHeaderToObservers.keySet().iterator();
                while (keySetItr.hasNext())
                {
                    XfsUnitHeader curUnitHeader = keySetItr.next();
                    allUnitHeaders.add(curUnitHeader);
                }
            }
            for (int headerIndex = 0; headerIndex < allUnitHeaders.size(); headerIndex++)
            {
                // Removal stops once as many stale entries were removed as references were
                // counted. For example, with 3 queued references, scanning ends after the third
                // cleared entry is removed, even if more units remain.
                if (countStaleReferences <= 0)
                {
                    break;
                }
                XfsUnitHeader curUnitHeader = allUnitHeaders.get(headerIndex);

                synchronized(unitHeaderToObservers)
                {

                    List<RegistrationData> regDataList =
                        unitHeaderToObservers.get(curUnitHeader);

                    // A unit may have been removed by another thread since the snapshot, so its
                    // list can be gone.
                    if (regDataList != null)
                    {
                        Iterator<RegistrationData> listItr =
                                regDataList.iterator();

                        while (listItr.hasNext())
                        {
                            RegistrationData curRegData = listItr.next();
                            // Any cleared entry is removed here, even one whose reference was
                            // enqueued in a later run. The count can then reach zero before every
                            // counted reference is matched.
                            if (curRegData.getObserver().get() == null)
                            {
                                listItr.remove();
                                countStaleReferences--;
                                if (trace.levelIsActive(4, loc))
                                {
                                    trace.message(4, loc,
                                            "[XfsFilteredNotificationEngine." +
                                            "clearStaleRegistrations] Removed stale registration (null observer) of unit header: ",
                                            curUnitHeader,
                                            " Registration data: ", curRegData);
                                }
                            }

                        }

                        if (regDataList.size() == 0)
                        {
                            /*
                             * If we are here than observer was the last remaining
                             * registration entry for this unit.
                             * So we can throw out the whole unit from map.
                             * Leave the dependencies of the unit as they are.
                             */
                            unregisterCompleteUnit(curUnitHeader);
                        }
                    }
                }
            }
        }
    }


    /**
     * Called for the event summary of a unit. Goes over the unit registration
     * list and finds the entries that need to be notified on the event. For
     * each of them it creates the relevant event (has filter id, external id
     * and unit name), sends it to event queue and removes the registration
     * from the list.
     *
     * Put a lock on unitHeaderToObservers while going over the registrations.
     *
     * @param unitHeader Header of the changed unit.
     * @param eventSummary Summary of the event.
     * @throws InvalidNameException In case the unit name cannot be built.
     */
    public void informExternalObservers
            (XfsUnitHeader unitHeader, EventSummary eventSummary)
            throws InvalidNameException
    {
        synchronized(unitHeaderToObservers)
        {
            List<RegistrationData> unitRegistrationDataList =
                unitHeaderToObservers.get(unitHeader);

            if (unitRegistrationDataList != null)
            {
                Iterator<RegistrationData> itr = unitRegistrationDataList.iterator();
                while(itr.hasNext())
                {
                    RegistrationData curRegData = itr.next();
                    // EventSummary decides per registration, typically by its filter id and the
                    // matching filters.
                    if (eventSummary.needToNotifyUnitSpecificObserver(curRegData))
                    {
                        sendEvent(curRegData, unitHeader);
                        // Registrations are one-shot. After an observer is notified its entry is
                        // removed, and it must register again to hear about later changes.
                        itr.remove();
                    }
                }

                if (unitRegistrationDataList.size() == 0)
                {
                    /*
                     * If we are here than observer was the last remaining
                     * registration entry for this unit.
                     * So we can throw out the whole unit entry from map.
                     * Leave the dependencies of the unit as they are.
                     */
                    unregisterCompleteUnit(unitHeader);
                }
            }
        }
    }

    public XfsEventsQueue getEventsQueue()
    {
        return eventsQueue;
    }

    public void notifyAllObservers()
    {
        // The map is null after stop, and then this method does nothing.
        if (unitHeaderToObservers != null)
        {
            synchronized(unitHeaderToObservers)
            {
                Iterator<XfsUnitHeader> keySetItr = unitHeaderToObservers.keySet().iterator();
                while (keySetItr.hasNext())
                {
                    XfsUnitHeader curUnitHeader = keySetItr.next();
                    List<RegistrationData> registrationDataList =
                        unitHeaderToObservers.get(curUnitHeader);

                    if (registrationDataList != null)
                    {
                        Iterator<RegistrationData> listItr =
                                registrationDataList.iterator();

                        while (listItr.hasNext())
                        {
                            RegistrationData curRegistrationData = listItr.next();
                            try
                            {
                                // Every remaining registration is notified regardless of filters.
                                // A failure to build one unit name is traced and does not stop the
                                // others.
                                sendEvent(curRegistrationData, curUnitHeader);
                            }
                            catch (InvalidNameException e)
                            {
                                if (trace.levelIsActive(1, loc))
                                {
                                    trace.message(1, loc,
                            "[XfsUnitHeader.notifyAllObservers] failed. Unit header: ",
                            curUnitHeader, "registration data:", curRegistrationData, e);
                                }

                            }
                        }
                    }
                }

                // After this, every observer has been notified once and no registration remains,
                // consistent with the one-shot rule.
                unitHeaderToObservers.clear();

            }
        }
    }

}
