/*
 * Hands out pooled connections, each wrapped in a WrappedConnection and switched to the current
 * database name before it is returned. Each wrapper is registered in a static list shared by all
 * instances and in this instance's own set. Connections come from the delegate DataSource when one
 * is set, otherwise from the inherited BasicDataSource pool. setDatabase changes the name and
 * reapplies it to this instance's open connections, while closeAllOpenConnections walks the shared
 * list to close everything. In Oracle mode the name selects a container, and killSessions ends the
 * sessions tagged with the current job id.
 */
package archive;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;

import utilities.SystemOut;

public class WrappedDataSource extends BasicDataSource{

    /**
     * Label used only in the debug message logged when a connection is registered.
     */
    private String desc;

    /**
     * Shared by every instance, so closeAllOpenConnections reaches connections from all pools.
     * Closed connections are dropped from it whenever a connection is added.
     */
    private static ArrayList<Connection> connections = new ArrayList<>();

    /**
     * When non-null, getConnection draws from this source instead of the pool settings inherited
     * from BasicDataSource.
     */
    private DataSource dataSource = null;
    public void setDataSource(DataSource ds) {
        dataSource = ds;
    }

    /**
     * This stores a reference to all wrappers that were created by this pool.
     */
    private Set<WrappedConnection> localConnections = new HashSet<>();

    /**
     * Static and synchronized on the class, so registrations from every instance are serialized
     * against each other and against closeAllOpenConnections. Each add first prunes closed
     * connections so the list does not keep growing. A connection whose isClosed throws is kept.
     */
    public synchronized static void addConnection(String desc, Connection conn) {

        SystemOut.debugln("Adding a " + desc + " connection " + conn.toString());

        connections.removeIf(c -> {
            try {
                return c.isClosed();
            } catch (SQLException ex) {
                return false;
            }
        });
        connections.add(conn);
    }

    /**
     * Already-closed entries stay in the list until the next add prunes them, so they are skipped
     * here. For wrappers, the log shows the underlying connection, and cancelAll runs before close
     * when cancelStatements is true. A failure on one connection is logged and the loop moves on.
     */
    public synchronized static void closeAllOpenConnections(boolean cancelStatements) {

        for (Connection conn : connections) {

            try {
                if (!conn.isClosed()) {
                    String desc = conn.toString();
                    if (conn instanceof WrappedConnection) {
                        WrappedConnection w = (WrappedConnection) conn;
                        desc = w.getConnection().toString();
                        if (cancelStatements) {
                            w.cancelAll();
                        }
                    }

                    SystemOut.println("Closing connection " + desc);
                    conn.close();
                    SystemOut.println("Close completed");
                }
            } catch (Exception ex) {
                SystemOut.println("Ignoring exception while closing connection: " + ex.toString());
            }
        }
    }

    /**
     * Does nothing unless oracle is set. Finds sessions whose module is DbArchiveEngine and whose
     * action equals the current job id, then kills each by its sid and serial# pair. Uses
     * connToUse, or a fresh connection from this pool when null, and closes it at the end either
     * way.
     */
    public synchronized void killSessions(Connection connToUse) {

        if (!oracle) {
            return;
        }
        
        long jobId = controller.getConfig().getCurrentJobId();

        String sql
            = "select sid, serial# from v$session "
            + "where module = 'DbArchiveEngine' and "
            + "action = '" + Long.toString(jobId) + "'";

        Connection conn = connToUse;

        try {
            if (conn == null) {
                conn = getConnection();
            }

            Statement s = conn.createStatement();
            ResultSet rs = s.executeQuery(sql);

            // Rows are collected before any kill runs because the kills reuse the same Statement,
            // and executing on it would close the open ResultSet.
            ArrayList<String> sessions = new ArrayList<>();

            while (rs.next()) {
                String sid = rs.getString(1);
                String serial = rs.getString(2);
                String sidAndSerial = sid + "," + serial;
                sessions.add(sidAndSerial);
            }

            for (String sidAndSerial : sessions) {
                String killSql = "alter system kill session '" + sidAndSerial + "'";
                SystemOut.println(killSql);
                // A failed kill is logged and skipped so the remaining sessions are still tried.
                try {
                    s.executeUpdate(killSql);
                } catch (Exception ex) {
                    SystemOut.println("Ignoring exception while trying to kill session: " + ex.toString());
                }
            }
            
            conn.close();

        } catch(Exception ex) {

            SystemOut.println("Ignoring exception while trying to kill sessions: " + ex.toString());

        } finally {

            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    SystemOut.println("Ignoring SQL exception while closing connection: " + ex.toString());
                }
            }
            
        }
    }
    
    /**
     * Selects ALTER SESSION SET CONTAINER over JDBC setCatalog, enables killSessions, and is
     * copied into each new wrapper.
     */
    private boolean oracle = false;

    public boolean isOracle() {
        return oracle;
    }

    public void setOracle(boolean oracle) {
        this.oracle = oracle;
    }
    
    private Controller controller;


    public WrappedDataSource(String desc, Controller controller) {
        this.desc = desc;
        this.controller = controller;
    }

    /**
     * If applying dbName fails, the wrapper is closed and the exception propagates to the caller.
     */
    @Override
    public synchronized Connection getConnection() throws SQLException {

        Connection actualConnection
                = (dataSource == null)
                ? super.getConnection()
                : dataSource.getConnection();

        WrappedConnection w = new WrappedConnection(actualConnection, controller, dbName);
        w.setOracle(oracle);

        // The wrapper is registered before the catalog is set. If setCatalog throws, it is closed
        // and never returned.
        addConnection(desc, w);
        // Lets setDatabase reach this pool's connections; entries are removed only there, once
        // found closed.
        localConnections.add(w);

        if (dbName != null) {
            try {
                setCatalog(dbName, w);
            } catch (Throwable t) {
                w.close();
                throw t;
            }
        }

        return w;
    }

    /**
     * Follows the same steps as the no-argument getConnection, passing the credentials to the
     * delegate or the pool.
     */
    @Override
    public synchronized Connection getConnection(String username, String password)
            throws SQLException {

        Connection actualConnection
                = (dataSource == null)
                ? super.getConnection(username, password)
                : dataSource.getConnection(username, password);

        WrappedConnection w = new WrappedConnection(actualConnection, controller, dbName);
        w.setOracle(oracle);

        addConnection(desc, w);
        localConnections.add(w);

        if (dbName != null) {
            try {
                setCatalog(dbName, w);
            } catch (Throwable t) {
                w.close();
                throw t;
            }
        }

        return w;
    }

    /**
     * A null or empty name leaves the connection untouched. The name is recorded on the wrapper
     * before the switch, so the wrapper holds the new name even if the switch fails. Failures are
     * logged with the statement or name and rethrown; the prepared statement is closed in finally.
     */
    private void setCatalog(String dbName, WrappedConnection wrappedConnection)
            throws SQLException {

        if (dbName == null || dbName.isEmpty()) {
            return;
        }

        wrappedConnection.setDbName(dbName);

        if (isOracle()) {

            String sql = "ALTER SESSION SET CONTAINER=" + dbName;

            PreparedStatement ps = null;

            try {
                ps = wrappedConnection.prepareStatement(sql);
                ps.executeQuery();
            } catch (Throwable t) {
                SystemOut.println("Failure during: " + sql);
                SystemOut.println("Exception caught: " + t);
                throw t;
            } finally {
                if (ps != null) {
                    ps.close();
                }
            }

        } else {

            try {
                wrappedConnection.setCatalog(dbName);
            } catch (Throwable t) {
                SystemOut.println("Failure in setCatalog to: " + dbName);
                SystemOut.println("Exception caught: " + t);
                throw t;
            }
        }
    }

    /**
     * Opens a connection directly through DriverManager, bypassing the wrapper.
     */
    private Connection getUnwrappedConnection(Config config) throws Exception {

        // Builds a SQL Server URL from the destination settings, using the instance name alone
        // with integrated security, otherwise host, port, user and password. Only the credential
        // branch then applies dbName as catalog on top of the configured database name.
        if (config.isDestIntegratedSecurity()) {

            return DriverManager.getConnection(
                    String.format(
                        "jdbc:sqlserver://%s;DatabaseName=%s;integratedSecurity=true",
                        config.getDestInstance(),
                        config.getDestDbName()));

        } else {

            Connection ret = DriverManager.getConnection(
                    String.format(
                        "jdbc:sqlserver://%s:%s;DatabaseName=%s;user=%s;password=%s",
                        config.getDestHost(),
                        config.getDestPort(),
                        config.getDestDbName(),
                        config.getDestUser(),
                        config.getDestPassword()));

            if (dbName != null) {
                ret.setCatalog(dbName);
            }

            return ret;
        }
    }
    
    /**
     * Current database name, null until setDatabase receives a non-null value; getConnection
     * applies it to each new wrapper.
     */
    protected String dbName;

    /**
     * This changes this pool's dbName and goes through all its connections
     * and changes their catalog to dbName.  This method must be synchronized
     * so that another setDatabase call doesn't occur while its in progress.
     */
    public synchronized void setDatabase(String dbName) {

        // A null name is ignored, so the pool keeps its previous name.
        if(dbName == null) {
            return;
        }
        
        // Only a changed name triggers work: calling setDatabase("A") twice switches the
        // connections once.
        if((this.dbName == null) || (!this.dbName.equals(dbName))) {

		this.dbName = dbName;

		// Iterates a copy because closed wrappers are removed from localConnections inside the
		// loop, which would break iteration over the set itself.
		ArrayList<WrappedConnection> connectionsCopy = new ArrayList<>(localConnections);

		for(WrappedConnection wrappedConnection : connectionsCopy) {
		    try {

                        if (wrappedConnection.isClosed()) {
                            localConnections.remove(wrappedConnection);
                        } else {
                            setCatalog(dbName, wrappedConnection);
                        }

		    } catch(Throwable t) {
			SystemOut.println("Ignoring exception for setDatabase " + dbName + ": " + t);
		    }

		} // for
		
        } else {
        	// db name didn't change, so do nothing
        	return;
        }
        
    }
}
