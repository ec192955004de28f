package com.torberel.portal.security.usermanagement;

/**
 * Basic interface for UME User Object
 * 
 */
public interface IUserEx extends IUMPrincipalEx {
	/**
	 * REGULAR_USER and POPULATED_USER are both 0, and SERVICE_USER and MINIMUM_USER are both 1.
	 * These are two separate value sets and must not be mixed.
	 */
	public static final int REGULAR_USER = 0;
    public static final int SERVICE_USER = 1;
    public static final int ANONYMOUS_USER = 2; // Only for informational purpose, not for persistent storage
    public static final int SUPERADMIN_USER = 3; // Only for informational purpose, not for persistent storage
	public static final int POPULATED_USER = 0;
	public static final int MINIMUM_USER = 1;
	public static final int TRUSTED_USER = 2;
	public static final String SERVICE_USER_DESCRIPTION = "Service User";
	
	
	public IUser getDelegate();

	/**
	 * Marks the user as a trusted or external user.
	 */
	public void setExternal(boolean external); 
	public boolean isServiceUser(); 
	public boolean isSuperAdminUser(); 
}
