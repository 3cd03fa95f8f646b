/*
 * Tests the DB2 source model, each test on a fresh database built by db. The tests cover reading
 * tables, foreign keys and known tables, and creating collect tables and pushing rows between
 * parents, children and the archive driver. They also cover deleting collected rows with
 * savepoints and rollback, archiving through a link, and keeping link details. In the sample data,
 * orders 1 and 2 are OLD for customer 10 and order 3 is NEW for customer 20; items 100 and 101
 * belong to order 1 and item 102 to order 3.
 */
package impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.support.MetaDataAccessException;

import archive.ArchiveNameManagerBase;
import archive.Config;
import archive.Controller;
import databasemodel.DatabaseLink;
import graphtraversal.ExtendedTable;
import graphtraversal.TableRelation;

/**
 * The DB2 jobs on the DB2 stand-in; each test has its own database, in which the user APP owns
 * CUST <- ORD <- ITEM.
 */
class DB2DBImplTest {

    /**
     * The kv array is read in pairs, as a property name and its value, for the Controller's
     * Config.
     */
    private static DBImplBase db(String name) throws Exception {
        Properties p = new Properties();
        String[] kv = { "agentType", "DB2", "sourceUrl", "jdbc:standin:db2:" + name, "userName", "APP", "password", "pw",
                "schema", "APP", "drivingTable", "APP.ORD", "sourceDblink", "srclink", "createIndexImmediately", "true" };
        for (int i = 0; i < kv.length; i += 2) {
            p.setProperty(kv[i], kv[i + 1]);
        }
        DBImplBase db = new Controller(new Config(p)).getSrcDB();
        // The script is split on semicolons and run one statement at a time, so no statement may
        // itself contain a semicolon.
        for (String sql : ("CREATE TABLE CUST(ID INT PRIMARY KEY, NAME VARCHAR(20));"
                + "CREATE TABLE ORD(ID INT PRIMARY KEY, CUST_ID INT REFERENCES CUST(ID), STATUS VARCHAR(5));"
                + "CREATE TABLE ITEM(ID INT PRIMARY KEY, ORD_ID INT REFERENCES ORD(ID));"
                + "INSERT INTO CUST VALUES (10, 'A'), (20, 'B');"
                + "INSERT INTO ORD VALUES (1, 10, 'OLD'), (2, 10, 'OLD'), (3, 20, 'NEW');"
                + "INSERT INTO ITEM VALUES (100, 1), (101, 1), (102, 3)").split(";")) {
            db.getQueryRunner().execute(sql);
        }
        return db;
    }

    private static ExtendedTable t(String name) {
        return new ExtendedTable("APP", name);
    }

    private static int count(DBImplBase db, String from) {
        return db.getQueryRunner().queryForObject("SELECT COUNT(*) FROM " + from, Integer.class);
    }

    /**
     * Returns the first foreign key whose referencing table has the given name; get throws if none
     * does.
     */
    private static TableRelation fk(List<TableRelation> fks, String fkTable) {
        return fks.stream().filter(f -> f.getFkTableName().equals(fkTable)).findFirst().get();
    }

    @Test
    void readsTablesAndForeignKeys() throws Exception {
        DBImplBase db = db("DB2ReadTest");
        db.getQueryRunner().execute("CREATE TABLE P(A INT, B INT, PRIMARY KEY(A, B))");
        db.getQueryRunner().execute("CREATE TABLE C(X INT, Y INT, CONSTRAINT C_P FOREIGN KEY(X, Y) REFERENCES P(A, B))");
        assertEquals("DB2ReadTest", db.getDatabaseName());
        assertEquals("DB2", db.getDatabaseProduct());
        db.storeTableList();
        // containsAll lets the list hold further tables beyond these five.
        assertTrue(db.tableList.containsAll(List.of("CUST", "ORD", "ITEM", "P", "C")));
        ArrayList<TableRelation> fks = db.readAllForeignKeys(null);
        // The three keys are ORD to CUST, ITEM to ORD, and the two-column key from C to P.
        assertEquals(3, fks.size());
        assertEquals("APP.ORD", fk(fks, "ITEM").getPkFullTableName());
        // Each entry pairs a referencing column with the column it refers to, in key order.
        assertEquals(List.of(Map.entry("X", "A"), Map.entry("Y", "B")), fk(fks, "C").getRefList());
        ArrayList<ExtendedTable> known = db.setKnownTables(fks, t("ORD"));
        // All five tables are known, including P and C, which no key links to ORD.
        assertEquals(5, known.size());
        ExtendedTable ord = known.get(known.indexOf(t("ORD")));
        assertEquals(3, ord.getColumns().size());
        assertEquals("ID", ord.getKeyColumns().get(0).getColumnName());
        // a foreign key read that fails is not an empty graph
        db.dataSource.close();
        assertThrows(MetaDataAccessException.class, () -> db.readAllForeignKeys(null));
    }

    @Test
    void collects() throws Exception {
        DBImplBase db = db("DB2CollectTest");
        ExtendedTable ord = t("ORD");
        Map<ExtendedTable, String> map = new LinkedHashMap<>();
        map.put(ord, "C_ORD");
        map.put(t("ITEM"), "C_ITEM");
        map.put(t("CUST"), "C_CUST");
        db.setCollectMap(map);
        // a table of the same name in another schema lends the views no columns
        db.getQueryRunner().execute("CREATE SCHEMA OTHER");
        db.getQueryRunner().execute("CREATE TABLE OTHER.ORD(ID INT, NOTE VARCHAR(9))");
        db.createCollectTables();
        // createCollectTables also makes the V_ views; V_ITEM shows all three ITEM rows.
        assertEquals(3, count(db, "APP.V_ITEM"));
        // The driver query collects orders 1 and 2, the OLD ones.
        assertEquals(2, db.runDriverQuery(ord, "STATUS = 'OLD'"));
        // the rows to archive are the collected ones
        assertEquals(2, db.getQueryRunner().queryForList(db.getArchiveSelectStatement("C_ORD", ord, null, null, 0, 0)).size());
        List<TableRelation> fks = db.readAllForeignKeys(null);
        // Parent to child on ITEM's key pushes items 100 and 101, the items of orders 1 and 2, as
        // sequence 1.
        assertEquals(2, db.executeStatement(db.getPusherParentToChild(fk(fks, "ITEM")), 1));
        // Child to parent on ORD's key pushes customer 10 only once, as sequence 2, even though
        // both orders point to it.
        assertEquals(1, db.executeStatement(db.getPusherChildToParent(fk(fks, "ORD")), 2));
        // C_CUST refers to CUST rows through ROWIDENTIFIER, which is matched against the table's
        // _ROWID_.
        assertEquals(1, count(db, "C_CUST C JOIN CUST T ON C.ROWIDENTIFIER = T._ROWID_ WHERE T.ID = 10 AND C.EXECUTIONSEQNUM = 2"));
        // the orders of the collected items go to the archive driver, and are marked in C_ORD
        assertEquals(1, db.executeStatement(db.getArchivePusher(fk(fks, "ITEM")), 3));
        assertEquals(1, db.archiveDriver(ord));
        // C_ORD gives the counts 2 and 1: two collected orders, one of which is marked.
        assertEquals(List.of(2, 1), db.getCollectRowCounts("C_ORD"));
        db.dropCollectTables(false, false);
        // collect tables, archive driver and V_ views are gone
        assertEquals(3, count(db, "INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'APP'"));
    }

    @Test
    void prunesAndRollsBack() throws Exception {
        DBImplBase db = db("DB2PruneTest");
        ExtendedTable item = t("ITEM");
        db.setCollectMap(new LinkedHashMap<>(Map.of(item, "C_ITEM")));
        db.createCollectTables();
        db.runDriverQuery(item, "ORD_ID = 1");
        db.createSavePoint("BEFORE");
        // Both collected items are deleted, and the rollback below undoes that.
        assertEquals(2, db.deleteRows("C_ITEM", item, 0, 0, null));
        assertEquals(1, db.getDataCount("C_ITEM"));
        db.rollBack();
        // After the rollback all three items are back, and truncateTable then empties ITEM.
        assertEquals(3, count(db, "ITEM"));
        db.truncateTable("ITEM");
        assertEquals(0, count(db, "ITEM"));
        // a delete that fails is rolled back and reported
        db.createSavePoint("AGAIN");
        assertThrows(SQLException.class, () -> db.deleteRows("NO_SUCH", item, 0, 0, null));
    }

    @Test
    void archivesThroughNickname() throws Exception {
        DBImplBase db = db("DB2ArchiveTest");
        db.setCollectMap(new LinkedHashMap<>(Map.of(t("ORD"), "C_ORD")));
        // The link points back at this test's own database, so MYORD below counts ORD's three
        // rows.
        db.createDatabaseLink("srclink", "APP", "pw", "localhost", "50000", "DB2ArchiveTest", "APP");
        // an archive table left from before is replaced
        db.getQueryRunner().execute("CREATE TABLE ARCH_ORD(X INT)");
        StringBuffer name = new StringBuffer();
        // archiveRows puts the archive table's name into the StringBuffer.
        db.archiveRows("C_ORD", new ArchiveNameManagerBase("ARCH_", db), null, name, null);
        assertEquals("ARCH_ORD", name.toString());
        assertEquals(3, count(db, "MYORD"));
        // C_ORD was never filled, so the replaced ARCH_ORD has ORD's three columns and no rows.
        assertEquals(0, count(db, "ARCH_ORD"));
        assertEquals(3, count(db, "INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'ARCH_ORD'"));
    }

    @Test
    void keepsLinks() throws Exception {
        DBImplBase db = db("DB2LinkTest");
        // The link is kept under the upper-cased name SRCLINK, with its database name upper-cased
        // and its host, port, user and password as given.
        db.createDatabaseLink("srclink", "APP", "pw", "dbhost", "50000", "remotedb", "APP");
        DatabaseLink link = db.databaseLinks.get("SRCLINK");
        assertEquals(List.of("REMOTEDB", "APP", "dbhost", "50000", "APP", "pw"), List.of(link.getLinkDatabase(),
                link.getLinkCatalog(), link.getHost(), link.getPort(), link.getUser(), link.getPassword()));
        // storeDBLinks reads the links back, after which SRCLINK counts as established.
        db.storeDBLinks();
        assertTrue(db.linkEstablished("SRCLINK"));
    }
}
