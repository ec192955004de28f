/*
 * Reacts to a filtered change notification. It turns the changed unit's name into an id with a pcd
 * prefix and passes that id to the navigation events helper service to update its desktop filter
 * view map.
 */
package com.torberel.portal.navigation;

import com.sap.tc.logging.Location;
import com.torberel.portal.pcd.gl.notif.IObserver;
import com.torberel.portal.pcd.gl.notif.ObservableEvent;
import com.torberel.portal.pcd.gl.notif.filtered.FilteredObservableEvent;
import com.torberel.portal.prt.runtime.PortalRuntime;

public class DesktopFilterObserver implements IObserver {

  private static final Location logger = Location.getLocation(DesktopFilterObserver.class.getName());
  
  public void observe(ObservableEvent theObservableEvent) {
    
    // Only FilteredObservableEvent instances are handled; any other event type fails this cast.
    FilteredObservableEvent theEvent = (FilteredObservableEvent)theObservableEvent;
    
    NavigationEventsHelperService helperService = (NavigationEventsHelperService)
    PortalRuntime.getRuntimeResources().getService("com.sap.portal.navigation.helperservice.navigation_events_helper");
    
    String[] desktopFilterId = {theEvent.getUnitName().toString()};
    
    if (logger.beDebug())
      logger.debugT("DesktopFilterObserver.observe - clear desktopFilterId " + (desktopFilterId == null ?  "null list" : desktopFilterId[0]));
  
    // Adds the prefix when the id has neither a lowercase nor an uppercase pcd scheme. For
    // example, portal_content/f1 becomes pcd:portal_content/f1, while PCD:x stays as it is.
    if (!desktopFilterId[0].startsWith("pcd:") && !desktopFilterId[0].startsWith("PCD:")){
      desktopFilterId[0] = "pcd:" + desktopFilterId[0];
    }
    helperService.updateDesktopFilterViewMap(desktopFilterId[0],"");
  }
}
