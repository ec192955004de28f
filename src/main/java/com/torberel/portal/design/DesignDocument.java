package com.torberel.portal.design;

/**
 * <code>DesignDocument</code> is a helper class.
 * <code>DesignDocument</code> manages a boolean if any manipulation 
 * of the document content occurs (called "hasModified()"-boolean). Additional
 * the ready state of the <code>DesignDocument</code> is managed; modifications
 * are only recorded in the state <code>COMPLETED</code>.
 * <code>DesignDocument</code>does not have any affect on the data or behaviour of the
 * document content.
 */
public abstract class DesignDocument {
    /*
     * Indicates that the Designdocument has been modified after
     * the last time the "hasModified"-boolean has been reset.
     */
    private boolean hasModified = false;
    /*
     * indicates the state of the document.
     */
    private ReadyState readyState = ReadyState.UNINITIALIZED;

    /**
     * Returns the value of the "hasModified"-boolean.
     *
     * @return <code>true</code> if the <code>DesignDocument</code> has been
     * modified after the last reset. <code>false</code> if no
     * modification has been done after the last reset.
     */
    public boolean hasModified() {
        return this.hasModified;
    }

    /**
     * Sets "hasModified"-boolean value to false. This is done after a "save"-operation
     * of the <code>DesignDocument</code>.
     */
    public void resetModified() {
        hasModified = false;
    }

    /**
     * This method is supposed to be called after a document has been manipulated.
     * <code>setModified()</code> evaluates the current state <code>
     * ReadyState</code> of the <code>DesignDocument</code> object. If it is in
     * <code>ReadyState.COMPLETED</code> state the internal "hasModified"-flag
     * is set to <code>true</code>.
     */
    protected void setModified(){
        // Changes made before COMPLETED, such as while loading, are not recorded, so a freshly
        // loaded document reports no modification.
        if(readyState == ReadyState.COMPLETED) {
            hasModified = true;
        }
    }

    /**
     * The method increments state of the
     * <code>DesignDocument</code> to the next level.
     */
    public void incrementReadyState(){
        // The step depends on ReadyState.getNextState.
        readyState = ReadyState.getNextState(readyState);
    }

    /**
     * @return current readystate of the <code>DesignDocument</code>.
     */
    public ReadyState getReadyState(){
        return readyState;
    }
}
