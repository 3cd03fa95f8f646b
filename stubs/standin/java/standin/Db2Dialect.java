/*
 * Part of the database stand-in (see StandinDriver): a DB2 server (Linux, Unix, Windows). H2 in DB2
 * mode does the SQL work; this class rewrites the DB2-only syntax that the project sends. DB2
 * federation is not run: a nickname is a view of the named table, its server part leading back to
 * this database.
 */
package standin;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

public class Db2Dialect extends Dialect {

    private static final Pattern ROWID = Pattern.compile("(?i)\\bROWID\\b");
    private static final Pattern NICKNAME = Pattern.compile("(?is)^\\s*CREATE\\s+NICKNAME\\s+(\\S+)\\s+FOR\\s+[^.\\s]+\\.(\\S+)\\s*$");
    private static final Pattern NO_DATA = Pattern.compile("(?is)^(\\s*CREATE\\s+TABLE\\s+\\S+\\s+AS\\s*)(\\(.*\\))\\s*WITH\\s+NO\\s+DATA\\s*$");
    private static final Pattern IMMEDIATE = Pattern.compile("(?is)^(\\s*TRUNCATE\\s+TABLE\\s+\\S+)\\s+IMMEDIATE\\s*$");

    @Override
    protected String h2Settings() {
        return "MODE=DB2";
    }

    @Override
    protected String productName() {
        return "DB2/LINUXX8664";
    }

    @Override
    protected String productVersion() {
        return "11.5.8.0";
    }

    /**
     * DB2's current schema starts as the user's name, and a schema comes into being with its first
     * object: unqualified names resolve there.
     */
    @Override
    protected void onConnect(Session session) throws SQLException {
        String user = session.getUser().toUpperCase();
        if (user.isEmpty()) {
            return;
        }
        try (Statement stmt = session.h2().createStatement()) {
            stmt.execute("CREATE SCHEMA IF NOT EXISTS \"" + user + "\"");
            stmt.execute("SET SCHEMA \"" + user + "\"");
        }
    }

    /**
     * ROWID is H2's _ROWID_; a nickname is a view; TRUNCATE ... IMMEDIATE is a plain TRUNCATE;
     * CREATE TABLE ... AS (query) WITH NO DATA, whose WITH H2's DB2 mode reads as an isolation
     * level, selects no rows instead.
     */
    @Override
    protected String rewrite(String sql) {
        sql = NICKNAME.matcher(sql).replaceFirst("CREATE VIEW $1 AS SELECT * FROM $2");
        sql = NO_DATA.matcher(sql).replaceFirst("$1SELECT * FROM $2 WHERE 1 = 0");
        sql = IMMEDIATE.matcher(sql).replaceFirst("$1");
        return ROWID.matcher(sql).replaceAll("_ROWID_");
    }
}
