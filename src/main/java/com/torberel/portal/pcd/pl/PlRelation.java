/*
 * Models a relation object linking a source and a target. Each end is either soft (a namespace
 * plus a shortened name string) or hard (a namespace plus the linked object's id). Each end keeps
 * a namespace, a soft and a hard attribute in attribute set 0. The link and set-initial methods
 * each build three ModificationItems and apply them in one modifyAttributes call within the
 * caller's transaction, writing one link kind and removing the other. Readers test the soft
 * attribute first, then the hard one, and resolve names or objects through PlFactory.
 */
package com.torberel.portal.pcd.pl;

import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.pl.attrpool.PlAttributeFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.AttributeModificationException;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

public final class PlRelation extends PlContext {

    private static final long serialVersionUID = 1;

    public static final String ATTR_TARGET_LINK_NAMESPACE_NAME = "com.sap.portal.pcd.gl.pl.TargetLinkNamespace";
    public static final String ATTR_TARGET_LINK_SOFT_NAME = "com.sap.portal.pcd.gl.pl.TargetLinkSoft";
    
    static final String ATTR_SRC_LINK_NAMESPACE_NAME = "com.sap.portal.pcd.gl.pl.SourceLinkNamespace";
    static final String ATTR_SRC_LINK_SOFT_NAME = "com.sap.portal.pcd.gl.pl.SourceLinkSoft";
    
    /**
     * Though marked deprecated, the hard-link attributes are still written, removed and read by
     * the link, clear and lookup methods below.
     */
    @Deprecated
    static final String ATTR_TARGET_LINK_HARD_NAME = "com.sap.portal.pcd.gl.pl.TargetLinkHard";
    @Deprecated    
    static final String ATTR_SRC_LINK_HARD_NAME = "com.sap.portal.pcd.gl.pl.SourceLinkHard";

    /**
     * Always uses the relation type from the factory registry; before PlObjectTypes.initialize has
     * run, that getter returns null and null is passed on.
     */
    PlRelation(int namespace, byte[] parentId, PcdName name, byte xfsType,
            String classType, byte[] subtreeSegmentRootId,
            PlAttributes[] attrsArray, PlAttributes unitAttrs) {
        super(namespace, parentId, name, PlFactory.getInstance()
                .getObjectTypes().getRelationObjectType(), xfsType, classType,
                subtreeSegmentRootId, attrsArray, unitAttrs);
    }

    PlRelation(HierarchyObject hierarchyObject) {
        super(hierarchyObject);
    }

    /**
     * Returns the shared object-type-specific short-string limit, not a value defined for
     * relations alone.
     */
    static int getShortSoftLinkMaxLength() {
        return PlGlobalConstants.MAX_LENGTH_OBJECT_TYPE_SPECIFIC_SHORTSTR;
    }

    /**
     * The source counts as initial when neither the soft nor the hard source attribute is present.
     * The namespace attribute is not checked, so a relation holding only a source namespace still
     * counts as initial.
     */
    public boolean isSourceInitial() {
        if ((IPcdAttribute) getAttributes(0)
                .get(ATTR_SRC_LINK_SOFT_NAME) != null) {
            return false;
        } else if ((IPcdAttribute) getAttributes(0)
                .get(ATTR_SRC_LINK_HARD_NAME) != null) {
            return false;
        }
        return true;
    }

    /**
     * Same test as isSourceInitial, applied to the two target link attributes.
     */
    public boolean isTargetInitial() {
        if ((IPcdAttribute) getAttributes(0)
                .get(ATTR_TARGET_LINK_SOFT_NAME) != null) {
            return false;
        } else if ((IPcdAttribute) getAttributes(0)
                .get(ATTR_TARGET_LINK_HARD_NAME) != null) {
            return false;
        }
        return true;
    }

    public void setSourceInitial(TransactionHandle transactionHandle,
            PlObject subtreeSegmentRoot) throws NamingException {
        // Three removals (namespace, soft, hard) return the source to the initial state whichever
        // link kind it held.
        ModificationItem[] mods = new ModificationItem[3];
        PlAttributeFactory attrFactory = PlFactory.getInstance()
                .getAttributeFactory();

        // Created without a value; in JNDI a REMOVE_ATTRIBUTE item whose attribute has no values
        // removes the whole attribute.
        PlAttribute attrSrcLinkNamespace = attrFactory.createPlAttribute(
                ATTR_SRC_LINK_NAMESPACE_NAME, PcdAttributeValueType.INTEGER,
                true);
        mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                attrSrcLinkNamespace);

        PlAttribute attrSrcLinkSoft = attrFactory.createPlAttribute(
                ATTR_SRC_LINK_SOFT_NAME, PcdAttributeValueType.STRING, true);
        mods[1] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                attrSrcLinkSoft);

        PlAttribute attrSrcLinkHard = attrFactory.createPlAttribute(
                ATTR_SRC_LINK_HARD_NAME, PcdAttributeValueType.LONG, true);
        mods[2] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                attrSrcLinkHard);

        try {
            // Applies all three items in one call on attribute set 0, the set every reader here
            // queries, within the caller's transaction and subtree segment root.
            modifyAttributes(transactionHandle,
                    0, mods,
                    subtreeSegmentRoot);
        } catch (AttributeModificationException e) {
                        // An AttributeModificationException is wrapped as a runtime error, while
                        // any other NamingException reaches the caller unchanged.
                        throw new PlRuntimeException(
                    "unexpected exception when set source initial",
                    e);
        }
    }

    /**
     * Does for the three target attributes what setSourceInitial does for the source ones.
     */
    public void setTargetInitial(TransactionHandle transactionHandle,
            PlObject subtreeSegmentRoot) throws NamingException {
        ModificationItem[] mods = new ModificationItem[3];
        PlAttributeFactory attrFactory = PlFactory.getInstance()
                .getAttributeFactory();

        PlAttribute attrTargetLinkNamespace = attrFactory.createPlAttribute(
                ATTR_TARGET_LINK_NAMESPACE_NAME, PcdAttributeValueType.INTEGER,
                true);
        mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                attrTargetLinkNamespace);

        PlAttribute attrTargetLinkSoft = attrFactory.createPlAttribute(
                ATTR_TARGET_LINK_SOFT_NAME, PcdAttributeValueType.STRING, true);
        mods[1] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                attrTargetLinkSoft);

        PlAttribute attrTargetLinkHard = attrFactory.createPlAttribute(
                ATTR_TARGET_LINK_HARD_NAME, PcdAttributeValueType.LONG, true);
        mods[2] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                attrTargetLinkHard);
        try {

            modifyAttributes(transactionHandle,
                    0, mods,
                    subtreeSegmentRoot);
        } catch (AttributeModificationException e) {
            throw new PlRuntimeException(
                    "unexpected exception when set target initial",
                    e);
        }
    }

    /**
     * Makes the source a soft link: it replaces the namespace and the short name and removes the
     * hard id, so afterwards getSourceLinkType reports SOFT_LINK.
     */
    public void linkSourceSoft(TransactionHandle transactionHandle,
            PlNamespace namespace, String source, PlObject subtreeSegmentRoot)
            throws NamingException {
        ModificationItem[] mods = new ModificationItem[3];
        PlFactory factory = PlFactory.getInstance();
        PlAttributeFactory attrFactory = factory.getAttributeFactory();

        // The full name is shortened before storage; getSourceName turns it back into a full name
        // with convertShortNameToName.
        String shortName = factory.convertNameToShortName(source, true);

        // Stores the namespace as an Integer, which getSourceNamespaceInt later unboxes.
        PlAttribute attrSrcLinkNamespace = attrFactory.createPlAttribute(
                ATTR_SRC_LINK_NAMESPACE_NAME, PcdAttributeValueType.INTEGER,
                true, Integer.valueOf(namespace.getIntId()));
        // REPLACE_ATTRIBUTE sets the value whether or not the attribute already existed. Removing
        // the hard attribute in the same call leaves only the soft kind.
        mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                attrSrcLinkNamespace);

        PlAttribute attrSrcLinkHard = attrFactory.createPlAttribute(
                ATTR_SRC_LINK_HARD_NAME, PcdAttributeValueType.LONG, true);
        mods[1] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                attrSrcLinkHard);

        PlAttribute attrSrcLinkSoft = attrFactory.createPlAttribute(
                ATTR_SRC_LINK_SOFT_NAME, PcdAttributeValueType.STRING, true,
                shortName);
        mods[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                attrSrcLinkSoft);
        try {

            modifyAttributes(transactionHandle,
                    0, mods,
                    subtreeSegmentRoot);
        } catch (AttributeModificationException e) {
            throw new PlRuntimeException(
                    "unexpected exception when link source soft", e);
        }
    }

    /**
     * Makes the source a hard link: it replaces the namespace and the id and removes the soft
     * string, so afterwards getSourceLinkType reports HARD_LINK.
     */
    public void linkSourceHard(TransactionHandle transactionHandle,
            PlObject src, PlObject subtreeSegmentRoot)
            throws NamingException {
        ModificationItem[] mods = new ModificationItem[3];
        PlAttributeFactory attrFactory = PlFactory.getInstance()
                .getAttributeFactory();

        PlAttribute attrSrcLinkNamespace = attrFactory.createPlAttribute(
                ATTR_SRC_LINK_NAMESPACE_NAME, PcdAttributeValueType.INTEGER,
                true, Integer.valueOf(src.getNamespaceIntVal()));
        mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                attrSrcLinkNamespace);

        PlAttribute attrSrcLinkSoft = attrFactory.createPlAttribute(
                ATTR_SRC_LINK_SOFT_NAME, PcdAttributeValueType.STRING, true);
        mods[1] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                attrSrcLinkSoft);

        // Stores the source object's id; auxGetSourceId later reads the attribute's first internal
        // value back as a byte array.
        PlAttribute attrSourceLinkHard = attrFactory.createPlAttribute(
                ATTR_SRC_LINK_HARD_NAME, PcdAttributeValueType.LONG, true,
                src.getId());
        mods[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                attrSourceLinkHard);
        try {

            modifyAttributes(transactionHandle,
                    0, mods,
                    subtreeSegmentRoot);
        } catch (AttributeModificationException e) {
            throw new PlRuntimeException(
                    "unexpected exception when link source hard", e);
        }
    }

    /**
     * Target counterpart of linkSourceSoft: replaces the target namespace and short name and
     * removes the target hard attribute.
     */
    public void linkTargetSoft(TransactionHandle transactionHandle,
            PlNamespace namespace, String target, PlObject subtreeSegmentRoot)
            throws NamingException {
        ModificationItem[] mods = new ModificationItem[3];
        PlFactory factory = PlFactory.getInstance();
        PlAttributeFactory attrFactory = factory.getAttributeFactory();

        String shortName = factory.convertNameToShortName(target, true);

        PlAttribute attrTargetLinkNamespace = attrFactory.createPlAttribute(
                ATTR_TARGET_LINK_NAMESPACE_NAME, PcdAttributeValueType.INTEGER,
                true, Integer.valueOf(namespace.getIntId()));
        mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                attrTargetLinkNamespace);

        PlAttribute attrTargetLinkHard = attrFactory.createPlAttribute(
                ATTR_TARGET_LINK_HARD_NAME, PcdAttributeValueType.LONG, true);
        mods[1] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                attrTargetLinkHard);

        PlAttribute attrTargetLinkSoft = attrFactory.createPlAttribute(
                ATTR_TARGET_LINK_SOFT_NAME, PcdAttributeValueType.STRING, true,
                shortName);
        mods[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                attrTargetLinkSoft);
        try {


            modifyAttributes(transactionHandle,
                    0, mods,
                    subtreeSegmentRoot);
        } catch (AttributeModificationException e) {
            throw new PlRuntimeException(
                    "unexpected exception when link target soft", e);
        }
    }

    /**
     * Target counterpart of linkSourceHard: takes the namespace and id from the target object and
     * removes the target soft attribute.
     */
    public void linkTargetHard(TransactionHandle transactionHandle,
            PlObject target, PlObject subtreeSegmentRoot)
            throws NamingException {
        ModificationItem[] mods = new ModificationItem[3];
        PlAttributeFactory attrFactory = PlFactory.getInstance()
                .getAttributeFactory();

        PlAttribute attrTargetLinkNamespace = attrFactory.createPlAttribute(
                ATTR_TARGET_LINK_NAMESPACE_NAME, PcdAttributeValueType.INTEGER,
                true, Integer.valueOf(target.getNamespaceIntVal()));
        mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                attrTargetLinkNamespace);

        PlAttribute attrTargetLinkSoft = attrFactory.createPlAttribute(
                ATTR_TARGET_LINK_SOFT_NAME, PcdAttributeValueType.STRING, true);
        mods[1] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                attrTargetLinkSoft);

        PlAttribute attrTargetLinkHard = attrFactory.createPlAttribute(
                ATTR_TARGET_LINK_HARD_NAME, PcdAttributeValueType.LONG, true,
                target.getId());
        mods[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                attrTargetLinkHard);
        try {
            modifyAttributes(transactionHandle,
                    0, mods,
                    subtreeSegmentRoot);
        } catch (AttributeModificationException e) {
            throw new PlRuntimeException(
                    "unexpected exception when link target hard",
                    e);
        }
    }

    /**
     * Soft wins if both attributes are present. With neither present this throws, which is why
     * callers check isSourceInitial first.
     */
    public PlRelationLinkType getSourceLinkType() {
        if (getAttributes(0).get(ATTR_SRC_LINK_SOFT_NAME) != null) {
            return PlRelationLinkType.SOFT_LINK;
        } else if (getAttributes(0).get(ATTR_SRC_LINK_HARD_NAME) != null) {
            return PlRelationLinkType.HARD_LINK;
        } else {
            throw new PlRuntimeException("source link type is not defined");
        }

    }

    /**
     * Same precedence and failure rule as getSourceLinkType, for the target attributes.
     */
    public PlRelationLinkType getTargetLinkType() {
        if (getAttributes(0).get(ATTR_TARGET_LINK_SOFT_NAME) != null) {
            return PlRelationLinkType.SOFT_LINK;
        } else if (getAttributes(0).get(ATTR_TARGET_LINK_HARD_NAME) != null) {
            return PlRelationLinkType.HARD_LINK;
        } else {
            throw new PlRuntimeException("target link type is not defined");
        }
    }

    /**
     * A soft link is turned back into the full name without database access. A hard link loads the
     * object by id on a separate non-JTA connection, outside any caller transaction, and closes it
     * in finally on every path.
     */
    public String getSourceName() throws PlException {
        PlFactory factory = PlFactory.getInstance();

        if (isSourceInitial()) {
            throw new PlException("source is initial");
        }
        if (getSourceLinkType().equals(PlRelationLinkType.SOFT_LINK)) {
            PlAttribute linkSoft = (PlAttribute) getAttributes(0).get(ATTR_SRC_LINK_SOFT_NAME);
            // The first internal value of the soft attribute is the stored short string.
            String linkStr = (String) linkSoft.getInternal(0);
            return convertShortNameToName(factory, linkStr);
        } else {
            Connection conn = factory.getNonJtaConnection();
            try {
                PlObject source = factory.getObjectById(conn, auxGetSourceId());
                return source.getName().toString();

            } catch (SQLException e) {
                factory.getUtilities().rollbackConnection(conn);
                factory.getUtilities().handleUnexpectedSQLError(e);
            } finally {

                factory.getUtilities().closeConnection(conn);
            }

            return null;

        }
    }

    /**
     * Unlike getSourceName, a hard link is loaded on the transaction's own connection and an
     * SQLException propagates. A soft link is looked up by namespace and full name;
     * auxGetSourceName gets that name by converting the stored short string again.
     */
    public PlObject getSourceObject(TransactionHandle transactionHandle)
            throws PlException, SQLException {

        PlFactory factory = PlFactory.getInstance();

        if (isSourceInitial() == true) {
            throw new PlException("source is initial");
        }
        if (getSourceLinkType().equals(PlRelationLinkType.SOFT_LINK) == true) {
            return factory.getObject(transactionHandle,
                    getSourceNamespaceInt(), auxGetSourceName());

        } else {

            return factory.getObjectById(transactionHandle.getConnection(),
                    auxGetSourceId());

        }
    }

    /**
     * Mirrors getSourceName for the target: converts the short name for a soft link, or loads by
     * id on its own non-JTA connection for a hard link.
     */
    public String getTargetName() throws PlException {
        PlFactory factory = PlFactory.getInstance();

        if (isTargetInitial()) {
            throw new PlException("target is initial");
        }
        if (getTargetLinkType().equals(PlRelationLinkType.SOFT_LINK)) {
            PlAttribute linkSoft = (PlAttribute) getAttributes(0).get(ATTR_TARGET_LINK_SOFT_NAME);
            String linkStr = (String) linkSoft.getInternal(0);
            return convertShortNameToName(factory, linkStr);
        } else {
            Connection conn = factory.getNonJtaConnection();
            PlObject target;
            try {
                target = factory.getObjectById(conn, auxGetTargetId());
                return target.getName().toString();

            } catch (SQLException e) {
                factory.getUtilities().rollbackConnection(conn);
                factory.getUtilities().handleUnexpectedSQLError(e);
            } finally {

                factory.getUtilities().closeConnection(conn);
            }
            return null;

        }
    }

    /**
     * Mirrors getSourceObject for the target: loads by namespace and name for a soft link, or by
     * id on the transaction connection for a hard link.
     */
    public PlObject getTargetObject(TransactionHandle transactionHandle)
            throws PlException, SQLException {

        PlFactory factory = PlFactory.getInstance();

        if (isTargetInitial() == true) {
            throw new PlException("target is initial");
        }
        if (getTargetLinkType().equals(PlRelationLinkType.SOFT_LINK) == true) {

            return factory.getObject(transactionHandle,
                    getTargetNamespaceInt(), auxGetTargetName());

        } else {

            return factory.getObjectById(transactionHandle.getConnection(),
                    auxGetTargetId());

        }
    }

    /**
     * Wraps the converted full name in a PcdName; a NamingException raised while doing so becomes
     * a runtime error.
     */
    private Name auxGetSourceName() {
        try {
            String sourceNameStr = getSourceName();
            return new PcdName(sourceNameStr);
        } catch (NamingException e) {
            throw new PlRuntimeException("unexpected naming exception", e);
        }
    }

    private Name auxGetTargetName() {
        try {
            String targetNameStr = getTargetName();
            return new PcdName(targetNameStr);
        } catch (NamingException e) {
            throw new PlRuntimeException("unexpected naming exception", e);
        }
    }

    /**
     * Expects the hard source attribute to exist: both callers reach this only after
     * getSourceLinkType has returned HARD_LINK.
     */
    private byte[] auxGetSourceId() {
        PlAttribute linkHard = (PlAttribute) getAttributes(0).get(ATTR_SRC_LINK_HARD_NAME);
        return (byte[]) linkHard.getInternal(0);
    }

    /**
     * Same expectation for the target: it is called only after getTargetLinkType has returned
     * HARD_LINK.
     */
    private byte[] auxGetTargetId() {
        PlAttribute linkHard = (PlAttribute) getAttributes(0).get(ATTR_TARGET_LINK_HARD_NAME);
        return (byte[]) linkHard.getInternal(0);
    }

    /**
     * Unboxes the Integer written by linkSourceSoft or linkSourceHard.
     */
    private int getSourceNamespaceInt() {
        PlAttribute namespace = (PlAttribute) getAttributes(0).get(ATTR_SRC_LINK_NAMESPACE_NAME);
        return (Integer) namespace.getInternal(0);
    }

    private int getTargetNamespaceInt() {
        PlAttribute namespace = (PlAttribute) getAttributes(0).get(ATTR_TARGET_LINK_NAMESPACE_NAME);
        return (Integer) namespace.getInternal(0);
    }

    /**
     * Checks for the initial state first, then maps the stored int through
     * PlNamespace.getNamespaceByIntId.
     */
    public PlNamespace getSourceNamespace() throws PlException {
        if (isSourceInitial()) {
            throw new PlException("source is initial");
        }
        return PlNamespace.getNamespaceByIntId(getSourceNamespaceInt());
    }

    public PlNamespace getTargetNamespace() throws PlException {
        if (isTargetInitial()) {
            throw new PlException("target is initial");
        }

        return PlNamespace.getNamespaceByIntId(getTargetNamespaceInt());
    }

    /**
     * Turns a failed conversion, signalled by null, into a runtime error, so the soft branches
     * never return a null name.
     */
    private String convertShortNameToName(PlFactory factory, String shortString) {
        String name = factory.convertShortNameToName(shortString);
        if (name == null) {
            throw new PlRuntimeException(
                    "conversion of short name to name failed");
        }
        return name;
    }
}
