package com.torberel.portal.pcd.gl.event;

/**
 * Interface for receiving events about attribute changes of objects in the
 * directory namespace.
 * 
 * To add a <code>ObjectChangePcdListener</code> to the notification service
 * register a <code>ObjectChangePcdListener</code> object with the
 * <code>EventDispatcher</code>. In a JNDI context the event dispatcher can be
 * accessed via <code>IPcdEventDispatcher</code>.
 * 
 * Example code:
 * <blockquote><pre>
 * IPcdEventDispatcher dispatcher = (IPcdEventDispatcher) ic.lookup(IPcdEventDispatcher.NAME);
 * DirectoryObjecatChangePcdListener listener  = new DirectoryObjectChangePcdListener() {
 * 	public void objectChanged(ExtendedPcdEvent evt) {
 * 	String name = evt.getNameInNamespace();
 * 	}
 * 	...
 * };
 * dispatcher.addListener("", SearchControls.SUBTREE_SCOPE,
 * 	listener);
 * </pre></blockquote>
 * 
 * For details for <code>DirectoryObjectChangePcdListener</code> see: <br />
 * <code>com.torberel.portal.pcd.DirectoryObjectChangePcdListener</code>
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
public interface ExtendedObjectChangePcdListener extends PcdListener
{
	/**
	 * Method called when an object change is detected. Provides type
	 * <code>PcdEvent.OBJECT_CHANGED</code>.
	 * 
	 */
	public void objectChanged(ExtendedPcdEvent evt);

	/**
	 * Called for event type PcdEvent.CHILDLIST_RESORTED, which means the order of an object's
	 * children changed.
	 */
	public void childListResorted(ExtendedPcdEvent evt);

	/**
	 * Called for event type PcdEvent.DL_TARGET_CHANGED.
	 */
	public void dlTargetChanged(ExtendedPcdEvent evt);

	/**
	 * Called for event type PcdEvent.UNIT_REIMPORTED, which means a whole unit was imported again.
	 * The three callbacks here match those in ObjectChangePcdListener but take an
	 * ExtendedPcdEvent, so a listener can read unit, class, user and attribute changes.
	 */
	public void unitReimported(ExtendedPcdEvent evt);

}
