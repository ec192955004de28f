/*
 * Named constants for each kind of hook; IHook.getType returns one of these so that a hook's kind
 * can be told apart.
 */
package com.torberel.portal.prt.service.hook;

import com.torberel.portal.prt.util.Stringable;

public class HookType extends Stringable
{
    /**
     * Each constant's string matches its field name. The constructor is public, so further types
     * can be made, and how they compare with these depends on Stringable.
     */
    public static final HookType HT_EVENTHOOK           		= new HookType ("HT_EVENTHOOK");
    public static final HookType HT_NODEHOOK 	        		= new HookType ("HT_NODEHOOK");
    public static final HookType HT_COMPONENTHOOK			    = new HookType ("HT_COMPONENTHOOK");
    public static final HookType HT_DOCUMENTHOOK        		= new HookType ("HT_DOCUMENTHOOK");
    public static final HookType HT_RESPONSEHOOK        		= new HookType ("HT_RESPONSEHOOK");
    public static final HookType HT_CACHERESOURCEVALIDATORHOOK  = new HookType ("HT_CACHERESOURCEVALIDATORHOOK");
    public static final HookType HT_PARAMETERMAPPINGHOOK        = new HookType ("HT_PARAMETERMAPPINGHOOK");
    
    public HookType (String newType) {
        super(newType);
    }
}
