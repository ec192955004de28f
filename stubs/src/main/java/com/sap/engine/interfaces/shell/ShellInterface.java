/*
 * Stand-in for the application server's shell ("shell" interface): keeps the commands services register and
 * runs a command line (name and arguments split at blanks; names are case-insensitive).
 */
package com.sap.engine.interfaces.shell;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.TreeMap;

public class ShellInterface {

    private final Map<String, Command> commands = new TreeMap<String, Command>(String.CASE_INSENSITIVE_ORDER);

    public synchronized int registerCommands(Command[] newCommands) {
        for (int i = 0; i < newCommands.length; i++) {
            commands.put(newCommands[i].getName(), newCommands[i]);
        }
        return commands.size();
    }

    /** Runs one command line and writes its output; an unknown command is reported. */
    public void execute(String line, OutputStream out) {
        String[] words = line.trim().split("\\s+");
        Command command;
        synchronized (this) {
            command = commands.get(words[0]);
        }
        if (command == null) {
            new PrintStream(out, true).println("Command not found: " + words[0]);
            return;
        }
        String[] params = new String[words.length - 1];
        System.arraycopy(words, 1, params, 0, params.length);
        command.exec(new Environment(), new ByteArrayInputStream(new byte[0]), out, params);
    }
}
