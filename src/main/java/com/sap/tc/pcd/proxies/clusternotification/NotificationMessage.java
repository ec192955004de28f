package com.sap.tc.pcd.proxies.clusternotification;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * Carries a notification across the cluster as two modified-UTF strings, listener id first and
 * message text second.
 */
public class NotificationMessage implements Serializable {
    private String listenerId = null;
    private String msg = null;
    
    /**
     * Constructor
     * @param msg
     * @param aListenerId the ID of the recipient (null = all listeners)
     */
    public NotificationMessage (String msg, String aListenerId) {
        this.msg = msg;
        this.listenerId = aListenerId;
    }
    
    /**
     * Reads the fields in the order toByteArray writes them. A null array yields null rather than
     * an exception, and truncated input throws an IOException.
     */
    public static NotificationMessage fromBytes(byte[] bytes, int offset, int length) throws IOException {
        if (bytes != null) {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(bytes, offset, length);
            DataInputStream dataIn = new DataInputStream(byteIn);
            String listenerIdStr = dataIn.readUTF();
            String msgStr = dataIn.readUTF();
            return new NotificationMessage(msgStr, listenerIdStr.length() == 0 ? null : listenerIdStr);
        } else {
            return null;
        }
    }
    
    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        // writeUTF rejects a null string, so a null listener id (all listeners) is written as an
        // empty string.
        dataOut.writeUTF(listenerId == null ? "" : listenerId);
        dataOut.writeUTF(msg);
        return byteOut.toByteArray();
    }
    
    /**
     * @return the msg
     */
    public String getMessage() {
        return msg;
    }
    
    /**
     * @return null (all listeners) or the id of the destination listener
     */
    public String getListenerId() {
        return listenerId;
    }
    
}
