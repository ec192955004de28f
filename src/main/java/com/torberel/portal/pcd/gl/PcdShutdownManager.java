/*
 * Shuts down the PCD's global singletons in one fixed order. The schema manager goes first, then
 * the persistence, ACL, basic and XFS components, then the PL factory and admin configuration, and
 * last the event dispatcher. PcdGlObject.destroy is the final step. The cleanup engine is only
 * asked to stop through requestStop.
 */
package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.admin.AdminTraceabilityConfiguration;
import com.torberel.portal.pcd.gl.admin.GlConfigAdmin;
import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.cleanup.PersCleanupEngine;
import com.torberel.portal.pcd.gl.event.EventDispatcher;
import com.torberel.portal.pcd.gl.xfs.BasicFactory;
import com.torberel.portal.pcd.gl.xfs.XfsConfiguration;
import com.torberel.portal.pcd.gl.xfs.XfsFactory;
import com.torberel.portal.pcd.gl.xfs.notif.XfsNotificationEngine;
import com.torberel.portal.pcd.pl.PlFactory;

/**
 * Central shutdown point to shut down all global singletons of the PCD.
 */
public class PcdShutdownManager {
	public static void shutdownPcd() {
		// This clears the schema cache and the static instance, so a later getInstance builds a
		// new manager that is not yet initialized.
		PcdSchemaManager.getInstance().shutdown();
		PcdPersObjectFactory.getInstance().shutdown();
		PersCleanupEngine.getInstance().requestStop();
		AclHandleFactory.getInstance().shutdown();
		BasicFactory.getInstance().shutdown();
		XfsNotificationEngine.getInstance().shutdown();
		XfsFactory.getInstance().shutdown();
		XfsConfiguration.getInstance().shutdown();
		
		//shutdown PlFactory
		PlFactory.getInstance().shutdown();

		// shutdown admin components
		AdminTraceabilityConfiguration.getInstance().shutdown();
		GlConfiguration.getInstance().shutdown();
		GlConfigAdmin.getInstance().shutdown();

		EventDispatcher.getInstance().shutdown();
		PcdGlObject.destroy();
	}
}
