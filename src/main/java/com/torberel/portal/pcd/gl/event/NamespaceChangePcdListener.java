package com.torberel.portal.pcd.gl.event;

/**
 * Interface for receiving events structural changes of objects in the
 * directory namespace
 *
 * To add a <code>NamespaceChangePcdListener</code> to the notification service 
 * register a <code>DirectoryNamespaceChangePcdListener</code> object with the 
 * <code>EventDispatcher</code>. In a JNDI context the event dispatcher can be
 * accessed via <code>IPcdEventDispatcher</code>. 
 *
 * Example code:
 * <blockquote><pre>
 * IPcdEventDispatcher dispatcher = (IPcdEventDispatcher)
 *      ic.lookup(IPcdEventDispatcher.NAME);
 * DirectoryNamespaceChangePcdListener dirListener =
 *      new DirectoryNamespaceChangePcdListener() {
 *          public void objectAdded(PcdEvent evt) {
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
public interface NamespaceChangePcdListener extends PcdListener {
	/**
	 * Method called when an object addition to the directory namespace is 
	 * detected. Provides type <code>OBJECT_ADDED</code>.
	 */
	public void objectAdded(PcdEvent evt);

	/**
	 * Method called when an object deletion from the directory namespace is 
	 * detected. Provides type <code>OBJECT_REMOVED</code>.
	 */
	public void objectRemoved(PcdEvent evt);

	/**
	 * Method called when an object is renamed. Provides type
	 * <code>OBJECT_RENAMED</code>.
	 */
	public void objectRenamed(PcdEvent evt);
}
