/*
 * Stand-in for the image spriting library (com.sap.tc.css.sprite), which no registry serves. Only
 * the members that the design generator's SpriteOutputManager calls.
 */
package com.sap.tc.css.sprite;

import com.sap.tc.stylesheetparsing.Mode;

/** The settings of one spriting run: the text directions and the mode. */
public final class ModifyableContext {

    TextDirection[] textDirections = new TextDirection[0];

    Mode mode = Mode.OFF;

    ModifyableContext() {
    }

    public void setTextDirections(TextDirection[] textDirections) {
        this.textDirections = textDirections;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }
}
