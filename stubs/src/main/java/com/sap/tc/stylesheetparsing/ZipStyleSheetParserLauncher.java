/*
 * Stand-in for the stylesheet parsing and image spriting library (com.sap.tc.stylesheetparsing),
 * which no registry serves. Only the members that the design generator's SpriteOutputManager calls.
 */
package com.sap.tc.stylesheetparsing;

import com.sap.tc.css.sprite.ModifyableContext;

import java.io.IOException;

/**
 * Sprites the images of a theme archive (a zip of style sheets and images). The stand-in offers
 * only the mode OFF, in which the archive stays as it is.
 */
public class ZipStyleSheetParserLauncher {

    private final byte[] zip;

    public ZipStyleSheetParserLauncher(byte[] zip) {
        this.zip = zip;
    }

    public byte[] sprite(ModifyableContext context) throws StyleSheetParserException, StyleSheetDocumentHandlerException, IOException {
        return zip;
    }
}
