package com.sap.tc.webdynpro.services.task;

import java.util.Map;

/**
 * Stand-in for the Web Dynpro runtime's task binder. The Web Dynpro runtime is not rebuilt: no
 * Web Dynpro task runs, so there is no current task.
 */
public abstract class TaskBinder {
    public static TaskBinder getCurrentTask() {
        return null;
    }

    public abstract Map getScope();
}
