/*
 * Stand-in for the application server's cluster messages: receives the messages sent to this node.
 */
package com.sap.engine.frame.cluster.message;

public interface MessageListener {

    public void receive(int senderId, int messageType, byte[] body, int offset, int length);

    public MessageAnswer receiveWait(int senderId, int messageType, byte[] body, int offset, int length);
}
