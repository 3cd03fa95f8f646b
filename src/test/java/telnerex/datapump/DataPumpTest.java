package telnerex.datapump;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;
import static support.Job.log;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.AdditionalAnswers;

import support.Job;

class DataPumpTest {

    @TempDir
    static Path tmp;
    Job job;
    DataPump dp;
    Connection c;

    @BeforeAll
    static void root() {
        System.setProperty("standin.rds", tmp.resolve("rds").toString());
    }

    @BeforeEach
    void setUp() throws Exception {
        job = new Job("agentType", "ORACLE", "sourceUrl", "jdbc:standin:oracle:DataPumpTest", "userName", "SCOTT", "password", "tiger",
                "schema", "SCOTT", "drivingTable", "SCOTT.T");
        dp = new DataPump(job.controller());
        c = job.controller().getSrcDB().getConnection();
    }

    List<String> rows(String sql, Object... args) throws SQLException {
        List<String> ret = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            if (ps.execute()) {
                ResultSet rs = ps.getResultSet();
                while (rs.next()) {
                    ret.add(rs.getString(1));
                }
            }
        }
        return ret;
    }

    /** The values of the last recorded block like the pattern. */
    String binds(String like) throws SQLException {
        List<String> b = rows("SELECT BINDS FROM STANDIN_LOG WHERE WHAT LIKE ? ORDER BY ID DESC", like);
        return b.isEmpty() ? null : b.get(0);
    }

    List<String> sent(String kind) {
        return job.received().stream().filter(s -> s.startsWith(kind + "\t")).toList();
    }

    @Test
    void scriptOutputShowsWhatWasWritten() throws Exception {
        OracleScriptOutput oso = new OracleScriptOutput(c);
        oso.enable(2000);
        rows("begin dbms_output.put_line(?); end;", "one");
        rows("begin dbms_output.put_line('two'); end;");
        assertEquals("one\ntwo\n\n", oso.show(false));
        oso.disable();
        rows("begin dbms_output.put_line('lost'); end;");
        oso.enable(0);
        rows("begin dbms_output.put_line('three'); end;");
        assertEquals("three\n\n", oso.show(true));
        // a line may be as long as DBMS_OUTPUT allows
        String longest = "x".repeat(32767);
        rows("begin dbms_output.put_line(?); end;", longest);
        assertEquals(longest + "\n\n", oso.show(false));
    }

    @Test
    void exportAndImport() throws Exception {
        rows("INSERT INTO DBA_DATAPUMP_JOBS(OWNER_NAME, JOB_NAME, STATE) VALUES ('SYS', 'CVEX11', 'NOT RUNNING'), ('SYS', 'CVIM12', 'NOT RUNNING'),"
                + " ('SYS', 'CVEX13', 'EXECUTING'), ('SYS', 'CVEX14', 'NOT RUNNING'), ('SYS', 'OTHER', 'NOT RUNNING')");
        dp.expdp(c, List.of("scott", "hr"), "D%U.dmp", null, "E.log", "DIR", "CVEX14", 2, true, null, true, null);
        assertEquals("['SCOTT','HR', D%U.dmp, , E.log, DIR, CVEX14, 2, wait, , yes]", binds("%operation => 'EXPORT'%"));
        assertEquals(List.of("ORPHAN_JOB\t11", "ORPHAN_JOB\t12"), sent("ORPHAN_JOB"));

        Map<String, String> remap = new LinkedHashMap<>();
        remap.put("USERS", "DATA");
        remap.put("IDX", "DATA2");
        dp.impdp(c, List.of("scott"), List.of("emp"), "D%U.dmp", "I.log", "DIR", "CVIM14", 1, false, true, "LNK", null, remap);
        assertEquals("['SCOTT', 'EMP', D%U.dmp, I.log, DIR, CVIM14, 1, , overwrite, LNK]", binds("%operation => 'IMPORT'%"));
        String sql = rows("SELECT WHAT FROM STANDIN_LOG WHERE WHAT LIKE '%IMPORT%' ORDER BY ID DESC").get(0);
        assertTrue(sql.contains("-- \nDBMS_DATAPUMP.METADATA_REMAP(handle,'REMAP_TABLESPACE','USERS','DATA');\n"
                + "DBMS_DATAPUMP.METADATA_REMAP(handle,'REMAP_TABLESPACE','IDX','DATA2');\n\n"), sql);
        dp.impdp(c, List.of(), List.of(), "D.dmp", "I.log", "DIR", "CVIM15", 1, true, false, null, null, Map.of());
        assertEquals("[, , D.dmp, I.log, DIR, CVIM15, 1, wait, , ]", binds("%operation => 'IMPORT'%"));
        assertFalse(rows("SELECT WHAT FROM STANDIN_LOG WHERE WHAT LIKE '%IMPORT%' ORDER BY ID DESC").get(0).contains("METADATA_REMAP("));
    }

    @Test
    void jobControl() throws Exception {
        dp.stopJob(c, "CVEX1", "sys admin", true, false);
        assertEquals("[CVEX1, SYS, restart]", binds("%stop_job%"));
        dp.restartJob(c, "CVEX1", null, 0, true, null);
        assertEquals("[CVEX1, , wait]", binds("%start_job%"));

        rows("INSERT INTO DBA_DATAPUMP_JOBS(OWNER_NAME, JOB_NAME, STATE) VALUES ('U1', 'CVEX21', 'EXECUTING'), ('U2', 'CVIM22', 'EXECUTING')");
        dp.runOrphanCleanup(c, List.of("CVEX23", "CVEX21", "CVEX22"));
        assertEquals(List.of("[CVIM22, U2, ]", "[CVEX21, U1, ]", "[CVEX1, SYS, restart]"),
                rows("SELECT BINDS FROM STANDIN_LOG WHERE WHAT LIKE '%stop_job%' ORDER BY ID DESC"));

        rows("INSERT INTO V$SESSION_LONGOPS(OPNAME, SOFAR, TOTALWORK) VALUES ('CVEX1', 2, 3), ('CVIM1', 1, 0)");
        dp.extraConnection = c;
        dp.jobName = "CVEX1";
        assertTrue(log(dp::run).contains("2 MB out of 3 MB, 67 percent"));
        dp.jobName = "CVIM1";
        assertTrue(log(dp::run).contains("1 MB out of 0 MB, 100 percent"));
        assertEquals(List.of("DATAPUMP_PROGRESS\t2\t3", "DATAPUMP_PROGRESS\t1\t0"), sent("DATAPUMP_PROGRESS"));
    }

    @Test
    void restartRetriesOnlyWhileTheJobIsMissing() throws Exception {
        // a statement whose job is not there yet, which like any JDBC statement refuses to run closed
        PreparedStatement missing = mock(PreparedStatement.class);
        boolean[] closed = { false };
        doAnswer(i -> closed[0] = true).when(missing).close();
        when(missing.getConnection()).thenReturn(c);
        when(missing.execute()).thenAnswer(i -> {
            throw new SQLException(closed[0] ? "Closed Statement" : "ORA-31626: job does not exist");
        });
        Connection con = mock(Connection.class, AdditionalAnswers.delegatesTo(c));
        doReturn(missing).doAnswer(i -> c.prepareStatement(i.getArgument(0))).when(con).prepareStatement(anyString());
        dp.restartJob(con, "CVEX2", "u", 3, false, null);
        assertEquals("[CVEX2, U, ]", binds("%start_job%"));

        PreparedStatement denied = mock(PreparedStatement.class);
        when(denied.getConnection()).thenReturn(c);
        when(denied.execute()).thenThrow(new SQLException("ORA-01031: insufficient privileges"));
        doReturn(denied).when(con).prepareStatement(anyString());
        assertThrows(SQLException.class, () -> dp.restartJob(con, "CVEX2", null, 3, false, null));
        verify(denied).execute();
    }

    @Test
    void parseExpdpLog() throws Exception {
        rows("CREATE TABLESPACE USERS DATAFILE 'users01.dbf' SIZE 10M");
        rows("CREATE TABLE SCOTT.EMP (ID NUMBER) TABLESPACE USERS");
        Path log = tmp.resolve("exp.log");
        Files.write(log, List.of(". . exported \"SCOTT\".\"EMP\"    5.1 KB      14 rows", ". . exported \"SCOTT\".\"GONE\"    0 KB       0 rows",
                "Job \"SCOTT\".\"CVEX1\" completed with 2 error(s) at Sat Nov 27 18:22:03 2021 elapsed 0 00:04:42"));
        assertEquals(2, dp.parseExpdpLog(tmp.toString(), "exp.log", c));
        assertEquals(List.of("\"SCOTT\".\"EMP\"'.'.'USERS", "\"SCOTT\".\"GONE\"'.'.'*NONE*"), dp.getTableLongNames());
        assertEquals(List.of(14L, 0L), dp.getRowsCounts());
        assertEquals(1, sent("WARNING").size());

        for (String fatal : List.of("ORA-19502: write error on file", "ORA-27072: File I/O error", "Job \"A\".\"B\" stopped due to fatal error at Sat Nov 27 18:22:03 2021 elapsed 0 00:04:42")) {
            Files.write(log, List.of(fatal));
            assertEquals(fatal, assertThrows(Exception.class, () -> dp.parseExpdpLog(tmp.toString(), "exp.log", c)).getMessage());
        }
        Files.write(log, List.of("Job \"A\".\"B\" successfully completed"));
        job.props.setProperty("forceDataPumpCWE", "true");
        assertEquals(6, dp.parseExpdpLog(tmp.toString(), "exp.log", c));
        job.props.setProperty("forceDataPumpError", "true");
        assertEquals("Fatal error simulated by registry key",
                assertThrows(Exception.class, () -> dp.parseExpdpLog(tmp.toString(), "exp.log", c)).getMessage());
    }

    @Test
    void directoriesAndFiles() throws Exception {
        Path d1 = tmp.resolve("rds/DataPumpTest/D1");
        dp.createRDSDirectory(c, "D1");
        assertTrue(Files.isDirectory(d1));
        assertEquals(955, assertThrows(SQLException.class, () -> dp.createRDSDirectory(c, "D1")).getErrorCode());
        dp.createTestFile(c, "D1", "a.txt", "Test");
        dp.createTestFile(c, "D1", "b.log", "Hello");
        List<Long> sizes = new ArrayList<>();
        assertEquals(List.of("a.txt", "b.log"), dp.listRDSFiles(c, "D1", null, sizes, true));
        assertEquals(List.of(4L, 5L), sizes);
        assertEquals(List.of("b.log"), dp.listRDSFiles(c, "D1", "where filename like '%.log'", null, false));
        assertEquals(List.of("Hello"), dp.readRDSFile(c, "D1", "b.log"));
        dp.removeRDSFile(c, "D1", "a.txt", false);
        assertFalse(Files.exists(d1.resolve("a.txt")));
        dp.removeRDSFile(c, "D1", "a.txt", true);
        dp.dropRDSDirectory(c, "D1");
        assertFalse(Files.exists(d1));

        dp.createDirectory(c, "/data/dump/", "DUMPDIR");
        assertEquals("[/data/dump, DUMPDIR]", binds("%create or replace directory%"));
        dp.dropDirectory(c, "DUMPDIR");
        assertEquals("[DUMPDIR]", binds("%drop directory%"));
        dp.putFile(c, "SRC", "f.dmp", "DST", "g.dmp", "LNK");
        assertEquals("[SRC, f.dmp, DST, g.dmp, LNK]", binds("%put_file%"));
        Path local = tmp.resolve("g.dmp");
        Files.writeString(local, "old");
        dp.getFile(c, "SRC", "f.dmp", tmp.toString(), "DST", "g.dmp", "LNK");
        assertFalse(Files.exists(local));
        assertEquals("[SRC, f.dmp, DST, g.dmp, LNK]", binds("%get_file%"));
    }

    @Test
    void databaseLinks() throws Exception {
        String out = log(() -> dp.createDatabaseLink(c, "L1", "SCOTT", "Secret1", "rdshost", 1521, "ORCL"));
        assertTrue(out.contains("IDENTIFIED BY \"**PasswordHidden**\""), out);
        assertFalse(out.contains("Secret1"));
        assertEquals(List.of("(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=rdshost)(PORT=1521))(CONNECT_DATA=(SID=ORCL)))"),
                rows("SELECT HOST FROM ALL_DB_LINKS WHERE DB_LINK LIKE 'L1.%'"));
        job.props.setProperty("destTLSPort", "2484");
        dp.createDatabaseLink(c, "L2", "SCOTT", "pw", "rdshost", 1521, "ORCL", true);
        assertTrue(rows("SELECT HOST FROM ALL_DB_LINKS WHERE DB_LINK LIKE 'L2.%'").get(0).startsWith("(DESCRIPTION=(ADDRESS=(PROTOCOL=TCPS)(HOST=rdshost)(PORT=2484))"));

        for (String[] bad : new String[][] { { "", "pw", "User is empty" }, { "1A", "pw", "Invalid user: 1A" }, { "A B", "pw", "Invalid user: A B" },
                { "SCOTT", "", "Password is empty" }, { "SCOTT", "p\"w", "Invalid password" } }) {
            assertEquals(bad[2], assertThrows(Exception.class, () -> dp.createDatabaseLink(c, "L3", bad[0], bad[1], "h", 1, "S")).getMessage());
        }
        assertEquals(List.of(), rows("SELECT HOST FROM ALL_DB_LINKS WHERE DB_LINK LIKE 'L3.%'"));

        dp.dropDatabaseLink(c, "L2", false, true);
        dp.dropDatabaseLink(c, "L2", true);
        assertThrows(SQLException.class, () -> dp.dropDatabaseLink(c, "L2", false));
        assertEquals(List.of(), rows("SELECT HOST FROM ALL_DB_LINKS WHERE DB_LINK LIKE 'L2.%'"));
    }
}
