/*
 * Wraps the shared soft-cache administration returned by getInstance. The constructor connects the
 * cluster notification messenger and that administration through a synchronous notification hub,
 * then initializes the administration, and the remaining methods delegate to it. Shutdown releases
 * all cached items before shutting the administration down.
 */
package com.sap.tc.pcd.cache;

import com.sap.tc.pcd.proxies.SynchronousNotificationCommunication;
import com.sap.tc.pcd.proxies.clusternotification.NotificationMessenger;
import com.sap.tc.pcd.proxies.clusternotification.NotificationRegistrationException;
import com.torberel.portal.pcd.config.IConfigurationService;
import com.torberel.portal.pcd.gl.internal.IJmxProxy;
import com.torberel.portal.pcd.trace.ITrace;
import com.torberel.portal.softcache.SoftCachesAdministration;

public class CacheAdministration {

    private SoftCachesAdministration softCachesAdministration;

    public CacheAdministration(
       ITrace trace, 
       IConfigurationService configService,
       NotificationMessenger notificationMessenger,
       IJmxProxy aJmxProxy) throws NotificationRegistrationException {
        softCachesAdministration = SoftCachesAdministration.getInstance();
        SynchronousNotificationCommunication notificationHub = new SynchronousNotificationCommunication(
                                               notificationMessenger, 
                                               softCachesAdministration,
                                               trace);
        // If registration throws NotificationRegistrationException, the constructor stops here, so
        // init is never called and the administration never receives the hub.
        notificationMessenger.registerMessageListener("softcachenotification", notificationHub);
        softCachesAdministration.init(trace, configService, notificationHub, aJmxProxy);        
    }

    public String getDefaultTraceId() {
        return softCachesAdministration.getDefaultTraceId();
    }

    public Object getServiceInfo() {
        // Returns null rather than throwing when no administration is held; otherwise it exposes
        // the administration's weaklyReferencedSoftCaches field directly.
        if (softCachesAdministration != null)
            return softCachesAdministration.weaklyReferencedSoftCaches;
        else
            return null;
    }

    public void releaseAllItems() {
        softCachesAdministration.releaseAllItems();
    }
    
    public void shutdown() {
        // Items are released while the administration is still running, before its own shutdown.
        releaseAllItems();
        softCachesAdministration.shutdown();
    }

    public SoftCachesAdministration getSoftCachesAdministration(){
        return this.softCachesAdministration;
    }

}
