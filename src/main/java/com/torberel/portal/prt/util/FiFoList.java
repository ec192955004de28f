/*
 * A fixed-size ring buffer of objects: put writes at mm_end and, when the buffer is full,
 * overwrites the oldest item and returns it, while get removes from mm_begin. Because begin equals
 * end both when empty and when full, mm_full tells the two apart; get, put, lookupNext,
 * getNumberOfItems and isEmpty are synchronized on the list.
 */
package com.torberel.portal.prt.util;

import com.torberel.portal.prt.logger.ILogger;

import java.util.Arrays;

public class FiFoList
{
    private final Object[] CONTENT;
    private final int POOL_SIZE;
    private final int MAX_INDEX;
    private int mm_begin;
    private int mm_end;
    private boolean mm_full;
    private ILogger mm_logger;
    
    public FiFoList(final int size) {
        this.mm_logger = null;
        this.POOL_SIZE = size;
        this.MAX_INDEX = this.POOL_SIZE - 1;
        this.CONTENT = new Object[this.POOL_SIZE];
        this.mm_begin = 0;
        this.mm_end = 0;
        this.mm_full = false;
    }
    
    public void setLogger(final ILogger logger) {
        this.mm_logger = logger;
    }
    
    public synchronized Object get() {
        Object item = null;
        // The slot is not cleared, so toString may still list removed items.
        if (!this.isEmpty()) {
            item = this.CONTENT[this.mm_begin];
            if (++this.mm_begin > this.MAX_INDEX) {
                this.mm_begin = 0;
            }
            this.mm_full = false;
        }
        return item;
    }
    
    public synchronized Object put(final Object item) {
        Object overwrittenItem = null;
        // With size 0 nothing is stored and the item is handed straight back.
        if (this.POOL_SIZE == 0) {
            return item;
        }
        // Size 3 after putting A, B, C: begin and end are both 0 and full is set; putting D
        // returns A, moves begin to 1 and stores D at 0.
        if (this.mm_full) {
            overwrittenItem = this.CONTENT[this.mm_end];
            if (++this.mm_begin > this.MAX_INDEX) {
                this.mm_begin = 0;
            }
        }
        this.CONTENT[this.mm_end] = item;
        if (++this.mm_end > this.MAX_INDEX) {
            this.mm_end = 0;
        }
        if (this.mm_end == this.mm_begin) {
            this.mm_full = true;
        }
        return overwrittenItem;
    }
    
    public synchronized Object lookupNext() {
        Object item = null;
        if (!this.isEmpty()) {
            item = this.CONTENT[this.mm_begin];
        }
        return item;
    }
    
    public synchronized int getNumberOfItems() {
        if (this.isEmpty()) {
            return 0;
        }
        if (this.mm_begin == this.mm_end) {
            return this.POOL_SIZE;
        }
        if (this.mm_begin < this.mm_end) {
            return this.mm_end - this.mm_begin;
        }
        // Wrapped case: size 3, begin 2, end 1 gives 3 - 2 + 1 = 2 items.
        return this.POOL_SIZE - this.mm_begin + this.mm_end;
    }
    
    public synchronized boolean isEmpty() {
        return this.mm_begin == this.mm_end && !this.mm_full;
    }
    
    public String toString() {
        return "begin: " + this.mm_begin + ", end: " + this.mm_end + ", full: " + this.mm_full + ", content: " + Arrays.asList(this.CONTENT) + ", hash code: " + this.hashCode();
    }
}
