package com.torberel.portal.pcd.gl.internal;

/**
 * Records admin changes for traceability.
 */
public interface IAdminTraceability {
    /**
     * 
     * @param now here should we set the method how should we archive the 
     * difference 0- before/ after,  
     * 			 1- copy
     * 			 2- move
     * 			 3- delete
     * 			 4- rename
     * 			 5- restore
     * 			 6- any general change;
     * @param objectId
     * @param userInfo
     * @param changeInfo - contain the extent info that are extracted from the extendedPcdEvent :
     *  - objectId,
     *  - unitName,
     *  - modification Items, the modification that are done,
     *  - recursive flag (is it recursive or not)
     */
    public void logChange(int now,
                         String objectId, 
                         String unitName,
                         String lastChange, 
                         String lastChangeGlobal,
                         Object changeInfo);

}
