/*
 * Stand-in for the application server's shell (telnet console) API: a command a service adds to the shell.
 */
package com.sap.engine.interfaces.shell;

import java.io.InputStream;
import java.io.OutputStream;

public interface Command {

    public void exec(Environment environment, InputStream in, OutputStream out, String[] params);

    public String getName();

    public String getGroup();

    public String[] getSupportedShellProviderNames();

    public String getHelpMessage();
}
