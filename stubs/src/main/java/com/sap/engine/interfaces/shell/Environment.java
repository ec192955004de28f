/*
 * Stand-in for the application server's shell API: the session a command runs in (its variables).
 */
package com.sap.engine.interfaces.shell;

import java.util.Properties;

public class Environment extends Properties {
}
