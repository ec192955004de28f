package com.torberel.portal.navigation;

import java.util.ArrayList;

/**
 * Handler for filtering non-full cached nodes.
 * For a node it receives:
 *  - name - node name
 *  - attributeName
 *  - attributeValue 
 *  - mode 
 */
public interface IFilterByFilterIDsHandler {

    /**
     * Returns a boolean for the given node name, attribute name, attribute value and mode.
     */
    public boolean filterByFilterIDs( String name, String attributeName, String attributeValue, String mode);

    /**
     * Update list for scenaraio like this:
     * in NON full list there was cached first node 
     * and in FULL list it is first node but with isFolder=true
     * @param nodesList
     */
    public void updateListForModesScenraio( String name, ArrayList nodesList, String mode, String folderPar2, Object activeEntity);
}
