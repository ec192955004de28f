/*
 * Stand-in for the stylesheet parsing and image spriting library (com.sap.tc.stylesheetparsing),
 * which no registry serves. Only the members that the design generator's SpriteOutputManager calls.
 */
package com.sap.tc.stylesheetparsing;

/**
 * Spriting modes. The stand-in knows only OFF, so the generator's "spritemode" setting must be
 * OFF and style sheets and images are written as they are.
 */
public enum Mode {
    OFF
}
