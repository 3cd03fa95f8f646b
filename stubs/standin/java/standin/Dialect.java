/*
 * Part of the database stand-in (see StandinDriver): what one vendor's server does that H2 does
 * not. A subclass, standin.<Vendor>Dialect, exists per vendor; one instance serves one database.
 */
package standin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public abstract class Dialect {

    protected String vendor;
    protected String name;
    boolean initialized = false;

    void init(String vendor, String name) {
        this.vendor = vendor;
        this.name = name;
    }

    /**
     * The database's name, as its URL gives it.
     */
    public String getName() {
        return name;
    }

    /**
     * H2 URL settings, such as the compatibility mode.
     */
    protected abstract String h2Settings();

    protected abstract String productName();

    protected abstract String productVersion();

    /**
     * Runs for every new connection.
     */
    protected void onConnect(Session session) throws SQLException {
    }

    /**
     * The statement as H2 takes it.
     */
    protected String rewrite(String sql) {
        return sql;
    }

    /**
     * A statement that the stand-in carries out itself rather than H2, or null.
     */
    protected Call intercept(Session session, String sql) throws SQLException {
        return null;
    }

    /**
     * The connection's current database, as Connection.getCatalog reports it.
     */
    protected String catalog(Session session) throws SQLException {
        return session.h2().getCatalog();
    }

    /**
     * A DatabaseMetaData call that the dialect answers itself, or null for H2's answer.
     */
    protected ResultSet metaData(Session session, String method, Object[] args) throws SQLException {
        return null;
    }

    /**
     * Whether Connection.rollback(savepoint) does nothing now, as the vendor's driver has it.
     */
    protected boolean ignoresRollback(Session session) throws SQLException {
        return false;
    }

    /**
     * The error as the vendor's server reports it.
     */
    protected SQLException translate(SQLException e) {
        return e;
    }

    /**
     * A statement carried out by the stand-in.
     */
    public interface Call {
        /**
         * @param params the values bound by position (index 0 = parameter 1)
         * @param out where the values of out parameters go, by parameter index
         * @return an update count (Integer) or a ResultSet
         */
        Object run(List<Object> params, Map<Integer, Object> out) throws SQLException;
    }

    /**
     * For calls that return nothing.
     */
    protected static Object done() {
        return Integer.valueOf(0);
    }

    protected static ResultSet rows(Session session, String sql, Object... args) throws SQLException {
        java.sql.PreparedStatement ps = session.h2().prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            ps.setObject(i + 1, args[i]);
        }
        ps.closeOnCompletion();
        return ps.executeQuery();
    }
}
