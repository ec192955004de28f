package com.torberel.portal.prt.service.hook;

import com.torberel.portal.prt.util.Stringable;

/**
 * The status of a hooklet is returned to the calling service. The service
 * may pick up the status and act on it. 
 */
public class HookStatus extends Stringable
{
    /**
     * OK is the default case and will be handled by the service as 
     * regular and non-significant.
     */
    public static final HookStatus HS_OK    = new HookStatus ("HS_OK");
    
    /**
     * Skip means that the hooklet has skip the service. Hooklet are 
     * discouraged to call the service operation directly. This would basically
     * only be feasible in a hooklet which replaces the service completely.
     * (this might also be early discouraged).
     */
    public static final HookStatus HS_SKIP  = new HookStatus ("HS_SKIP");
    
    /**
     * Error means that the caller of the operation is supposed to stop 
     * anything it did and is expected to have declared a fatal runtime 
     * error.
     */
    public static final HookStatus HS_ERROR = new HookStatus ("HS_ERROR");
    
    /**
     * Public constructor, so instances other than the three shared constants can exist; comparison
     * depends on what Stringable does with the value.
     */
    public HookStatus(String newValue) {
        super(newValue);
    }
}
