package com.torberel.portal.softcache;

/**
 * Interface for the management of notification functions.
 */
public interface INotificationCommunication {

    /**
     * This method creates a notification.
     * @param actionType The soft cache action type
     * @param applicationName The source application name, that the soft cache belongs to
     * @param cacheId The soft-cache identification
     * @param objectKey The place holder for exact identifications within the soft cache
     * @param message The message string
     */
    public void createNotification(int actionType, String applicationName, Object cacheId, Object objectKey, String message);

    /**
     * This method triggers an immediate notification.
     */
    public void triggerNotifyNow();

    /**
     * Carries no documentation here, and implementations set its exact difference from
     * triggerNotifyNow.
     */
    public void notifyNow();
}
