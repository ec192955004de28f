/*
 * Stand-in for the image spriting library (com.sap.tc.css.sprite), which no registry serves. Only
 * the members that the design generator's SpriteOutputManager calls.
 */
package com.sap.tc.css.sprite;

/** Creates the settings of a spriting run. */
public final class Context {

    private Context() {
    }

    public static ModifyableContext createModifyableContext() {
        return new ModifyableContext();
    }
}
