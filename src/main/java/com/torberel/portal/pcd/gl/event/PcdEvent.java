package com.torberel.portal.pcd.gl.event;

/**
 * Basic class that represents PCD object-change events. A <code>PcdEvent</code> 
 * instance holds exactly one PCD object corresponding to one of its properties 
 * named <code>nameInNamespace</code>.
 *
 * Design decision: Per event only one object can be notified. For performance reasons 
 * we don't want to collect all of these objects into an event.
 *
 *
 */
public class PcdEvent {
	/**
	 * The type codes are consecutive from 0 to 6; the constructor does not check them, so any int
	 * is accepted.
	 */
	public static final int OBJECT_ADDED        = 0;
	public static final int OBJECT_REMOVED      = 1;
	public static final int OBJECT_RENAMED      = 2;
	public static final int OBJECT_CHANGED      = 3;
	public static final int CHILDLIST_RESORTED  = 4;
	public static final int DL_TARGET_CHANGED   = 5;
	public static final int UNIT_REIMPORTED     = 6;

	/**
	 * Both fields are set only in the constructor, so an event cannot change after it is created.
	 */
	private int    type;
	private String nameInNamespace;
	
	public PcdEvent(int type, String nameInNamespace) {
		this.type = type;
		this.nameInNamespace = nameInNamespace;
	}

	/**
	 * @return the event type, defined in this file
	 */
	public int getType() { return type; }

	/**
	 * @return the name of the object on which the event was fired
	 */
	public String getNameInNamespace() { return nameInNamespace; }
}
