/*
 * Part of the database stand-in (see StandinDriver): what Amazon RDS for Oracle answers to the RDS
 * tools. An rdsadmin directory is a folder under <standin.rds>/<database> (system property, by
 * default java.io.tmpdir/standin-rds; emptied when this JVM first uses it), BDUMP among them. An S3
 * bucket is the folder <standin.s3>/<bucket> (default java.io.tmpdir/standin-s3). S3 tasks and RMAN
 * backups run at once and write their logs into BDUMP. DBMS_OUTPUT keeps a buffer a session. The
 * Data Pump scripts (blocks calling dbms_datapump, dbms_file_transfer or dbms_assert), whose engine
 * cannot run here, are recorded in STANDIN_LOG with their values.
 */
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class RdsAdmin {

    /** The DBMS_OUTPUT lines of each session whose buffer is enabled. */
    private static final Map<Session, Deque<String>> OUTPUT = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Set<Path> ROOTS = new HashSet<>();
    private static final AtomicLong SEQ = new AtomicLong();
    private static final String LITERAL = "'(?:[^']|'')*'";
    private static final Pattern ARG = Pattern.compile("(\\w+)\\s*=>\\s*(" + LITERAL + "|[^,)\\s]+)");
    private static final Pattern PUT_LINE = Pattern.compile("(?is)\\s*begin\\s+dbms_output\\.put_line\\s*\\(\\s*(\\?|" + LITERAL + ")\\s*\\)\\s*;\\s*end;?\\s*");
    private static final Pattern FILE_UTIL = Pattern.compile("(?is)table\\s*\\(\\s*rdsadmin\\.rds_file_util\\.(listdir|read_text_file)\\s*\\((.*?)\\)\\s*\\)");
    private static final Pattern ADMIN = Pattern.compile("(?is).*?\\brdsadmin\\.(rdsadmin_\\w+\\.\\w+)\\s*\\((.*)");
    private static final Pattern SHOW = Pattern.compile("(?is).*\\bl_line\\s+varchar2\\s*\\(\\s*(\\d+)\\s*\\).*\\bl_buffer\\s+(long|clob|varchar2\\s*\\(\\s*(\\d+)\\s*\\))\\s*;"
            + ".*length\\s*\\(\\s*l_buffer\\s*\\)\\s*\\+\\s*(\\d+)\\s*>.*");
    // Oracle's date - date is a number of days, H2's an interval
    private static final Pattern EPOCH = Pattern.compile("(?i)\\(\\s*(\\w+)\\s*-\\s*(to_date\\s*\\([^()]*\\))\\s*\\)\\s*\\*\\s*86400");

    static Dialect.Call intercept(OracleDialect dialect, Session session, String sql) throws SQLException {
        String lower = sql.toLowerCase(Locale.ROOT);
        if (lower.matches("(?s)\\s*declare\\b.*\\b(dbms_datapump|dbms_file_transfer|dbms_assert)\\..*")) {
            return (p, out) -> {
                session.log(sql, p);
                return Dialect.done();
            };
        }
        if (lower.contains("dbms_output.get_line")) {
            return (p, out) -> show(session, sql, ((Number) p.get(0)).intValue(), out);
        }
        if (lower.matches("(?s)\\s*begin\\s+dbms_output\\.(enable|disable)\\b.*")) {
            return (p, out) -> {
                if (lower.contains("enable")) {
                    // This buffer has no size limit, and any buffer_size argument is never read.
                    // Oracle's DBMS_OUTPUT.ENABLE caps the buffer, at 20000 bytes by default, and
                    // raises an error when it overflows.
                    OUTPUT.putIfAbsent(session, new ArrayDeque<>());
                } else {
                    OUTPUT.remove(session);
                }
                return Dialect.done();
            };
        }
        Matcher m = PUT_LINE.matcher(sql);
        if (m.matches()) {
            String arg = m.group(1);
            return (p, out) -> {
                Deque<String> lines = OUTPUT.get(session);
                if (lines != null) {
                    lines.add(String.valueOf(arg.equals("?") ? p.get(0) : unquote(arg)));
                }
                return Dialect.done();
            };
        }
        if (lower.contains("utl_file.fopen")) {
            // createTestFile: directory, file name, putf text
            return (p, out) -> {
                // Each %s is deleted rather than filled in, whereas Oracle's UTL_FILE.PUTF puts
                // its extra arguments in those places. The two characters \n become a line break,
                // as in PUTF.
                write(dir(dialect, p.get(0)).resolve(p.get(1).toString()), p.get(2).toString().replace("\\n", "\n").replace("%s", ""));
                return Dialect.done();
            };
        }
        if (lower.contains("utl_file.fremove")) {
            return (p, out) -> {
                Path file = dir(dialect, p.get(0)).resolve(p.get(1).toString());
                try {
                    if (!Files.deleteIfExists(file)) {
                        throw OracleDialect.ora(29283, "invalid file operation: unable to find file " + p.get(1));
                    }
                } catch (IOException e) {
                    throw new SQLException(e);
                }
                return Dialect.done();
            };
        }
        m = FILE_UTIL.matcher(sql);
        if (m.find()) {
            boolean list = m.group(1).equalsIgnoreCase("listdir");
            String args = m.group(2);
            String query = sql.substring(0, m.start()) + (list ? "TABLE(FILENAME VARCHAR = ?, TYPE VARCHAR = ?, FILESIZE BIGINT = ?, MTIME TIMESTAMP = ?)"
                    : "TABLE(TEXT VARCHAR = ?)") + sql.substring(m.end());
            return (p, out) -> {
                Path dir = dir(dialect, list ? args(args, p).get("p_directory") : p.get(0));
                return list ? listdir(session, query, dir) : readText(session, query, dir.resolve(p.get(1).toString()));
            };
        }
        m = ADMIN.matcher(sql);
        if (m.matches()) {
            String proc = m.group(1).toLowerCase(Locale.ROOT);
            String args = m.group(2);
            return (p, out) -> {
                try {
                    return admin(dialect, session, proc, args(args, p));
                } catch (IOException e) {
                    throw new SQLException(e);
                }
            };
        }
        if (lower.contains("gv$backup_redolog") || lower.contains("'tzr'") || lower.contains("v$parameter")) {
            // as H2 takes them: SYSTIMESTAMP's TZR is an offset (H2 gives a region name); USERENV('instance')
            // is the one instance; VALUE is a keyword in H2
            String query = EPOCH.matcher(sql).replaceAll("DATEDIFF(SECOND, $2, $1)").replaceAll("(?i)USERENV\\s*\\(\\s*'instance'\\s*\\)", "1")
                    .replaceAll("(?i)TO_CHAR\\s*\\(\\s*SYSTIMESTAMP\\s*,\\s*'TZR'\\s*\\)", "FORMATDATETIME(SYSTIMESTAMP, 'xxx')")
                    .replaceAll("(?i)^\\s*select\\s+value\\b", "SELECT \"VALUE\"");
            return (p, out) -> Dialect.rows(session, dialect.rewrite(query), p.toArray());
        }
        return null;
    }

    /**
     * OracleScriptOutput's block: get_line until done or the buffer is full, as PL/SQL runs it, into
     * the variables it declares: ORA-06502 when a line or the buffer outgrows its variable (a PL/SQL
     * LONG holds 32760 bytes).
     */
    private static Object show(Session session, String block, int maxbytes, Map<Integer, Object> out) throws SQLException {
        Matcher m = SHOW.matcher(block);
        if (!m.matches()) {
            throw new SQLException("The stand-in carries out only OracleScriptOutput's get_line block");
        }
        long lineSize = Long.parseLong(m.group(1));
        long bufferSize = m.group(3) != null ? Long.parseLong(m.group(3)) : m.group(2).equalsIgnoreCase("long") ? 32760 : Long.MAX_VALUE;
        int room = Integer.parseInt(m.group(4));
        Deque<String> lines = OUTPUT.get(session);
        String buffer = null;
        Integer done = null;
        while (!(buffer != null && buffer.length() + room > maxbytes) && !Integer.valueOf(1).equals(done)) {
            String line = lines == null ? null : lines.poll();
            done = line == null ? 1 : 0;
            buffer = (buffer == null ? "" : buffer) + (line == null ? "" : line) + "\n";
            if ((line != null && line.length() > lineSize) || buffer.length() > bufferSize) {
                throw OracleDialect.ora(6502, "PL/SQL: numeric or value error: character string buffer too small");
            }
        }
        out.put(2, done);
        out.put(3, buffer);
        return Dialect.done();
    }

    private static Object admin(OracleDialect dialect, Session session, String proc, Map<String, String> a) throws SQLException, IOException {
        switch (proc) {
        case "rdsadmin_util.create_directory": {
            Path dir = root(dialect).resolve(name(a.get("p_directory_name")));
            if (Files.exists(dir)) {
                throw OracleDialect.ora(955, "name is already used by an existing object");
            }
            Files.createDirectories(dir);
            return Dialect.done();
        }
        case "rdsadmin_util.drop_directory":
            delete(dir(dialect, a.get("p_directory_name")));
            return Dialect.done();
        case "rdsadmin_util.set_configuration":
            execute(session, "MERGE INTO RDSADMIN.RDS_CONFIGURATION KEY(NAME) VALUES (?, ?)", a.get("name"), a.get("value"));
            return Dialect.done();
        case "rdsadmin_s3_tasks.upload_to_s3":
        case "rdsadmin_s3_tasks.download_from_s3":
            return s3(dialect, session, proc.endsWith("upload_to_s3"), a);
        case "rdsadmin_rman_util.crosscheck_archivelog":
        case "rdsadmin_rman_util.backup_database_incremental":
        case "rdsadmin_rman_util.backup_archivelog_all":
            return rman(dialect, session, proc.substring(proc.indexOf('.') + 1), a);
        default:
            throw OracleDialect.ora(6550, "PLS-00302: component " + proc + " must be declared");
        }
    }

    /**
     * Runs an S3 task at once; its log, BDUMP/dbtask-<id>.log, ends with its outcome.
     */
    private static Object s3(Dialect dialect, Session session, boolean upload, Map<String, String> a) throws SQLException, IOException {
        String id = System.currentTimeMillis() + "-" + SEQ.incrementAndGet();
        Path dir = dir(dialect, a.get("p_directory_name"));
        String bucketName = a.get("p_bucket_name");
        Path bucket = Paths.get(System.getProperty("standin.s3", System.getProperty("java.io.tmpdir") + "/standin-s3"), bucketName);
        String key = a.getOrDefault("p_s3_prefix", "");
        List<String> log = new ArrayList<>();
        log.add(logLine("INFO", "The task " + id + " " + (upload ? "uploads to" : "downloads from") + " Amazon S3 bucket " + bucketName + " with prefix " + key + "."));
        if (!Files.isDirectory(bucket)) {
            log.add(logLine("ERROR", "The bucket " + bucketName + " does not exist or you do not have permission to access it."));
            log.add(logLine("INFO", "The task failed."));
        } else {
            for (Path from : files(upload ? dir : bucket, !upload)) {
                String name = (upload ? dir : bucket).relativize(from).toString().replace('\\', '/');
                if (upload ? name.startsWith(a.getOrDefault("p_prefix", "")) : name.startsWith(key)) {
                    Path to = upload ? bucket.resolve(key + name) : dir.resolve(from.getFileName());
                    Files.createDirectories(to.getParent());
                    Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
                    log.add(logLine("INFO", "The file " + from + " was " + (upload ? "uploaded to" : "downloaded from") + " Amazon S3 with bucket name "
                            + bucketName + " and key " + (upload ? key + name : name) + "."));
                }
            }
            log.add(logLine("INFO", "The task finished successfully."));
        }
        write(root(dialect).resolve("BDUMP").resolve("dbtask-" + id + ".log"), String.join("\n", log) + "\n");
        return Dialect.rows(session, "SELECT CAST(? AS VARCHAR2(64)) TASK_ID FROM DUAL", id);
    }

    /**
     * RMAN: a backup writes its pieces into the directory (the database as an H2 script; the
     * archived redo logs as CSV, after a log switch recorded in GV$BACKUP_REDOLOG), and its output
     * into BDUMP/rds-rman-<command>-<time>.txt, and to DBMS_OUTPUT with p_rman_to_dbms_output.
     */
    private static Object rman(OracleDialect dialect, Session session, String command, Map<String, String> a) throws SQLException, IOException {
        String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()) + "-" + SEQ.incrementAndGet();
        boolean logs = command.equals("backup_archivelog_all") || "TRUE".equalsIgnoreCase(a.get("p_include_archive_logs"));
        List<String> out = new ArrayList<>();
        out.add("Recovery Manager: Release " + dialect.productVersion() + " - Production");
        if (command.equals("crosscheck_archivelog")) {
            try (ResultSet rs = Dialect.rows(session, "SELECT COUNT(*) FROM GV$BACKUP_REDOLOG")) {
                rs.next();
                out.add("Crosschecked " + rs.getLong(1) + " objects");
            }
        } else {
            if (logs) {
                try (ResultSet rs = Dialect.rows(session, "SELECT \"VALUE\" FROM RDSADMIN.RDS_CONFIGURATION WHERE NAME = 'archivelog retention hours'")) {
                    if (!rs.next() || Integer.parseInt(rs.getString(1).trim()) < 1) {
                        throw OracleDialect.ora(20001, "archivelog retention hours must be at least 1");
                    }
                }
            }
            Path dir = dir(dialect, a.get("p_directory_name"));
            out.add("Starting backup at " + new Date());
            if (!command.equals("backup_archivelog_all")) {
                Path piece = dir.resolve("BACKUP-" + time + "-LEVEL" + a.get("p_level"));
                execute(session, "SCRIPT TO '" + piece.toString().replace("'", "''") + "'");
                out.add("piece handle=" + piece);
            }
            if (logs) {
                execute(session, "INSERT INTO GV$BACKUP_REDOLOG(INST_ID, THREAD#, SEQUENCE#, RESETLOGS_CHANGE#, NEXT_CHANGE#, NEXT_TIME)"
                        + " SELECT T.INST_ID, T.THREAD#, COALESCE(MAX(R.SEQUENCE#), 0) + 1, D.RESETLOGS_CHANGE#,"
                        + " COALESCE(MAX(R.NEXT_CHANGE#), D.RESETLOGS_CHANGE#) + 1, SYSDATE FROM GV$THREAD T CROSS JOIN V$DATABASE D"
                        + " LEFT JOIN GV$BACKUP_REDOLOG R ON R.THREAD# = T.THREAD# AND R.RESETLOGS_CHANGE# = D.RESETLOGS_CHANGE#"
                        + " WHERE T.STATUS = 'OPEN' GROUP BY T.INST_ID, T.THREAD#, D.RESETLOGS_CHANGE#");
                Path piece = dir.resolve("BACKUP-" + time + "-ARCHIVELOG");
                execute(session, "CALL CSVWRITE(?, 'SELECT * FROM GV$BACKUP_REDOLOG')", piece.toString());
                out.add("piece handle=" + piece);
            }
            out.add("Finished backup at " + new Date());
        }
        out.add("Recovery Manager complete.");
        write(root(dialect).resolve("BDUMP").resolve("rds-rman-" + command.replace('_', '-') + "-" + time + ".txt"), String.join("\n", out) + "\n");
        Deque<String> lines = OUTPUT.get(session);
        if (lines != null && "TRUE".equalsIgnoreCase(a.get("p_rman_to_dbms_output"))) {
            lines.addAll(out);
        }
        return Dialect.done();
    }

    private static Object listdir(Session session, String query, Path dir) throws SQLException {
        List<Path> entries = files(dir, false);
        Object[][] cols = new Object[4][entries.size()];
        try {
            for (int i = 0; i < entries.size(); i++) {
                Path f = entries.get(i);
                boolean isDir = Files.isDirectory(f);
                cols[0][i] = f.getFileName() + (isDir ? "/" : "");
                cols[1][i] = isDir ? "directory" : "file";
                cols[2][i] = Files.size(f);
                cols[3][i] = new java.sql.Timestamp(Files.getLastModifiedTime(f).toMillis());
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }
        return Dialect.rows(session, query, (Object[]) cols);
    }

    private static Object readText(Session session, String query, Path file) throws SQLException {
        try {
            return Dialect.rows(session, query, (Object) Files.readAllLines(file).toArray(new String[0]));
        } catch (IOException e) {
            throw OracleDialect.ora(29283, "invalid file operation: unable to open file " + file.getFileName());
        }
    }

    /**
     * The folder of the database's directories; the first use in this JVM empties it and makes
     * BDUMP.
     */
    private static synchronized Path root(Dialect dialect) throws SQLException {
        Path root = Paths.get(System.getProperty("standin.rds", System.getProperty("java.io.tmpdir") + "/standin-rds"), dialect.getName())
                .toAbsolutePath();
        if (ROOTS.add(root)) {
            try {
                delete(root);
                Files.createDirectories(root.resolve("BDUMP"));
            } catch (IOException e) {
                throw new SQLException(e);
            }
        }
        return root;
    }

    private static Path dir(Dialect dialect, Object name) throws SQLException {
        Path dir = root(dialect).resolve(name(name));
        if (!Files.isDirectory(dir)) {
            throw OracleDialect.ora(29280, "invalid directory object " + name);
        }
        return dir;
    }

    private static String name(Object name) {
        return String.valueOf(name).toUpperCase(Locale.ROOT);
    }

    private static List<Path> files(Path dir, boolean recursive) throws SQLException {
        try (Stream<Path> s = recursive ? Files.walk(dir).filter(Files::isRegularFile) : Files.list(dir)) {
            return s.sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    private static void delete(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> s = Files.walk(path)) {
                for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    Files.delete(p);
                }
            }
        }
    }

    private static void write(Path file, String text) throws SQLException {
        try {
            Files.writeString(file, text);
        } catch (IOException e) {
            throw OracleDialect.ora(29283, "invalid file operation: " + file.getFileName());
        }
    }

    private static String logLine(String level, String text) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " UTC [" + String.format("%-5s", level) + "] " + text;
    }

    /**
     * Named arguments, name => 'literal' | word | ? (the next bound value).
     */
    private static Map<String, String> args(String text, List<Object> params) {
        Map<String, String> a = new HashMap<>();
        Matcher m = ARG.matcher(text);
        int next = 0;
        while (m.find()) {
            String v = m.group(2);
            a.put(m.group(1).toLowerCase(Locale.ROOT), v.equals("?") ? String.valueOf(params.get(next++)) : unquote(v));
        }
        return a;
    }

    private static String unquote(String v) {
        return v.startsWith("'") ? v.substring(1, v.length() - 1).replace("''", "'") : v;
    }

    private static void execute(Session session, String sql, Object... args) throws SQLException {
        try (java.sql.PreparedStatement ps = session.h2().prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ps.execute();
        }
    }
}
