/*
 * Represents a delta link as a basic context whose target is held by the XFS unit root. Target
 * reads and writes are addressed by this object's unit-internal name, or by an empty name when the
 * object is the unit root itself. Both attribute getters add delta-link entries to the inherited
 * ones, computing the state flag and the target URL on each call.
 */
package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.IBasicDeltaLink;
import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.RelationAnchor;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.trace.ILocation;

import javax.naming.NamingException;

public class BasicDeltaLink extends BasicContext implements IBasicDeltaLink
{
	protected BasicDeltaLink(TransactionHandle handle, XfsObject anXfsUnitRoot, PcdName aUnitInternalName, int treeId) throws NamingException
	{
		super(handle, anXfsUnitRoot, aUnitInternalName, treeId);
	}

	/**
	 * Writes go through the cloned unit-root context, while getTarget reads through the uncloned
	 * one; keepModifications is passed on unchanged.
	 */
	public void setTarget(TransactionHandle handle, RelationAnchor to, boolean keepModifications) throws NamingException
	{
		if (isPartOfUnit(handle))
		{
			// part of a unit: pass the unit-internal name to XFS
			getXfsUnitRootAsContextCloned(handle).setDeltalinkTarget(handle, getUnitInternalName(), to, keepModifications, true);
		}
		else
		{
			// this object is the unit root itself: empty relative name
			getXfsUnitRootAsContextCloned(handle).setDeltalinkTarget(handle, new PcdName(), to, keepModifications, true);
		}
	}

	public RelationAnchor getTarget(TransactionHandle handle) throws NamingException
	{
		if (isPartOfUnit(handle))
		{
			return getXfsUnitRootAsContext(handle).getDeltalinkTarget(getUnitInternalName());
		}
		else
		{
			return getXfsUnitRootAsContext(handle).getDeltalinkTarget(new PcdName());
		}
	}

	public IPcdAttributes getAttributes(TransactionHandle handle, boolean inclSystem) throws NamingException
	{
		IPcdAttributes result = super.getAttributes(handle, inclSystem);
		// The extra entries are added only when system attributes are excluded. If the target
		// cannot be resolved, the failure is traced as severe and TargetUrl is simply left out, so
		// the call still returns the other attributes.
		if (!inclSystem)
		{
		  result.put("com.sap.portal.pcd.gl.xfs.dl.IsDeltalink", Boolean.TRUE);
		  try
		  {
		    String target = getTarget(handle).getNodeName();
		    result.put("com.sap.portal.pcd.gl.xfs.dl.TargetUrl", target);
		  }
		  catch (NamingException e)
		  {
		    ILocation loc = Pcd.getInstance().getAdminLocation();
		    trace.severe(loc, "[BasicDeltalink.getAttributes] Unexpected exception occured: Please report this to SAP", e);
		  }
		}
		return result;
	}

  public IPcdAttributes getAttributes(TransactionHandle handle, String[] attrIds) throws NamingException
	{
		// The full set, system attributes included, is the source for ids that are copied. Three
		// ids are computed instead of copied, and unknown ids are skipped. For example,
		// {"…IsDeltalink", "x"} yields TRUE plus a clone of x, if x exists.
		PlAttributes plAttributes = (PlAttributes) getAttributes(handle, true);
		PlAttributes result = new PlAttributes();
    for (int i = 0; i < attrIds.length; i++)
		{
			// The state comes straight from the delegated XFS object and is wrapped as an INTEGER
			// attribute.
			if ("com.sap.portal.pcd.gl.DeltaLinkState".equals(attrIds[i]))
			{
			  result.put(PlFactory.getInstance().getAttributeFactory().
			    createPlAttribute("com.sap.portal.pcd.gl.DeltaLinkState", PcdAttributeValueType.INTEGER, true,
			    XfsObject.xfsFactory.getPlFactory().getInteger(getXfsObject(handle).getDeltaLinkState())));
			}
      else if ("com.sap.portal.pcd.gl.xfs.dl.IsDeltalink".equals(attrIds[i]))
			{
				// since this is a DeltaLink, we return TRUE!
			  result.put("com.sap.portal.pcd.gl.xfs.dl.IsDeltalink", Boolean.TRUE);
			}
      else if ("com.sap.portal.pcd.gl.xfs.dl.TargetUrl".equals(attrIds[i]))
			{
				// get the URL of the Delta-Link target
				// and return it as attribute value:
        try
        {
          // As in the other getter, a lookup failure is traced, and the entry is omitted instead
          // of the exception being thrown.
          String target = getTarget(handle).getNodeName();
          result.put("com.sap.portal.pcd.gl.xfs.dl.TargetUrl", target);
        }
        catch (NamingException e)
        {
          ILocation loc = Pcd.getInstance().getAdminLocation();
          trace.severe(loc, "[BasicDeltalink.getAttributes] Unexpected exception occured: Please report this to SAP", e);
        }
			}
			else
			{
        // A clone is stored, so the result does not hold the attribute instance from the full set.
        IPcdAttribute plAttribute = (IPcdAttribute) plAttributes.get(attrIds[i]);
				if (plAttribute != null)
				{
          result.put((IPcdAttribute) plAttribute.clone());
				}
			}
		}
    return result;
  }

}
