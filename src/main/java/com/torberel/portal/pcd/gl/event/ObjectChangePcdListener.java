package com.torberel.portal.pcd.gl.event;

/**
 * Interface for receiving events about attribute changes of objects in the
 * directory namespace
 *
 * To add a <code>DirectoryObjectChangePcdListener</code> to the notification service 
 * register a <code>DirectoryObjectChangePcdListener</code> object with the 
 * <code>EventDispatcher</code>. In a JNDI context the event dispatcher can be
 * accessed via <code>IPcdEventDispatcher</code>. 
 *
 * Example code:
 * <blockquote><pre>
 * IPcdEventDispatcher dispatcher = (IPcdEventDispatcher)
 *      ic.lookup(IPcdEventDispatcher.NAME);
 * DirectoryObjectChangePcdListener dirListener =
 *      new DirectoryObjectChangePcdListener() {
 *          public void objectChanged(PcdEvent evt) {
 *              String name = evt.getNameInNamespace();
 *              ...
 *          }
 *          ...
 *      };
 * dispatcher.addListener("", SearchControls.SUBTREE_SCOPE,
 *      dirListener);
 * </pre></blockquote>
 *
 * 
 */
public interface ObjectChangePcdListener extends PcdListener {
	/**
	 * Method called when an object change is detected. Provides type 
	 * <code>PcdEvent.OBJECT_CHANGED</code>.
	 */
	public void objectChanged(PcdEvent evt);

	/**
	 * Called for event type PcdEvent.CHILDLIST_RESORTED, the same as in the extended listener.
	 */
	public void childListResorted(PcdEvent evt);

	/**
	 * Called for event type PcdEvent.DL_TARGET_CHANGED.
	 */
	public void dlTargetChanged(PcdEvent evt);

	/**
	 * Called for event type PcdEvent.UNIT_REIMPORTED. An implementation must provide all four
	 * callbacks even if it only cares about objectChanged.
	 */
	public void unitReimported(PcdEvent evt);
}
