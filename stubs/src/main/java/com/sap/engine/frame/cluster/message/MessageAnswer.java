/*
 * Stand-in for the application server's cluster messages: the answer to a message sent with a wait.
 */
package com.sap.engine.frame.cluster.message;

public class MessageAnswer {

    private final byte[] message;
    private final int offset;
    private final int length;

    public MessageAnswer(byte[] message, int offset, int length) {
        this.message = message;
        this.offset = offset;
        this.length = length;
    }
}
