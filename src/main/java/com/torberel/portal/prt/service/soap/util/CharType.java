/*
 * Holds a list of CharRange entries, each a single character or an inclusive span, filled through
 * addRange; isInRanges reports whether a value falls in any entry and is false for an empty list.
 */
package com.torberel.portal.prt.service.soap.util;

import java.util.ArrayList;

/**
 * Set of character ranges.
 *
 */
public class CharType {

    /**
     * list of potential charRanges
     *
     */
    private ArrayList ranges = new ArrayList();

    /**
     * constructor empty.
     *
     */
    public CharType() {
        super();
    }

    public void addRange(int start, int end) {
        this.ranges.add(new CharRange(start,end));
    }

    public void addRange(int character) {
       ranges.add(new CharRange(character));
    }

    public boolean isInRanges(int value) {

        boolean res = false;

        if (this.ranges.size()>0)
        {
            // The loop stops at the first matching range.
            for (int i=0; i<this.ranges.size() && res==false; i++)
            {
                CharRange cr = (CharRange)ranges.get(i);
                if (cr.isInRange(value)) res=true;
            }
        }
        return res;
    }
}
