/*
 * Runs the archiving stages of OracleDBImpl end to end on a small four-table schema: discovering
 * tables and foreign keys, filling collect tables, archiving rows into destination tables, and
 * pruning source rows. Each test builds a database under its own name from FIXTURE through job(),
 * which also returns a Job whose controller hands out the OracleDBImpl under test. collect()
 * drives the shared first stage, and later stages work from the collect tables it leaves behind.
 * Results are checked with plain JDBC queries on fresh connections, through the collect tables,
 * and through the messages the Job received.
 */
package impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.support.MetaDataAccessException;

import archive.ArchiveNameManagerBase;
import archive.ArchivedThroughCallback;
import archive.CollectMapRow;
import graphtraversal.ExtendedTable;
import graphtraversal.TableRelation;
import support.Job;

/**
 * The Oracle archiving jobs on the Oracle stand-in: discovery, collect, archive and prune of a
 * parent (PARENT), its children (CHILD, which also refers to KIND) and grandchildren (GRAND).
 */
class OracleJobsTest {

    /**
     * Four parents, three kinds, four children and three grandchildren. Parent 3 owns child 13,
     * which owns grandchild 102, and kind 3 is used only by child 13. Leaving parent 3 out of the
     * driver query therefore leaves exactly that chain uncollected.
     */
    static final String FIXTURE = "CREATE TABLE PARENT(ID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(20));"
            + "CREATE TABLE KIND(ID NUMBER(10) PRIMARY KEY);"
            + "CREATE TABLE CHILD(ID NUMBER(10) PRIMARY KEY, PID NUMBER(10), KID NUMBER(10), CONSTRAINT CHILD_FK FOREIGN KEY (PID) REFERENCES PARENT(ID),"
            + " CONSTRAINT CHILD_KIND FOREIGN KEY (KID) REFERENCES KIND(ID));"
            + "CREATE TABLE GRAND(ID NUMBER(10) PRIMARY KEY, CID NUMBER(10), CONSTRAINT GRAND_FK FOREIGN KEY (CID) REFERENCES CHILD(ID));"
            + "INSERT INTO PARENT VALUES (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd');"
            + "INSERT INTO KIND VALUES (1), (2), (3);"
            + "INSERT INTO CHILD VALUES (10, 1, 1), (11, 1, 2), (12, 2, 1), (13, 3, 3);"
            + "INSERT INTO GRAND VALUES (100, 10), (101, 12), (102, 13)";

    /**
     * A job of user ARCH on the database, with the fixture's tables.
     */
    static Job job(String db, String... more) throws Exception {
        // The fixture is split on ';', so no statement in it may hold a semicolon inside a
        // literal.
        execute(db, FIXTURE.split(";"));
        return settings(db, more);
    }

    static Job settings(String db, String... more) {
        // Settings are alternating key and value strings, and extra pairs are appended after these
        // defaults, e.g. job(db, "deleteBatchSize", "2"). Job id 7, schema ARCH and driving table
        // ARCH.PARENT are what the names and counts checked later depend on.
        List<String> s = new ArrayList<>(Arrays.asList("agentType", "ORACLE", "sourceUrl", "jdbc:standin:oracle:" + db, "userName", "arch", "password",
                "pw", "schema", "ARCH", "drivingTable", "ARCH.PARENT", "currentJobId", "7", "collectTableMapFullName", "ARCH.CVCOLLECTMAP",
                "archiveTableMapFullName", "ARCH.CVARCHMAP", "sourceDblink", "SRC", "destDblink", "DEST"));
        s.addAll(Arrays.asList(more));
        return new Job(s.toArray(new String[0]));
    }

    static void execute(String db, String... sql) throws Exception {
        // Each call opens its own connection with the job's credentials and runs the strings
        // through executeUpdate in order; the first failing statement throws and stops the rest.
        try (Connection c = DriverManager.getConnection("jdbc:standin:oracle:" + db, "arch", "pw"); Statement s = c.createStatement()) {
            for (String one : sql) {
                s.executeUpdate(one);
            }
        }
    }

    /**
     * The first column of a query's rows.
     */
    static List<String> query(String db, String sql) throws Exception {
        // The connection opened here is closed by the overload below.
        return query(DriverManager.getConnection("jdbc:standin:oracle:" + db, "arch", "pw"), sql);
    }

    static List<String> query(Connection con, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        // The try block takes over the passed connection and closes it, so a caller must not use
        // that connection afterwards; collected() hands over d.getConnection() on this basis.
        try (Connection c = con; Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                // Only column 1 is read, as a string, so counts come back as text such as "3".
                rows.add(rs.getString(1));
            }
        }
        return rows;
    }

    /**
     * The IDs of a source table's rows that its collect table holds, read in the job's session.
     */
    static List<String> collected(OracleDBImpl d, String table) throws Exception {
        // Joining ROWIDENTIFIER to ROWID turns the stored row ids back into readable IDs. The
        // query runs on the job's own connection because in prediction mode the collect tables are
        // global temporary tables.
        return query(d.getConnection(), "SELECT T.ID FROM ARCH." + table + " T JOIN " + d.getCollectTableNameFor("ARCH." + table) + " C ON C.ROWIDENTIFIER = T.ROWID ORDER BY 1");
    }

    /**
     * Collects the parents but 3, their children and grandchildren, and the kinds of the children.
     */
    static OracleDBImpl collect(Job job) throws Exception {
        // The steps run in order: foreign keys are read first, the collect map table must exist
        // before each known table gets a map row, and a savepoint is made before the collect
        // tables are created and filled.
        OracleDBImpl d = (OracleDBImpl) job.controller().getSrcDB();
        ArrayList<TableRelation> rels = d.readAllForeignKeys("ARCH");
        d.createCollectMapTable("ARCH", "CVCOLLECTMAP");
        // Each table reached from the driving table gets a row in ARCH.CVCOLLECTMAP, and the
        // collect table name returned for it is kept in the collect map for
        // getCollectTableNameFor.
        for (ExtendedTable t : d.setKnownTables(rels, job.controller().getDrivingTableInGraph())) {
            d.getCollectMap().put(t, d.insertCollectMapRow("ARCH.CVCOLLECTMAP", t.getFullName()));
        }
        d.createSavePoint("collect");
        d.createCollectTables();
        // The condition selects parents 1, 2 and 4.
        d.runDriverQuery(job.controller().getDrivingTableInGraph(), "ID <> 3");
        // The relations come in the order checked in discovery: CHILD_FK, CHILD_KIND, GRAND_FK.
        // Pushing parent to child picks children 10, 11 and 12. Pushing child to parent then adds
        // kinds 1 and 2 from those children, and the last push picks grandchildren 100 and 101.
        d.executeStatement(d.getPusherParentToChild(rels.get(0)), 1);
        d.executeStatement(d.getPusherChildToParent(rels.get(1)), 1);
        d.executeStatement(d.getPusherParentToChild(rels.get(2)), 1);
        return d;
    }

    /**
     * Records every archived-through value it is given. When fail is set it throws after
     * recording, which makes the operation that called it fail; start is what the operation gets
     * as its starting value.
     */
    static ArchivedThroughCallback callback(long start, List<Long> calls, boolean fail) {
        return new ArchivedThroughCallback() {
            public void callback(long through) throws Exception {
                calls.add(through);
                if (fail) {
                    throw new Exception("interrupted");
                }
            }

            public long getStartingArchivedThrough() {
                return start;
            }
        };
    }

    @Test
    void discovery() throws Exception {
        String db = "OracleJobsTest_discovery";
        Job job = job(db);
        // LONELY has a two-column key and no foreign keys. The OUTLN schema has a foreign key of
        // its own, which must not appear among ARCH's relations.
        execute(db, "CREATE TABLE LONELY(A NUMBER(10), B NUMBER(10), PRIMARY KEY (A, B))", "CREATE SCHEMA OUTLN", "CREATE TABLE OUTLN.P(ID NUMBER PRIMARY KEY)",
                "CREATE TABLE OUTLN.C(ID NUMBER, CONSTRAINT OUTLN_FK FOREIGN KEY (ID) REFERENCES OUTLN.P(ID))");
        OracleDBImpl d = (OracleDBImpl) job.controller().getSrcDB();
        d.storeTableList();
        // Only inclusion is checked, so other names in the list do not fail the test.
        assertTrue(d.tableList.containsAll(List.of("PARENT", "CHILD", "GRAND", "KIND", "LONELY")));
        ArrayList<TableRelation> rels = d.readAllForeignKeys("ARCH");
        // collect() relies on this order when it picks relations by index.
        assertEquals("[CHILD_FK (ARCH.CHILD -> ARCH.PARENT), CHILD_KIND (ARCH.CHILD -> ARCH.KIND), GRAND_FK (ARCH.GRAND -> ARCH.CHILD)]", rels.toString());
        assertEquals("[PID=ID]", rels.get(0).getRefList().toString());
        ArrayList<ExtendedTable> tables = d.setKnownTables(rels, job.controller().getDrivingTableInGraph());
        // The driving table comes first, followed by the tables in the order the relations reach
        // them; KIND is reached back from CHILD.
        assertEquals("[ARCH.PARENT, ARCH.CHILD, ARCH.KIND, ARCH.GRAND]", tables.toString());
        assertEquals("[ID, PID, KID]", tables.get(1).getColumns().stream().map(c -> c.getColumnName()).toList().toString());
        // With LONELY as the driving table, no relation reaches it, yet it still appears in the
        // result, at index 4.
        ExtendedTable lonely = d.setKnownTables(rels, new ExtendedTable("ARCH", "LONELY")).get(4);
        assertEquals("[A, B]", lonely.getKeyColumns().stream().map(c -> c.getColumnName()).toList().toString());
        assertEquals("ID", job.controller().lookupPrimaryKeys("ARCH.GRAND").get(0).getColumnName());
        // bytes of ID and NAME, e.g. '1' and 'a'
        assertEquals(2.0, d.getAverageRowSize("arch", "parent"));
        // an upgrade whose backfill fails, here for a source table that is gone, says so
        execute(db, "CREATE TABLE OLDCOLLECT(ROWIDENTIFIER VARCHAR2(40))");
        d.getCollectMap().put(new ExtendedTable("ARCH", "GONE"), "OLDCOLLECT");
        d.createSavePoint("upgrade");
        assertThrows(SQLException.class, d::upgradeCollectTablesIfNeeded);
        // a foreign key read that fails is not an empty graph
        d.dataSource.close();
        assertThrows(MetaDataAccessException.class, () -> d.readAllForeignKeys("ARCH"));
    }

    @Test
    void collectTables() throws Exception {
        // The same collection is checked in all three modes. Each mode uses a database of its own
        // name, so no table or row carries over between rounds.
        for (String mode : new String[] { "plain", "checkForUpdateBeforePruning", "prediction" }) {
            String db = "OracleJobsTest_collect_" + mode;
            // The mode name is used as a setting key and set to true; for "plain" this is just an
            // extra setting.
            OracleDBImpl d = collect(job(db, mode, "true"));
            assertEquals(List.of("1", "2", "4"), collected(d, "PARENT"));
            assertEquals(List.of("10", "11", "12"), collected(d, "CHILD"));
            assertEquals(List.of("100", "101"), collected(d, "GRAND"));
            assertEquals(List.of("1", "2"), collected(d, "KIND"));
            String parents = d.getCollectTableNameFor("ARCH.PARENT");
            // parents with collected children are tagged -1
            d.executeStatement(d.getArchivePusher(d.readAllForeignKeys("ARCH").get(0)), 0);
            // Of the collected parents, 1 and 2 have collected children (10, 11 and 12) and 4 has
            // none, which gives the 2 returned here.
            assertEquals(2, d.archiveDriver(new ExtendedTable("ARCH", "PARENT")));
            assertEquals(List.of(3, 1), d.getCollectRowCounts(parents));
            // The three rows counted are the collected parents 1, 2 and 4.
            assertEquals(3, d.getRowCount(parents));
            assertEquals(4, d.getDataCount(parents));
            String type = query(db, "SELECT TABLE_TYPE FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = '" + parents + "'").get(0);
            // Prediction mode makes collect tables global temporary tables; the other modes make
            // ordinary tables.
            assertEquals(mode.equals("prediction") ? "GLOBAL TEMPORARY" : "BASE TABLE", type);
            if (mode.equals("prediction")) {
                // the session-private collect tables are filled and counted in one session
                assertEquals(List.of("1"), query(db, "SELECT COUNT(*) FROM V$SESSION WHERE MODULE = 'DbArchiveEngine' AND ACTION = '7'"));
            }
            if (mode.equals("plain")) {
                // collect tables made before update checking get UPDATESCN; a second time finds it there
                d.upgradeCollectTablesIfNeeded();
                d.upgradeCollectTablesIfNeeded();
                d.commit();
            }
            if (!mode.equals("prediction")) {
                // All three collected children have an UPDATESCN equal to their row's current
                // ORA_ROWSCN, so none counts as changed since it was collected.
                assertEquals(List.of("3"), query(db, "SELECT COUNT(*) FROM " + d.getCollectTableNameFor("ARCH.CHILD")
                        + " C JOIN ARCH.CHILD T ON T.ROWID = C.ROWIDENTIFIER WHERE C.UPDATESCN = T.ORA_ROWSCN"));
            }
            // Besides the CVCOLLECT tables, dropping also removes ARCHDRIVER and empties
            // CVCOLLECTMAP, while the map table itself stays.
            d.dropCollectTables(true, false);
            assertEquals(List.of("0"), query(db, "SELECT COUNT(*) FROM ALL_TABLES WHERE TABLE_NAME LIKE 'CVCOLLECT%' AND TABLE_NAME <> 'CVCOLLECTMAP' OR TABLE_NAME = 'ARCHDRIVER'"));
            assertEquals(List.of("0"), query(db, "SELECT COUNT(*) FROM CVCOLLECTMAP"));
        }
    }

    @Test
    void archive() throws Exception {
        String db = "OracleJobsTest_archive";
        // fileSize 10M becomes 10 × 1024 × 1024 = 10485760 bytes per data file, and numStreams 2
        // gives two data files.
        Job job = job(db, "dataFolder", "/u01/data", "fileSize", "10M", "numStreams", "2", "archiveBatchSize", "2", "destUser", "");
        OracleDBImpl d = collect(job);
        d.preArchive();
        // The second call adds no further data files.
        d.preArchive();
        assertEquals(List.of("TJ7_0 /u01/data/001.dbf 10485760", "TJ7_0 /u01/data/002.dbf 10485760"),
                query(db, "SELECT TABLESPACE_NAME || ' ' || FILE_NAME || ' ' || BYTES FROM DBA_DATA_FILES ORDER BY 1"));
        String collect = d.getCollectTableNameFor("ARCH.CHILD");
        ArchiveNameManagerBase an = new ArchiveNameManagerBase("ARCH_", d);
        List<Long> calls = new ArrayList<>();
        // The failing run and the resumed run record into the same list, so the list checked below
        // holds values from both.
        assertThrows(Exception.class, () -> d.archiveRows(collect, an, null, new StringBuffer(), callback(0, calls, true)));
        StringBuffer name = new StringBuffer();
        // The name of the destination table comes back through the StringBuffer, and the view and
        // merge steps below use it.
        assertEquals(1, d.archiveRows(collect, an, null, name, callback(2, calls, false)));
        assertEquals(List.of(2L, 4L), calls);
        assertEquals(List.of("10", "11", "12"), query(db, "SELECT ID FROM " + name + " ORDER BY 1"));
        // The archive table goes into the tablespace that preArchive made.
        assertEquals(List.of("TJ7_0"), query(db, "SELECT TABLESPACE_NAME FROM ALL_TABLES WHERE TABLE_NAME = 'ARCH_CHILD'"));

        d.createArchiveMapTable("ARCH", "CVARCHMAP");
        // ARCH_CHILD_6 stands for an older archive table holding one extra child, 9, and is
        // recorded in the archive map so the destination view picks it up.
        execute(db, "CREATE TABLE ARCH_CHILD_6 AS SELECT * FROM CHILD WHERE 1 = 0", "INSERT INTO ARCH_CHILD_6 VALUES (9, 1, 1)");
        d.insertArchiveMapRow("ARCH.CVARCHMAP", "ARCH.CHILD", 1, "ARCH_CHILD_6", 1, "ARCHIVED", null, null);
        d.insertArchiveMapRow("ARCH.CVARCHMAP", "ARCH.CHILD", 2, "ARCH_CHILD_5", 1, "ARCHIVED", null, null);
        d.createDestView("ARCH.CHILD", "CHILD_DV", name.toString(), d.lookupArchiveMapRowsByTime("ARCH.CHILD", 7));
        assertEquals(List.of("9", "10", "11", "12", "13"), query(db, "SELECT ID FROM CHILD_DV ORDER BY 1"));
        d.mergeIntoSingleDestTable("ARCH_ALL", name.toString(), "ARCH.CHILD");
        // Each merge appends the three archived children without skipping rows already there, so
        // two calls give six rows.
        d.mergeIntoSingleDestTable("ARCH_ALL", name.toString(), "ARCH.CHILD");
        assertEquals(List.of("6"), query(db, "SELECT COUNT(*) FROM ARCH_ALL"));

        d.postArchive(d.graphOper, d, d, an, false);
        assertEquals(List.of("2 TJ7_0"), query(db, "SELECT (SELECT COUNT(*) FROM CvATM_7_0) || ' ' || TABLESPACE_NAME FROM ALL_TABLES WHERE TABLE_NAME = 'CVATM_7_0'"));
        // The archive table, CVATM_7_0 and the view are dropped but the merged ARCH_ALL stays, and
        // both data files are removed.
        d.cleanupDestination();
        assertEquals(List.of("ARCH_ALL"), query(db, "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME IN ('ARCH_CHILD', 'CVATM_7_0', 'CHILD_DV', 'ARCH_ALL')"));
        assertEquals(List.of("0"), query(db, "SELECT COUNT(*) FROM DBA_DATA_FILES"));
        d.preArchive();
        // cleanupArchive for job 7 also removes the data files that the new preArchive call made.
        d.cleanupArchive(7);
        assertEquals(List.of("0"), query(db, "SELECT COUNT(*) FROM DBA_DATA_FILES"));
    }

    @Test
    void prune(@TempDir Path dir) throws Exception {
        String db = "OracleJobsTest_prune";
        Job job = job(db, "deleteBatchSize", "2");
        OracleDBImpl d = collect(job);
        d.createSavePoint("prune");
        List<Long> calls = new ArrayList<>();
        for (String t : new String[] { "GRAND", "CHILD", "PARENT" }) {
            // Tables are pruned from the bottom up, GRAND, then CHILD, then PARENT, so no row is
            // deleted while a collected row still refers to it.
            d.deleteRows(d.getCollectTableNameFor("ARCH." + t), d.lookupTable("ARCH." + t), t.equals("PARENT") ? 0 : 1, 0, callback(0, calls, false));
        }
        assertEquals(List.of("3"), query(db, "SELECT ID FROM PARENT"));
        assertEquals(List.of("13"), query(db, "SELECT ID FROM CHILD"));
        assertEquals(List.of("102"), query(db, "SELECT ID FROM GRAND"));
        // With batches of two, the two grandchildren produce the first two messages. The three
        // children then give a batch of 2, a batch of 1 and a done message with the total 3.
        assertEquals(List.of("PRUNING\t2", "PRUNING\t1", "PRUNING_DONE\tARCH.CHILD\t3"), job.received().subList(2, 5));
        assertEquals(List.of(2L, 2L, 2L), calls);

        // with check for update, a row changed since its collection stays
        String db2 = "OracleJobsTest_prune_update";
        d = collect(job(db2, "checkForUpdateBeforePruning", "true"));
        // Grandchild 101 changes after it was collected, so pruning keeps it while the unchanged
        // 100 is deleted; a null callback is accepted.
        execute(db2, "UPDATE GRAND SET CID = 10 WHERE ID = 101");
        d.createSavePoint("prune");
        d.deleteRows(d.getCollectTableNameFor("ARCH.GRAND"), d.lookupTable("ARCH.GRAND"), 1, 0, null);
        assertEquals(List.of("101", "102"), query(db2, "SELECT ID FROM GRAND ORDER BY 1"));

        // with a prune script path, the work goes into the script
        String db3 = "OracleJobsTest_prune_script";
        Path script = dir.resolve("prune.sql");
        d = collect(job(db3, "pruneScriptPath", script.toString(), "deleteBatchSize", "500"));
        String grand = d.getCollectTableNameFor("ARCH.GRAND");
        for (int i = 0; i < 2; i++) {
            // With a script path, deleteRows deletes nothing and returns 0. Each call appends one
            // deleteRows line, so two calls give two identical lines.
            assertEquals(0, d.deleteRows(grand, d.lookupTable("ARCH.GRAND"), 1, 0, null));
        }
        CollectMapRow row = d.readCollectInfoForCurrentJob("ARCH.CVCOLLECTMAP").get(0);
        row.setStatus("PRUNED");
        // One row is reported as modified, although the update itself only goes into the script.
        assertEquals(1, d.modifyCollectRow("ARCH.CVCOLLECTMAP", row));
        d.shrinkTable("ARCH.GRAND");
        // postPruning ends the script: it adds the drop of the collect table, the drop of its
        // sequence, END; and the closing '/'.
        d.postPruning();
        List<String> lines = Files.readAllLines(script);
        String delete = "numRows := deleteRows('ARCH.GRAND', '" + grand + "', 1, 500);";
        // The comparison starts at the first delete line, so only the tail of the script is
        // checked.
        assertEquals(List.of(delete, delete, "execute immediate 'update ARCH.CVCOLLECTMAP set CollectTableStatus=''PRUNED'' where CollectTableID="
                + row.getCollectTableId() + "';", "executeIgnoreErrors('alter table ARCH.GRAND enable row movement');",
                "executeIgnoreErrors('alter table ARCH.GRAND shrink space');", "", "execute immediate 'drop table " + grand + "';",
                "dropSeqIgnoreErrors('" + grand + "_seq');", "END;", "/"), lines.subList(lines.indexOf(delete), lines.size()));
        assertEquals(List.of("3"), query(db3, "SELECT COUNT(*) FROM GRAND"));
        assertEquals(List.of("CREATED"), query(db3, "SELECT DISTINCT CollectTableStatus FROM CVCOLLECTMAP")); // the update waits in the script
    }
}
