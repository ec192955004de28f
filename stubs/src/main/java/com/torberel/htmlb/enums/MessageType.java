package com.torberel.htmlb.enums;

/**
 * Stand-in for the HTMLB message types.
 */
public class MessageType {
    public static final MessageType INFO = new MessageType("Info");
    public static final MessageType ERROR = new MessageType("Error");

    private final String name;

    private MessageType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
