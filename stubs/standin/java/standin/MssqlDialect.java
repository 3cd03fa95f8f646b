/*
 * Part of the database stand-in (see StandinDriver): a Microsoft SQL Server. H2 in MSSQLServer mode
 * does the SQL work, comparing names without case; mssql.sql makes the catalog views. This class
 * rewrites the SQL Server-only syntax the project sends and carries out the linked server procedures
 * on the sys.servers and sys.linked_logins tables. Linked servers lead back to this database.
 * Bulk copy (SQLServerBulkCopy, bcp) has no stand-in.
 */
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MssqlDialect extends Dialect {

    /** One part of a name: [bracketed], "quoted" or plain. */
    private static final String PART = "(?:\\[(?:[^\\]]|\\]\\])*\\]|\"(?:[^\"]|\"\")*\"|[A-Za-z_#@][\\w#@$]*)";
    private static final String NAME = PART + "(?:\\s*\\.\\s*" + PART + ")*";
    private static final Pattern PARTS = Pattern.compile(PART);
    private static final Pattern MULTI = Pattern.compile(PART + "(?:\\s*\\.\\s*" + PART + ")+");
    private static final Pattern CALL = Pattern.compile("(?is)^\\s*\\{\\s*call\\s+(?:\\S+\\.)?(sp_\\w+)\\s*(?:\\((.*)\\))?\\s*\\}\\s*$");
    private static final Pattern TRIGGERS = Pattern.compile("(?is)^\\s*(?:ENABLE|DISABLE)\\s+TRIGGER\\s+ALL\\s+ON\\s+(" + NAME + ")\\s*$");
    private static final Pattern CHECKS = Pattern.compile("(?is)^\\s*ALTER\\s+TABLE\\s+(" + NAME + ")\\s+(?:WITH\\s+(?:NO)?CHECK\\s+)?(?:NO)?CHECK\\s+CONSTRAINT\\s+(" + PART + ")\\s*$");
    private static final Pattern DDL = Pattern.compile("(?is)^\\s*(?:CREATE|ALTER)\\s+(?:TABLE\\s+(" + NAME + ")|(?:UNIQUE\\s+)?((?:NON)?CLUSTERED\\s+)?INDEX\\s+(" + PART + ")\\s+ON\\s+(" + NAME + ")).*");
    private static final Pattern PRIMARY_KEY = Pattern.compile("(?i)\\bPRIMARY\\s+KEY\\s*((?:NON)?CLUSTERED)?");
    private static final Pattern CHAR_TYPE = Pattern.compile("(?i)\\b(n?(?:var)?char)\\s*\\(\\s*(\\d+|max)\\s*\\)");
    private static final Pattern OPENQUERY = Pattern.compile("(?i)\\bOPENQUERY\\s*\\(\\s*(" + PART + ")\\s*,\\s*'((?:[^']|'')*)'\\s*\\)");
    private static final Pattern SELECT_INTO = Pattern.compile("(?is)^\\s*SELECT\\s+(.*?)\\s+INTO\\s+(" + NAME + ")\\s+FROM\\b(.*)$");
    private static final Pattern DELETE_TOP = Pattern.compile("(?is)^\\s*DELETE\\s+TOP\\s*\\(\\s*(\\d+)\\s*\\)\\s*(\\w+)\\s+FROM\\s+(" + NAME + ")\\s+(\\w+)"
            + "(?:\\s+INNER\\s+JOIN\\s+(" + NAME + ")\\s+(\\w+)\\s+ON\\s+(.*?))?\\s+WHERE\\s+(.*)$");
    /** sp_serveroption's options and the sys.servers columns they set */
    private static final Map<String, String> OPTIONS = Map.ofEntries(Map.entry("rpc", "is_remote_login_enabled"),
            Map.entry("rpc out", "is_rpc_out_enabled"), Map.entry("data access", "is_data_access_enabled"),
            Map.entry("collation compatible", "is_collation_compatible"), Map.entry("use remote collation", "uses_remote_collation"),
            Map.entry("collation name", "collation_name"), Map.entry("lazy schema validation", "lazy_schema_validation"),
            Map.entry("pub", "is_publisher"), Map.entry("sub", "is_subscriber"), Map.entry("dist", "is_distributor"),
            Map.entry("remote proc transaction promotion", "is_remote_proc_transaction_promotion_enabled"),
            Map.entry("connect timeout", "connect_timeout"), Map.entry("query timeout", "query_timeout"));
    /** DatabaseMetaData calls answered from mssql.sql's views: view, columns matched to the arguments after the catalog, order */
    private static final String[][] META = {
        { "getTables", "meta_tables", "TABLE_SCHEM LIKE,TABLE_NAME LIKE", "TABLE_TYPE, TABLE_SCHEM, TABLE_NAME" },
        { "getColumns", "meta_columns", "TABLE_SCHEM LIKE,TABLE_NAME LIKE,COLUMN_NAME LIKE", "TABLE_SCHEM, TABLE_NAME, ORDINAL_POSITION" },
        { "getPrimaryKeys", "meta_primary_keys", "TABLE_SCHEM =,TABLE_NAME =", "COLUMN_NAME" },
        { "getImportedKeys", "meta_imported_keys", "FKTABLE_SCHEM =,FKTABLE_NAME =", "PKTABLE_SCHEM, PKTABLE_NAME, KEY_SEQ" } };

    @Override
    protected String h2Settings() {
        return "MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    }

    @Override
    protected String productName() {
        return "Microsoft SQL Server";
    }

    @Override
    protected String productVersion() {
        // A fixed version string; a real server reports the build it runs.
        return "15.00.2000";
    }

    /**
     * Unqualified names are in dbo (and the stand-in's STANDIN_LOG in PUBLIC).
     */
    @Override
    protected void onConnect(Session session) throws SQLException {
        try (Statement stmt = session.h2().createStatement()) {
            stmt.execute("SET SCHEMA dbo");
            stmt.execute("SET SCHEMA_SEARCH_PATH dbo, PUBLIC");
        }
    }

    /**
     * mssql-jdbc rolls back to a savepoint only inside an open transaction.
     */
    @Override
    protected boolean ignoresRollback(Session session) throws SQLException {
        try (ResultSet rs = rows(session, "SELECT CONTAINS_UNCOMMITTED FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID = SESSION_ID()")) {
            return rs.next() && !rs.getBoolean(1);
        }
    }

    @Override
    protected String catalog(Session session) {
        // The URL's database name is reported for every session, while on SQL Server the current
        // database changes with USE.
        return name;
    }

    @Override
    protected ResultSet metaData(Session session, String method, Object[] args) throws SQLException {
        for (String[] meta : META) {
            if (!meta[0].equals(method) || args == null) {
                continue;
            }
            StringBuilder sql = new StringBuilder("SELECT * FROM standin." + meta[1] + " WHERE 1 = 1");
            List<Object> binds = new ArrayList<>();
            // A catalog other than this database's name yields no rows, where SQL Server's driver
            // would answer for that database.
            if (args[0] != null && !name.equalsIgnoreCase(args[0].toString())) {
                sql.append(" AND 1 = 0");
            }
            String[] cols = meta[2].split(",");
            for (int i = 0; i < cols.length; i++) {
                if (args[i + 1] != null) {
                    sql.append(" AND ").append(cols[i]).append(" ?");
                    binds.add(args[i + 1]);
                }
            }
            if (method.equals("getTables") && args[3] != null) {
                sql.append(" AND TABLE_TYPE IN (NULL");
                for (String type : (String[]) args[3]) {
                    sql.append(", ?");
                    binds.add(type);
                }
                sql.append(")");
            }
            return rows(session, sql + " ORDER BY " + meta[3], binds.toArray());
        }
        return null;
    }

    @Override
    protected Call intercept(Session session, String sql) throws SQLException {
        Matcher m = CALL.matcher(sql);
        if (m.matches()) {
            String proc = m.group(1).toLowerCase();
            return (params, out) -> procedure(session.h2(), proc, params);
        }
        m = TRIGGERS.matcher(sql);
        if (m.matches()) {
            String table = m.group(1);
            return (params, out) -> {
                if (objectId(session.h2(), table) == null) {
                    throw error(1088, "Cannot find the object \"" + table + "\" because it does not exist or you do not have permissions.");
                }
                // Only the table's existence is checked and the statement logged; no trigger is
                // enabled or disabled, as SQL Server would do.
                session.log(sql, null);
                return done();
            };
        }
        m = CHECKS.matcher(sql);
        if (m.matches()) {
            String[] table = schemaAndName(m.group(1));
            String constraint = unquote(m.group(2));
            return (params, out) -> {
                try (ResultSet rs = rows(session, "SELECT 1 FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE UPPER(TABLE_SCHEMA) = UPPER(?)"
                        + " AND UPPER(TABLE_NAME) = UPPER(?) AND UPPER(CONSTRAINT_NAME) = UPPER(?)", table[0], table[1], constraint)) {
                    if (!rs.next()) {
                        throw error(4917, "Constraint '" + constraint + "' does not exist.");
                    }
                }
                // Only the constraint's existence is checked and the statement logged; constraint
                // checking is not switched on or off, and WITH CHECK does not validate existing
                // rows as on SQL Server.
                session.log(sql, null);
                return done();
            };
        }
        for (String server : linkedServers(sql)) {
            try (ResultSet rs = rows(session, "SELECT is_data_access_enabled FROM sys.servers WHERE name = ?", server)) {
                if (!rs.next()) {
                    throw error(7202, "Could not find server '" + server + "' in sys.servers. Verify that the correct server name was specified.");
                }
                if (!rs.getBoolean(1)) {
                    throw error(7411, "Server '" + server + "' is not configured for DATA ACCESS.");
                }
            }
        }
        m = DDL.matcher(sql);
        if (!m.matches()) {
            return null;
        }
        Matcher types = CHAR_TYPE.matcher(code(sql, s -> s));
        while (types.find()) {
            // The n-types map to the same H2 CHAR or VARCHAR as their plain forms, so unlike SQL
            // Server there is no split between Unicode and code-page storage; only the domain name
            // keeps the n.
            update(session.h2(), "CREATE DOMAIN IF NOT EXISTS " + domain(types) + (types.group(1).toLowerCase().contains("var") ? " AS VARCHAR" : " AS CHAR")
                    + (types.group(2).equalsIgnoreCase("max") ? "" : "(" + types.group(2) + ")"));
        }
        Matcher pk = PRIMARY_KEY.matcher(code(sql, s -> s));
        boolean hasPk = pk.find();
        if (!hasPk && m.group(3) == null) {
            return null;
        }
        String[] table = schemaAndName(m.group(1) != null ? m.group(1) : m.group(4));
        String index = m.group(3) == null ? " " : unquote(m.group(3));
        String kind = m.group(3) != null ? (m.group(2) == null ? "NONCLUSTERED" : m.group(2).trim()) : pk.group(1);
        return (params, out) -> {
            update(session.h2(), rewrite(sql));
            String type = kind;
            if (type == null) {
                // a primary key is clustered unless the table has a clustered index already
                try (ResultSet rs = rows(session, "SELECT COUNT(*) FROM sys.indexes i JOIN standin.objects o ON o.object_id = i.object_id"
                        + " WHERE o.schema_name = ? AND o.name = ? AND i.type_desc = 'CLUSTERED' AND i.is_primary_key = 0", table[0], table[1])) {
                    rs.next();
                    type = rs.getInt(1) > 0 ? "NONCLUSTERED" : "CLUSTERED";
                }
            }
            // CLUSTERED and NONCLUSTERED are stripped before H2 runs the DDL, so the kind is only
            // recorded in standin.index_kinds and has no effect on storage, as it would on SQL
            // Server.
            update(session.h2(), "MERGE INTO standin.index_kinds KEY(schema_name, table_name, index_name) VALUES (?, ?, ?, ?)",
                    table[0], table[1], index, type.toUpperCase());
            return done();
        };
    }

    /**
     * SQL Server syntax as H2 takes it; linked servers lead back to this database.
     */
    @Override
    protected String rewrite(String sql) {
        boolean ddl = DDL.matcher(sql).matches();
        Matcher m;
        while ((m = OPENQUERY.matcher(sql)).find()) {
            sql = sql.substring(0, m.start()) + "(" + m.group(2).replace("''", "'") + ")" + sql.substring(m.end());
        }
        m = SELECT_INTO.matcher(sql);
        if (m.matches()) {
            sql = "CREATE TABLE " + m.group(2) + " AS SELECT " + m.group(1) + " FROM" + m.group(3);
        }
        m = DELETE_TOP.matcher(sql);
        if (m.matches() && m.group(2).equalsIgnoreCase(m.group(4))) {
            sql = "DELETE TOP " + m.group(1) + " FROM " + m.group(3) + " " + m.group(4) + " WHERE "
                    + (m.group(5) == null ? m.group(8) : "EXISTS (SELECT 1 FROM " + m.group(5) + " " + m.group(6) + " WHERE (" + m.group(7) + ") AND (" + m.group(8) + "))");
        }
        return code(sql, s -> {
            // COLLATE clauses are dropped, so the named collation has no effect on comparing or
            // sorting.
            s = s.replaceAll("(?i)\\s+COLLATE\\s+(?!AS\\b)[A-Za-z_]\\w*", "");
            // NOLOCK hints are dropped, so reads keep the session's isolation level instead of
            // reading uncommitted rows as NOLOCK allows.
            s = s.replaceAll("(?i)\\s*WITH\\s*\\(\\s*NOLOCK\\s*\\)", "");
            s = s.replaceAll("(?i)\\b(?:NON)?CLUSTERED\\b\\s*", "");
            s = s.replaceAll("(?i)\\bWITH\\s+CHECK\\s+ADD\\b", "ADD");
            s = s.replaceAll("(?i)\\bINFORMATION_SCHEMA\\s*\\.\\s*COLUMNS\\b", "standin.columns");
            if (ddl) {
                Matcher t = CHAR_TYPE.matcher(s);
                StringBuilder sb = new StringBuilder();
                while (t.find()) {
                    t.appendReplacement(sb, Matcher.quoteReplacement(domain(t)));
                }
                s = t.appendTail(sb).toString();
            }
            Matcher n = MULTI.matcher(s);
            StringBuilder sb = new StringBuilder();
            while (n.find()) {
                List<String> parts = parts(n.group());
                boolean local = parts.size() == 3 && (parts.get(0).equalsIgnoreCase(name) || parts.get(0).equalsIgnoreCase("master"));
                String replacement = n.group();
                if (parts.size() == 4 || local) {
                    Matcher p = PARTS.matcher(n.group());
                    for (int i = parts.size(); i > 2; i--) {
                        p.find();
                    }
                    replacement = n.group().substring(p.end()).replaceFirst("^\\s*\\.\\s*", "");
                }
                n.appendReplacement(sb, Matcher.quoteReplacement(replacement));
            }
            return n.appendTail(sb).toString();
        });
    }

    /**
     * The linked servers that a statement reaches, through OPENQUERY or four-part names.
     */
    private static List<String> linkedServers(String sql) {
        List<String> servers = new ArrayList<>();
        Matcher m = OPENQUERY.matcher(sql);
        while (m.find()) {
            servers.add(unquote(m.group(1)));
        }
        code(sql, s -> {
            Matcher n = MULTI.matcher(s);
            while (n.find()) {
                List<String> parts = parts(n.group());
                if (parts.size() == 4) {
                    servers.add(parts.get(0));
                }
            }
            return s;
        });
        return servers;
    }

    /**
     * Applies f to the parts of the statement outside string literals.
     */
    private static String code(String sql, UnaryOperator<String> f) {
        StringBuilder sb = new StringBuilder();
        int start = 0;
        while (start < sql.length()) {
            int quote = sql.indexOf('\'', start);
            if (quote < 0) {
                quote = sql.length();
            }
            sb.append(f.apply(sql.substring(start, quote)));
            int end = quote + 1;
            while (end < sql.length() && (sql.charAt(end) != '\'' || (end + 1 < sql.length() && sql.charAt(end + 1) == '\''))) {
                end += sql.charAt(end) == '\'' ? 2 : 1;
            }
            sb.append(sql, quote, Math.min(end + 1, sql.length()));
            start = end + 1;
        }
        return sb.toString();
    }

    private static String domain(Matcher charType) {
        return "standin.\"" + charType.group(1).toLowerCase() + "(" + charType.group(2).toLowerCase() + ")\"";
    }

    private static String unquote(String part) {
        if (part.startsWith("[")) {
            return part.substring(1, part.length() - 1).replace("]]", "]");
        }
        return part.startsWith("\"") ? part.substring(1, part.length() - 1).replace("\"\"", "\"") : part;
    }

    private static List<String> parts(String name) {
        List<String> parts = new ArrayList<>();
        Matcher m = PARTS.matcher(name);
        while (m.find()) {
            parts.add(unquote(m.group()));
        }
        return parts;
    }

    /**
     * Schema (dbo when not given) and name of an object name of one to three parts.
     */
    private static String[] schemaAndName(String name) {
        List<String> parts = parts(name);
        int n = parts.size();
        return new String[] { n > 1 ? parts.get(n - 2) : "dbo", parts.get(n - 1) };
    }

    /**
     * OBJECT_ID(name) of a table or view, or null.
     */
    public static Integer objectId(Connection conn, String name) throws SQLException {
        String[] names = schemaAndName(name);
        try (PreparedStatement ps = conn.prepareStatement("SELECT object_id FROM standin.objects WHERE schema_name = ? AND name = ?")) {
            ps.setString(1, names[0]);
            ps.setString(2, names[1]);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : null;
            }
        }
    }

    private static int update(Connection h2, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = h2.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            return ps.executeUpdate();
        }
    }

    private static int count(Connection h2, String from, Object arg) throws SQLException {
        try (PreparedStatement ps = h2.prepareStatement("SELECT COUNT(*) FROM " + from)) {
            ps.setObject(1, arg);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    private static SQLException error(int code, String message) {
        return new SQLException(message, "S0001", code);
    }

    private static String arg(List<Object> params, int i) {
        return i < params.size() && params.get(i) != null ? params.get(i).toString() : null;
    }

    private static int serverId(Connection h2, String server) throws SQLException {
        try (PreparedStatement ps = h2.prepareStatement("SELECT server_id FROM sys.servers WHERE name = ? AND server_id <> 0")) {
            ps.setString(1, server);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw error(15015, "The server '" + server + "' does not exist. Use sp_helpserver to show available servers.");
                }
                return rs.getInt(1);
            }
        }
    }

    /**
     * The system procedures for linked servers, and sp_rename of a table.
     */
    private Object procedure(Connection h2, String proc, List<Object> params) throws SQLException {
        String server = arg(params, 0);
        switch (proc) {
        case "sp_addlinkedserver":
            if (count(h2, "sys.servers WHERE name = ?", server) > 0) {
                throw error(15028, "The server '" + server + "' already exists.");
            }
            update(h2, "INSERT INTO sys.servers(server_id, name, product, provider, data_source) SELECT MAX(server_id) + 1, ?, ?, ?, ? FROM sys.servers",
                    server, arg(params, 1), arg(params, 2), arg(params, 3));
            break;
        case "sp_addlinkedsrvlogin": {
            boolean self = !"false".equalsIgnoreCase(arg(params, 1));
            String local = arg(params, 2);
            // The local_principal_id is a hash of the upper-cased login name, not a real principal
            // id; a null login gives 0, which on SQL Server marks a mapping for all logins. The
            // remote password argument is not read.
            update(h2, "MERGE INTO sys.linked_logins KEY(server_id, local_principal_id) VALUES (?, ?, ?, ?)", serverId(h2, server),
                    local == null ? 0 : local.toUpperCase().hashCode() & 0x7fffffff, self, self ? null : arg(params, 3));
            break;
        }
        case "sp_serveroption": {
            int id = serverId(h2, server);
            String option = arg(params, 1) == null ? "" : arg(params, 1).toLowerCase();
            String column = OPTIONS.get(option);
            String value = arg(params, 2);
            if (column == null) {
                throw error(15600, "An invalid parameter or option was specified for procedure 'sys.sp_serveroption'.");
            }
            Object v = value;
            if (option.endsWith("timeout")) {
                v = Integer.parseInt(value);
            } else if (!column.equals("collation_name")) {
                v = value != null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on"));
                if (value == null || !(value.matches("(?i)true|on|false|off"))) {
                    throw error(15600, "An invalid parameter or option was specified for procedure 'sys.sp_serveroption'.");
                }
            }
            update(h2, "UPDATE sys.servers SET " + column + " = ? WHERE server_id = ?", v, id);
            break;
        }
        case "sp_dropserver": {
            int id = serverId(h2, server);
            if (!"droplogins".equalsIgnoreCase(arg(params, 1)) && count(h2, "sys.linked_logins WHERE server_id = ?", id) > 0) {
                throw error(15190, "There are still remote logins or linked logins for the server '" + server + "'.");
            }
            update(h2, "DELETE FROM sys.linked_logins WHERE server_id = ?", id);
            update(h2, "DELETE FROM sys.servers WHERE server_id = ?", id);
            break;
        }
        case "sp_rename": {
            String[] names = schemaAndName(server);
            if (objectId(h2, server) == null) {
                throw error(15248, "Either the parameter @objname is ambiguous or the claimed @objtype (null) is wrong.");
            }
            // Only tables and views found by objectId are renamed, with ALTER TABLE. The @objtype
            // argument is ignored, so renaming a column or index, which SQL Server allows, is not
            // done, and the object keeps its schema.
            update(h2, "ALTER TABLE " + quote(names[0]) + "." + quote(names[1]) + " RENAME TO " + quote(arg(params, 1)));
            break;
        }
        // Any other procedure name fails with error 2812, even one that SQL Server has.
        default:
            throw error(2812, "Could not find stored procedure '" + proc + "'.");
        }
        return done();
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
