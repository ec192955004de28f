/*
 * Layers a set of attribute changes over a parent PlAttributes. The own map, inherited from
 * PlAttributes, holds only attributes that override or delete a parent entry, and each get variant
 * checks that map first and then falls through to the parent. Removing an id that the parent still
 * has stores a PlDeletionAttribute marker under that id, so get returns null and the enumerations
 * skip the id. The inner id enumeration builds the merged view from own ids (minus markers)
 * followed by parent ids that are absent from the own map; size, isEmpty, values, keys, hashCode
 * and the deep clones all walk that view. Shallow clones share the same parent reference, and put,
 * putAll, remove and clear throw IllegalStateException while the layer is read-only and the
 * PlUtilities read-only check is active.
 */
package com.torberel.portal.pcd.pl;

import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.IPcdAttributeId;
import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.IStackedPcdAttributes;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;

/**
 * The only Attribute objects that are encoded in a StackedPlAttributes instance are those Attribute objects that modify or delete an Attribute object inherited!
 */
public class  StackedPlAttributes extends PlAttributes
implements IStackedPcdAttributes {

	/**
	 * Base layer that absorbs every lookup the own map cannot answer; it is shared by reference
	 * with every shallow clone.
	 */
	private PlAttributes parent;

	private static final long serialVersionUID = 1L;

	/**
	 * Trace objects are cached in static fields on first use by getTrace and getTraceLocation, so
	 * all instances share them.
	 */
	static ITrace myTrace = null;
	static ILocation myTraceLocation = null;

	static ILocation getTraceLocation() {
		if (myTraceLocation == null)
			myTraceLocation = getTrace().getLocation(
				"Gl.Pl.AttributeLayering");

		return myTraceLocation;
	}

	static ITrace getTrace() {
		if (myTrace == null)
			myTrace = PlFactory.getInstance().getTrace();

		return myTrace;
	}

	/**
	 * Reads the inherited size field, not the overridden size(), so it does not walk the merged
	 * view and can be true when the layer holds only deletion markers.
	 */
	public boolean containsModifications() {
		return size > 0;
	}

	public PlAttributes getParentAttributes() {
		return parent;
	}
	
	public StackedPlAttributes(PlAttributes parentAttributes) {
		super(0);

		// Level 4 tracing only reports irregularities; a writable parent or parent attribute is
		// logged and construction continues regardless.
		if (getTrace().levelIsActive(4, getTraceLocation()))
			getTrace().message(
				4,
				getTraceLocation(),
				"StackedPlAttributes constructor called. parent attributes: "
					+ parentAttributes);

		parent = parentAttributes;

		if (getTrace().levelIsActive(4, getTraceLocation())) {
			if (!parent.isReadOnly())
				getTrace().message(
					4,
					getTraceLocation(),
					"P"
						+ "arent Attributes object of StackedPlAttributes must be read only! Called on: "
						+ parent
						+ " which is writeable!");
			// Walks the parent's merged attributes, because parent.getAll may itself be a stacked
			// enumeration.
			NamingEnumeration attrs = parent.getAll();
			while (attrs.hasMoreElements()) {
				IPcdAttribute element = (IPcdAttribute) attrs.nextElement();
				if (!element.isReadOnly())
					try {
						getTrace().message(
							4,
							getTraceLocation(),
							"irregularity during precondition check in StackedPlAttributes constructor - All Attribute instances in parent Attributes object of StackedPlAttributes must be read only but Attribute "
								+ element.getID()
								+ " with value "
								+ element.get()
								+ " is not!");
					} catch (NamingException e) {
						getTrace().message(
							4,
							getTraceLocation(),
							"irregularity during precondition check in StackedPlAttributes constructor - All Attribute instances in parent Attributes object of StackedPlAttributes must be read only but Attribute "
								+ element.getID()
								+ "(value irretrievable) is not!");
					}
			}
			// The RuntimeException is passed only so the trace output carries the caller's stack;
			// it is never thrown.
			getTrace().message(
				4,
				getTraceLocation(),
				"exiting StackedPlAttributes constructor. resulting StackedAttributes: "
					+ this, new RuntimeException("This is a debugging exception used for the stacktrace. It does NOT indicate a problem with the system."));
		}
		
		setReadOnlyNotInherited(true);
	}
	
	/* (non-Javadoc)
	 * @see com.torberel.portal.pcd.gl.IPcdAttributes#shallowClone()
	 */
	public PlAttributes shallowClone() {

		// Reuses the flag-keeping copy, then makes only the container writable; the attributes
		// inside keep their own read-only flags.
		PlAttributes clone = shallowCloneKeepReadOnlyFlag();

		clone.readOnly = false;
		return clone;
	}

	/* (non-Javadoc)
	 * @see com.torberel.portal.pcd.gl.IPcdAttributes#shallowCloneKeepReadOnlyFlag()
	 */
	public PlAttributes shallowCloneKeepReadOnlyFlag() {

		// The superclass copy does not know about parent, so it is set here; the clone and this
		// instance then share one base layer.
		StackedPlAttributes clone =
			(StackedPlAttributes) super.shallowCloneKeepReadOnlyFlag();
		clone.parent = this.parent;

		return clone;

	}
	
	public java.lang.Object clone() {

		// Same parent sharing as shallowCloneKeepReadOnlyFlag; without the assignment the clone's
		// lookups would have no base to fall back to.
		StackedPlAttributes attributes = (StackedPlAttributes) super.clone();		

		attributes.parent = this.parent;
		
		return attributes;
	}
	
	/**
	 * Returns a deep clone of the Attributes and the Attribute values. Is independent of the clone on demand setting
	 * 
	 * @return a deep clone of the Attribute instances within these Attributes
	 */
	public IPcdAttributes getDeepClone() {
		return (IPcdAttributes) deepClone();
	}

	/* (non-Javadoc)
	 * @see com.torberel.portal.pcd.pl.StackedPlAttributes#cloneAndWrapAttributes()
	 */
	public PlAttributes cloneAndWrapAttributes() {
		// With clone on demand off this is just the deep clone; otherwise PlAttribute values are
		// wrapped rather than copied.
		if (!GlConfiguration.getInstance().getUseCloneOnDemand()) {
			return deepClone();
		}
		// The result is a flat PlAttributes, not a stacked one: getAll merges own and parent
		// attributes and leaves out deleted ids.
		PlAttributes clone = new PlAttributes();
		clone.readOnly = false;
		for (Enumeration attrEnum = getAll(); attrEnum.hasMoreElements();) {
			Attribute attr = (Attribute) attrEnum.nextElement();
			if (attr instanceof PlAttribute) {
				clone.put(new PlAttributeWrapper((PlAttribute) attr));
			}else{
				// if not a PlAttribute we only do a deep clone.
				clone.put((Attribute) attr.clone());
			}
		}
		return clone;
	}

	/**
	 * @return Returns a deep clone of the StackedPlAttributes.
	 */
	public PlAttributes deepClone() {
		// Flattens the layer: each visible attribute, whether from the own map or the parent, is
		// cloned into a plain writable PlAttributes.
		PlAttributes clone = new PlAttributes();
		clone.readOnly = false;

		for (Enumeration attrEnum = getAll(); attrEnum.hasMoreElements();) {
			Attribute attr = (Attribute) attrEnum.nextElement();
			clone.put((Attribute) attr.clone());
		}
		
		return clone;
	}
	
	/**
	 * @return a deep clone of the PlAttribute instances, keeping their read-only flags
	 */
	public PlAttributes deepCloneKeepReadOnlyFlag() {

		// Attributes that are not PlAttribute instances are dropped here, and the container's
		// readOnly field is not set on the result.
		PlAttributes clone = new PlAttributes();

		for (Enumeration attrEnum = getAll(); attrEnum.hasMoreElements();) {
			Attribute attr = (Attribute) attrEnum.nextElement();
			if (attr instanceof PlAttribute) {
				clone.put(((PlAttribute) attr).cloneKeepReadOnlyFlag());
			}
		}
		return clone;
	}
	
	/**
	 * @param toBeCloned determines which of the returned Attributes will be cloned.
	 * 
	 * @return Creates a deep clone of a subset of the actual attributes in a way that the containing Attribute instances are duplicated
	 * if they are also contained in the other Attributes. If they are not contained in the other Attributes then they
	 * are copied as original Attribute - and thus they remain the same instance.
	 */
	public PlAttributes deepCloneKeepReadOnlyFlag(
		PlAttributes toBeCloned) {

		// Shares instances unless toBeCloned has the id; e.g. with toBeCloned holding only "a",
		// attribute "a" is cloned and "b" is the same object in both sets. A cloned id whose
		// attribute is not a PlAttribute is left out entirely.
		PlAttributes clone = new PlAttributes();

		for (Enumeration attrEnum = getAll(); attrEnum.hasMoreElements();) {
			Attribute attr = (Attribute) attrEnum.nextElement();
			if (toBeCloned.get(attr.getID()) != null) {

				if (attr instanceof PlAttribute) {
					clone.put(((PlAttribute) attr).cloneKeepReadOnlyFlag());
				}
			} else {
				clone.put(attr);
			}
		}
		return clone;
	}
	
	public PlAttributes createCopyWithSharedAttributes() {
		
		// Flattens the merged view; only type codes 6 and 7 get fresh copies from the shared
		// value, every other PlAttribute instance is placed as is, and non-PlAttribute entries are
		// skipped.
		PlAttributes plAttributesCopy = new PlAttributes();

		for (Enumeration attrEnum = getAll(); attrEnum.hasMoreElements();) {
			Attribute att = (Attribute) attrEnum.nextElement();
			if (att instanceof PlAttribute) {
				PlAttribute attr = (PlAttribute) att;
				PlAttribute copy;
				switch (attr.getAttributeValueTypeInt()) {
					case 6 :
						copy =
							((PlTextAttribute) attr)
								.createCopyFromSharedTextAttribute();
						break;
					case 7 :
						copy = attr.createCopyFromSharedBinaryAttribute();
						break;

					default :
						copy = attr;
				}
				plAttributesCopy.put(copy);
			}
		}
		return plAttributesCopy;

	}

	/**
	 * Identity is the only equality, so two layers with identical contents are never equal.
	 */
	public boolean equals(final Object obj) {
		// reference comparison only
		return this==obj;
	}
	
	/**
	 * Sums the hash codes of the merged attributes, so equal references always get equal hashes,
	 * but the value changes whenever the visible contents change.
	 */
	public int hashCode() {
		int h=0;
		for ( NamingEnumeration all=getAll(); all.hasMoreElements();) {
			h+=((Attribute)all.nextElement()).hashCode();
		}
		return h;
	}

	
	/**
	 * A deletion marker in the own map ends the lookup with null; the parent is consulted only
	 * when the own map has no entry at all.
	 */
	Attribute getWithObjId(Object attrIdObj) {
		Attribute attr = super.getWithObjId(attrIdObj);

		if (attr instanceof PlDeletionAttribute) {
			return null;
		}
		if (attr == null) {
			attr = parent.getWithObjId(attrIdObj);
		}
		
		return attr;
	}
	
	/**
	 * Same rule as getWithObjId: own override wins, a marker hides the id, otherwise the parent
	 * answers.
	 */
	public Attribute get(String attrID) {
		Attribute attr = super.get(attrID);
		
		if (attr instanceof PlDeletionAttribute) {
			return null;
		}
		if (attr == null) {
			attr = parent.get(attrID);
		}
		
		return attr;
	}
	
	public Attribute get(Object attrID) {
		Attribute attr = super.get(attrID);
		
		if (attr instanceof PlDeletionAttribute) {
			return null;
		}
		if (attr == null) {
			attr = parent.get(attrID);
		}
		
		return attr;
	}
	
	public Attribute get(IPcdAttributeId pcdAttributeId) {
		Attribute attr = super.get(pcdAttributeId);
		
		if (attr instanceof PlDeletionAttribute) {
			return null;
		}
		if (attr == null) {
			attr = parent.get(pcdAttributeId);
		}
		
		return attr;
	}
	
	/**
	 * Checks the merged id view, so a layer with only markers that hide every parent attribute
	 * counts as empty.
	 */
	public boolean isEmpty() {
		NamingEnumeration ids = getIDs();
		
		return   ! ids.hasMoreElements();
	}

	/**
	 * Merged view resolved per id through get; use getOwn to see the own map with its deletion
	 * markers.
	 */
	public NamingEnumeration<Attribute> getAll() {
		return new StackedAttributesEnumeration();
	}
	
	/**
	 * Bypasses the merged view and returns the own map as stored, deletion markers included.
	 */
	private NamingEnumeration<Attribute> getOwn() {
		return super.getAll();
	}

	
	public NamingEnumeration<String> getIDs() {
		return new StackedAttributesIdEnumeration();
	}

	
	private NamingEnumeration<String> getOwnIDs() {
		return super.getIDs();
	}

	/**
	 * Routes through get(Object), so parent entries count and ids hidden by a marker do not.
	 */
	protected boolean containsKey(final Object keyElem) {
		return get(keyElem) !=null;
	}
	
	/**
	 * Counts by walking the merged id enumeration, so each call costs one pass over own and parent
	 * ids.
	 */
	public int size() {
		NamingEnumeration ids = getIDs();
		int rval = 0;

		while (ids.hasMoreElements()) {
			ids.nextElement();
			rval++;
		}

		return rval;
	}
	
	
	protected Object[] keys() {
		return keys(null);
	}

	/**
	 * @see com.torberel.portal.pcd.pl.PlAttributes#keys(java.lang.Object[])
	 */
	protected Object[] keys(Object[] ar) {
		// A null or too short array is replaced by one of exact size; a longer array keeps its
		// trailing slots unchanged. size() is evaluated twice here, plus the fill walk.
		if (ar == null || ar.length < this.size())
			ar = new Object[this.size()];

		Enumeration e = this.getAll();
		int i = 0;
		while (e.hasMoreElements()) {
			Attribute element = (Attribute) e.nextElement();
			// PlAttribute keys use their id object so they match how the own map is keyed; other
			// attributes fall back to the string id.
			if (element instanceof PlAttribute) {
				ar[i] = ((PlAttribute) element).getIdAsObject();
			}
			else {
				ar[i] = element.getID();
			}
			i++;
		}
		
		return ar;
	}

	/**
	 * @see com.torberel.portal.pcd.pl.PlAttributes#values()
	 */
	protected Collection<Attribute> values() {
		Collection<Attribute> rval = new ArrayList<Attribute>(this.size());
		Enumeration e = this.getAll();
		while (e.hasMoreElements()) {
			Attribute element = (Attribute) e.nextElement();
			rval.add(element);
		}
		
		return rval;
	}

	/**
	 * Returns the attribute that was visible before the put: a replaced marker yields null, and an
	 * id new to the own map yields the parent's attribute, which is now shadowed. E.g. parent has
	 * "x"=1, own has nothing: put("x"=2) returns the parent's "x"=1.
	 */
	protected Attribute putNoReadonlyCheck(Attribute attr) {
		Attribute rval = super.putNoReadonlyCheck(attr);
		
		if (rval instanceof PlDeletionAttribute) {
			return null;
		}
		if (rval == null) {
			rval = parent.get(attr.getID());
		}
		return rval;
	}

	public Attribute put(Attribute attr) {
		assertNotReadOnly();
		return putNoReadonlyCheck(attr);
	}

	public Attribute put(
		String attrID,
		Object val,
		PcdAttributeValueType attrValType) {
		assertNotReadOnly();
		PlAttribute attr = null;
		// A null value uses the factory variant without a value argument.
		if (val != null) {
			attr =
				PlFactory.getInstance().getAttributeFactory().createPlAttribute(
					attrID,
					attrValType,
					true,
					val);
		} else {
			attr =
				PlFactory.getInstance().getAttributeFactory().createPlAttribute(
					attrID,
					attrValType,
					true);
		}
		return putNoReadonlyCheck(attr);
	}
	
	public Attribute put(String attrID, Object val) {
		assertNotReadOnly();
		PcdAttributeValueType attrValType;
		// Type is derived from the value; null has no type to derive, so STRING is used.
		if (val == null) {
			// null values are stored as string in any case
			attrValType = PcdAttributeValueType.STRING;

		} else {
			attrValType = (PcdAttributeValueType.getType(val));
		}
		PlAttribute attr = null;
		
		if (val != null) {
			attr =
				PlFactory.getInstance().getAttributeFactory().createPlAttribute(
					attrID,
					attrValType,
					true,
					val);
		} else {
			attr =
				PlFactory.getInstance().getAttributeFactory().createPlAttribute(
					attrID,
					attrValType,
					true);
		}
		return putNoReadonlyCheck(attr);
	}
	
	public Attribute put(Object attrID, Object val) {
		assertNotReadOnly();
		PcdAttributeValueType attrValType;
		if (val == null) {
			// null values are stored as string in any case
			attrValType = PcdAttributeValueType.STRING;

		} else {
			attrValType = (PcdAttributeValueType.getType(val));
		}
		PlAttribute attr = null;
		
		if (val != null) {
			attr =
				PlFactory.getInstance().getAttributeFactory().createPlAttribute(
					attrID,
					attrValType,
					true,
					val);
		} else {
			attr =
				PlFactory.getInstance().getAttributeFactory().createPlAttribute(
					attrID,
					attrValType,
					true);
		}
		return putNoReadonlyCheck(attr);
	}

	
	public Attribute put(String attrID, boolean val) {
		assertNotReadOnly();
		Object valObject = (val) ? Boolean.TRUE : Boolean.FALSE;
		PlAttribute attr =
			PlFactory.getInstance().getAttributeFactory().createPlAttribute(
				attrID,
				PcdAttributeValueType.BOOLEAN,
				true,
				valObject);
		return putNoReadonlyCheck(attr);
	}

	public Attribute put(IPcdAttributeId pcdAttributeId, Object val) {
		// Cast selects the Object overload, which does the read-only check and type derivation.
		return put((Object) pcdAttributeId, val);
	}
	
	public Attribute put(String attrID, byte val) {
		assertNotReadOnly();
		// Each primitive overload boxes the value and names the value type explicitly instead of
		// deriving it.
		Object valObject = new Byte(val);
		PlAttribute attr =
			PlFactory.getInstance().getAttributeFactory().createPlAttribute(
				attrID,
				PcdAttributeValueType.BYTE,
				true,
				valObject);
		return putNoReadonlyCheck(attr);
	}

	public Attribute put(String attrID, double val) {
		assertNotReadOnly();
		Object valObject = new Double(val);
		PlAttribute attr =
			PlFactory.getInstance().getAttributeFactory().createPlAttribute(
				attrID,
				PcdAttributeValueType.DOUBLE,
				true,
				valObject);
		return putNoReadonlyCheck(attr);
	}
	
	public Attribute put(String attrID, int val) {
		assertNotReadOnly();
		Object valObject = PlUtilities.getInstance().getInteger(val);
		PlAttribute attr =
			PlFactory.getInstance().getAttributeFactory().createPlAttribute(
				attrID,
				PcdAttributeValueType.INTEGER,
				true,
				valObject);
		return putNoReadonlyCheck(attr);
	}

	public Attribute put(String attrID, long val) {
		assertNotReadOnly();
		Object valObject = new Long(val);
		PlAttribute attr =
			PlFactory.getInstance().getAttributeFactory().createPlAttribute(
				attrID,
				PcdAttributeValueType.LONG,
				true,
				valObject);
		return putNoReadonlyCheck(attr);

	}

	public void putAll(PlAttributes attributes) throws NamingException {
		assertNotReadOnly();
		// hasMore/next can throw NamingException, which is passed on; attributes put before a
		// failure stay in the layer.
		NamingEnumeration attEnum = attributes.getAll();
		while (attEnum.hasMore()) {
			Attribute next = (Attribute) attEnum.next();
			putNoReadonlyCheck(next);
		}
	}
	
		
	/**
	 * Removes an Attribute instance by id.
	 * 
	 * If the parent also contains the attribute, a PlDeletionAttribute is added to hide it.
	 */
	public Attribute remove(String attrID) {
		// Four cases: own marker returns null and changes nothing; own real attribute is removed
		// and, if the parent has the id, replaced by a marker; absent from own but present in
		// parent gets a marker and returns the parent's attribute; absent in both returns null and
		// stores nothing.
		assertNotReadOnly();
		Attribute rval = null;
		rval = super.get(attrID);
		if (rval != null) {
			if (rval instanceof PlDeletionAttribute) {
				return null;
			} else {
				super.remove(attrID);
				// hide the parent's attribute of the same id
				if (parent.get(attrID) != null) {
					if (rval instanceof PlAttribute) {
						// The marker takes the id object for PlAttribute so it lands under the
						// same own map key as the removed attribute.
						super.putNoReadonlyCheck(
							new PlDeletionAttribute(
								((PlAttribute) rval).getIdAsObject()));
					} else {
						super.putNoReadonlyCheck(
							new PlDeletionAttribute(rval.getID()));
					}
				}
			}

		} else {
			// parent might have this attribute
			rval = parent.get(attrID);
			if (rval != null) {
				if (rval instanceof PlAttribute) {

					super.putNoReadonlyCheck(
						new PlDeletionAttribute(
							((PlAttribute) rval).getIdAsObject()));
				} else {
					super.putNoReadonlyCheck(
						new PlDeletionAttribute(rval.getID()));
				}

			}
		}
		return rval;

	}
	
	
	/**
	 * Same four cases as remove(String), keyed by an IPcdAttributeId.
	 */
	public Attribute remove(IPcdAttributeId attrID) {
		assertNotReadOnly();
		Attribute rval = null;
		rval = super.get(attrID);
		if (rval != null) {
			if (rval instanceof PlDeletionAttribute) {
				return null;
			} else {
				super.remove(attrID);
				// hide the parent's attribute of the same id
				if (parent.get(attrID) != null) {
					if (rval instanceof PlAttribute) {
						super.putNoReadonlyCheck(
							new PlDeletionAttribute(
								((PlAttribute) rval).getIdAsObject()));
					} else {
						super.putNoReadonlyCheck(
							new PlDeletionAttribute(rval.getID()));
					}
				}
			}

		} else  {
			// now look in parent for the attribute
			rval = parent.get(attrID);
			if (rval != null) {
				if (rval instanceof PlAttribute) {

					super.putNoReadonlyCheck(
						new PlDeletionAttribute(
							((PlAttribute) rval).getIdAsObject()));
				} else {
					super.putNoReadonlyCheck(
						new PlDeletionAttribute(rval.getID()));
				}

			}
		}
		
		return rval;
	}
	
	/* (non-Javadoc)
	 * @see com.torberel.portal.pcd.pl.PlAttributes#remove(java.lang.Object)
	 */
	protected Attribute remove(Object attrID) {
		// Same four cases as remove(String), keyed by an arbitrary id object.
		assertNotReadOnly();
		Attribute rval = null;
		rval = super.get(attrID);
		if (rval != null) {
			if (rval instanceof PlDeletionAttribute) {
				return null;
			} else {
				super.remove(attrID);
				// hide the parent's attribute of the same id
				if (parent.get(attrID) != null) {
					if (rval instanceof PlAttribute) {
						super.putNoReadonlyCheck(
							new PlDeletionAttribute(
								((PlAttribute) rval).getIdAsObject()));
					} else {
						super.putNoReadonlyCheck(
							new PlDeletionAttribute(rval.getID()));
					}
				}
			}

		} else {
			// now look in parent for the attribute
			rval = parent.get(attrID);
			if (rval != null) {
				if (rval instanceof PlAttribute) {

					super.putNoReadonlyCheck(
						new PlDeletionAttribute(
							((PlAttribute) rval).getIdAsObject()));
				} else {
					super.putNoReadonlyCheck(
						new PlDeletionAttribute(rval.getID()));
				}

			}
		}
		return rval;
	}
	
	
	/**
	 * Clears all Attribute instances from these Attributes. For all Attribute instances contained in the base Attributes we must add PlDeletionAttribute instances.
	 */
	public void clear() {
		// Empties the own map first, then hides every attribute still visible through the parent,
		// so the merged view ends up empty while the parent itself is untouched.
		assertNotReadOnly();
		super.clear();
		NamingEnumeration parentAttrs = this.parent.getAll();
		while (parentAttrs.hasMoreElements()) {
			Attribute attr = (Attribute) parentAttrs.nextElement();
			if (attr instanceof PlAttribute) {
				super.putNoReadonlyCheck(
					new PlDeletionAttribute(((PlAttribute) attr).getIdAsObject()));
			} else {
				super.putNoReadonlyCheck(new PlDeletionAttribute(attr.getID()));
			}
		}
	}
	
	public void trimToSize() {
		// Only the own map is trimmed here; markers are skipped and a wrapper in the own map is
		// rejected with PcdRuntimeException.
		NamingEnumeration attEnum = getOwn();

		while (attEnum.hasMoreElements()) {
			Attribute attr = (Attribute) attEnum.nextElement();
			if (attr instanceof PlAttribute && (! (attr instanceof PlDeletionAttribute)) ) {
				((PlAttribute) attr).trimToSize();
			} else {
				if (attr instanceof PlAttributeWrapper) {
					throw new PcdRuntimeException("PlAttributeWrapper referred by StackedAttributes!"); 				
				}
			}
		}
		
		// also invoke in parent attributes
		parent.trimToSize();
	}


	public void setOriginalLocale(java.util.Locale originalLocale) {
		// Own type 6 attributes are updated in place; markers are skipped, and a wrapper in the
		// own map raises a RuntimeException.
		Enumeration attEnum = getOwn();

		while (attEnum.hasMoreElements()) {
			Attribute attr = (Attribute) attEnum.nextElement();
			if (attr instanceof PlAttribute && (! (attr instanceof PlDeletionAttribute)) ) {
				if (((PlAttribute) attr).getAttributeValueTypeInt()
					== 6) {
					((PlTextAttribute) attr).setOriginalLocale(originalLocale);
				}
			}
			else {
				if (attr instanceof PlAttributeWrapper) {
					throw new RuntimeException("PLAttributeWrapper in StackedAttribute - bad...");					
				}
			}
		}
		
		// Parent attributes are never changed: a type 6 attribute with a different locale is
		// cloned, given the new locale, and put into the own map as an override. A null
		// originalLocale throws NullPointerException here once such a parent attribute is checked.
		attEnum = parent.getAll();
		while (attEnum.hasMoreElements()) {
			Attribute attr = (Attribute) attEnum.nextElement();
			// Ids with any own entry, including a deletion marker, are skipped, so hidden or
			// already overridden parent attributes are not copied.
			if (super.get(attr.getID()) == null) {
				
				if (attr instanceof PlAttribute) {
					if (((PlAttribute) attr).getAttributeValueTypeInt()
					== 6 &&
						(! originalLocale.equals( (((PlAttribute) attr).getOriginalLocale() ) ))
					) {
						attr = (Attribute)attr.clone();
						((PlTextAttribute) attr).setOriginalLocale(originalLocale);
						// Goes through put, so on a read-only layer with the check active this
						// throws IllegalStateException partway through.
						put(attr);
					}
				}
				else {
					if (attr instanceof PlAttributeWrapper) {
						throw new RuntimeException("PLAttributeWrapper in StackedAttribute - bad...");					
					}
				}
			}
		}
	}

	public void setReadOnly(boolean readOnly) {
		// Returns early only when the layer is already read-only and stays so; every other call
		// rewrites the flag of each own attribute, markers included, but never touches the parent.
		if (this.readOnly && readOnly)
			return;
		this.readOnly = readOnly;

		NamingEnumeration attEnum = getOwn();
		while (attEnum.hasMoreElements()) {
			Attribute attr = (Attribute) attEnum.nextElement();
			if (attr instanceof PlAttribute) {
				((PlAttribute) attr).setReadOnly(readOnly);
			}
		}

	}

	private void assertNotReadOnly() {
		// Both conditions are needed: a read-only layer is still writable while PlUtilities has
		// the read-only check turned off.
		if (this.readOnly && PlUtilities.getInstance().isReadOnlyCheckActivated())
			throw new IllegalStateException(
				"try to modify an attribute in read-only modus");
	}

	public String toString() {
		// Lists the own map as stored, markers included, then the parent's own text, which
		// recurses through a chain of stacked parents.
		String result = "StackedAttributes: Own attributes: {";
		NamingEnumeration attEnum = getOwn();
		while (attEnum.hasMoreElements()) {
			Attribute att = (Attribute) attEnum.nextElement();
			result += att.toString()+"; ";
		}
		result += "}  parent attributes: " + parent.toString();
		return result; 
	}

	/**
	 * read contents of lazy loading attributes
	 * @throws NamingException
	 */
	public void readLazyReadValues() throws NamingException {
		// Walks the merged view, so deletion markers, whose readLazyReadValues throws, are never
		// reached.
		NamingEnumeration attEnum = getAll();
		while (attEnum.hasMore()) {
			Attribute plAttr = (Attribute) attEnum.next();
			if (plAttr instanceof PlAttribute) { // might be a plain Attribute
				((PlAttribute) plAttr).readLazyReadValues();
			}
		}

	}


	/**
	 * Returns the visible ids, or an early result when a filter entry matches: a match on an own
	 * id, where the filter value is null or equals the attribute's first value, returns an empty
	 * set. A match on a plain parent's id returns only the own ids collected so far. E.g. own {a},
	 * marker on b, stacked parent yielding {b, c}: result {a, c}.
	 */
	public Set getFilteredIds(Map filterAttributes) throws NamingException {
		
		Set own = new HashSet();
		Set deleted = new HashSet();
		NamingEnumeration ownIds = getOwnIDs();
		if (ownIds != null) {
			while (ownIds.hasMoreElements()) {
				String element = (String) ownIds.nextElement();
				// Marker ids are remembered so they can be removed from the parent's contribution
				// below.
				if (super.get(element) instanceof PlDeletionAttribute) {
					deleted.add(element);
					continue;
				}
				if (filterAttributes.containsKey(element)) {
					Object value = filterAttributes.get(element);
					if (value == null || value.equals( get(element).get(0)  ) ) {
						return new HashSet();
					}
				}
				own.add(element);
			}
			
		}
		
		// Now we get the parent's ids.
		if ( parent instanceof IStackedPcdAttributes) {
			// A stacked parent applies the same filtering recursively; an empty answer from it
			// leaves just the own ids.
			Set parents =  ( (IStackedPcdAttributes) parent ).getFilteredIds(filterAttributes);
			if (parents.isEmpty()) {
				return own;
			} else {
				own.addAll(parents);
				// Removing the markers afterwards drops parent ids that this layer deletes.
				own.removeAll(deleted);
				return own;
			}
		} else {
			NamingEnumeration parentIds = parent.getIDs();
			if (parentIds != null) {
				Set parents = new HashSet();
				while (parentIds.hasMoreElements()) {
					String element = (String) parentIds.nextElement();
					// Deleted ids are skipped before filtering, so a hidden parent attribute can
					// neither match a filter nor be returned.
					if (deleted.contains(element)) {
						continue;
					}
					if (filterAttributes.containsKey(element)) {
						Object value = filterAttributes.get(element);
						if (value == null || value.equals( parent.get(element).get(0)  ) ) {
							return own;
						}
					}
					parents.add(element);
				}
				
				own.addAll(parents);
			}
			return own;
		}
	}


	//	 begin NamingEnumeration inner class
	class  StackedAttributesIdEnumeration implements NamingEnumeration<String> {
	
		private NamingEnumeration<String> myParents, myOwn;
		String prereadValue = null; 

		public StackedAttributesIdEnumeration() {
			super();
			// Both sources are opened when the enumeration is created; as an inner class it reads
			// the enclosing instance's parent.
			myParents = parent.getIDs();
			myOwn = getOwnIDs();
		}

		public void close() throws NamingException {
			if (myParents != null) {
				myParents.close();
				myParents = null;
			}
			if (myOwn != null) {
				myOwn.close();
				myOwn = null;
			}
			prereadValue = null;
		}

		public boolean hasMore() throws NamingException {
			// A buffered id means hasMore was already called and next has not consumed it yet;
			// returning early keeps repeated hasMore calls from skipping ids.
			if (prereadValue != null) // value is buffered
				return true;
			else {
				if (myOwn != null) {
					while (myOwn.hasMore()) {
						prereadValue = myOwn.nextElement();						
						
						// StackedPlAttributes.super.get reaches the own map directly, bypassing
						// the merged get override, so markers can be recognised.
						if  (
							!(StackedPlAttributes.super.get(prereadValue) instanceof PlDeletionAttribute)
						) {
							return true;
						}
						prereadValue = null; // prestage for further lookahead query
					}
					// Each source is closed and nulled once exhausted, so later calls skip
					// straight to the parent or to false.
					myOwn.close();
					myOwn = null;					
				}
				
				// own exhausted, go to parent
				if (myParents != null) {
					while (myParents.hasMore()) {
						prereadValue = myParents.next();
						
						// if value is also overwritten in child, then don't return twice
						if ( StackedPlAttributes.super.get(prereadValue) == null ) {
							return true;
						}
						prereadValue = null; // prestage for further lookahead query
					}
					myParents.close();
					myParents = null;
				}														
			}
			return false;
		}


		public String next() throws NamingException {
			String rval = null;
			
			// Fills the buffer when needed; once both sources are exhausted next returns null
			// instead of throwing NoSuchElementException.
			hasMore(); // preloading entry if necessary.

			// return preread entry if existing
			if (prereadValue != null) {
				rval = prereadValue;
				prereadValue = null;
				return rval;
			}
			return null;
		}

		/**
		 * The Enumeration methods cannot throw NamingException, so it is wrapped in a
		 * RuntimeException.
		 */
		public boolean hasMoreElements() {
			try {
				return hasMore();
			} catch (NamingException e) {
				throw new RuntimeException(e);
			}
		}

		public String nextElement() {
			try {
				return next();
			} catch (NamingException e) {
				throw new RuntimeException(e);
			}
		}

	}
	
	//	 begin NamingEnumeration inner class
	class  StackedAttributesEnumeration implements NamingEnumeration<Attribute> {
	
		/**
		 * Attribute values are not enumerated separately; each id from this enumeration is
		 * resolved through the outer get(String), yielding the own override or the parent's
		 * attribute.
		 */
		StackedAttributesIdEnumeration idEnum;		
		public StackedAttributesEnumeration() {
			idEnum = new StackedAttributesIdEnumeration();
		}

		public void close() throws NamingException {
			idEnum.close();		
		}

		public boolean hasMore() throws NamingException {
			return idEnum.hasMore();
		}

		public Attribute next() throws NamingException {
			return get(idEnum.next());
		}

		public boolean hasMoreElements() {
			return idEnum.hasMoreElements();
		}

		public Attribute nextElement() {
			return get(idEnum.nextElement());
		}

	}

	/**
	 * <p>
	 * Internal class. This is not expected to occur outside of StackedAttributes implementation.
	 * </p>
	 */
	class PlDeletionAttribute extends PlAttribute {

		private static final long serialVersionUID = 1L;


		public PlDeletionAttribute(Object id) {
			// Value-access methods throw PcdRuntimeException, so a marker that leaks out of the
			// layer fails on first use instead of being read as a value.
			super(id, false, 0, 0, 0, 0);
		}


		/* (non-Javadoc)
		 * @see com.torberel.portal.pcd.pl.PlAttribute#readLazyReadValues()
		 */
		void readLazyReadValues() throws NamingException {
			throw new PcdRuntimeException("PlDeletionAttributes should never appear outside of the PlStackedAttributes implementation!");
		}

		/* (non-Javadoc)
		 * @see com.torberel.portal.pcd.pl.PlAttribute#get(java.util.Locale)
		 */
		public String get(Locale locale) {
			throw new PcdRuntimeException("PlDeletionAttributes should never appear outside of the PlStackedAttributes implementation!");
		}

		/* (non-Javadoc)
		 * @see com.torberel.portal.pcd.pl.PlAttribute#getOriginalLocale()
		 */
		public Locale getOriginalLocale() {
			throw new PcdRuntimeException("PlDeletionAttributes should never appear outside of the PlStackedAttributes implementation!");
		}

		/* (non-Javadoc)
		 * @see com.torberel.portal.pcd.pl.PlAttribute#getTextType()
		 */
		public String getTextType() {
			throw new PcdRuntimeException("PlDeletionAttributes should never appear outside of the PlStackedAttributes implementation!");
		}

		/* (non-Javadoc)
		 * @see com.torberel.portal.pcd.pl.PlAttribute#set(java.util.Locale, java.lang.String)
		 */
		public String set(Locale locale, String value) {
			throw new PcdRuntimeException("PlDeletionAttributes should never appear outside of the PlStackedAttributes implementation!");
		}

		/* (non-Javadoc)
		 * @see com.torberel.portal.pcd.pl.PlAttribute#setTextType(java.lang.String)
		 */
		public void setTextType(String textType) {
			throw new PcdRuntimeException("PlDeletionAttributes should never appear outside of the PlStackedAttributes implementation!");
		}

		/**
		 * Overridden without throwing so toString of the layer can print the markers in its own
		 * map.
		 */
		public String toString() {
			return "[DeletionAttribute:" + getID() +"]";
		}

	}
		

}
