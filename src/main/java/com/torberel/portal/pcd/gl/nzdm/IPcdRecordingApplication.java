/*
 * Declares a recorder that reports whether it is recording or replicating, accepts
 * ChangeEntryWrapper entries to record, and names two entry-type strings.
 */
package com.torberel.portal.pcd.gl.nzdm;

import com.torberel.portal.pcd.gl.nzdm.api.ChangeEntryWrapper;

public interface IPcdRecordingApplication {

    /* Different recording entry types.  */

    public static final String REC_TYPE_INSERT = "Rec_Type_Insert";
    public static final String REC_TYPE_GENERIC = "Rec_Type_Generic";

    public boolean isRecording();
    public boolean isReplicating();

    public void recordChangeEntry(ChangeEntryWrapper changeEntry) throws Exception;

}
