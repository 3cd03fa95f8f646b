/*
 * Part of the database stand-in (see StandinDriver): what Amazon RDS for Oracle answers to the RDS
 * tools (rdsadmin directories and files, S3 tasks, RMAN backups, DBMS_OUTPUT, Data Pump blocks).
 */
package standin;

import java.sql.SQLException;

class RdsAdmin {

    static Dialect.Call intercept(OracleDialect dialect, Session session, String sql) throws SQLException {
        return null;
    }
}
