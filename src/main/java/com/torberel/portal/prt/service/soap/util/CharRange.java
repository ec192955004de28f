package com.torberel.portal.prt.service.soap.util;

/**
 * CharRange utility class: a single character or an inclusive range of characters.
 *
 */
public class CharRange {
    /*  the start value of the range   */
    private int start;
    /*   the end value of the range  */
    private int end;

    /**
     * single correspond if only a single int value is present in the interval
     */
    private boolean single = false;

    /**
     * constructor
     *
     */
    public CharRange() {
        // Leaves start and end at 0 and single false, so only 0 is in range.
        super();
    }

    /**
     * constructor for 1 char range
     *
     * @param character
     */
    public CharRange(int character) {
        // A single-character range ignores end; only start is compared.
        this.start = character;
        this.single = true;
    }

    /**
     * constructor with two characters
     *
     * @param start
     * @param end
     */
    public CharRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public boolean isInRange(int value) {

        boolean res = false; //true only if integer is between one of the interval
        if (this.single) {
            if (value == this.start) {
                res = true;
            }
        } else {

            // Both ends are inclusive, so range 97..122 holds 97 and 122. If start exceeds end,
            // nothing matches.
            if (value >= this.start && value <= this.end)
                res = true;
        }

        return res;
    }
}
