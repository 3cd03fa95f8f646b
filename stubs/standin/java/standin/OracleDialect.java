/*
 * Part of the database stand-in (see StandinDriver): an Oracle server on Amazon RDS. H2 in Oracle
 * mode does the SQL work; this class rewrites the Oracle-only syntax and carries out the
 * administrative calls (RdsAdmin has the RDS ones). A user is a schema, made on first connect.
 * ROWID is H2's _ROWID_; ORA_ROWSCN is a hash of the row's values, so it changes when the row
 * does. Database links lead back to this database; their names take the domain DB_DOMAIN.
 * Tablespaces are records (DBA_DATA_FILES) of their datafiles and tables. Trigger and constraint
 * switches, container changes and row movement, which have no effect here, go to STANDIN_LOG.
 * Global temporary tables are H2's, whose rows all sessions see.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDialect extends Dialect {

    static final String DB_DOMAIN = "DBLINKS.EXAMPLE";

    private static final String NAME = "([\\w$#.\"]+)";
    private static final Pattern USER = p("SELECT\\s+USER\\s+FROM\\s+DUAL");
    private static final Pattern SET_MODULE = p("BEGIN\\s+DBMS_APPLICATION_INFO\\.SET_MODULE\\s*\\(\\s*\\?\\s*,\\s*\\?\\s*\\)\\s*;\\s*END;?");
    private static final Pattern CONTAINER = p("ALTER\\s+SESSION\\s+SET\\s+CONTAINER\\s*=\\s*" + NAME);
    private static final Pattern KILL = p("ALTER\\s+SYSTEM\\s+KILL\\s+SESSION\\s+'\\s*(\\d+)\\s*,\\s*(\\d+)\\s*'.*");
    private static final Pattern CREATE_TS = p("CREATE\\s+TABLESPACE\\s+" + NAME + "\\s+DATAFILE\\s+(.*)");
    private static final Pattern DATAFILE = Pattern.compile("(?i)'([^']+)'\\s+SIZE\\s+(\\d+)\\s*([KMGT]?)");
    private static final Pattern DROP_TS = p("DROP\\s+TABLESPACE\\s+" + NAME + "(\\s+INCLUDING\\s+CONTENTS.*)?");
    private static final Pattern TABLE_IN_TS = p("CREATE\\s+TABLE\\s+" + NAME + "[\\s(].*?\\bTABLESPACE\\s+" + NAME + "(?:\\s.*)?");
    private static final Pattern CREATE_LINK = p("CREATE\\s+(PUBLIC\\s+)?DATABASE\\s+LINK\\s+" + NAME + "\\s+CONNECT\\s+TO\\s+(\\S+)\\s+IDENTIFIED\\s+BY\\s+(?:\"[^\"]*\"|\\S+)\\s+USING\\s+'([^']*)'");
    private static final Pattern DROP_LINK = p("DROP\\s+(PUBLIC\\s+)?DATABASE\\s+LINK\\s+" + NAME);
    private static final Pattern LINK = Pattern.compile("(?<=[\\w\"])@([\\w$#]+(?:\\.[\\w$#]+)*)");
    private static final Pattern SWITCH = p("ALTER\\s+TABLE\\s+" + NAME + "\\s+((ENABLE|DISABLE)\\s+(?:ALL\\s+TRIGGERS|ROW\\s+MOVEMENT|CONSTRAINT\\s+"
            + NAME + "(?:\\s+KEEP\\s+INDEX)?)|SHRINK\\s+SPACE)");
    private static final Pattern ROWSCN = Pattern.compile("(?i)(?:\\b(\\w+)\\.)?\\bORA_ROWSCN\\b");
    private static final Pattern FROM = Pattern.compile("(?i)\\bFROM\\s+" + NAME);

    private boolean started = false;

    private static Pattern p(String regex) {
        return Pattern.compile("(?is)\\s*" + regex + "\\s*");
    }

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

    /**
     * The user's schema is made if missing and becomes the current one; the stand-in's own objects
     * (in PUBLIC) are found as Oracle's public synonyms are.
     */
    @Override
    protected void onConnect(Session session) throws SQLException {
        synchronized (this) {
            if (!started) {
                exec(session, "INSERT INTO V$INSTANCE VALUES (?, ?, ?, 'OPEN', 'ACTIVE', 'NORMAL')", name, productVersion(), productVersion());
                exec(session, "INSERT INTO V$DATABASE VALUES (?, ?, 'READ WRITE', 1)", name.hashCode() & Integer.MAX_VALUE, name.toUpperCase(Locale.ROOT));
                started = true;
            }
        }
        String user = user(session);
        if (!user.isEmpty()) {
            exec(session, "CREATE SCHEMA IF NOT EXISTS \"" + user + "\"");
            exec(session, "SET SCHEMA \"" + user + "\"");
            exec(session, "SET SCHEMA_SEARCH_PATH \"" + user + "\", PUBLIC");
        }
        exec(session, "INSERT INTO STANDIN_SESSION(SID, USERNAME) VALUES (SESSION_ID(), ?)", user);
    }

    private static String user(Session session) {
        return session.getUser().toUpperCase(Locale.ROOT);
    }

    /**
     * Applies fn to the parts of the statement outside string literals.
     */
    private static String outside(String sql, java.util.function.UnaryOperator<String> fn) {
        String[] parts = sql.split("'", -1);
        for (int i = 0; i < parts.length; i += 2) {
            parts[i] = fn.apply(parts[i]);
        }
        return String.join("'", parts);
    }

    @Override
    protected String rewrite(String sql) {
        // NOLOGGING and PARALLEL n are dropped and not recorded anywhere, whereas Oracle applies
        // them to the object being created.
        return outside(sql, s -> rowScn(s).replaceAll("(?i)\\bUROWID\\b", "BIGINT")
                .replaceAll("(?i)\\bROWID\\b", "_ROWID_")
                .replaceAll("(?i)\\s+NOLOGGING\\b", "")
                .replaceAll("(?i)\\s+PARALLEL\\s+\\d+", "")
                .replaceAll("(?i)\\s+TABLESPACE\\s+[\\w$#\"]+", "")
                .replaceAll("(?i)\\s+PURGE\\s*$", "")
                .replaceAll("(?i)\\s+ON\\s+COMMIT\\s+PRESERVE\\s+ROWS", "")
                .replaceAll(LINK.pattern(), ""));
    }

    /**
     * ORA_ROWSCN of the table that the alias (or, unqualified, the next FROM) names.
     */
    private static String rowScn(String s) {
        Matcher m = ROWSCN.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String alias = m.group(1);
            Matcher t = alias == null ? FROM.matcher(s) : Pattern.compile("(?i)\\b(?:FROM|DELETE|JOIN|UPDATE)\\s+" + NAME + "\\s+" + alias + "\\b").matcher(s);
            String table = (alias == null ? t.find(m.end()) : t.find()) ? t.group(1) : alias;
            m.appendReplacement(sb, Matcher.quoteReplacement("STANDIN_ROWSCN('" + table + "', " + (alias == null ? "" : alias + ".") + "_ROWID_)"));
        }
        return m.appendTail(sb).toString();
    }

    @Override
    protected Call intercept(Session session, String sql) throws SQLException {
        Call own = own(session, sql);
        if (own != null) {
            return (p, out) -> {
                try {
                    return own.run(p, out);
                } catch (SQLException e) {
                    throw translate(e);
                }
            };
        }
        return RdsAdmin.intercept(this, session, sql);
    }

    private Call own(Session session, String sql) throws SQLException {
        Matcher m;
        if (USER.matcher(sql).matches()) {
            return (p, out) -> rows(session, "SELECT CAST(? AS VARCHAR2(128)) \"USER\" FROM DUAL", user(session));
        }
        if (SET_MODULE.matcher(sql).matches()) {
            return (p, out) -> {
                exec(session, "UPDATE STANDIN_SESSION SET MODULE = ?, ACTION = ? WHERE SID = SESSION_ID()", p.get(0), p.get(1));
                return done();
            };
        }
        if (CONTAINER.matcher(sql).matches()) {
            // the JDBC driver answers a query for any statement
            return (p, out) -> {
                try (ResultSet rs = rows(session, "SELECT SESSION_ID() FROM DUAL")) {
                    rs.next();
                    session.log(sql.trim(), List.of(rs.getInt(1)));
                }
                return rows(session, "SELECT 1 FROM DUAL WHERE 1 = 0");
            };
        }
        if ((m = KILL.matcher(sql)).matches()) {
            int sid = Integer.parseInt(m.group(1));
            int serial = Integer.parseInt(m.group(2));
            return (p, out) -> {
                try (ResultSet rs = rows(session, "SELECT SESSION_ID() FROM V$SESSION WHERE SID = ? AND SERIAL# = ?", sid, serial)) {
                    if (!rs.next()) {
                        throw ora(30, "User session ID does not exist.");
                    } else if (rs.getInt(1) == sid) {
                        throw ora(27, "cannot kill current session");
                    }
                }
                exec(session, "CALL ABORT_SESSION(?)", sid);
                return done();
            };
        }
        if ((m = CREATE_TS.matcher(sql)).matches()) {
            String ts = name(m.group(1));
            Matcher f = DATAFILE.matcher(m.group(2));
            boolean auto = m.group(2).toUpperCase(Locale.ROOT).contains("AUTOEXTEND ON");
            return (p, out) -> {
                if (tablespaceExists(session, ts)) {
                    throw ora(1543, "tablespace '" + ts + "' already exists");
                }
                while (f.find()) {
                    // Only K, M, G and T are in DATAFILE's suffix class. Oracle's size clause also
                    // accepts P and E. With either of those, the optional group matches empty, so
                    // a datafile given as 10P is recorded as 10 bytes.
                    long bytes = Long.parseLong(f.group(2)) << (10 * " KMGT".indexOf(f.group(3).isEmpty() ? " " : f.group(3).toUpperCase(Locale.ROOT)));
                    exec(session, "INSERT INTO DBA_DATA_FILES VALUES (?, ?, ?, ?)", f.group(1), ts, bytes, auto ? "YES" : "NO");
                }
                return done();
            };
        }
        if ((m = DROP_TS.matcher(sql)).matches()) {
            String ts = name(m.group(1));
            boolean contents = m.group(2) != null;
            return (p, out) -> {
                if (!tablespaceExists(session, ts)) {
                    throw ora(959, "tablespace '" + ts + "' does not exist");
                }
                List<String> tables = new ArrayList<>();
                try (ResultSet rs = rows(session, "SELECT '\"' || S.OWNER || '\".\"' || S.TABLE_NAME || '\"' FROM STANDIN_TABLE_TABLESPACE S"
                        + " JOIN INFORMATION_SCHEMA.TABLES T ON T.TABLE_SCHEMA = S.OWNER AND T.TABLE_NAME = S.TABLE_NAME WHERE S.TABLESPACE_NAME = ?", ts)) {
                    while (rs.next()) {
                        tables.add(rs.getString(1));
                    }
                }
                if (!tables.isEmpty() && !contents) {
                    throw ora(1549, "tablespace not empty, use INCLUDING CONTENTS option");
                }
                for (String table : tables) {
                    exec(session, "DROP TABLE " + table + " CASCADE");
                }
                exec(session, "DELETE FROM STANDIN_TABLE_TABLESPACE WHERE TABLESPACE_NAME = ?", ts);
                exec(session, "DELETE FROM DBA_DATA_FILES WHERE TABLESPACE_NAME = ?", ts);
                return done();
            };
        }
        if ((m = TABLE_IN_TS.matcher(sql)).matches()) {
            String[] table = qualified(session, m.group(1));
            String ts = name(m.group(2));
            return (p, out) -> {
                if (!tablespaceExists(session, ts)) {
                    throw ora(959, "tablespace '" + ts + "' does not exist");
                }
                exec(session, rewrite(sql), p.toArray());
                exec(session, "MERGE INTO STANDIN_TABLE_TABLESPACE KEY(OWNER, TABLE_NAME) VALUES (?, ?, ?)", table[0], table[1], ts);
                return done();
            };
        }
        if ((m = CREATE_LINK.matcher(sql)).matches()) {
            String owner = m.group(1) == null ? user(session) : "PUBLIC";
            String link = link(m.group(2));
            String linkUser = name(m.group(3));
            String host = m.group(4);
            return (p, out) -> {
                try (ResultSet rs = rows(session, "SELECT 1 FROM ALL_DB_LINKS WHERE OWNER = ? AND DB_LINK = ?", owner, link)) {
                    if (rs.next()) {
                        throw ora(2011, "duplicate database link name");
                    }
                }
                exec(session, "INSERT INTO ALL_DB_LINKS VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP)", owner, link, linkUser, host);
                return done();
            };
        }
        if ((m = DROP_LINK.matcher(sql)).matches()) {
            String owner = m.group(1) == null ? user(session) : "PUBLIC";
            String link = link(m.group(2));
            return (p, out) -> {
                if (exec(session, "DELETE FROM ALL_DB_LINKS WHERE OWNER = ? AND DB_LINK = ?", owner, link) == 0) {
                    throw ora(2024, "database link not found");
                }
                return done();
            };
        }
        if ((m = SWITCH.matcher(sql)).matches()) {
            String[] table = qualified(session, m.group(1));
            String constraint = m.group(4) == null ? null : name(m.group(4));
            boolean enable = "ENABLE".equalsIgnoreCase(m.group(3));
            return (p, out) -> {
                rows(session, "SELECT 1 FROM \"" + table[0] + "\".\"" + table[1] + "\" WHERE 1 = 0").close();
                if (constraint != null) {
                    try (ResultSet rs = rows(session, "SELECT 1 FROM ALL_CONSTRAINTS WHERE OWNER = ? AND TABLE_NAME = ? AND CONSTRAINT_NAME = ?", table[0], table[1],
                            constraint)) {
                        if (!rs.next()) {
                            throw ora(enable ? 2430 : 2431, "cannot " + (enable ? "enable" : "disable") + " constraint (" + constraint + ") - no such constraint");
                        }
                    }
                }
                session.log(sql.trim(), null);
                return done();
            };
        }
        List<String> links = new ArrayList<>();
        outside(sql, s -> {
            Matcher l = LINK.matcher(s);
            while (l.find()) {
                links.add(l.group(1));
            }
            return s;
        });
        for (String link : links) {
            // This lookup accepts a link of any owner, so another user's private link is found as
            // well. Oracle resolves only the current user's private links and the public ones.
            if (!linkExists(session, link(link))) {
                throw ora(2019, "connection description for remote database not found");
            }
        }
        return null;
    }

    private static String name(String name) {
        return name.startsWith("\"") ? name.substring(1, name.length() - 1) : name.toUpperCase(Locale.ROOT);
    }

    /**
     * Owner and name of a table, the owner being the current schema when not given.
     */
    private static String[] qualified(Session session, String table) throws SQLException {
        int dot = table.lastIndexOf('.');
        return new String[] { dot < 0 ? session.h2().getSchema() : name(table.substring(0, dot)), name(table.substring(dot + 1)) };
    }

    private static String link(String name) {
        String link = name(name);
        return link.contains(".") ? link : link + "." + DB_DOMAIN;
    }

    private static boolean linkExists(Session session, String link) throws SQLException {
        try (ResultSet rs = rows(session, "SELECT 1 FROM ALL_DB_LINKS WHERE DB_LINK = ?", link)) {
            return rs.next();
        }
    }

    private static boolean tablespaceExists(Session session, String ts) throws SQLException {
        try (ResultSet rs = rows(session, "SELECT 1 FROM DBA_DATA_FILES WHERE TABLESPACE_NAME = ?", ts)) {
            return rs.next();
        }
    }

    private static int exec(Session session, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = session.h2().prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            return ps.executeUpdate();
        }
    }

    static SQLException ora(int code, String message) {
        String text = String.format("ORA-%05d: %s", code, message);
        if (code == 1 || code == 2291 || code == 2292) {
            return new SQLIntegrityConstraintViolationException(text, "23000", code);
        }
        boolean grammar = (code >= 900 && code < 1000) || code == 1418 || code == 1430 || code == 2289;
        return grammar ? new SQLSyntaxErrorException(text, "42000", code) : new SQLException(text, "72000", code);
    }

    @Override
    protected SQLException translate(SQLException e) {
        SQLException ora;
        switch (e.getErrorCode()) {
        case 42102: case 42103: case 42104: case 90037:
            ora = ora(942, "table or view does not exist");
            break;
        case 42101: case 42111: case 90035:
            ora = ora(955, "name is already used by an existing object");
            break;
        case 42121:
            ora = ora(1430, "column being added already exists in table");
            break;
        case 42122:
            ora = ora(904, "invalid identifier");
            break;
        case 42112:
            ora = ora(1418, "specified index does not exist");
            break;
        case 90036:
            ora = ora(2289, "sequence does not exist");
            break;
        case 23505:
            ora = ora(1, "unique constraint violated");
            break;
        case 23503:
            ora = ora(2292, "integrity constraint violated - child record found");
            break;
        case 23506:
            ora = ora(2291, "integrity constraint violated - parent key not found");
            break;
        case 90121:
            ora = ora(28, "your session has been killed");
            break;
        default:
            return e;
        }
        ora.initCause(e);
        return ora;
    }

    /**
     * Column types under Oracle's names.
     */
    @Override
    protected ResultSet metaData(Session session, String method, Object[] args) throws SQLException {
        if (!method.equals("getColumns")) {
            return null;
        }
        ResultSet rs = session.h2().getMetaData().getColumns((String) args[0], (String) args[1], (String) args[2], (String) args[3]);
        return (ResultSet) Proxy.newProxyInstance(OracleDialect.class.getClassLoader(), new Class<?>[] { ResultSet.class }, (x, m, a) -> {
            Object v;
            try {
                v = m.invoke(rs, a);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            boolean type = m.getName().equals("getString") && ("TYPE_NAME".equalsIgnoreCase(a[0].toString()) || a[0].equals(6));
            return type && v != null ? oracleType((String) v) : v;
        });
    }

    private static String oracleType(String h2) {
        switch (h2) {
        case "CHARACTER VARYING":
            return "VARCHAR2";
        case "CHARACTER LARGE OBJECT":
            return "CLOB";
        case "BINARY LARGE OBJECT":
            return "BLOB";
        case "NUMERIC": case "DECFLOAT": case "INTEGER": case "BIGINT": case "SMALLINT": case "TINYINT":
            return "NUMBER";
        default:
            return h2;
        }
    }

    // ---- functions of the dictionary views and packages (oracle.sql)

    /**
     * ALL_TABLES.AVG_ROW_LEN: the average of the rows' lengths in bytes, null for no rows.
     */
    public static Long avgRowLen(Connection c, String owner, String table) throws SQLException {
        // The average is computed from the table's current rows on every call. Oracle's
        // AVG_ROW_LEN is filled in only when statistics are gathered, and it keeps that value
        // until the next gathering.
        StringBuilder len = new StringBuilder();
        try (ResultSet rs = c.getMetaData().getColumns(null, owner, table, null)) {
            while (rs.next()) {
                int type = rs.getInt("DATA_TYPE");
                String col = "\"" + rs.getString("COLUMN_NAME") + "\"";
                len.append(len.length() > 0 ? " + " : "").append("COALESCE(OCTET_LENGTH(")
                        .append(type == java.sql.Types.BLOB || type == java.sql.Types.CLOB ? col : "CAST(" + col + " AS VARCHAR)").append("), 0)");
            }
        }
        try (PreparedStatement ps = c.prepareStatement("SELECT ROUND(AVG(" + len + ")) FROM \"" + owner + "\".\"" + table + "\"");
                ResultSet rs = ps.executeQuery()) {
            rs.next();
            long v = rs.getLong(1);
            return rs.wasNull() ? null : v;
        }
    }

    /**
     * ORA_ROWSCN: a hash of the row's values.
     */
    public static Long rowScn(Connection c, String table, Long rowid) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT * FROM " + table + " WHERE _ROWID_ = ?")) {
            ps.setObject(1, rowid);
            try (ResultSet rs = ps.executeQuery()) {
                long h = 17;
                if (!rs.next()) {
                    return null;
                }
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    h = 31 * h + Objects.hashCode(rs.getString(i));
                }
                return h & Long.MAX_VALUE;
            }
        }
    }

    /**
     * DBMS_METADATA.GET_DDL for an index, from H2's definition of it.
     */
    public static String getDdl(Connection c, String type, String name, String owner) throws SQLException {
        // Any object type other than INDEX gives ORA-31600 here. Oracle's GET_DDL also returns DDL
        // for tables, views, sequences and other types.
        if (!"INDEX".equalsIgnoreCase(type)) {
            throw ora(31600, "invalid input value " + type + " for parameter OBJECT_TYPE in function GET_DDL");
        }
        String table = null;
        boolean unique = false;
        StringBuilder cols = new StringBuilder();
        try (PreparedStatement ps = c.prepareStatement("SELECT I.TABLE_NAME, I.INDEX_TYPE_NAME, C.COLUMN_NAME FROM INFORMATION_SCHEMA.INDEXES I"
                + " JOIN INFORMATION_SCHEMA.INDEX_COLUMNS C ON C.INDEX_SCHEMA = I.INDEX_SCHEMA AND C.INDEX_NAME = I.INDEX_NAME"
                + " WHERE I.INDEX_SCHEMA = ? AND I.INDEX_NAME = ? ORDER BY C.ORDINAL_POSITION")) {
            ps.setString(1, owner);
            ps.setString(2, name);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    table = rs.getString(1);
                    unique = !rs.getString(2).equals("INDEX");
                    cols.append(cols.length() > 0 ? ", " : "").append('"').append(rs.getString(3)).append('"');
                }
            }
        }
        if (table == null) {
            throw ora(31603, "object \"" + name + "\" of type INDEX not found in schema \"" + owner + "\"");
        }
        // The statement carries only the column list. It has no storage, tablespace or other
        // physical attributes, which Oracle's GET_DDL includes by default.
        return "CREATE " + (unique ? "UNIQUE " : "") + "INDEX \"" + owner + "\".\"" + name + "\" ON \"" + owner + "\".\"" + table + "\" (" + cols + ")";
    }
}
