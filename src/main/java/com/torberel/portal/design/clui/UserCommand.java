package com.torberel.portal.design.clui;

/**
 * Base for one shell command. The id is the token users type, and the master gives access to the
 * shared current state.
 */
abstract class UserCommand {

	private String id;
	private String description;
	
	protected CommandLineUserInterface master;
	/** The same shell as master, under the name that most commands read. */
	protected CommandLineUserInterface c;

	UserCommand(String id, String description, CommandLineUserInterface master) {
		this.id = id;
		this.description = description;
		this.master = master;
		this.c = master;
	}

	String getId() {
		return id;
	}

	String getDescription() {
		return description;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(64);
		sb.append(getId());

		int length = getId().length();
		// Pads the id to 32 columns so the descriptions line up. Ids of 32 characters or more get
		// no padding.
		for ( int i=0; i<32-length; i++ ) {
			sb.append(" ");
		}
		
		sb.append(getDescription());
		return sb.toString();
	}

	/**
	  * Every concrete user command must implement a custom
	  * behaviour how to react when the user executes the
	  * command.
	  */
	abstract void execute(String [] args);

	void displayHelp() {

	}
}
