package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.runtime.PortalRuntimeException;
import com.torberel.portal.prt.util.SharedString;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * This HTML element is only for internal use by the HTML generator. It contains a shared string,
 * and is used to construct very large pieces of HTML text in a very efficient way.
 */
public class HtmlSharedString implements IHtmlOutputable {

    SharedString mm_sharedString = null;

    /**
     * Constructor that takes text in the form of a shared string and creates the element.
     *
     * @param sString The text to add to the element
     */
    public HtmlSharedString(SharedString sString) {

        super();
        mm_sharedString = sString;
    }

    public void output(StringBuffer strbuf) {

        strbuf.append(mm_sharedString.toString());
    }

    public void output(PrintWriter writer){
        output((Writer)writer);
    }
    public void output(Writer writer) {
        try {
            // This writes the backing char array directly, up to length(), without building an
            // intermediate String.
            writer.write(mm_sharedString.getChars(), 0, mm_sharedString.length());
        }catch(IOException e){
            throw new PortalRuntimeException(e);
        }
    }

    public final String toString() {
        return mm_sharedString.toString();
    }

    public int getElementCount() {
        // A text leaf adds nothing to element counts.
        return 0;
    }


    public void destroy() {
        // Releases the shared string, so the element should not be output afterwards.
        mm_sharedString.release();
    }
}
