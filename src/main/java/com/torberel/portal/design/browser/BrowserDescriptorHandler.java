/*
 * Keeps all browser descriptors in a map keyed by id and creates them with unique ids. It links
 * each descriptor's fallback id to the matching descriptor and refuses to delete a descriptor that
 * another one falls back to. A modified flag records changes. Descriptors raise it through
 * setModified, which only takes effect after setInitialized, so building the set while parsing
 * does not count as a change.
 */
package com.torberel.portal.design.browser;

import com.torberel.portal.design.IBrowserDescriptor;

import java.util.HashMap;
import java.util.Iterator;

public class BrowserDescriptorHandler implements IBrowserDescriptorHandler {

    HashMap browserDescriptors = new HashMap(8);
    boolean modified = false;
    boolean initialized = false;

    /**
     * Array order follows HashMap iteration and is not stable; callers that need an order must
     * sort it themselves.
     */
    public BrowserDescriptor[] getBrowserDescriptors() {
        BrowserDescriptor[] result = new BrowserDescriptor[browserDescriptors
                .size()];
        Iterator it = browserDescriptors.values().iterator();
        int i = 0;
        while (it.hasNext()) {
            result[i++] = (BrowserDescriptor) it.next();
        }
        return result;
    }
    
    private static final int NEW_ID_START = 1;
    /**
     * Picks the lowest free numeric id, counting up from 1.
     */
    public IBrowserDescriptor createBrowserDescriptor() {
        return createBrowserDescriptor(getNewId(NEW_ID_START));
    }

    public BrowserDescriptor createBrowserDescriptor(String id) {
        if (id == null) {
            throw new IllegalArgumentException("Browser id can not be null.");
        }
        // Duplicate ids are rejected, so the map holds exactly one descriptor per id.
        if (browserDescriptors.get(id) != null) {
            throw new RuntimeException("BrowserDescriptor with id \"" + id
                    + "\" alread exists.");
        }
        BrowserDescriptor newBrowserDescriptor = new BrowserDescriptor(id,
                this);
        browserDescriptors.put(newBrowserDescriptor.getId(),
                newBrowserDescriptor);
        return (BrowserDescriptor) getBrowserDescriptor(id);
    }

    public IBrowserDescriptor getBrowserDescriptor(String browserDescriptorId) {
        return (IBrowserDescriptor) browserDescriptors.get(browserDescriptorId);
    }

    /**
     * Must run after all descriptors exist, since a fallback id may name an entry created later. A
     * self-referencing id is skipped and stays an id. An id with no matching entry, or a null id,
     * finds nothing and is left as it is.
     */
    public void setupFallbackStructure(){
        String fallbackBrowserDescriptorId;
        IBrowserDescriptor fallbackBrowserDescriptor;
        BrowserDescriptor[] browserDescriptors = getBrowserDescriptors();
        for(int i = 0 ; i < browserDescriptors.length ; i++){
            fallbackBrowserDescriptorId = browserDescriptors[i].getFallbackBrowserDescriptorId();
            if(browserDescriptors[i].getId().equals(fallbackBrowserDescriptorId)){
                continue;
            }
            fallbackBrowserDescriptor = getBrowserDescriptor(fallbackBrowserDescriptorId);
            if(fallbackBrowserDescriptor != null){
                browserDescriptors[i].setFallbackBrowser(fallbackBrowserDescriptor);
            }
        }
    }
    
    /**
     * Only resolved fallbacks block deletion, because an unresolved id yields null from
     * getFallbackBrowser. The field flag is raised whenever deletion is allowed, even if the id
     * was not in the map. The returned local variable, which shadows the field, is true only if an
     * entry was actually removed.
     */
    public boolean deleteBrowserDescriptor(IBrowserDescriptor browserDescriptor){
        IBrowserDescriptor[] browsers = getBrowserDescriptors();
        boolean canDelete = true;
        boolean modified = false;
        for(int i = 0 ; i < browsers.length ; i++){
            IBrowserDescriptor fallback = browsers[i].getFallbackBrowser();
            if(fallback != null && fallback.getId().equals(browserDescriptor.getId())){
                canDelete = false;
            }
        }
        if(canDelete){
            modified = browserDescriptors.remove(browserDescriptor.getId()) != null;
            this.modified = true;
        }
        return modified;
    }

    void setModified(){
        if(initialized){
            this.modified = true;            
        }
    }
    public void setInitialized(){
        this.initialized = true;
    }
    public void resetModified(){
        this.modified = false;
    }
    public boolean getModified(){
        return this.modified;
    }
    
    // Returns the first numeric id, starting at newId, not used by any descriptor.
    private String getNewId(int newId) {
        // Example: with ids "1", "2" and "5", candidates 1 and 2 are found and "3" is returned.
        // The full scan repeats for each candidate, so map order does not matter.
        BrowserDescriptor[] browsers = getBrowserDescriptors();
        for (int i = 0; i < browsers.length; i++) {
            if (browsers[i].getId().equals(String.valueOf(newId))) 
            {
                return getNewId(++newId);
            }
        }
        return String.valueOf(newId);
    }

}
