/*
 * Checks how OracleDBImpl creates, finds and removes database objects: views over archive tables,
 * database links, the archive, GUID and collect map tables, constraints and triggers, index DDL,
 * and the database status and encryption reports. It reuses job(), execute() and query() from
 * OracleJobsTest, so each test starts from the same four-table fixture in a database of its own
 * name. Several create and drop calls are made twice, to show that a repeated call neither fails
 * nor makes a second object.
 */
package impl;

import static impl.OracleJobsTest.execute;
import static impl.OracleJobsTest.job;
import static impl.OracleJobsTest.query;
import static support.Job.log;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;

import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.IndexColumn;
import org.apache.ddlutils.model.Table;
import org.junit.jupiter.api.Test;

import archive.ArchiveMapRow;
import graphtraversal.ExtendedTable;
import support.Job;

/**
 * Views, database links, map tables, constraints, triggers, indexes and status of an Oracle
 * database, on the Oracle stand-in.
 */
class OracleObjectsTest {

    /**
     * The tests need OracleDBImpl's own methods, hence the cast of the job's source database.
     */
    static OracleDBImpl model(Job job) throws Exception {
        return (OracleDBImpl) job.controller().getSrcDB();
    }

    @Test
    void views() throws Exception {
        String db = "OracleObjectsTest_views";
        OracleDBImpl d = model(job(db));
        d.createDatabaseLink("DEST", "arch", "pw", null, null, db, null);
        execute(db, "CREATE SCHEMA APP", "CREATE TABLE APP.ORDERS(ID NUMBER(10))", "INSERT INTO APP.ORDERS VALUES (1), (2)",
                "CREATE TABLE ARCH_ORDERS AS SELECT * FROM APP.ORDERS", "INSERT INTO ARCH_ORDERS VALUES (0)",
                "CREATE TABLE DOCS(ID NUMBER(10), BODY CLOB)", "INSERT INTO DOCS VALUES (1, 'one'), (2, 'two')",
                "CREATE TABLE ARCH_DOCS AS SELECT * FROM DOCS WHERE ID = 1");
        // The collect map entry ties CVCOLLECT9 to APP.ORDERS, so the view is named ORDERS and
        // made in the job's schema ARCH.
        d.getCollectMap().put(new ExtendedTable("APP", "ORDERS"), "CVCOLLECT9");
        d.createView("CVCOLLECT9", "ARCH_ORDERS");
        d.createView("CVCOLLECT9", "ARCH_ORDERS");
        assertEquals(List.of("0", "1", "2"), query(db, "SELECT ID FROM ARCH.ORDERS ORDER BY 1"));
        // dropViews removes the view made above, leaving no ORDERS view.
        d.dropViews();
        assertEquals(List.of(), query(db, "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_NAME = 'ORDERS'"));

        // the CLOB makes UNION ALL and, in the source view, a constant
        d.createDestView("ARCH.DOCS", "DOCS_DV", "ARCH_DOCS", null);
        d.createSourceView("ARCH.DOCS", "DOCS_SV", "DOCS_DV");
        d.createSourceView("ARCH.DOCS", "DOCS_SV", "DOCS_DV");
        // Five rows come back because UNION ALL keeps duplicates, so each copy of IDs 1 and 2 from
        // DOCS and ARCH_DOCS stays.
        assertEquals(List.of("1", "1", "1", "2", "2"), query(db, "SELECT ID FROM DOCS_SV ORDER BY 1"));
        assertEquals(List.of("LOB not supported in source view"), query(db, "SELECT DISTINCT BODY FROM DOCS_SV"));
        d.dropView("DOCS_SV");
        // Dropping a view that no longer exists does not throw.
        d.dropView("DOCS_SV");
        assertFalse(d.exists("DOCS_SV"));
    }

    @Test
    void databaseLinks() throws Exception {
        String db = "OracleObjectsTest_links";
        OracleDBImpl d = model(job(db));
        // log() captures the output of both calls, which differ only in port.
        String log = log(() -> {
            d.createDatabaseLink("DEST", "arch", "s3cret", "dbhost", "1522", "ORCL", null);
            d.createDatabaseLink("DEST", "arch", "s3cret", "dbhost", "1521", "ORCL", null);
        });
        assertFalse(log.contains("s3cret"));
        // The log must hold ORA-02011 from the link calls but never the password, and only one
        // link remains afterwards.
        assertTrue(log.contains("ORA-02011"));
        assertEquals(List.of("DEST.DBLINKS.EXAMPLE ARCH dbhost:ORCL"), query(db, "SELECT DB_LINK || ' ' || USERNAME || ' ' || HOST FROM ALL_DB_LINKS"));
        d.storeDBLinks();
        // The stored link names are matched without regard to case and without the domain part, so
        // "dest" matches DEST.DBLINKS.EXAMPLE.
        assertTrue(d.linkEstablished("dest"));
        assertFalse(d.linkEstablished("OTHER"));
        d.dropDatabaseLink("DEST");
        // After the drop, the link no longer counts as established, without another storeDBLinks
        // call.
        assertFalse(d.linkEstablished("DEST"));
        assertEquals(List.of(), query(db, "SELECT DB_LINK FROM ALL_DB_LINKS"));
    }

    @Test
    void mapTables() throws Exception {
        String db = "OracleObjectsTest_maps";
        OracleDBImpl d = model(job(db));
        String map = "ARCH.CVARCHMAP";
        d.createArchiveMapTable("ARCH", "CVARCHMAP");
        d.createArchiveMapTable("ARCH", "CVARCHMAP");
        // a map table outside the job's schema
        execute(db, "CREATE SCHEMA OTHER", "CREATE TABLE OTHER.OLDMAP(ArchiveTableId NUMBER(10))");
        d.upgradeArchiveMapTable("OTHER", "OLDMAP");
        d.upgradeArchiveMapTable("OTHER", "OLDMAP");
        // The upgrade also works on a map table in another schema. It adds SCHEMAVERSION once, and
        // the second call adds nothing.
        assertEquals(List.of("SCHEMAVERSION"), query(db, "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'OLDMAP' AND COLUMN_NAME <> 'ARCHIVETABLEID'"));
        d.insertArchiveMapRow(map, "ARCH.CHILD", 1, "ARCH_CHILD", 3, "ARCHIVING", "CHILD_SV", "CHILD_DV");
        ArchiveMapRow row = d.lookupArchiveMapRows(map, "ARCH.CHILD", 7, 0).get(0);
        row.setArchiveTableStatus(ArchiveMapRow.ARCHIVED);
        assertEquals(1, d.modifyArchiveRow(map, row));
        assertEquals(List.of("ARCH_CHILD 3 ARCHIVED"), query(db, "SELECT ArchiveTableName || ' ' || numRowsArchived || ' ' || ArchiveTableStatus FROM CVARCHMAP"));
        assertEquals(1, d.lookupArchiveMapRowsByTime("ARCH.CHILD", 7).size());
        // The row was written under job 7, so a lookup with 6 finds nothing.
        assertEquals(0, d.lookupArchiveMapRowsByTime("ARCH.CHILD", 6).size());
        assertEquals(1, d.lookupCurrentSchemaVersion());
        d.cleanupArchiveMapRows(map);
        assertEquals(0, d.lookupArchiveMapRows(map, null, 7, 0).size());

        d.createCommCellMapTable("ARCH", "CVCCMAP");
        d.insertCommCellId("ARCH.CVCCMAP", "guid-2", 2);
        assertEquals(2, d.lookupCommCellId("CVCCMAP", "ARCH", "guid-2"));
        // An unknown GUID gives -1 instead of an exception.
        assertEquals(-1, d.lookupCommCellId("CVCCMAP", "ARCH", "guid-3"));
        assertEquals("guid-2", d.lookupCommCellGuid("CVCCMAP", "ARCH", 2));

        String cmap = "ARCH.CVCOLLECTMAP";
        d.createCollectMapTable("ARCH", "CVCOLLECTMAP");
        String c1 = d.insertCollectMapRow(cmap, "ARCH.PARENT");
        String c2 = d.insertCollectMapRow(cmap, "ARCH.CHILD");
        assertEquals(2, d.readCollectInfoForCurrentJob(cmap).size());
        assertEquals("ARCH.CHILD", d.readCollectInfoForCurrentSubclient(cmap).get(1).getSourceTableFullName());
        // the job that prunes job 7
        OracleDBImpl pruner = model(OracleJobsTest.settings(db, "currentJobId", "8"));
        pruner.readCollectMapForArchiveJob(7, true);
        assertEquals(c2, pruner.getCollectTableNameFor("ARCH.CHILD"));
        assertThrows(Exception.class, () -> pruner.readCollectMapForArchiveJob(9, true));
        d.deleteCollectTableFromMap(c1, 7);
        // The map row goes away both when a job id is passed and when it is left out.
        d.deleteCollectTableFromMap(c2);
        assertEquals(0, d.readCollectInfoForCurrentJob(cmap).size());
    }

    @Test
    void constraintsTriggersIndexes() throws Exception {
        String db = "OracleObjectsTest_constraints";
        OracleDBImpl d = model(job(db));
        // With a null name, alterPKConstraint looks up the primary key constraint and returns its
        // name, which is then passed back to enable it.
        String pk = d.alterPKConstraint("ARCH.PARENT", null, false);
        assertEquals(query(db, "SELECT CONSTRAINT_NAME FROM ALL_CONSTRAINTS WHERE TABLE_NAME = 'PARENT' AND CONSTRAINT_TYPE = 'P'"), List.of(pk));
        d.alterPKConstraint("ARCH.PARENT", pk, true);
        d.alterFKConstraint(d.readAllForeignKeys("ARCH").get(0), false);
        d.alterAllTriggers("ARCH.CHILD", false);
        // The DDL is recorded in call order. Only the disable of the primary key keeps its index;
        // the foreign key is disabled by name, and the triggers with DISABLE ALL TRIGGERS.
        assertEquals(List.of("ALTER TABLE ARCH.PARENT DISABLE CONSTRAINT " + pk + " KEEP INDEX", "ALTER TABLE ARCH.PARENT ENABLE CONSTRAINT " + pk,
                "ALTER TABLE ARCH.CHILD DISABLE CONSTRAINT CHILD_FK", "ALTER TABLE ARCH.CHILD DISABLE ALL TRIGGERS"), query(db, "SELECT WHAT FROM STANDIN_LOG ORDER BY ID"));

        execute(db, "CREATE UNIQUE INDEX CHILD_KP ON CHILD(KID, PID)");
        // The generated DDL must re-create the unique index with its columns in the given order,
        // KID before PID. The index is dropped and built again from that DDL to prove it.
        String ddl = d.computeCreateIndex(new Table("ARCH", "CHILD"), new Index("CHILD_KP", true, new IndexColumn("KID"), new IndexColumn("PID")));
        execute(db, "DROP INDEX CHILD_KP", ddl);
        assertEquals(List.of("KID", "PID"), query(db, "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.INDEX_COLUMNS WHERE INDEX_NAME = 'CHILD_KP' AND IS_UNIQUE ORDER BY ORDINAL_POSITION"));
    }

    @Test
    void dbStatusAndEncryption() throws Exception {
        String db = "OracleObjectsTest_status";
        Job job = job(db);
        OracleDBImpl d = model(job);
        // runDBStatus does not return the status; it sends it to the job as a DB_STATUS message.
        d.runDBStatus();
        execute(db, "DELETE FROM V$DATABASE");
        d.runDBStatus();
        assertEquals(List.of("DB_STATUS\t95", "DB_STATUS\t90"), job.received());

        try (Connection c = d.getConnection()) {
            String log = log(() -> OracleDBImpl.checkEncryption(c));
            // The query's own connection is one of the sessions, so it is subtracted.
            int sessions = Integer.parseInt(query(db, "SELECT COUNT(*) FROM V$SESSION").get(0)) - 1;
            assertEquals(1, log.split("\\*\\*\\*\\*\\*Encryption service").length - 1);
            // Splitting and subtracting one counts the markers: one line with asterisks, and one
            // line with ampersands for each other open session.
            assertEquals(sessions, log.split("&&&&&Encryption service").length - 1);
        }
    }
}
