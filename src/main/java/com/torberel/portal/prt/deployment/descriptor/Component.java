/*
 * Holds a component's name plus its configuration and profile, each created empty on first read
 * when none was set, so both getters never return null.
 */
package com.torberel.portal.prt.deployment.descriptor;

////////////////////////////////////////////////////////////////////////////////////////
// Class: Component
//	A class which represents a component
////////////////////////////////////////////////////////////////////////////////////////

public class Component implements IComponent {

	private String mm_name = null;

	private Configuration mm_configuration = null;
	private Configuration mm_profile = null;

	public Component(String name) {
		mm_name = name;
	}

	public String getName() {
		return mm_name;
	}

	public IConfiguration getConfiguration() {
		if (mm_configuration == null) {
			mm_configuration = new Configuration();
		}
		return mm_configuration;
	}

	/**
	 * Setting null here makes the next getConfiguration call create a fresh empty configuration.
	 */
	protected void setConfiguration(Configuration configuration) {
		mm_configuration = configuration;
	}

	public IConfiguration getProfile() {
		if (mm_profile == null) {
			mm_profile = new Configuration();
		}
		return mm_profile;
	}

	protected void setProfile(Configuration profile) {
		mm_profile = profile;
	}

}
