package com.torberel.portal.pcd.trace;

/**
 * This class supports tracing functionality for server side usage of PCD
 * classes. For client (stand alone) side of the PCD it is only a trivial
 * implementation.
 */
public class PcdLocation implements ILocation {
    private String currentLocationName = null;
    private IPcdLogger logger = null;
    private int outputLevel;
    


    /**
     * Binding happens once, at construction; a logger that becomes active later is not told about
     * this location.
     */
    public PcdLocation(String locationName, IPcdLogger pcdlogger) {
        this.currentLocationName = locationName;
        this.logger = pcdlogger;
        // if an active logger is provided, this location is registered with it
        if ((logger != null) && logger.isSapLoggerActive()) {
            logger.bindSapLocation(this);
        }
    }

    /**
     * While an active logger is present, the level is kept by the logger and the local field is
     * left untouched, so it can go stale.
     */
    public void setOutputLevel(int level) {
        if ((logger != null) && logger.isSapLoggerActive()) {
            logger.setEffectiveSeverity(this,level);
        } else  {
            outputLevel = level;
        }
    }

    /**
     * Reads from the same place setOutputLevel writes to, so with an active logger the local field
     * is never consulted.
     */
    public int getOutputLevel() {
        if ((logger != null) && logger.isSapLoggerActive()) {
            return logger.getEffectiveSeverity(this);
        } else  {
            return outputLevel;
        }
    }

    public String getLocationName() {
        return currentLocationName;
    }
}
