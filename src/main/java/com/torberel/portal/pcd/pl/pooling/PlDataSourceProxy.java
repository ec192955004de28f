/*
 * Supplies physical JDBC connections to the pool from one of three sources, chosen by the
 * constructor: a given DataSource, a DataSource looked up through JNDI, or an OpenSQL data source
 * built by reflection. getJdbcConnection tries the DataSource first, then the reflective source,
 * and throws if neither was set. The OpenSQL class is loaded by name, so it does not have to be
 * present at compile time.
 */
package com.torberel.portal.pcd.pl.pooling;

import com.torberel.portal.pcd.trace.ITrace;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

final class PlDataSourceProxy
{
  private static final String OPENSQL_DS_CLASSNAME = "com.sap.sql.connect.OpenSQLDataSource";
  private static final String OPENSQL_DS_METHOD_NEWINSTANCE_NAME = "newInstance";
  /**
   * An empty signature selects the no-argument newInstance and is reused for the no-argument
   * getConnection.
   */
  private static final Class<?>[] OPENSQL_DS_METHOD_NEWINSTANCE_SIGNATURE = new Class[0];
  private static final String OPENSQL_DS_METHOD_SET_DRIVER_PROPERTIES_NAME = "setDriverProperties";
  private static final Class<?>[] OPENSQL_DS_METHOD_SET_DRIVER_PROPERTIES_SIGNATURE = { String.class, String.class, String.class, String.class };
  private static final String OPENSQL_DS_METHOD_GET_CONNECTION_NAME = "getConnection";
  private static final Class<?>[] OPENSQL_DS_METHOD_GET_CONNECTION_SIGNATURE = OPENSQL_DS_METHOD_NEWINSTANCE_SIGNATURE;

  private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

  private DataSource dbDatasource;

  /**
   * Set only by the OpenSQL constructor, together with getConnectionMethod.
   */
  Object openSqlDatasource;

  private Method getConnectionMethod;

  /**
   * Leaves both sources null, so getJdbcConnection on such an instance throws
   * IllegalStateException.
   */
  private PlDataSourceProxy()
  {
  }

  public PlDataSourceProxy(DataSource ds)
  {
    this.dbDatasource = ds;
  }

  public PlDataSourceProxy(String initialContextFactory, String providerUrl, String datasource)
    throws SQLException
  {
    // Both the context factory and the data source name are required; the provider URL may be
    // null.
    if ((initialContextFactory != null) && (datasource != null))
    {
      Hashtable<String, String> parms = new Hashtable<>();
      parms.put("java.naming.factory.initial", initialContextFactory);
      if ((providerUrl != null) && (!(providerUrl.equals(""))))
      {
        parms.put("java.naming.provider.url", providerUrl);
      }
      try {
        InitialContext ctx = null;
        // The explicit environment is used only for a non-null URL that does not contain
        // "localhost"; a null URL or a localhost URL gets the default InitialContext, and the
        // built parameters are ignored.
        if ((providerUrl != null) && (providerUrl.indexOf("localhost") < 0))
        {
          ctx = new InitialContext(parms);
        }
        else {
          ctx = new InitialContext();
        }

        Object datasourceObject = ctx.lookup(datasource);
        // A lookup result that is not a DataSource becomes an SQLException naming its actual
        // class.
        if (!(datasourceObject instanceof DataSource)) {
          throw new SQLException("ctx.lookup(" + datasource + ") is not instanceof DataSource, class name = " + datasourceObject.getClass().getName());
        }

        this.dbDatasource = ((DataSource)datasourceObject);
      } catch (NameNotFoundException nnfe) {
        SQLException sqlex = new SQLException("Datasource name not found: " + nnfe.getMessage());
        sqlex.initCause(nnfe);
        throw sqlex;
      } catch (NamingException ne) {
        PlPoolFactory fac = PlPoolFactory.getInstance();
        ITrace trace = fac.getTrace();
        if (trace != null) {
          trace.severe(fac.getTraceLocation(), "Naming exception when trying to get DataSource", ne);
        }

        throw new SQLException("Naming exception when trying to get DataSource: " + ne.getMessage());
      }

    }
    else
      throw new SQLException("Creation of PlDataSourceProxy failed... context factory or datasource not given!");
  }

  /**
   * Any failure while loading the class, finding a method or invoking it becomes an
   * IllegalStateException with the cause attached.
   */
  public PlDataSourceProxy(String driverClassname, String jdbcUrl, String user, String password)
  {
    try
    {
      Class<?> openSQLDataSourceClass = Class.forName("com.sap.sql.connect.OpenSQLDataSource");

      Method method = openSQLDataSourceClass.getMethod("newInstance", OPENSQL_DS_METHOD_NEWINSTANCE_SIGNATURE);

      // newInstance is invoked as a static method, so the target is null.
      Object osds = method.invoke(null, EMPTY_OBJECT_ARRAY);

      method = openSQLDataSourceClass.getMethod("setDriverProperties", OPENSQL_DS_METHOD_SET_DRIVER_PROPERTIES_SIGNATURE);

      method.invoke(osds, new Object[] { driverClassname, jdbcUrl, user, password });

      this.openSqlDatasource = osds;

      this.getConnectionMethod = openSQLDataSourceClass.getMethod("getConnection", OPENSQL_DS_METHOD_GET_CONNECTION_SIGNATURE);
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Initialization of OpenSQL Data Source failed.", e);
    }
  }

  /**
   * The reflective call wraps any exception, including an SQLException thrown by the OpenSQL
   * getConnection, into an unchecked IllegalStateException; only the DataSource path passes
   * SQLException through unchanged.
   */
  public synchronized Connection getJdbcConnection()
    throws SQLException
  {
    if (this.dbDatasource != null)
      return this.dbDatasource.getConnection();
    if (this.openSqlDatasource != null)
      try {
        return (Connection)this.getConnectionMethod.invoke(this.openSqlDatasource, new Object[0]);
      }
      catch (Exception e)
      {
        throw new IllegalStateException("PCD, PlDataSourceProxy: invocation of getConnection() failed for Open-SQL data source", e);
      }
    throw new IllegalStateException("Datasource Proxy not initialized correctly");
  }
}
