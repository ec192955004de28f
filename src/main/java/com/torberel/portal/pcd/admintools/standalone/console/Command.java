/*
 * Holds one parsed console command: its name and an ordered list of string parameters that
 * addParameter appends.
 */
package com.torberel.portal.pcd.admintools.standalone.console;

import java.util.ArrayList;
import java.util.List;

public class Command {
	
	final private String command;
	final private List<String> args = new ArrayList<String>();
	
	public Command(String actCommand) {
		this.command = actCommand;
	}
	
	public String getCommand() {
		return this.command;
	}
	
	public void addParameter(String aParm) {
		this.args.add(aParm);
	}
	
	/**
	 * Returns null instead of throwing when the position is outside the parameter list.
	 */
	public String getParameter(int aPosition) {
		try {
			return this.args.get(aPosition);
		} catch (Exception e) {
			return null;
		}
	}
	
	public List<String> getParameters() {
		return this.args;
	}
}
