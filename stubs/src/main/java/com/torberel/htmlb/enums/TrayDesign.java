package com.torberel.htmlb.enums;

/**
 * Stand-in for the HTMLB tray designs.
 */
public class TrayDesign {
    public static final TrayDesign BORDER = new TrayDesign("Border");
    public static final TrayDesign PLAIN = new TrayDesign("Plain");
    public static final TrayDesign TRANSPARENT = new TrayDesign("Transparent");

    private final String name;

    private TrayDesign(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
