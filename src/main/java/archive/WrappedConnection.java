/*
 * Wraps a driver connection so that the statements made through it can be cancelled together.
 * Every createStatement, prepareStatement and prepareCall overload passes the new statement
 * through track, which appends it to a list under the object's lock. cancelAll, under the same
 * lock, cancels those still open and empties the list, so each pass acts only on statements made
 * since the last one. All other Connection methods forward to the driver connection unchanged.
 * setOracle is called separately and, when told the database is Oracle, labels the session with
 * the MODULE constant and the current job id.
 */
package archive;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import utilities.SystemOut;

/**
 * A connection of a WrappedDataSource pool. It delegates to the driver's connection, keeps the
 * statements it created so that cancelAll can stop them, and on Oracle tags the session with the
 * module and job id that WrappedDataSource.killSessions looks for.
 */
public class WrappedConnection implements Connection {

    /**
     * Sent by setOracle as the module name of the Oracle session.
     */
    public static final String MODULE = "DbArchiveEngine";

    private final Connection connection;
    private final Controller controller;
    /**
     * Used only as a label in the setOracle debug line; setDbName changes nothing else.
     */
    private String dbName;
    /**
     * Holds every tracked statement until cancelAll, including ones already closed; guarded by
     * this object's lock.
     */
    private final List<Statement> statements = new ArrayList<>();

    public WrappedConnection(Connection connection, Controller controller, String dbName) {
        this.connection = connection;
        this.controller = controller;
        this.dbName = dbName;
    }

    /**
     * Returns the driver connection itself, so statements made on it are not tracked and cancelAll
     * cannot reach them.
     */
    public Connection getConnection() {
        return connection;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    /**
     * On Oracle, sets the session's module to DbArchiveEngine and its action to the current job id.
     */
    public void setOracle(boolean oracle) throws SQLException {
        // Any other database leaves the session untouched, so callers may pass the flag whatever
        // the database.
        if (!oracle) {
            return;
        }
        // With no currentJobId set this is 0.
        String jobId = Long.toString(controller.getConfig().getCurrentJobId());
        // Prepared on the driver connection rather than through prepareCall here, so this call is
        // not added to the tracked list; try-with-resources closes it even if the call fails, and
        // a failure propagates as SQLException.
        try (CallableStatement cs = connection.prepareCall("begin DBMS_APPLICATION_INFO.SET_MODULE(?, ?); end;")) {
            // DBMS_APPLICATION_INFO.SET_MODULE takes the module name first and the action second,
            // so the bind order matters.
            cs.setString(1, MODULE);
            cs.setString(2, jobId);
            cs.execute();
        }
        SystemOut.debugln("Session of " + dbName + " tagged with module " + MODULE + " and action " + jobId);
    }

    /**
     * Synchronized with cancelAll so a statement created during a cancel pass cannot change the
     * list while it is being iterated.
     */
    private synchronized <S extends Statement> S track(S statement) {
        statements.add(statement);
        return statement;
    }

    /**
     * Cancels every statement created here that is still open.
     */
    public synchronized void cancelAll() {
        // Closed statements are skipped; a failure on one statement is logged and the loop goes on
        // to the rest, so one bad cancel does not leave the others running.
        for (Statement statement : statements) {
            try {
                if (!statement.isClosed()) {
                    statement.cancel();
                }
            } catch (SQLException ex) {
                SystemOut.println("Ignoring exception while cancelling statement: " + ex);
            }
        }
        // Clearing drops both cancelled and closed statements, so the list does not keep growing
        // across passes and a statement made afterwards starts a fresh list.
        statements.clear();
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        connection.abort(executor);
    }

    @Override
    public void clearWarnings() throws SQLException {
        connection.clearWarnings();
    }

    /**
     * Closing only delegates; the tracked list keeps its references until the next cancelAll.
     */
    @Override
    public void close() throws SQLException {
        connection.close();
    }

    @Override
    public void commit() throws SQLException {
        // Transaction calls such as commit, rollback, savepoints and autoCommit go straight to the
        // driver connection, so they act on the work its tracked statements did.
        connection.commit();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return connection.createArrayOf(typeName, elements);
    }

    @Override
    public Blob createBlob() throws SQLException {
        return connection.createBlob();
    }

    @Override
    public Clob createClob() throws SQLException {
        return connection.createClob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return connection.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return connection.createSQLXML();
    }

    @Override
    public Statement createStatement() throws SQLException {
        // Each statement overload returns the driver's own statement, only recorded, so callers
        // get the driver's type and closing it is up to them.
        return track(connection.createStatement());
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return track(connection.createStatement(resultSetType, resultSetConcurrency));
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return track(connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return connection.createStruct(typeName, attributes);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return connection.getAutoCommit();
    }

    @Override
    public String getCatalog() throws SQLException {
        return connection.getCatalog();
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return connection.getClientInfo();
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        return connection.getClientInfo(name);
    }

    @Override
    public int getHoldability() throws SQLException {
        return connection.getHoldability();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return connection.getMetaData();
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return connection.getNetworkTimeout();
    }

    @Override
    public String getSchema() throws SQLException {
        return connection.getSchema();
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return connection.getTransactionIsolation();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return connection.getTypeMap();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return connection.getWarnings();
    }

    /**
     * Reports the driver connection's state; cancelAll checks each statement's own isClosed
     * instead.
     */
    @Override
    public boolean isClosed() throws SQLException {
        return connection.isClosed();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return connection.isReadOnly();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        return connection.isValid(timeout);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return connection.isWrapperFor(iface);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        return connection.nativeSQL(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        // Callable statements are tracked like plain ones, so a running procedure call can be
        // cancelled too.
        return track(connection.prepareCall(sql));
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return track(connection.prepareCall(sql, resultSetType, resultSetConcurrency));
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return track(connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        // Prepared statements are tracked as well, whichever overload makes them.
        return track(connection.prepareStatement(sql));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return track(connection.prepareStatement(sql, columnNames));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return track(connection.prepareStatement(sql, autoGeneratedKeys));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return track(connection.prepareStatement(sql, columnIndexes));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return track(connection.prepareStatement(sql, resultSetType, resultSetConcurrency));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return track(connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        connection.releaseSavepoint(savepoint);
    }

    @Override
    public void rollback() throws SQLException {
        connection.rollback();
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        connection.rollback(savepoint);
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        connection.setAutoCommit(autoCommit);
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        connection.setCatalog(catalog);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        connection.setClientInfo(properties);
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        connection.setClientInfo(name, value);
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        connection.setHoldability(holdability);
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        connection.setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        connection.setReadOnly(readOnly);
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        // Savepoints come from the driver connection and are handed back to it unchanged by
        // rollback and releaseSavepoint.
        return connection.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        return connection.setSavepoint(name);
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        connection.setSchema(schema);
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        connection.setTransactionIsolation(level);
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        connection.setTypeMap(map);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return connection.unwrap(iface);
    }

}
