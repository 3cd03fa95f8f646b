/*
 * Part of the database stand-in (see StandinDriver): an Oracle server on Amazon RDS. H2 in Oracle
 * mode does the SQL work; this class rewrites the Oracle-only syntax and carries out the
 * administrative calls (RdsAdmin has the RDS ones).
 */
package standin;

import java.sql.SQLException;

public class OracleDialect extends Dialect {

    @Override
    protected String h2Settings() {
        return "MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH";
    }

    @Override
    protected String productName() {
        return "Oracle";
    }

    @Override
    protected String productVersion() {
        return "19.0.0.0.0";
    }

    @Override
    protected Call intercept(Session session, String sql) throws SQLException {
        return RdsAdmin.intercept(this, session, sql);
    }
}
