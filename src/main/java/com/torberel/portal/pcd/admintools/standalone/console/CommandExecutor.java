/*
 * Keeps one shared registry of console commands, loaded from properties resources on the context
 * class loader that map each command name to a CommandExecutable class and to a help title.
 * execute checks a name against the lowercase name set, creates its executable by reflection on
 * first use and caches it, then prints the result lines and the elapsed time through TestLogger.
 * addGroup merges further resource pairs into the same maps.
 */
package com.torberel.portal.pcd.admintools.standalone.console;

import com.torberel.portal.pcd.admintools.standalone.console.commandimpl.CommandExecutable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class CommandExecutor {

	/**
	 * Created lazily on the first getInstance call; the constructor loads the base group, so its
	 * IOException surfaces there.
	 */
	private static CommandExecutor INSTANCE = null;
	private Set<String> validCommands = new HashSet<String>();
	private Properties commandMapping = new Properties();
	private Properties commandTitles = new Properties();
	/**
	 * Executables created so far, keyed by the command text exactly as typed, so HELP and help
	 * each get their own instance.
	 */
	private Map<String, CommandExecutable> commandExecutables = new HashMap<String, CommandExecutable>();
	
	public static CommandExecutor getInstance() throws IOException {
		if(INSTANCE == null) {
			INSTANCE = new CommandExecutor();
		}
		return INSTANCE;
	}
	
	private CommandExecutor() throws IOException {
		initialize("base");
	}
	
	public synchronized void execute(Command cmd) {
		// A command named <empty>, in any case, is ignored without any output.
		if(cmd.getCommand().equalsIgnoreCase("<empty>")) {
			return;
		}
		TestLogger logger = TestLogger.getInstance();
		if( !validCommands.contains(cmd.getCommand().toLowerCase(Locale.ENGLISH)) ) {
			logger.writeln("Unknown command. Please re-enter!");
			return;
		}
		CommandExecutable exec = null;
		if(commandExecutables.containsKey(cmd.getCommand())) {
			exec = this.commandExecutables.get(cmd.getCommand());
		} else {
			// The lookup uses the lowercased name, e.g. a typed HELP reads the mapping entry for
			// help.
			String className = commandMapping.getProperty(cmd.getCommand().toLowerCase(Locale.ENGLISH));
			try {
				@SuppressWarnings("rawtypes")
				Class cmdclass = Class.forName(className);
				// newInstance needs an accessible no-argument constructor; if there is none, the
				// InstantiationException or IllegalAccessException branch below handles it.
				exec = (CommandExecutable) cmdclass.newInstance();
				this.commandExecutables.put(cmd.getCommand(),  exec);
			} catch (ClassNotFoundException e) {
				logger.writeln("Could not load class with name " + className + ". This is probably a bug in this tool");
				return;
			} catch (InstantiationException e) {
				logger.writeln("Could not instantiate class with name " + className + ". This is probably a bug in this tool");
				return;
			} catch (IllegalAccessException e) {
				logger.writeln("Could not access class with name " + className + ". This is probably a bug in this tool");
				return;
			}
		}
		try {
			long start = System.currentTimeMillis();
			List<String> result = exec.execute(cmd);
			TestLogger.getInstance().writeln("");
			for (String out : result) {
				TestLogger.getInstance().writeln(out);
			}
			TestLogger.getInstance().writeln("");
			long duration = System.currentTimeMillis() - start;
			logger.writeln("Command execution took " + duration + " ms");
			logger.writeln("");
			logger.writeln("");
		} catch (RuntimeException e) {
			logger.writeln("Could not execute command because of a RuntimeException: " + e.getMessage() );
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads <group>classes.properties and <group>classestitles.properties from the config folder,
	 * e.g. group admin reads adminclasses.properties, and lets their keys replace equal keys
	 * already present. The mapping is merged before the titles file is checked, so a missing
	 * titles file throws after the mapping has already grown.
	 */
	public void addGroup(String commandGroup) throws IOException, IllegalStateException {
		InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("com/torberel/portal/pcd/admintools/standalone/console/resources/config/" + commandGroup + "classes.properties");
		if(in == null) {
			throw new IllegalStateException("No command group file for group " + commandGroup);
		}
		Properties mapping = new Properties();
		mapping.load(in);
		this.commandMapping.putAll(mapping);
		
		InputStream titlesIn = Thread.currentThread().getContextClassLoader().getResourceAsStream("com/torberel/portal/pcd/admintools/standalone/console/resources/config/" + commandGroup + "classestitles.properties");
		if(titlesIn == null) {
			throw new IllegalStateException("No command group titles file for group " + commandGroup);
		}
		Properties titles = new Properties();
		titles.load(titlesIn);
		this.commandTitles.putAll(titles);
		
		// The set is rebuilt from every mapping key, old and new, in lowercase.
		this.validCommands.clear();
		Enumeration<Object> en = this.commandMapping.keys();
		while(en.hasMoreElements()) {
			String command = (String) en.nextElement();
			this.validCommands.add(command.toLowerCase(Locale.ENGLISH));
		}
	}
	
	/**
	 * Builds one "name - title" line per mapping key and sorts them alphabetically; the exit line
	 * is appended afterwards so it stays last, and a key with no title shows as "name - null".
	 */
	public List<String> getCommandTitles() {
		List<String> v = new ArrayList<String>();
		Enumeration<Object> en = this.commandMapping.keys();
		while(en.hasMoreElements()) {
			String element = (String) en.nextElement();
			String title = this.commandTitles.getProperty(element);
			v.add(element + " - " + title);
		}
		Collections.sort(v);
		v.add("exit - Leave program");
		return v;
	}
	
	/**
	 * Loads the prefix's mapping and titles files directly into the maps, then adds exit and every
	 * mapping key, lowercased, to the valid set.
	 */
	private void initialize(String prefix) throws IOException {
		this.validCommands.add("exit");
		InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("com/torberel/portal/pcd/admintools/standalone/console/resources/config/" + prefix + "classes.properties");
		this.commandMapping.load(in);
		
		InputStream titlesIn = Thread.currentThread().getContextClassLoader().getResourceAsStream("com/torberel/portal/pcd/admintools/standalone/console/resources/config/" + prefix + "classestitles.properties");
		this.commandTitles.load(titlesIn);
		
		Enumeration<Object> en = this.commandMapping.keys();
		while(en.hasMoreElements()) {
			String command = (String) en.nextElement();
			this.validCommands.add(command.toLowerCase(Locale.ENGLISH));
		}
	}
}
