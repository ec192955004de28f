/*
 * Stand-in for the image spriting library (com.sap.tc.css.sprite), which no registry serves. Only
 * the members that the design generator's SpriteOutputManager calls.
 */
package com.sap.tc.css.sprite;

/** Text directions whose style sheets take part in spriting. */
public enum TextDirection {
    LEFT_TO_RIGHT, RIGHT_TO_LEFT
}
