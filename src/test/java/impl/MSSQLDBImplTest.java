/*
 * Tests the MSSQL source model, each test on its own database opened by open. open builds a Job
 * from settings, takes its source model, and creates Customer, Orders and Notes. The tests cover
 * schema discovery, collecting and pushing rows, and archiving into tables and the views over
 * them. They also cover batched and interrupted pruning, upgrading the archive map table, dropping
 * and re-creating keys, indexes and triggers, and linked servers.
 */
package impl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.IndexColumn;
import org.apache.ddlutils.model.Table;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import archive.ArchiveMapRow;
import archive.ArchiveNameManagerBase;
import archive.CollectMapRow;
import graphtraversal.ExtendedTable;
import graphtraversal.TableRelation;
import support.Job;

/**
 * The SQL Server jobs, each on its own stand-in database holding dbo.Customer, dbo.Orders (a
 * foreign key to Customer) and dbo.Notes (no keys).
 */
class MSSQLDBImplTest {

    private Job job;
    private MSSQLDBImpl db;
    private JdbcTemplate sql;
    private String dbName;

    /**
     * Each test gets a database named after it and a Job built from the default settings, with the
     * test's own settings appended. open then creates customers 1, 2 and 3, and orders 10 and 11
     * for customer 1, 12 for customer 2 and 13 for customer 3. Notes is created with no key.
     */
    private void open(String test, String... settings) throws Exception {
        dbName = "MSSQLDBImplTest_" + test;
        List<String> all = new ArrayList<>(Arrays.asList("agentType", "MSSQL", "sourceUrl", "jdbc:standin:mssql:" + dbName, "userName", "sa",
                "password", "", "schema", "dbo", "drivingTable", "dbo.Customer", "dbName", dbName, "sourceDblink", "SRCLINK", "destDblink", "SRCLINK",
                "collectTableMapFullName", "dbo.CvCollectMap", "archiveTableMapFullName", "dbo.CvArchiveMap", "currentJobId", "7"));
        all.addAll(Arrays.asList(settings));
        job = new Job(all.toArray(new String[0]));
        db = (MSSQLDBImpl) job.controller().getSrcDB();
        sql = db.getQueryRunner();
        sql.execute("CREATE TABLE dbo.Customer(id int PRIMARY KEY, name varchar(40))");
        sql.execute("CREATE TABLE dbo.Orders(id int NOT NULL, customerId int, note nvarchar(20), CONSTRAINT PK_Orders PRIMARY KEY (id),"
                + " CONSTRAINT FK_Orders_Customer FOREIGN KEY (customerId) REFERENCES dbo.Customer(id))");
        sql.execute("CREATE TABLE dbo.Notes(txt varchar(10))");
        sql.execute("INSERT INTO dbo.Customer VALUES (1, 'Ann'), (2, 'Bob'), (3, 'Cy')");
        sql.execute("INSERT INTO dbo.Orders VALUES (10, 1, 'a'), (11, 1, 'b'), (12, 2, 'c'), (13, 3, 'd')");
    }

    /**
     * The argument is everything after FROM, so callers can pass a WHERE clause too, with args
     * bound to its ? marks.
     */
    private int count(String from, Object... args) {
        return sql.queryForObject("SELECT COUNT(*) FROM " + from, Integer.class, args);
    }

    /**
     * Stores the table list, then returns the first foreign key in dbo. Here that is the only one,
     * FK_Orders_Customer from Orders to Customer.
     */
    private TableRelation foreignKey() throws Exception {
        db.storeTableList();
        return db.readAllForeignKeys("dbo").get(0);
    }

    /**
     * Collects the rows of table that match where into CVCOLLECT1, the only entry of a new collect
     * map.
     */
    private void collect(ExtendedTable table, String where) throws Exception {
        Map<ExtendedTable, String> map = new LinkedHashMap<>();
        map.put(table, "CVCOLLECT1");
        db.setCollectMap(map);
        db.createCollectTables();
        db.runDriverQuery(table, where);
    }

    @Test
    void schemaDiscovery() throws Exception {
        open("discovery");
        db.storeTableList();
        // The table list matches CUSTOMER and orders despite their case.
        assertTrue(db.tableList.containsAll(List.of("CUSTOMER", "orders", "Notes")));
        ArrayList<TableRelation> fks = db.readAllForeignKeys("dbo");
        assertEquals(1, fks.size());
        assertEquals(List.of("FK_Orders_Customer", "Orders", "Customer"), List.of(fks.get(0).getName(), fks.get(0).getFkTableName(), fks.get(0).getPkTableName()));
        assertEquals(Map.entry("customerId", "id"), fks.get(0).getRefList().get(0));
        // Only Customer and Orders become known; Notes takes part in no foreign key.
        ArrayList<ExtendedTable> known = db.setKnownTables(fks, job.controller().getDrivingTableInGraph());
        assertEquals(2, known.size());
        // lookupTable finds Orders by a lower-case bracketed name.
        ExtendedTable orders = db.lookupTable("[dbo].[orders]");
        // Columns keep their declared order, the key column is id, and note keeps the type
        // nvarchar.
        assertEquals("[id, customerId, note] [id] nvarchar", orders.getColumns().stream().map(c -> c.getColumnName()).toList() + " "
                + orders.getKeyColumns().stream().map(c -> c.getColumnName()).toList() + " " + orders.getColumns().get(2).getColumnType());
    }

    @Test
    void collect() throws Exception {
        open("collect", "createIndexImmediately", "true");
        TableRelation fk = foreignKey();
        ExtendedTable customer = db.lookupTable("[dbo].[Customer]"), orders = db.lookupTable("[dbo].[Orders]");
        // The collect map table is created before any rows are inserted; each insert returns the
        // next name, CVCOLLECT1 and then CVCOLLECT2.
        db.createCollectMapTable("dbo", "CvCollectMap");
        Map<ExtendedTable, String> map = new LinkedHashMap<>();
        map.put(customer, db.insertCollectMapRow("dbo.CvCollectMap", customer.getFullName()));
        map.put(orders, db.insertCollectMapRow("dbo.CvCollectMap", orders.getFullName()));
        assertEquals(List.of("CVCOLLECT1", "CVCOLLECT2"), sql.queryForList("SELECT CollectTableName FROM dbo.CvCollectMap ORDER BY 1", String.class));
        // The second row read for job 7 is marked PRUNED; modifyCollectRow updates just that row,
        // while CVCOLLECT1 stays CREATED.
        CollectMapRow row = db.readCollectInfoForCurrentJob("dbo.CvCollectMap").get(1);
        row.setStatus("PRUNED");
        assertEquals(1, db.modifyCollectRow("dbo.CvCollectMap", row));
        assertEquals(List.of("CVCOLLECT1 CREATED", "CVCOLLECT2 PRUNED"),
                sql.queryForList("SELECT CollectTableName + ' ' + CollectTableStatus FROM dbo.CvCollectMap ORDER BY 1", String.class));
        sql.execute("CREATE TABLE dbo.Blobs(b varchar(max))");
        db.setCollectMap(Map.of(db.lookupTable("[dbo].[Blobs]"), "CVCOLLECT9")); // no key: only logged
        // The map holding the keyless Blobs is replaced at once, so Blobs never gets a collect
        // table.
        db.setCollectMap(map);
        db.createCollectTables();
        // A collect table holds the source key column id, followed by executionSeqNum.
        assertEquals(List.of("id", "executionSeqNum"), sql.queryForList("SELECT name FROM sys.columns WHERE object_id = OBJECT_ID('CVCOLLECT1') ORDER BY column_id", String.class));
        // With createIndexImmediately true, idx_CVCOLLECT2 exists right after creation.
        assertEquals(1, count("sys.indexes WHERE object_id = OBJECT_ID('dbo.CVCOLLECT2') AND name = 'idx_CVCOLLECT2'"));
        // Customers 1 and 2 are driven. Parent to child then pushes their orders 10, 11 and 12,
        // and child to parent finds no customer that is not already collected.
        assertEquals(2, db.runDriverQuery(customer, "id <= 2"));
        assertEquals(3, db.executeStatement(db.getPusherParentToChild(fk), 1));
        assertEquals(0, db.executeStatement(db.getPusherChildToParent(fk), 1));
        // The archive pusher at sequence 2 and the archive driver each report the two customers.
        assertEquals(2, db.executeStatement(db.getArchivePusher(fk), 2));
        assertEquals(2, db.archiveDriver(customer));
        assertEquals(List.of(2, 0), db.getCollectRowCounts("CVCOLLECT1"));
        assertEquals(List.of(3, 3), db.getCollectRowCounts("CVCOLLECT2"));
        // With true as the first argument the collect map table's rows go too, as the zero sum
        // shows.
        db.dropCollectTables(true, false);
        assertEquals(0, count("sys.objects WHERE name IN ('CVCOLLECT1', 'CVCOLLECT2', 'ARCHDRIVER')") + count("dbo.CvCollectMap"));

        // A second job on the same database has noStaging true. Its parent-to-child push counts
        // all four orders, and its driver query counts the two customers.
        MSSQLDBImpl noStaging = (MSSQLDBImpl) new Job("agentType", "MSSQL", "sourceUrl", "jdbc:standin:mssql:" + dbName, "schema", "dbo",
                "drivingTable", "dbo.Customer", "noStaging", "true").controller().getSrcDB();
        noStaging.storeTableList();
        TableRelation fk2 = noStaging.readAllForeignKeys("dbo").get(0);
        assertEquals(4, noStaging.executeStatement(noStaging.getPusherParentToChild(fk2), 0));
        assertEquals(2, noStaging.runDriverQuery(noStaging.lookupTable("[dbo].[Customer]"), "id <= 2"));
    }

    @Test
    void archive() throws Exception {
        open("archive");
        collect(db.lookupTable("[dbo].[Orders]"), "customerId = 1");
        // The link becomes the linked server srclink over localhost,1433, with remote collation,
        // RPC out and a login mapped to sa.
        db.createDatabaseLink("SRCLINK", "sa", "pw", "localhost", "1433", dbName, "dbo");
        assertEquals(Map.of("product", "SQLSERVER", "provider", "SQLNCLI11", "data_source", "localhost,1433", "uses_remote_collation", true,
                "is_rpc_out_enabled", true, "remote_name", "sa"), sql.queryForMap("SELECT product, provider, data_source, uses_remote_collation,"
                + " is_rpc_out_enabled, remote_name FROM sys.servers s JOIN sys.linked_logins l ON l.server_id = s.server_id WHERE name = 'srclink'"));
        StringBuffer name = new StringBuffer();
        // archiveRows copies orders 10 and 11, the two orders of customer 1, into ARCH_Orders,
        // names that table in the StringBuffer and returns the count.
        assertEquals(2, db.archiveRows("CVCOLLECT1", new ArchiveNameManagerBase("ARCH_", db), db, name, null));
        assertEquals("ARCH_Orders", name.toString());
        assertEquals(List.of("a", "b"), sql.queryForList("SELECT note FROM ARCH_Orders ORDER BY id", String.class));

        // ARCH_Orders_6 is a second archive holding order 12. Both tables are recorded in the map
        // as archived for [dbo].[Orders] before the view is made.
        sql.execute("SELECT * INTO ARCH_Orders_6 FROM dbo.Orders WHERE id = 12");
        db.createArchiveMapTable("dbo", "CvArchiveMap");
        db.insertArchiveMapRow("dbo.CvArchiveMap", "[dbo].[Orders]", 1, "ARCH_Orders_6", 1, ArchiveMapRow.ARCHIVED, null, null);
        db.insertArchiveMapRow("dbo.CvArchiveMap", "[dbo].[Orders]", 2, "ARCH_Orders", 2, ArchiveMapRow.ARCHIVED, null, null);
        // The dest view spans the archive tables that the map holds for job 7, so it shows orders
        // 10, 11 and 12.
        db.createDestView("[dbo].[Orders]", "V_Orders", "ARCH_Orders", db.lookupArchiveMapRows("dbo.CvArchiveMap", null, 7, -1));
        assertEquals(List.of(10, 11, 12), sql.queryForList("SELECT id FROM V_Orders ORDER BY id", Integer.class));
        // The source view combines the live table with V_Orders, so it still lists all four orders
        // after orders 10 and 11 are deleted from dbo.Orders.
        db.createSourceView("[dbo].[Orders]", "[dbo].[Orders]", "SV_Orders", "V_Orders");
        sql.update("DELETE FROM dbo.Orders WHERE customerId = 1");
        assertEquals(List.of(10, 11, 12, 13), sql.queryForList("SELECT id FROM SV_Orders ORDER BY id", Integer.class));

        // Merging ARCH_Orders a second time adds no duplicates: ARCH_Orders_M holds 10, 11 and 12
        // once each.
        db.mergeIntoSingleDestTable("ARCH_Orders_M", "ARCH_Orders", "[dbo].[Orders]");
        db.mergeIntoSingleDestTable("ARCH_Orders_M", "ARCH_Orders_6", "[dbo].[Orders]");
        db.mergeIntoSingleDestTable("ARCH_Orders_M", "ARCH_Orders", "[dbo].[Orders]");
        assertEquals(List.of(10, 11, 12), sql.queryForList("SELECT id FROM ARCH_Orders_M ORDER BY id", Integer.class));

        // Both views are dropped before cleanupArchive, which removes the two archive tables
        // recorded for job 7.
        db.dropView("SV_Orders");
        db.dropView("V_Orders");
        db.cleanupArchive(7);
        assertEquals(0, count("sys.objects WHERE name IN ('ARCH_Orders', 'ARCH_Orders_6')"));
    }

    @Test
    void prune() throws Exception {
        // With deleteBatchSize 1, each order is a batch of its own. The job receives a PRUNING
        // message with the rows still to delete after each batch, then PRUNING_DONE with the table
        // and the total of three.
        open("prune", "deleteBatchSize", "1");
        ExtendedTable orders = db.lookupTable("[dbo].[Orders]");
        // Orders 11, 12 and 13 are collected, leaving order 10.
        collect(orders, "id >= 11");
        db.createSavePoint("prune");
        db.deleteRows("CVCOLLECT1", orders, 0, 0, null);
        assertEquals(List.of(10), sql.queryForList("SELECT id FROM dbo.Orders", Integer.class));
        assertEquals(0, count("CVCOLLECT1"));
        assertEquals(List.of("PRUNING\t2", "PRUNING\t1", "PRUNING\t0", "PRUNING_DONE\t[dbo].[Orders]\t3"), job.received());

        // interrupted after the first batch, which stays deleted
        open("prune_interrupted", "deleteBatchSize", "1");
        collect(orders, "id >= 11");
        db.createSavePoint("prune");
        // interruptAfter has the job interrupt when a PRUNING message arrives. deleteRows
        // therefore throws after the first batch and sends no further message.
        job.interruptAfter("PRUNING");
        assertThrows(InterruptedException.class, () -> db.deleteRows("CVCOLLECT1", orders, 0, 0, null));
        assertEquals(List.of("PRUNING\t2"), job.received());
        assertEquals(2, count("dbo.Orders"));
    }

    @Test
    void mapTables() throws Exception {
        open("maps");
        db.createArchiveMapTable("dbo", "CvArchiveMap");
        sql.execute("CREATE TABLE dbo.OldMap(ArchiveTableId bigint, CvJobId bigint, CvCommcellId bigint, subclientId bigint, numRowsArchived bigint,"
                + " SourceTableFullName varchar(128), ArchiveTableName varchar(128), ArchiveTableStatus varchar(128), SourceViewName varchar(128),"
                + " DestViewName varchar(128), CompletionTime bigint)");
        // Upgrading OldMap brings its column types in line with a freshly created CvArchiveMap,
        // compared position by position.
        db.upgradeArchiveMapTable("dbo", "OldMap");
        String types = "SELECT DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ? ORDER BY ORDINAL_POSITION";
        assertEquals(sql.queryForList(types, String.class, "CvArchiveMap"), sql.queryForList(types, String.class, "OldMap"));
    }

    @Test
    void constraintsTriggersIndexes() throws Exception {
        open("ddl");
        sql.execute("CREATE TABLE dbo.Heap(id int NOT NULL, CONSTRAINT PK_Heap PRIMARY KEY NONCLUSTERED (id))");
        sql.execute("CREATE UNIQUE CLUSTERED INDEX IX_Notes ON dbo.Notes(txt)");
        // Notes has no key but already has the clustered IX_Notes. addPrimaryKey adds the
        // nonclustered PK_CV_dbo_Notes and returns undo statements, which are split here on a
        // semicolon and an optional newline.
        String undo = db.addPrimaryKey(new Table("dbo", "Notes", new Column("txt", false)));
        assertEquals(1, count("sys.indexes WHERE object_id = OBJECT_ID('dbo.Notes') AND name = 'PK_CV_dbo_Notes' AND type_desc = 'NONCLUSTERED'"));
        for (String s : undo.split(";\n?")) {
            sql.execute(s);
        }
        // After the undo, neither the added CV_PK_Col_1 column nor a primary key on Notes remains.
        assertEquals(0, count("sys.columns WHERE name = 'CV_PK_Col_1'") + count("sys.indexes WHERE is_primary_key = 1 AND object_id = OBJECT_ID('dbo.Notes')"));

        // The returned statement re-creates the foreign key, and it is run only after both primary
        // keys are back.
        String recreateFk = db.dropFKConstraint(foreignKey()); // Customer's key is referenced
        assertEquals(0, count("INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS"));
        // Heap's key is nonclustered, while Customer's was created without a stated kind. Each
        // drop returns a statement that brings the key back with its former kind, as the type_desc
        // check shows.
        for (String table : List.of("Heap", "Customer")) {
            String pk = "sys.indexes WHERE is_primary_key = 1 AND object_id = OBJECT_ID(?)";
            String kind = sql.queryForObject("SELECT type_desc FROM " + pk, String.class, table);
            String recreate = db.dropPKConstraint(new Table("dbo", table, new Column("id", true)), null);
            assertEquals(0, count(pk, table));
            sql.execute(recreate);
            assertEquals(kind, sql.queryForObject("SELECT type_desc FROM " + pk, String.class, table));
        }
        sql.execute(recreateFk);
        assertEquals(1, count("INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS"));
        TableRelation fk = foreignKey();
        // Disabling and then enabling the key produces the NOCHECK and WITH CHECK CHECK CONSTRAINT
        // lines at the head of the log.
        db.alterFKConstraint(fk, false);
        db.alterFKConstraint(fk, true);

        Table notes = new Table("dbo", "Notes", new Column("txt", false));
        // The statement is computed before IX_Notes is dropped, and when run afterwards it brings
        // back a clustered unique index.
        String index = db.computeCreateIndex(notes, new Index("IX_Notes", true, new IndexColumn("txt")));
        sql.execute("DROP INDEX IX_Notes ON dbo.Notes");
        sql.execute(index);
        assertEquals(1, count("sys.indexes WHERE name = 'IX_Notes' AND type_desc = 'CLUSTERED' AND is_unique = 1"));

        // The second disable on Orders adds no log line, so an already disabled table is left
        // alone; Customer's disable and the final enable are logged once each.
        db.alterAllTriggers("[dbo].[Orders]", false);
        db.alterAllTriggers("[dbo].[Orders]", false);
        db.alterAllTriggers("[dbo].[Customer]", false);
        db.alterAllTriggers("[dbo].[Orders]", true);
        assertEquals(List.of("ALTER TABLE [dbo].[Orders] NOCHECK CONSTRAINT [FK_Orders_Customer]",
                "ALTER TABLE [dbo].[Orders] WITH CHECK CHECK CONSTRAINT [FK_Orders_Customer]", "DISABLE TRIGGER ALL ON [dbo].[Orders]",
                "DISABLE TRIGGER ALL ON [dbo].[Customer]", "ENABLE TRIGGER ALL ON [dbo].[Orders]"), sql.queryForList("SELECT WHAT FROM STANDIN_LOG ORDER BY ID", String.class));
    }

    @Test
    void links() throws Exception {
        open("links");
        // Both links are made without a port.
        db.createDatabaseLink("LINK_A", "sa", "pw", "hostA", null, dbName, "dbo");
        db.createDatabaseLink("LINK_B", "sa", "pw", "hostB", null, dbName, "dbo");
        db.storeDBLinks();
        // Link names match regardless of case: link_a finds LINK_A.
        assertTrue(db.linkEstablished("link_a") && db.linkEstablished("LINK_B"));
        // Dropping LINK_A removes its server and its login; server_id 0, the local server, is left
        // out of the list.
        db.dropDatabaseLink("LINK_A");
        assertFalse(db.linkEstablished("LINK_A"));
        assertEquals(List.of("LINK_B"), sql.queryForList("SELECT name FROM sys.servers WHERE server_id <> 0", String.class));
        assertEquals(1, count("sys.linked_logins"));
    }
}
