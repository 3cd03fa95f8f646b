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

    public static final String MODULE = "DbArchiveEngine";

    private final Connection connection;
    private final Controller controller;
    private String dbName;
    private final List<Statement> statements = new ArrayList<>();

    public WrappedConnection(Connection connection, Controller controller, String dbName) {
        this.connection = connection;
        this.controller = controller;
        this.dbName = dbName;
    }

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
        if (!oracle) {
            return;
        }
        String jobId = Long.toString(controller.getConfig().getCurrentJobId());
        try (CallableStatement cs = connection.prepareCall("begin DBMS_APPLICATION_INFO.SET_MODULE(?, ?); end;")) {
            cs.setString(1, MODULE);
            cs.setString(2, jobId);
            cs.execute();
        }
        SystemOut.debugln("Session of " + dbName + " tagged with module " + MODULE + " and action " + jobId);
    }

    private synchronized <S extends Statement> S track(S statement) {
        statements.add(statement);
        return statement;
    }

    /**
     * Cancels every statement created here that is still open.
     */
    public synchronized void cancelAll() {
        for (Statement statement : statements) {
            try {
                if (!statement.isClosed()) {
                    statement.cancel();
                }
            } catch (SQLException ex) {
                SystemOut.println("Ignoring exception while cancelling statement: " + ex);
            }
        }
        statements.clear();
    }

    @Override
    public void abort(Executor arg0) throws SQLException {
        connection.abort(arg0);
    }

    @Override
    public void clearWarnings() throws SQLException {
        connection.clearWarnings();
    }

    @Override
    public void close() throws SQLException {
        connection.close();
    }

    @Override
    public void commit() throws SQLException {
        connection.commit();
    }

    @Override
    public Array createArrayOf(String arg0, Object[] arg1) throws SQLException {
        return connection.createArrayOf(arg0, arg1);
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
        return track(connection.createStatement());
    }

    @Override
    public Statement createStatement(int arg0, int arg1) throws SQLException {
        return track(connection.createStatement(arg0, arg1));
    }

    @Override
    public Statement createStatement(int arg0, int arg1, int arg2) throws SQLException {
        return track(connection.createStatement(arg0, arg1, arg2));
    }

    @Override
    public Struct createStruct(String arg0, Object[] arg1) throws SQLException {
        return connection.createStruct(arg0, arg1);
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
    public String getClientInfo(String arg0) throws SQLException {
        return connection.getClientInfo(arg0);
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

    @Override
    public boolean isClosed() throws SQLException {
        return connection.isClosed();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return connection.isReadOnly();
    }

    @Override
    public boolean isValid(int arg0) throws SQLException {
        return connection.isValid(arg0);
    }

    @Override
    public boolean isWrapperFor(Class<?> arg0) throws SQLException {
        return connection.isWrapperFor(arg0);
    }

    @Override
    public String nativeSQL(String arg0) throws SQLException {
        return connection.nativeSQL(arg0);
    }

    @Override
    public CallableStatement prepareCall(String arg0) throws SQLException {
        return track(connection.prepareCall(arg0));
    }

    @Override
    public CallableStatement prepareCall(String arg0, int arg1, int arg2) throws SQLException {
        return track(connection.prepareCall(arg0, arg1, arg2));
    }

    @Override
    public CallableStatement prepareCall(String arg0, int arg1, int arg2, int arg3) throws SQLException {
        return track(connection.prepareCall(arg0, arg1, arg2, arg3));
    }

    @Override
    public PreparedStatement prepareStatement(String arg0) throws SQLException {
        return track(connection.prepareStatement(arg0));
    }

    @Override
    public PreparedStatement prepareStatement(String arg0, String[] arg1) throws SQLException {
        return track(connection.prepareStatement(arg0, arg1));
    }

    @Override
    public PreparedStatement prepareStatement(String arg0, int arg1) throws SQLException {
        return track(connection.prepareStatement(arg0, arg1));
    }

    @Override
    public PreparedStatement prepareStatement(String arg0, int[] arg1) throws SQLException {
        return track(connection.prepareStatement(arg0, arg1));
    }

    @Override
    public PreparedStatement prepareStatement(String arg0, int arg1, int arg2) throws SQLException {
        return track(connection.prepareStatement(arg0, arg1, arg2));
    }

    @Override
    public PreparedStatement prepareStatement(String arg0, int arg1, int arg2, int arg3) throws SQLException {
        return track(connection.prepareStatement(arg0, arg1, arg2, arg3));
    }

    @Override
    public void releaseSavepoint(Savepoint arg0) throws SQLException {
        connection.releaseSavepoint(arg0);
    }

    @Override
    public void rollback() throws SQLException {
        connection.rollback();
    }

    @Override
    public void rollback(Savepoint arg0) throws SQLException {
        connection.rollback(arg0);
    }

    @Override
    public void setAutoCommit(boolean arg0) throws SQLException {
        connection.setAutoCommit(arg0);
    }

    @Override
    public void setCatalog(String arg0) throws SQLException {
        connection.setCatalog(arg0);
    }

    @Override
    public void setClientInfo(Properties arg0) throws SQLClientInfoException {
        connection.setClientInfo(arg0);
    }

    @Override
    public void setClientInfo(String arg0, String arg1) throws SQLClientInfoException {
        connection.setClientInfo(arg0, arg1);
    }

    @Override
    public void setHoldability(int arg0) throws SQLException {
        connection.setHoldability(arg0);
    }

    @Override
    public void setNetworkTimeout(Executor arg0, int arg1) throws SQLException {
        connection.setNetworkTimeout(arg0, arg1);
    }

    @Override
    public void setReadOnly(boolean arg0) throws SQLException {
        connection.setReadOnly(arg0);
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        return connection.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String arg0) throws SQLException {
        return connection.setSavepoint(arg0);
    }

    @Override
    public void setSchema(String arg0) throws SQLException {
        connection.setSchema(arg0);
    }

    @Override
    public void setTransactionIsolation(int arg0) throws SQLException {
        connection.setTransactionIsolation(arg0);
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> arg0) throws SQLException {
        connection.setTypeMap(arg0);
    }

    @Override
    public <T> T unwrap(Class<T> arg0) throws SQLException {
        return connection.unwrap(arg0);
    }

}
