/*
 * Tests the pool of one job beside another job's pool on the same database. setDatabase switches
 * each open session of job 7, and killSessions closes only job 7's connections.
 * closeAllOpenConnections then closes the connection left over from job 8.
 */
package archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import impl.DBImplBase;
import support.Job;

/**
 * The pool of an Oracle job on the Oracle stand-in, beside another job's.
 */
class WrappedDataSourceTest {

    /**
     * Builds a job with the given currentJobId and returns its source database model; both jobs
     * use one URL.
     */
    static DBImplBase model(String jobId) throws Exception {
        return new Job("agentType", "ORACLE", "sourceUrl", "jdbc:standin:oracle:WrappedDataSourceTest", "userName", "arch", "password", "pw", "schema", "ARCH",
                "drivingTable", "ARCH.T", "currentJobId", jobId).controller().getSrcDB();
    }

    static List<String> column(Connection c, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
        }
        return rows;
    }

    @Test
    void setDatabaseKillSessionsAndCloseAll() throws Exception {
        DBImplBase job7 = model("7");
        Connection c1 = job7.getConnection();
        Connection c2 = job7.getConnection();
        Connection other = model("8").getConnection();
        // Each SID is wrapped in brackets so it matches the BINDS text that the log records for
        // the container switch.
        List<String> sids = List.of(column(c1, "SELECT '[' || SID || ']' FROM V$MYSTAT").get(0), column(c2, "SELECT '[' || SID || ']' FROM V$MYSTAT").get(0));

        job7.setDatabase("PDB2");
        // Sorting both lists makes the check independent of the order in which the sessions were
        // switched.
        assertEquals(sids.stream().sorted().toList(), column(other, "SELECT BINDS FROM STANDIN_LOG WHERE WHAT = 'ALTER SESSION SET CONTAINER=PDB2' ORDER BY ID")
                .stream().sorted().toList());

        ((WrappedDataSource) job7.getDataSource()).killSessions(null);
        assertTrue(c1.isClosed());
        assertTrue(c2.isClosed());
        assertFalse(other.isClosed());
        // The connection left open belongs to job 8: its session shows module DbArchiveEngine and
        // action 8.
        assertEquals(List.of("DbArchiveEngine 8"), column(other, "SELECT MODULE || ' ' || ACTION FROM V$SESSION WHERE SID = SESSION_ID()"));

        WrappedDataSource.closeAllOpenConnections(true);
        assertTrue(other.isClosed());
    }
}
