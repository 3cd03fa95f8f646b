/*
 * Runs one archive job end to end on a small schema. It creates and fills ORDERS and LINES, then
 * builds a Controller from in-memory settings. It then drives the Oracle model by hand: read
 * foreign keys, register a collect table per known table, collect the driving rows and push them
 * from parent to child, copy each collect table into an archive table, and delete the collected
 * rows, child table first. Counts go to the saved System.out while the job's own output is
 * discarded.
 */
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import archive.ArchiveNameManagerBase;
import archive.ArchivedThroughCallback;
import archive.Config;
import archive.Controller;
import graphtraversal.ExtendedTable;
import graphtraversal.TableRelation;
import impl.OracleDBImpl;

/**
 * Archives the orders of customer 1 and their lines on the Oracle stand-in through the Controller:
 * collects, copies into ARCH_ tables, prunes.
 */
public class OracleArchiveExample {

    public static void main(String[] args) throws Exception {
        String url = "jdbc:standin:oracle:example";
        try (Connection c = DriverManager.getConnection(url, "shop", "pw"); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE ORDERS(ID NUMBER(10) PRIMARY KEY, CUSTOMER NUMBER(10))");
            s.execute("CREATE TABLE LINES(ID NUMBER(10) PRIMARY KEY, ORDER_ID NUMBER(10) REFERENCES ORDERS(ID))");
            s.execute("INSERT INTO ORDERS VALUES (1, 1), (2, 1), (3, 2)");
            s.execute("INSERT INTO LINES VALUES (10, 1), (11, 1), (12, 2), (13, 3)");
        }
        Properties p = new Properties();
        String[] settings = { "agentType", "ORACLE", "sourceUrl", url, "userName", "shop", "password", "pw", "schema", "SHOP", "drivingTable", "SHOP.ORDERS",
                "currentJobId", "1", "collectTableMapFullName", "SHOP.CVCOLLECTMAP", "sourceDblink", "SRC" };
        // Keys and values alternate in settings, so it must have an even length or settings[i + 1]
        // overruns the array.
        for (int i = 0; i < settings.length; i += 2) {
            p.setProperty(settings[i], settings[i + 1]);
        }
        // the job's log is set aside
        PrintStream out = System.out;
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        Controller controller = new Controller(new Config(p));
        // The cast holds because agentType ORACLE makes getSrcDB build an OracleDBImpl.
        OracleDBImpl db = (OracleDBImpl) controller.getSrcDB();

        ArrayList<TableRelation> fks = db.readAllForeignKeys("SHOP");
        db.createCollectMapTable("SHOP", "CVCOLLECTMAP");
        List<ExtendedTable> tables = db.setKnownTables(fks, controller.getDrivingTableInGraph());
        for (ExtendedTable t : tables) {
            db.getCollectMap().put(t, db.insertCollectMapRow("SHOP.CVCOLLECTMAP", t.getFullName()));
        }
        db.createSavePoint("example");
        db.createCollectTables();
        db.runDriverQuery(controller.getDrivingTableInGraph(), "CUSTOMER = 1");
        // fks.get(0) throws if no foreign key was read; the schema declares only LINES.ORDER_ID to
        // ORDERS.
        db.executeStatement(db.getPusherParentToChild(fks.get(0)), 1);
        for (ExtendedTable t : tables) {
            out.println("collected " + db.getRowCount(db.getCollectTable(t)) + " rows of " + t);
        }

        ArchiveNameManagerBase names = new ArchiveNameManagerBase("ARCH_", db);
        // Starts from 0 and drops every progress report, so nothing about how far archiving got is
        // kept.
        ArchivedThroughCallback first = new ArchivedThroughCallback() {
            public void callback(long archivedThrough) {}

            public long getStartingArchivedThrough() {
                return 0;
            }
        };
        for (ExtendedTable t : tables) {
            // Passed empty to archiveRows; whatever it holds afterwards is printed as the target.
            StringBuffer archive = new StringBuffer();
            long rows = db.archiveRows(db.getCollectTable(t), names, null, archive, first);
            out.println("archived " + rows + " rows of " + t + " into " + archive);
        }

        // children first
        Collections.reverse(tables);
        // Lines reference orders, so removing LINES rows before ORDERS rows keeps the foreign key
        // satisfied; the count before and after each delete gives the rows pruned.
        for (ExtendedTable t : tables) {
            String count = "SELECT COUNT(*) FROM " + t;
            int before = db.getQueryRunner().queryForObject(count, Integer.class);
            db.deleteRows(db.getCollectTable(t), t, t.equals(controller.getDrivingTableInGraph()) ? 0 : 1, 0, null);
            int after = db.getQueryRunner().queryForObject(count, Integer.class);
            out.println("pruned " + (before - after) + " rows of " + t + ", " + after + " left");
        }
        db.dropCollectTables(true, false);
        System.setOut(out);
    }
}
