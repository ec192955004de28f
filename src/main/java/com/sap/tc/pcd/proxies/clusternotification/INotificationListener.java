package com.sap.tc.pcd.proxies.clusternotification;

/** Cross Server Notification listener */
public interface INotificationListener {
    
    /**
     * Receive notification messages
     * @param message notified message
     * @param id The ID of the registered listener if this is the target of the notification. This is
     *           necessary to identify a specific listener if multiple listeners are regsiterd within 
     *           the same application context. To handle this situation you should call registerMessageListener(id, listener) multiple times
     *           and distiguish the different messages by using the id.
     * @param source the ID of the cluster node which send the notification
     * @return The return value should be used for SYNCHRONOUS notification calls only. Otherwise it should be null.
     */
    public String handleMessage(String message, String id, int source);
   
}
