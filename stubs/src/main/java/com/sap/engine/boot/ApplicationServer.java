/*
 * Stand-in for the application server itself, which is a host program and is not rebuilt. It does
 * the server's part for one service: from a settings file it binds the database pool in the
 * server's naming, offers the server interfaces the service asks for ("jmx", "timeout", "shell",
 * "textcontainer_api", "tc~je~content"), joins this node to the in-process cluster, builds the
 * service context and calls the service's start; stop calls the service's stop and takes the node
 * down. Keys server.* of the settings are for the server, all others are the service's properties.
 *
 * The data source's connections take part in the thread's transaction of the server's transaction
 * manager (com.sap.transaction.TxManager), which commits them.
 *
 * main(settings [command ...]) starts the server, runs the command given (or each line read from
 * standard input until "exit") and stops it. A command is a shell command, or
 * "DEPLOY <sub type> <archive> [application name] [provider name]" for the content deployment service,
 * or "DEPLOY texts <folder> [name] [vendor]" for the text container: the folder holds the translated
 * bundles of the development component vendor/name, a file <pcd name>_<locale>.properties per object
 * and locale (no locale: the original texts), whose base name is the object's URL "pcd:<pcd name>".
 */
package com.sap.engine.boot;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ApplicationServiceFrame;
import com.sap.engine.frame.ServiceException;
import com.sap.engine.frame.cluster.ClusterContext;
import com.sap.engine.frame.cluster.ClusterElement;
import com.sap.engine.frame.container.ContainerContext;
import com.sap.engine.frame.container.registry.ObjectRegistry;
import com.sap.engine.frame.core.CoreContext;
import com.sap.engine.frame.core.thread.ThreadSystem;
import com.sap.engine.frame.state.ServiceState;
import com.sap.engine.interfaces.shell.ShellInterface;
import com.sap.engine.interfaces.textcontainer.TextContainerManager;
import com.sap.engine.services.content.container.api.Helper;
import com.sap.engine.services.content.handler.api.ContentDeployItem;
import com.sap.engine.services.content.handler.api.ContentOperationInfo;
import com.sap.engine.services.jndi.InitialContextFactoryImpl;
import com.sap.engine.services.timeout.TimeoutManager;
import com.sap.transaction.TxManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.management.MBeanServerFactory;
import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.h2.jdbcx.JdbcConnectionPool;

public class ApplicationServer {

    /** The nodes of the in-process cluster: all servers started in this process. */
    private static final List<ClusterContext> CLUSTER = new ArrayList<ClusterContext>();

    private final Properties settings;
    private final ObjectRegistry registry = new ObjectRegistry();
    private ClusterContext clusterContext;
    private ApplicationServiceFrame service;
    private JdbcConnectionPool dataSource;

    public ApplicationServer(Properties settings) {
        this.settings = settings;
    }

    /** Reads the settings from a file, or else from a class-path resource of that name. */
    public static Properties loadSettings(String name) throws IOException {
        Properties properties = new Properties();
        InputStream in = new File(name).isFile() ? new FileInputStream(name) : ApplicationServer.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            throw new IOException("Settings not found: " + name);
        }
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return properties;
    }

    public void start() throws ServiceException, NamingException, ReflectiveOperationException {
        if (System.getProperty(Context.INITIAL_CONTEXT_FACTORY) == null) {
            System.setProperty(Context.INITIAL_CONTEXT_FACTORY, InitialContextFactoryImpl.class.getName());
        }
        String urlPackages = settings.getProperty("server.naming.url.pkgs");
        String current = System.getProperty(Context.URL_PKG_PREFIXES);
        if (urlPackages != null && (current == null || !current.contains(urlPackages))) {
            System.setProperty(Context.URL_PKG_PREFIXES, current == null ? urlPackages : current + ":" + urlPackages);
        }
        // The server's MBean server lets a service invoke an MBean's getters as operations.
        if (System.getProperty("jmx.invoke.getters") == null) {
            System.setProperty("jmx.invoke.getters", "true");
        }
        Context naming = new InitialContextFactoryImpl().getInitialContext(null);
        dataSource = JdbcConnectionPool.create(settings.getProperty("server.jdbc.url"), settings.getProperty("server.jdbc.user", ""),
                settings.getProperty("server.jdbc.password", ""));
        dataSource.setMaxConnections(Integer.parseInt(settings.getProperty("server.jdbc.maxConnections", "10")));
        try {
            naming.bind(settings.getProperty("server.datasource.name"), new TxDataSource(dataSource));
        } catch (NameAlreadyBoundException e) {
            // a server started before in this process serves the name
        }
        // the same database under its other names (server.datasource.aliases, comma-separated)
        for (String alias : settings.getProperty("server.datasource.aliases", "").split(",")) {
            if (alias.trim().length() > 0) {
                naming.rebind(alias.trim(), new TxDataSource(dataSource));
            }
        }

        registry.forService("jmx").registerInterface(MBeanServerFactory.newMBeanServer());
        registry.forService("timeout").registerInterface(new TimeoutManager());
        registry.forService("shell").registerInterface(new ShellInterface());
        registry.forService("textcontainer_api").registerInterface(new TextContainerManager());
        registry.forService("tc~je~content").registerInterface(new Helper());

        ClusterElement node = new ClusterElement(Integer.parseInt(settings.getProperty("server.node.id", "1")),
                Integer.parseInt(settings.getProperty("server.node.group", "0")), settings.getProperty("server.node.name", "server0"));
        clusterContext = new ClusterContext(node, CLUSTER);

        Properties serviceProperties = new Properties();
        for (String key : settings.stringPropertyNames()) {
            if (!key.startsWith("server.")) {
                serviceProperties.setProperty(key, settings.getProperty(key));
            }
        }
        String serviceName = settings.getProperty("server.service.name");
        ApplicationServiceContext context = new ApplicationServiceContext(new ContainerContext(registry.forService(serviceName)),
                new ServiceState(serviceProperties, registry), clusterContext, new CoreContext(new ThreadSystem()));
        service = (ApplicationServiceFrame) Class.forName(settings.getProperty("server.service.class")).newInstance();
        service.start(context);
    }

    public void stop() {
        try {
            if (service != null) {
                service.stop();
            }
        } finally {
            service = null;
            registry.forService(settings.getProperty("server.service.name")).unregisterInterface();
            for (String name : Arrays.asList("tc~je~content", "textcontainer_api", "shell", "timeout", "jmx")) {
                registry.forService(name).unregisterInterface();
            }
            synchronized (CLUSTER) {
                CLUSTER.remove(clusterContext);
            }
            if (dataSource != null) {
                List<String> names = new ArrayList<String>(Arrays.asList(settings.getProperty("server.datasource.aliases", "").split(",")));
                names.add(settings.getProperty("server.datasource.name"));
                for (String name : names) {
                    try {
                        Context naming = new InitialContextFactoryImpl().getInitialContext(null);
                        Object bound = naming.lookup(name.trim());
                        if (bound instanceof TxDataSource && ((TxDataSource) bound).pool == dataSource) {
                            naming.unbind(name.trim());
                        }
                    } catch (NamingException e) {
                        // not bound
                    }
                }
                dataSource.dispose();
            }
        }
    }

    public Object getServiceInterface(String name) {
        return registry.getServiceInterface(name);
    }

    /** Runs a shell command, or a DEPLOY of the content deployment service or of the text container. */
    public void execute(String line, PrintStream out) {
        String[] words = line.trim().split("\\s+");
        if (!words[0].equalsIgnoreCase("DEPLOY")) {
            ((ShellInterface) getServiceInterface("shell")).execute(line, out);
            return;
        }
        if (words.length < 3) {
            out.println("Usage: DEPLOY <sub type> <archive> | texts <folder> [application name] [provider name]");
            return;
        }
        Properties properties = new Properties();
        properties.setProperty("application_name", words.length > 3 ? words[3] : new File(words[2]).getName());
        properties.setProperty("provider_name", words.length > 4 ? words[4] : "local");
        try {
            if (words[1].equals("texts")) {
                ((TextContainerManager) getServiceInterface("textcontainer_api"))
                        .deploy(properties.getProperty("provider_name") + "/" + properties.getProperty("application_name"), readTexts(new File(words[2])));
                out.println("Deployed " + words[2] + " to the text container");
                return;
            }
            ContentOperationInfo info = ((Helper) getServiceInterface("tc~je~content")).getRegistryManager()
                    .deploy(words[1], new ContentDeployItem(properties.getProperty("application_name"), properties, new File[]{new File(words[2])}));
            out.println("Deployed " + words[2] + " by " + Arrays.toString(info.getHandlerNames()));
        } catch (Exception e) {
            out.println("Deployment of " + words[2] + " failed: " + e.getMessage());
        }
    }

    /** The bundles of a folder of texts by base name "pcd:<pcd name>", from its files <pcd name>[_<locale>].properties. */
    static Map<String, ResourceBundle[]> readTexts(File folder) throws IOException {
        Pattern fileName = Pattern.compile("(.+?)(?:_([a-z]{2,3})(?:_([A-Z]{2}))?)?\\.properties");
        Map<String, List<ResourceBundle>> bundles = new HashMap<String, List<ResourceBundle>>();
        for (Path file : Files.walk(folder.toPath()).filter(Files::isRegularFile).collect(Collectors.toList())) {
            Matcher name = fileName.matcher(folder.toPath().relativize(file).toString().replace(File.separatorChar, '/'));
            if (name.matches()) {
                final Locale locale = name.group(2) == null ? Locale.ROOT : new Locale(name.group(2), name.group(3) == null ? "" : name.group(3));
                InputStream in = Files.newInputStream(file);
                try {
                    bundles.computeIfAbsent("pcd:" + name.group(1), baseName -> new ArrayList<ResourceBundle>()).add(new PropertyResourceBundle(in) {
                        public Locale getLocale() {
                            return locale;
                        }
                    });
                } finally {
                    in.close();
                }
            }
        }
        Map<String, ResourceBundle[]> texts = new HashMap<String, ResourceBundle[]>();
        for (Map.Entry<String, List<ResourceBundle>> bundle : bundles.entrySet()) {
            texts.put(bundle.getKey(), bundle.getValue().toArray(new ResourceBundle[0]));
        }
        return texts;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: ApplicationServer <settings> [command ...]");
            System.exit(2);
        }
        ApplicationServer server = new ApplicationServer(loadSettings(args[0]));
        server.start();
        try {
            if (args.length > 1) {
                StringBuilder line = new StringBuilder();
                for (int i = 1; i < args.length; i++) {
                    line.append(args[i]).append(' ');
                }
                server.execute(line.toString(), System.out);
            } else {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line = in.readLine(); line != null && !line.trim().equalsIgnoreCase("exit"); line = in.readLine()) {
                    if (line.trim().length() > 0) {
                        server.execute(line, System.out);
                    }
                }
            }
        } finally {
            server.stop();
        }
    }

    /** The server's data source: its connections take part in the thread's transaction (TxManager). */
    static class TxDataSource implements DataSource {

        final JdbcConnectionPool pool;

        TxDataSource(JdbcConnectionPool pool) {
            this.pool = pool;
        }

        public Connection getConnection() throws SQLException {
            return TxManager.enlist(pool.getConnection());
        }

        public Connection getConnection(String user, String password) throws SQLException {
            return TxManager.enlist(pool.getConnection(user, password));
        }

        public PrintWriter getLogWriter() throws SQLException {
            return pool.getLogWriter();
        }

        public void setLogWriter(PrintWriter out) throws SQLException {
            pool.setLogWriter(out);
        }

        public void setLoginTimeout(int seconds) throws SQLException {
            pool.setLoginTimeout(seconds);
        }

        public int getLoginTimeout() throws SQLException {
            return pool.getLoginTimeout();
        }

        public Logger getParentLogger() throws SQLFeatureNotSupportedException {
            return pool.getParentLogger();
        }

        public <T> T unwrap(Class<T> iface) throws SQLException {
            return pool.unwrap(iface);
        }

        public boolean isWrapperFor(Class<?> iface) throws SQLException {
            return pool.isWrapperFor(iface);
        }
    }
}
