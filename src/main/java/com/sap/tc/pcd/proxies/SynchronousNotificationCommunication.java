/*
 * Sends soft-cache notifications to other cluster nodes and applies those received from them.
 * createNotification joins five fields with MSG_SEPARATOR and sends the string through the
 * NotificationMessenger to the NOTIF_TARGET_SOFTCACHE target. handleMessage splits such a string
 * back into the same five fields, in the same order, and passes them to
 * SoftCachesAdministration.handleNotification. encodeForTransmission and decodeFromTransmission
 * keep each field a single non-empty token. Messages are sent at once, so the notifyNow hooks have
 * nothing to flush.
 */
package com.sap.tc.pcd.proxies;

import com.sap.tc.pcd.proxies.clusternotification.INotificationListener;
import com.sap.tc.pcd.proxies.clusternotification.NotificationException;
import com.sap.tc.pcd.proxies.clusternotification.NotificationMessenger;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;
import com.torberel.portal.softcache.INotificationCommunication;
import com.torberel.portal.softcache.SoftCachesAdministration;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class SynchronousNotificationCommunication implements INotificationCommunication,
        INotificationListener {
    public static final String NOTIF_TARGET_SOFTCACHE = "softcachenotification";

    /**
     * Field values containing this character are sent Base64-encoded behind ENCODED_BASE64, so
     * they do not break the message apart on receipt.
     */
    protected static final String MSG_SEPARATOR = "|";

    private static final String ENCODED_NULL = "com.sap.portal.softcache.ENCODED_NULL";

    private static final String ENCODED_EMPTY_STRING = "com.sap.portal.softcache.ENCODED_EMPTY_STRING";

    private static final String ENCODED_BASE64 = "com.sap.portal.softcache.ENCODED_BASE64:";

    private ITrace mm_trace = null;

    private ILocation mm_crossServerLocation = null;

    private SoftCachesAdministration mm_softCachesAdministration = null;

    private NotificationMessenger mm_notifMessenger;

    // Constructor
    // ---------------------------------------------------------------------------------------------

    public SynchronousNotificationCommunication(NotificationMessenger notificationAccessor,
            SoftCachesAdministration softCachesAdministration, ITrace trace) {
        mm_notifMessenger = notificationAccessor;
        mm_softCachesAdministration = softCachesAdministration;
        mm_trace = trace;
        // The trace must be non-null, and every message this class logs goes to this location.
        mm_crossServerLocation = mm_trace.getLocation("SoftCache.CrossServer");
    }

    @Override
    public void createNotification(int actionType, String applicationName, Object cacheId, Object objectKey,
            String applMessage) {
        // The field order here is application, cache id, object key, action type, message, and it
        // must match the order handleMessage reads them. Example: createNotification(3, "app",
        // "c1", "k", null) sends app|c1|k|3| followed by the ENCODED_EMPTY_STRING marker.
        StringBuffer sb = new StringBuffer();
        sb.append(encodeForTransmission(applicationName));
        sb.append(MSG_SEPARATOR);
        sb.append(encodeForTransmission(cacheId.toString()));
        sb.append(MSG_SEPARATOR);
        sb.append(encodeForTransmission(objectKey.toString()));
        sb.append(MSG_SEPARATOR);
        sb.append(encodeForTransmission(actionType + ""));
        sb.append(MSG_SEPARATOR);

        // A null application message is sent as the empty-string marker, so the receiver gets an
        // empty string, not null.
        if (applMessage == null) {
            sb.append(encodeForTransmission(""));
        } else {
            sb.append(encodeForTransmission(applMessage));
        }

        String encodedMessage = sb.toString();

        try {
            mm_notifMessenger.sendMessage(encodedMessage, NOTIF_TARGET_SOFTCACHE);
        } catch (NotificationException ne) {
            // Send failures are traced and swallowed, and the caller is not told the notification
            // was lost.
            mm_trace
                    .message(1, mm_crossServerLocation, "[softcache.NotificationHub] Message not sent: \""
                            + ne + "\".", ne);
        }
    }

    @Override
    public void notifyNow() {
        // nothing to be done - messages are always sent directly
    }

    @Override
    public void triggerNotifyNow() {
        // nothing to be done - messages are always sent directly
    }

    @Override
    public String handleMessage(String message, String targetListener, int fromNode) {
        mm_trace.message(3, mm_crossServerLocation, "[softcache.NotificationHub] Received from clusternode \""
                + fromNode + "\" remote message \"" + message + "\". ");

        // Fields never hold a separator character (see encodeForTransmission); tokens after the
        // fifth are ignored.
        StringTokenizer st = new StringTokenizer(message, MSG_SEPARATOR);

        try {
            String applicationName = decodeFromTransmission(st.nextToken());
            String cacheId = decodeFromTransmission(st.nextToken());
            String objectKey = decodeFromTransmission(st.nextToken());
            String actionTypeString = decodeFromTransmission(st.nextToken());
            // The action type travels as its decimal string and is parsed back here.
            int actionType = Integer.parseInt(actionTypeString);
            String applMessage = decodeFromTransmission(st.nextToken());

            mm_trace.message(4, mm_crossServerLocation,
                    "[softcache.NotificationHub] Now handling the received message...");

            mm_softCachesAdministration.handleNotification(actionType, applicationName, cacheId, objectKey,
                    applMessage);
            mm_trace.message(4, mm_crossServerLocation,
                    "[softcache.NotificationHub] Now handling the received message... done.");
        } catch (NoSuchElementException e) {
            mm_trace.message(1, mm_crossServerLocation,
                    "[softcache.NotificationHub] The received message is invalid: \"" + message + "\".", e);
        }

        // Always returns null as the reply value.
        return null;
    }

    /**
     * Turns every field into a non-empty token free of the separator, because StringTokenizer
     * skips empty tokens and would shift every later field. null and empty values get fixed
     * markers. A value containing the separator, or already starting with the Base64 prefix,
     * becomes the prefix plus Base64 of its UTF-8 bytes, and the Base64 alphabet has no separator.
     * Example: a|b becomes the prefix followed by YXxi.
     */
    protected static String encodeForTransmission(String in) {
        if (in == null) {
            return ENCODED_NULL;
        }
        if (in.length() == 0) {
            return ENCODED_EMPTY_STRING;
        }
        if (in.contains(MSG_SEPARATOR) || in.startsWith(ENCODED_BASE64)) {
            return ENCODED_BASE64 + Base64.getEncoder().encodeToString(in.getBytes(StandardCharsets.UTF_8));
        }
        return in;
    }

    protected static String decodeFromTransmission(String in) {
        if (in.equals(ENCODED_NULL)) {
            return null;
        }
        if (in.equals(ENCODED_EMPTY_STRING)) {
            return "";
        }
        // encodeForTransmission also encodes values that already start with the prefix, so
        // stripping the prefix and decoding restores the exact original, even one that itself
        // began with the prefix.
        if (in.startsWith(ENCODED_BASE64)) {
            return new String(Base64.getDecoder().decode(in.substring(ENCODED_BASE64.length())), StandardCharsets.UTF_8);
        }
        return in;
    }
}
