package com.torberel.portal.pcd.gl.event;

import javax.naming.Name;
import javax.naming.directory.ModificationItem;

/**
 * <EM>Preliminary version. May be changed in the next release !!! </EM> Note
 * that this class doesn't allow an application to access the objects that
 * originate the event. This is a strategic decision. To enable the applications
 * to access PCD objects a deployment descriptor and the application
 * configuration is needed, which is not implemented in the current release. As
 * soon as this limitation is overtaken we can enlarge the event object. We have
 * reserved space for attributes and we also require that get/set methods must
 * handle null objects accordingly.
 * 
 * 
 */
public class ExtendedPcdEvent extends PcdEvent {

	/**
	 * Every field below may be null; the getters pass null through unchanged, and
	 * getUnitInternalName does so without throwing.
	 */
	private Name unitInternalName;
	private String objectClass;
	private String userName;
	private String userId;
	/**
	 * The array is stored and returned as the same reference, so a caller that changes its
	 * elements changes what every other listener sees.
	 */
	private ModificationItem[] attributeChanges;
	/**
	 * Defaults to false; only the eight-argument constructor sets it.
	 */
	private boolean recursiveOperation;

	/**
	 * @param type
	 * @param unitInternalName
	 * @param objectClass
	 * @param userName
	 * @param userId
	 * @param attributeChanges
	 *            is of type ModificationItem[]. The class ModificationItem
	 *            comes from the javax.naming-package (JNDI 1.2.1). We are using
	 *            JNDI 1.2.1 for future compatibility. We prefer this object
	 *            because we cannot define more than one attribute in the
	 *            BasicAttribute class of JNDI 1.2 (< JNDI 1.2.1). For more
	 *            information see JNDI 1.2.1 docs.
	 */

	public ExtendedPcdEvent(int type, String nameInNamespace, Name unitInternalName, String objectClass, String userName, String userId, ModificationItem[] attributeChanges) {
		super(type, nameInNamespace);
		this.unitInternalName = unitInternalName;
		this.objectClass = objectClass;
		this.userName = userName;
		this.userId = userId;
		this.attributeChanges = attributeChanges;
	}

	/**
	 * @param type
	 * @param recursive
	 *            set if a recursive operation was executed, e.g. a recursive
	 *            deletion or move operation
	 * @param unitInternalName
	 * @param objectClass
	 * @param userName
	 * @param userId
	 * @param attributeChanges
	 *            is of type ModificationItem[]. The class ModificationItem
	 *            comes from the javax.naming-package (JNDI 1.2.1). We are using
	 *            JNDI 1.2.1 for future compatibility. We prefer this object
	 *            because we cannot define more than one attribute in the
	 *            BasicAttribute class of JNDI 1.2 (< JNDI 1.2.1). For more
	 *            information see JNDI 1.2.1 docs.
	 */
	public ExtendedPcdEvent(int type, boolean recursive, String nameInNamespace, Name unitInternalName, String objectClass, String userName, String userId, ModificationItem[] attributeChanges) {
		// Delegates first so that all shared fields are set in a single place; only the recursive
		// flag is added afterwards.
		this(type, nameInNamespace, unitInternalName, objectClass, userName, userId, attributeChanges);
		this.recursiveOperation = recursive;
	}

	/**
	 * returns the objectClass of the object or null if no objectClass is
	 * defined
	 */
	public String getObjectClass() {
		return objectClass;
	}

	/**
	 * @return the unitInternalName of the modified object. Because of the fact
	 *         that this is not unique, regardless how this is implemented
	 *         internal, we currently do not return the name as Name objects -
	 *         but as a String.
	 */
	public String getUnitInternalName() {
		// Without this check a missing unit name would throw a NullPointerException on toString.
		if (unitInternalName == null)
			return null;

		// The name is returned as a String, so callers must not treat it as a parsed, unique Name.
		return unitInternalName.toString();
	}

	/**
	 * @return the userName/lastChangedBy
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @return the userId/lastChagedByGlobal
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @return the modifications of the attributes which have been changed
	 */
	public ModificationItem[] getAttributeChanges() {
		return attributeChanges;
	}

	/**
	 * Was potentially a recursive operation executed? <br>
	 * Some JNDI-Operation are recursive (e.g. a delete or move operation) so
	 * that the objectname which is described in the event is not complety. You
	 * need this field to get the appropriate overview of what happened.
	 */
	public boolean isRecursive() {
		// When true, the change also affected objects below nameInNamespace that have no events of
		// their own.
		return recursiveOperation;
	}

}
