package com.torberel.portal.pcd.gl.event;

/**
 * Interface for receiving detailed information about structural changes of
 * objects (add/delete/rename) in the directory namespace.
 * 
 * To add a <code>PcdListener</code> to the notification service register a
 * <code>PcdListener</code> object with the <code>EventDispatcher</code>. In a
 * JNDI context the event dispatcher can be accessed via
 * <code>IPcdEventDispatcher</code>.
 * 
 * Example code:
 * <blockquote><pre>
 * IPcdEventDispatcher dispatcher = (IPcdEventDispatcher) ic.lookup(IPcdEventDispatcher.NAME);
 * DirectoryNamespaceChangePcdListener listener = new DirectoryNamespaceChangePcdListener() {
 *     public void objectAdded(ExtendedPcdEvent evt) {
 *         String name = evt.getNameInNamespace();
 *     }
 *     ...
 * };
 * dispatcher.addListener("", SearchControls.SUBTREE_SCOPE, listener);
 * </pre></blockquote>
 * 
 * For details for <code>DirectoryNamespaceChangePcdListener</code> see: <br />
 * <code>com.torberel.portal.pcd.DirectoryNamespaceChangePcdListener</code>
 * &lt;SERVICE-APEND-HERE&gt; <i>Beware.<br />
 * The events are preliminary.<br />
 * You might want to use unitInternalPcdId instead of objectInternalName as an
 * identifier for renamed objects.<br />
 * Performance aspects:<br />
 * To allow event filtering we have to provide the objectClass as event
 * property.<br />
 * A event consumer has to read the classname from the repository to provide the
 * classname to the consuming application.<br />
 * </i>
 * 
 * &lt;/SERVICE-APEND-HERE&gt;
 * 
 */
public interface ExtendedNamespaceChangePcdListener extends PcdListener
{
	/**
	 * Method called when an object addition to the directory namespace is
	 * detected. Provides type <code>OBJECT_ADDED</code>.
	 * 
	 * @param evt
	 * 
	 */
	public void objectAdded(ExtendedPcdEvent evt);

	/**
	 * Method called when an object deletion from the directory namespace is
	 * detected. Provides type <code>OBJECT_REMOVED</code>.
	 * 
	 * @param evt
	 */
	public void objectRemoved(ExtendedPcdEvent evt);

	/**
	 * Method called when an object is renamed. Provides type
	 * <code>OBJECT_RENAMED</code>.
	 * 
	 * @param evt
	 */
	public void objectRenamed(ExtendedPcdEvent evt);
}
