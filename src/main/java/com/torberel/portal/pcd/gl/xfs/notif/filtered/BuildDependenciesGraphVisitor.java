/*
 * Records, for each visited delta link, that the unit holding the link depends on the unit the
 * link points to, by adding the target unit's header to the source unit's header dependencies;
 * visits to other object kinds only trace. The visitor keeps no instance state: configuration and
 * trace are shared statics, and a failure to add a dependency leaves the visit as an unchecked
 * exception.
 */
package com.torberel.portal.pcd.gl.xfs.notif.filtered;

import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.xfs.BasicUnit;
import com.torberel.portal.pcd.gl.xfs.IXfsVisitor;
import com.torberel.portal.pcd.gl.xfs.XfsConfiguration;
import com.torberel.portal.pcd.gl.xfs.XfsContext;
import com.torberel.portal.pcd.gl.xfs.XfsDeltaLink;
import com.torberel.portal.pcd.gl.xfs.XfsObject;
import com.torberel.portal.pcd.gl.xfs.XfsUnitHeader;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import javax.naming.NamingException;

public class BuildDependenciesGraphVisitor implements IXfsVisitor {

	protected static XfsConfiguration config = XfsConfiguration.getInstance();
	protected static ITrace trace = Pcd.getInstance().getTrace();

	public int evaluate(XfsObject xfsObject, int actualScope)   {

	 	final ILocation loc = config.getXfsNotifLocation();

	 	if (trace.levelIsActive(4, loc))   {
			trace.message(4, loc, "[BuildDependenciesGraphVisitor.evaluate()] Visiting object ",
					xfsObject, " for registering its headers dependencies.");
		}

	 	if (xfsObject instanceof XfsDeltaLink)   {
	 		XfsDeltaLink xfsDeltaLink = (XfsDeltaLink)xfsObject;

	 		// Both headers are reached by casting the unit to BasicUnit, so every unit involved
	 		// must be of that type or the cast fails.
	 		XfsUnitHeader unitHeaderOfThisDl = ((BasicUnit)xfsDeltaLink.getUnitRootNode().getUnit()).getUnitHeader();
	 		XfsContext dlTarget = xfsDeltaLink.dlGetUnitRootOfTarget(null);

	 		// A link whose target unit root cannot be resolved adds no edge and is skipped without
	 		// a trace.
	 		if (dlTarget != null)   {
	 			XfsUnitHeader dlTargetUnitHeader = ((BasicUnit)dlTarget.getUnit()).getUnitHeader();

	 			try   {
	 				unitHeaderOfThisDl.addDependency(dlTargetUnitHeader);
	 			}
	 			catch (NamingException e)   {

	 				if (trace.levelIsActive(1, loc))   {
						trace.message(1, loc, "[BuildDependenciesGraphVisitor.evaluate()] failed during building graph of " +
								unitHeaderOfThisDl, e);
					}
	 				throw new PcdRuntimeException(e);
	 			}
	 		}
	 	}

	 	return 0;
	 }

	 public boolean isPhysical()   {
	 	return true;
	 }
}
