/*
 * Defines named event types for upload and deployment phases, each wrapping a dotted string that
 * toString returns. The phases are sequence begin and end, begin, per-entry, rollback and commit.
 */
package com.torberel.portal.prt.deployment.hook;

public class DeploymentEventType 
{
	/**
	 * Each BEGIN, ENTRY, ROLLBACK, COMMIT and END constant exists once for uploads and once for
	 * deployments, and their strings differ only in the "upload" or "deployment" part.
	 */
	public static final DeploymentEventType BEGIN_UPLOAD_SEQUENCE = new DeploymentEventType("begin.upload.sequence");
	public static final DeploymentEventType BEGIN_DEPLOYMENT_SEQUENCE = new DeploymentEventType("begin.deployment.sequence");
	public static final DeploymentEventType BEGIN_UPLOAD = new DeploymentEventType("begin.upload");
	public static final DeploymentEventType BEGIN_DEPLOYMENT = new DeploymentEventType("begin.deployment");
	public static final DeploymentEventType ENTRY_UPLOAD = new DeploymentEventType("entry.upload");
	public static final DeploymentEventType ENTRY_DEPLOYMENT = new DeploymentEventType("entry.deployment");
	
	public static final DeploymentEventType ROLLBACK_UPLOAD = new DeploymentEventType("rollback.upload");
	public static final DeploymentEventType ROLLBACK_DEPLOYMENT = new DeploymentEventType("rollback.deployment");
	public static final DeploymentEventType COMMIT_UPLOAD = new DeploymentEventType("commit.upload");
	public static final DeploymentEventType COMMIT_DEPLOYMENT = new DeploymentEventType("commit.deployment");
	
	public static final DeploymentEventType END_UPLOAD_SEQUENCE = new DeploymentEventType("end.upload.sequence");
	public static final DeploymentEventType END_DEPLOYMENT_SEQUENCE = new DeploymentEventType("end.deployment.sequence");

	String mm_type;
	/**
	 * The constructor is public and equals is not overridden, so a second instance built with the
	 * same string is not equal to the constant.
	 */
	public DeploymentEventType(String type)
	{
		mm_type = type;
	}
	
	public String toString()
	{
		return mm_type;
	}
}
