package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.RelationAnchor;
import com.torberel.portal.pcd.gl.xfs.notif.XfsOperation;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.PlObject;
import com.torberel.portal.pcd.pl.PlRelation;
import com.torberel.portal.pcd.pl.SubtreeNode;
import com.torberel.portal.pcd.pl.attrpool.PlAttributeFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;

/**
 * Class representing a relation in an unlimited fullsystem.
 * 
 */
public class XfsRelation extends XfsContext
{
	// Relation specific attributes
	private static final String SOURCE_URL_ATTRIBUTE = "com.sap.portal.pcd.gl.xfs.RelationSource";
	/**
	 * The tree id is stored next to the url so getSource and getTarget can rebuild the anchor
	 * without resolving the namespace of the link.
	 */
	private static final String SOURCE_TREE_ATTRIBUTE = "com.sap.portal.pcd.gl.xfs.RelationSourceTreeId";
	private static final String TARGET_URL_ATTRIBUTE = "com.sap.portal.pcd.gl.xfs.RelationTarget";
	private static final String TARGET_TREE_ATTRIBUTE = "com.sap.portal.pcd.gl.xfs.RelationTargetTreeId";


	/**
	 * Creates a relation.
	 */
	protected XfsRelation(int treeID, boolean isRootOfUnit, XfsContext aUnit, PcdName unitInternalName, SubtreeNode aSubtreeNode, boolean suppressList) throws NamingException
	{
		// The leading byte is passed to the super constructor as the xfs type of this object; the
		// same code must be kept for every relation.
		super((byte) 2, treeID, isRootOfUnit, aUnit, unitInternalName, aSubtreeNode, suppressList);
	}
	
	/**
	 * Get the pl relation object encapsulated by this xfs folder.
	 * @return The pl relation object.
	 */
	public PlRelation getPlRelation()
	{
		// The cast holds only while plObject was created as a PlRelation; any other pl object here
		// throws ClassCastException.
		return (PlRelation)plObject;
	}


	/**
	 * Set the source of this relation as soft link.
	 * @param source The new source anchor for the relation.
	 * @param notify A flag indicating whether a change event should be fired or not.
	 * @throws NamingException if setting the source anchor fails.
	 */
	public void setSourceSoft(TransactionHandle transactionHandle, RelationAnchor source, boolean notify) throws NamingException
	{
		// The event is registered in finally, so with notify set a change event is queued even
		// when setting the source threw.
		try
		{
			// Set the source at persistence level
			setSourceSoft(transactionHandle, getPlRelation(), source, getUnitPlObject());
		}
		finally
		{
			if (notify)
			{
				// register change event
				transactionHandle.registerEvent(this, XfsOperation.OBJECT_CHANGED, getObjectClass(), null, null);
			}
		}
	}


	/**
	 * Set the target of this relation as soft link.
	 * @param target The new target anchor for the relation.
	 * @param notify A flag indicating whether a change event should be fired or not.
	 * @throws NamingException if setting the target anchor fails.
	 */
	public void setTargetSoft(TransactionHandle transactionHandle, RelationAnchor target, boolean notify) throws NamingException
	{
		// As with the source, the change event is queued in finally and so is also registered when
		// setting the target failed.
		try
		{
			// Set the target at persistence level
			setTargetSoft(transactionHandle, getPlRelation(), target, getUnitPlObject());
		}
		finally
		{
			if (notify)
			{
				// register change event
				transactionHandle.registerEvent(this, XfsOperation.OBJECT_CHANGED, getObjectClass(), null, null);
			}
		}
	}


	/**
	 * Set the source of the given relation as soft link. The anchor is also
	 * stored as attributes of the relation. An empty url makes the source initial.
	 * @param plRelation The relation.
	 * @param source The new source anchor for the relation.
	 * @param plUnit The unit the relation lives in.
	 * @throws NamingException if setting source anchor fails.
	 */
	public static void setSourceSoft(TransactionHandle transactionHandle, PlRelation plRelation, RelationAnchor source, PlObject plUnit) throws NamingException
   {
		// Get tree Id and url of the relation anchor
		int aTreeId = source.getTreeId();
		// The anchor must not be null; a null url, like an empty one, makes the source initial and
		// writes no attributes.
		String aUrl = source.getNodeName();
      
      // if the url is null or 0-length we have no source ->
      // we have an initial source
      if(aUrl == null || aUrl.length() == 0)
      {
         plRelation.setSourceInitial(transactionHandle, plUnit);
      }
      else
      {
         // on the XfsRelation we have also to set l2 attributes
         PlAttributeFactory attrFactory =PlFactory.getInstance().getAttributeFactory();
         // The full url, prefix included, is kept as an attribute, while the soft link below may
         // get it without the prefix.
         PlAttribute attr1 = attrFactory.createPlAttribute(SOURCE_URL_ATTRIBUTE, PcdAttributeValueType.STRING, true, aUrl);
         PlAttribute attr2 = attrFactory.createPlAttribute(SOURCE_TREE_ATTRIBUTE, PcdAttributeValueType.INTEGER, true, XfsObject.xfsFactory.getPlFactory().getInteger(aTreeId));

         PlAttributes attrs = new PlAttributes();
         attrs.put(attr1);
         attrs.put(attr2);
         
   
         // The attributes are written before the link, so a failing link call leaves the new url
         // and tree id already stored on the relation.
         plRelation.modifyAttributes(transactionHandle, 2, 0, attrs, plUnit);
   
			// A "pcd:" prefix is cut off before linking, e.g. "pcd:portal/x" is linked as
			// "portal/x" in the namespace of the tree id.
			if ((aUrl.startsWith("pcd:")))
			{
				plRelation.linkSourceSoft(transactionHandle, XfsObject.xfsFactory.getPlNamespace(aTreeId), aUrl.substring(4), plUnit);
			}
			else
			{
				plRelation.linkSourceSoft(transactionHandle, XfsObject.xfsFactory.getPlNamespace(aTreeId), aUrl, plUnit);
			}
      }
   }


	/**
	 * Set the target of the given relation as soft link. The anchor is also
	 * stored as attributes of the relation. An empty url makes the target initial.
	 * @param plRelation The relation.
	 * @param target The new target anchor for the relation.
	 * @param plUnit The unit the relation lives in.
	 * @throws NamingException if setting target anchor fails.
	 */
	public static void setTargetSoft(TransactionHandle transactionHandle, PlRelation plRelation, RelationAnchor target, PlObject plUnit) throws NamingException
   {
		// Get tree Id and url of the relation anchor
		int aTreeId = target.getTreeId();
		// The anchor must not be null; a null or empty url makes the target initial and no
		// attributes are written.
		String aUrl = target.getNodeName();
      
      // if the url is null or 0-length we have no target ->
      // we have an initial target
      if(aUrl == null || aUrl.length() == 0)
      {
         plRelation.setTargetInitial(transactionHandle, plUnit);
      }
      else
      {
         PlAttributeFactory attrFactory =PlFactory.getInstance().getAttributeFactory();
         PlAttribute attr1 = attrFactory.createPlAttribute(TARGET_URL_ATTRIBUTE, PcdAttributeValueType.STRING, true, aUrl);
         PlAttribute attr2 = attrFactory.createPlAttribute(TARGET_TREE_ATTRIBUTE, PcdAttributeValueType.INTEGER, true, XfsObject.xfsFactory.getPlFactory().getInteger(aTreeId));
         
         PlAttributes attrs = new PlAttributes();
         attrs.put(attr1);
         attrs.put(attr2);
         
   
         // Attributes go in first, then the link, the same order as for the source.
         plRelation.modifyAttributes(transactionHandle, 2, 0, attrs, plUnit);
   
			// Four characters are cut for the "pcd:" prefix, e.g. "pcd:a/b" becomes "a/b".
			if ((aUrl.startsWith("pcd:")))
			{
				plRelation.linkTargetSoft(transactionHandle, XfsObject.xfsFactory.getPlNamespace(aTreeId), aUrl.substring(4), plUnit);
			}
			else
			{
				plRelation.linkTargetSoft(transactionHandle, XfsObject.xfsFactory.getPlNamespace(aTreeId), aUrl, plUnit);
			}
      }
   }


	/**
	 * Get the source anchor of this relation.
	 * @return The source anchor of this relation.
	 */
	public RelationAnchor getSource() throws NamingException
   {
      // initials have no source anchor
         
      if(getPlRelation().isSourceInitial() )
         return null;
         
      // The url stays null unless the stored attribute or the link supplies it; -1 marks a tree id
      // not yet known.
      String url = null;
      int treeId = -1;
         
      // check on l2 attributes
      PlAttributes attrs = getPlRelation().getAttributes(0);
         
      if (attrs != null)
      {
         Attribute attr = attrs.get(SOURCE_URL_ATTRIBUTE);
         if (attr != null)
         {
            url = (String)attr.get();
            // The tree attribute is read without a null check, since setSourceSoft always writes
            // it together with the url attribute.
            treeId = ((IPcdAttribute)attrs.get(SOURCE_TREE_ATTRIBUTE)).getInt();
         }
      }
      
      // check on link attributes
      if(url == null)
      {
            // Without the stored attribute the anchor is rebuilt from the soft link, whose name
            // may have lost its "pcd:" prefix.
            url = getPlRelation().getSourceName();
            treeId = XfsObject.xfsFactory.getTreeId(getPlRelation().getSourceNamespace());
         }
         
      return new RelationAnchor(url, treeId);
   }
   

	/**
	 * Get the target anchor of this relation.
	 * @return The target anchor of this relation.
	 */
	public RelationAnchor getTarget() throws NamingException
   {
      // initials have no target anchor
         
      if(getPlRelation().isTargetInitial() )
         return null;
         
      String url = null;
      int treeId = -1;
         
      // check on l2 attributes
      PlAttributes attrs = getPlRelation().getAttributes(0);
         
      if (attrs != null)
      {
         Attribute attr = attrs.get(TARGET_URL_ATTRIBUTE);
         if (attr != null)
         {
            url = (String)attr.get();
            // As for the source, the tree attribute is taken to exist whenever the url attribute
            // exists.
            treeId = ((IPcdAttribute)attrs.get(TARGET_TREE_ATTRIBUTE)).getInt();
         }
      }
      
      // check on link attributes
      if(url == null)
      {
         // Fallback to the link data when the relation carries no target url attribute.
         url = getPlRelation().getTargetName();
         treeId = XfsObject.xfsFactory.getTreeId(getPlRelation().getTargetNamespace());
      }

      // create the relation anchor and return        
      return new RelationAnchor(url, treeId);
   }
}
