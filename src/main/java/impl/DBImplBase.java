/*
 * Implements the database-independent part of a database model. It holds the data source, a
 * JdbcTemplate, the schema and the collect map, and builds the SQL for the collect map, archive
 * map and commcell map tables. Table and key metadata come from JDBC DatabaseMetaData: setColumns
 * reads them and caches each table in knownTables, so lookupTable reads a table only once. Collect
 * tables are tracked in three maps (collectMap, restartMap and tempCollectMap).
 * readCollectMapForArchiveJob and addToRestartMap fill them, and mapCollectToSourceTable and
 * getCollectTableNameFor search them. Database-specific features here either only log or throw an
 * exception naming the method, for a subclass to replace.
 */
package impl;

import archive.ArchiveMapRow;
import archive.CollectMapRow;
import archive.Config;
import archive.Controller;
import archive.WrappedDataSource;

import dao.DBModelInterface;

import databasemodel.Column;
import databasemodel.DatabaseLink;
import databasemodel.Table;

import graphtraversal.ExtendedTable;
import graphtraversal.GraphProcessor;
import graphtraversal.TableRelation;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.ddlutils.model.Index;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.DatabaseMetaDataCallback;

import utilities.AgentType;
import utilities.CaseInsensitiveList;
import utilities.SystemOut;
import utilities.Timer;

/**
 * What the database models share: their state, the map tables, the key and column lookups, and the
 * answer "not supported" for what only some databases have.
 */
public abstract class DBImplBase implements DBModelInterface {

    /**
     * The version of the archive map table layout that this code writes.
     */
    public static final int SCHEMA_VERSION = 1;

    protected Controller controller;
    protected Config config;
    protected WrappedDataSource dataSource;
    /**
     * Runs most SQL here but is never assigned in this class, so it must be set before any map or
     * collect table method runs.
     */
    protected JdbcTemplate queryRunner;
    protected String schemaName;
    protected GraphProcessor graphOper;
    protected String databaseName;
    protected String databaseProductName;
    /**
     * Table names matched without regard to case; exists checks this list before asking the
     * database.
     */
    protected CaseInsensitiveList tableList = new CaseInsensitiveList();
    /**
     * Maps a source table to its collect table name. Insertion order is kept, so
     * createCollectTables builds them in the order they were added.
     */
    protected Map<ExtendedTable, String> collectMap = new LinkedHashMap<>();
    /**
     * Collect table indexes this model made, each named "idx_" plus the collect table name.
     * dropCollectTables drops only the indexes listed here.
     */
    protected List<String> clidxTbl = new CaseInsensitiveList();
    protected ArrayList<String> allStmts = new ArrayList<>();
    protected Timer timer = new Timer();
    /**
     * Only commit uses it here; while it is null, commit does nothing.
     */
    protected Connection sessionCon;
    protected Savepoint savepoint;
    protected Map<String, DatabaseLink> databaseLinks = new HashMap<>();
    /**
     * Link names checked by linkEstablished, without regard to case.
     */
    protected CaseInsensitiveList dblinks = new CaseInsensitiveList();
    protected Map<String, Connection> dbUnwrappedConnection = new HashMap<>();
    protected boolean integratedSecurity = false;

    /**
     * The tables whose columns were read, by full name.
     */
    private Map<String, ExtendedTable> knownTables = new HashMap<>();

    /**
     * Collect table name to source table name, for every collect table this job made or read back
     * from the collect map.
     */
    private Map<String, String> restartMap = new LinkedHashMap<>();

    /**
     * Collect table name to whether this run made it (false: read back from the collect map).
     */
    private Map<String, Boolean> tempCollectMap = new LinkedHashMap<>();

    /**
     * Zero until setCommCellId is called. Every collect and archive map query filters on it.
     */
    private long commcellId = 0;

    public DBImplBase(Controller controller) {
        this.controller = controller;
        // The config is read from the controller once, so the controller must not be null.
        this.config = controller.getConfig();
    }

    // ---- helpers for the models

    public static <K, V> K getKeyByValue(Map<K, V> map, V value) {
        // Scans in the map's iteration order and returns the first key whose value equals the one
        // sought; for collectMap that is the first inserted. Null values never match. A null
        // result comes both from no match and from a null key.
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (entry.getValue() != null && entry.getValue().equals(value)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static String quote(String column) {
        // Brackets a column name only on SQL Server, so ID becomes [ID]. Elsewhere the name is
        // used as is.
        return AgentType.isMSSQL() ? "[" + column + "]" : column;
    }

    /**
     * F is the parent (PK) table, T the child (FK) table: "T.child = F.parent AND ...".
     */
    public static void computeWhereClauseParentToChild(StringBuffer sb, TableRelation fk, Config config) {
        // Each ref entry is (child column, parent column), so the key goes with T and the value
        // with F. Entries (a,x) and (b,y) give "T.a = F.x AND T.b = F.y". An empty ref list
        // appends nothing.
        for (int i = 0; i < fk.getRefList().size(); i++) {
            Map.Entry<String, String> kd = fk.getRefList().get(i);
            if (i > 0) {
                sb.append(" AND ");
            }
            sb.append("T." + quote(kd.getKey()) + " = F." + quote(kd.getValue()));
        }
    }

    /**
     * F is the child (FK) table, T the parent (PK) table: "T.parent = F.child AND ...".
     */
    public static void computeWhereClauseChildToParent(StringBuffer sb, TableRelation fk, Config config) {
        // Mirrors the method above: entries (a,x) and (b,y) give "T.x = F.a AND T.y = F.b".
        for (int i = 0; i < fk.getRefList().size(); i++) {
            Map.Entry<String, String> kd = fk.getRefList().get(i);
            if (i > 0) {
                sb.append(" AND ");
            }
            sb.append("T." + quote(kd.getValue()) + " = F." + quote(kd.getKey()));
        }
    }

    public boolean isDeleteRows(String schema, String name) {
        // Builds a probe table and looks for an equal key in the collect map, so the flag on the
        // mapped instance wins. A table not in the map gets a new ExtendedTable's default, which
        // is true.
        ExtendedTable table = new ExtendedTable(schema, name);
        for (ExtendedTable t : collectMap.keySet()) {
            if (t.equals(table)) {
                return t.isDeleteRows();
            }
        }
        return table.isDeleteRows();
    }

    /**
     * Asks the database itself, not the table list, whether the archive table exists.
     */
    public boolean archiveTableExists(String tableName) throws Exception {
        // A dotted name is split into schema and table. A bare name is looked up in this model's
        // schema.
        String[] names = tableName.contains(".") ? Table.splitLongName(tableName) : new String[] { schemaName, tableName };
        try (Connection conn = getConnection()) {
            return CheckTableExistsInDatabase(conn, names[0], names[1]);
        }
    }

    /**
     * The table with its columns and keys, read from the database the first time.
     */
    public ExtendedTable lookupTable(String fullName) throws Exception {
        // Uses the upper-cased full name as the key, the same key setColumns stores under, so
        // lookups ignore case. On a miss, setColumns reads the table's columns and keys and puts
        // it in the cache.
        ExtendedTable table = knownTables.get(fullName.toUpperCase());
        if (table == null) {
            String[] names = Table.splitLongName(fullName);
            table = new ExtendedTable(names[0], names[1]);
            ArrayList<ExtendedTable> tables = new ArrayList<>();
            tables.add(table);
            setColumns(tables);
        }
        return table;
    }

    protected void addToRestartMap(long collectID, String collectTableName, String sourceTableName) {
        // The id is only logged. TRUE in tempCollectMap marks a table made by this run, against
        // FALSE for one read back by readCollectMapForArchiveJob.
        SystemOut.println("Collect table " + collectTableName + " (id " + collectID + ") holds rows of " + sourceTableName);
        restartMap.put(collectTableName, sourceTableName);
        tempCollectMap.put(collectTableName, Boolean.TRUE);
    }

    protected Connection getUnwrappedConnection(String key) {
        // Returns null when no connection is stored under the key.
        return dbUnwrappedConnection.get(key);
    }

    protected boolean isCheckForUpdateBeforePruning() {
        return config.isCheckForUpdateBeforePruning();
    }

    protected boolean isWithNolock() {
        return config.isWithNolock();
    }

    protected boolean isBulkcopy() {
        return config.isBulkcopy();
    }

    protected boolean isNoPostArchive() {
        return config.isNoPostArchive();
    }

    /**
     * The sequence number column of the collect tables.
     */
    protected String executionSeqNum() {
        return "EXECUTIONSEQNUM";
    }

    /**
     * The ID column of the collect tables.
     */
    public String idColName() {
        return "ID";
    }

    /**
     * The type of the archive map table's SchemaVersion column.
     */
    protected String schemaVersionType() {
        // upgradeArchiveMapTable uses this as the SQL type of the column it adds.
        return "NUMBER";
    }

    @Override
    public String seqColName() {
        return "executionSeqNum";
    }

    private static String notSupported(String what) {
        // For example, notSupported("runDBStatus") gives "runDBStatus not supported for this
        // database type".
        return what + " not supported for this database type";
    }

    /**
     * Lists the tables and views of a schema.
     */
    class GetAllTables implements DatabaseMetaDataCallback {
        private String schema;

        GetAllTables(String schema) {
            this.schema = schema;
        }

        @Override
        public Object processMetaData(DatabaseMetaData metaData) throws SQLException {
            CaseInsensitiveList names = new CaseInsensitiveList();
            // A null schema is passed on as null, which JDBC treats as not narrowing the search.
            // Otherwise the schema goes through transformName first. Only TABLE and VIEW types are
            // listed.
            try (ResultSet rs = metaData.getTables(null, schema == null ? null : transformName(schema), "%", new String[] { "TABLE", "VIEW" })) {
                while (rs.next()) {
                    names.add(rs.getString("TABLE_NAME"));
                }
            }
            return names;
        }
    }

    /**
     * Reads the foreign keys of the given tables of a schema; with the Oracle flag, those of every
     * schema but the system schemas, from the Oracle dictionary.
     */
    class KeyReader implements DatabaseMetaDataCallback {
        private String schema;
        private List<String> tables;
        private boolean oracleFlag = false;

        KeyReader(String schema, List<String> tables) {
            this.schema = schema;
            this.tables = tables;
        }

        void setOracleFlag(boolean oracleFlag) {
            this.oracleFlag = oracleFlag;
        }

        private TableRelation relation(Map<String, TableRelation> relations, String name, String fkSchema, String fkTable,
                String pkSchema, String pkTable) {
            // Groups the rows of one key under child schema plus constraint name. Each row of a
            // multi-column key then adds one ref entry to the same relation, and the tables from
            // the first row are kept.
            String key = fkSchema + "." + name;
            TableRelation tr = relations.get(key);
            if (tr == null) {
                tr = new TableRelation(name, fkSchema, fkTable, pkSchema, pkTable);
                relations.put(key, tr);
            }
            return tr;
        }

        @Override
        public Object processMetaData(DatabaseMetaData metaData) throws SQLException {
            // Insertion order returns relations in the order their first row arrived.
            Map<String, TableRelation> relations = new LinkedHashMap<>();
            if (oracleFlag) {
                List<String> excluded;
                try {
                    // Wraps a checked exception from the lookup so this method keeps its
                    // SQLException signature.
                    excluded = getSystemSchemasToExclude();
                } catch (Exception ex) {
                    throw new SQLException(ex);
                }
                // Joins each referential constraint (type R) to the constraint it refers to and
                // pairs child and parent columns by POSITION. Ordering by CC.POSITION adds ref
                // entries in key column order.
                String sql = "SELECT C.CONSTRAINT_NAME, C.OWNER, C.TABLE_NAME, P.OWNER, P.TABLE_NAME, CC.COLUMN_NAME, PC.COLUMN_NAME"
                        + " FROM ALL_CONSTRAINTS C"
                        + " JOIN ALL_CONSTRAINTS P ON P.OWNER = C.R_OWNER AND P.CONSTRAINT_NAME = C.R_CONSTRAINT_NAME"
                        + " JOIN ALL_CONS_COLUMNS CC ON CC.OWNER = C.OWNER AND CC.CONSTRAINT_NAME = C.CONSTRAINT_NAME"
                        + " JOIN ALL_CONS_COLUMNS PC ON PC.OWNER = P.OWNER AND PC.CONSTRAINT_NAME = P.CONSTRAINT_NAME AND PC.POSITION = CC.POSITION"
                        + " WHERE C.CONSTRAINT_TYPE = 'R' ORDER BY C.OWNER, C.CONSTRAINT_NAME, CC.POSITION";
                try (Statement stmt = metaData.getConnection().createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
                    while (rs.next()) {
                        // Rows owned by an excluded schema are skipped. This path reads every
                        // schema and does not consult the tables list.
                        if (excluded.contains(rs.getString(2))) {
                            continue;
                        }
                        TableRelation tr = relation(relations, rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5));
                        tr.getRefList().add(new AbstractMap.SimpleEntry<>(rs.getString(6), rs.getString(7)));
                    }
                }
            } else {
                for (String table : tables) {
                    // getImportedKeys returns the keys that point out of each table, so the table
                    // is the child. JDBC orders the rows by parent table and KEY_SEQ.
                    try (ResultSet rs = metaData.getImportedKeys(null, schema, table)) {
                        while (rs.next()) {
                            TableRelation tr = relation(relations, rs.getString("FK_NAME"), rs.getString("FKTABLE_SCHEM"),
                                    rs.getString("FKTABLE_NAME"), rs.getString("PKTABLE_SCHEM"), rs.getString("PKTABLE_NAME"));
                            // The child column is the entry key and the parent column its value,
                            // the same layout ForeignKey's ref list uses.
                            tr.getRefList().add(new AbstractMap.SimpleEntry<>(rs.getString("FKCOLUMN_NAME"), rs.getString("PKCOLUMN_NAME")));
                        }
                    }
                }
            }
            // Returned as a List<TableRelation> inside Object, as the callback interface requires.
            return new ArrayList<>(relations.values());
        }
    }

    // ---- accessors

    @Override
    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public void setDataSource(WrappedDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String getDatabaseProduct() {
        return databaseProductName;
    }

    @Override
    public String getDatabaseName() {
        return databaseName;
    }

    @Override
    public String getSchemaName() {
        return schemaName;
    }

    @Override
    public JdbcTemplate getQueryRunner() {
        return queryRunner;
    }

    @Override
    public List<String> getClidxTbl() {
        return clidxTbl;
    }

    @Override
    public Map<ExtendedTable, String> getCollectMap() {
        return collectMap;
    }

    @Override
    public Map<String, Boolean> gettempCollectMap() {
        return tempCollectMap;
    }

    @Override
    public void setCollectMap(Map<ExtendedTable, String> map) {
        this.collectMap = map;
    }

    @Override
    public String getCollectTable(ExtendedTable t) {
        return collectMap.get(t);
    }

    @Override
    public void setTimer(Timer timer) {
        this.timer = timer;
    }

    @Override
    public void setIntegratedSecurity(boolean value) {
        this.integratedSecurity = value;
    }

    @Override
    public void setCommCellId(long commcellId) {
        this.commcellId = commcellId;
    }

    @Override
    public long getCommCellId() throws Exception {
        return commcellId;
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Each call takes a new connection from the data source. Callers must close it, as the
        // try-with-resources blocks here do.
        return dataSource.getConnection();
    }

    /**
     * Switches the pool, and so every open connection, to another database.
     */
    @Override
    public void setDatabase(String value) {
        databaseName = value;
        dataSource.setDatabase(value);
    }

    @Override
    public String getDatabase() {
        return databaseName;
    }

    @Override
    public String transformName(String value) {
        // Returns the name unchanged. Metadata lookups pass schema and table names through it so a
        // model can change their case.
        return value;
    }

    @Override
    public List<String> getSystemSchemasToExclude() throws Exception {
        return Collections.emptyList();
    }

    // ---- tables, columns and keys

    /**
     * Reads the columns and key columns of each table from the database metadata.
     */
    @Override
    public void setColumns(ArrayList<ExtendedTable> tables) {
        // One connection serves every table in the list.
        try (Connection conn = getConnection()) {
            DatabaseMetaData md = conn.getMetaData();
            for (ExtendedTable table : tables) {
                // Clearing first lets a table be read again without doubling its columns.
                table.clearColumns();
                String schema = transformName(table.getSchema());
                String name = transformName(table.getName());
                try (ResultSet rs = md.getColumns(null, schema, name, null)) {
                    while (rs.next()) {
                        // Each column keeps JDBC's TYPE_NAME and COLUMN_SIZE as reported.
                        table.addColumn(new Column(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"), rs.getInt("COLUMN_SIZE")));
                    }
                }
                try (ResultSet rs = md.getPrimaryKeys(null, schema, name)) {
                    while (rs.next()) {
                        // Key columns carry only the name, with a null type and size 0. They
                        // therefore sort before the full column of the same name from getColumns.
                        table.addKeyColumn(new Column(rs.getString("COLUMN_NAME"), null, 0));
                    }
                }
                // Caches under the upper-cased full name, the key lookupTable uses.
                knownTables.put(table.getFullName().toUpperCase(), table);
                SystemOut.println("Table " + table.getFullName() + " has " + table.getColumns().size() + " columns and "
                        + table.getKeyColumns().size() + " key columns");
            }
        } catch (SQLException e) {
            // Wraps the error in Spring's unchecked exception, so the method needs no throws
            // clause. The null is the SQL text, of which there is none.
            throw new UncategorizedSQLException("setColumns", null, e);
        }
    }

    /**
     * The columns that stand in for a table's missing primary key: none here.
     */
    @Override
    public ArrayList<Column> replacePrimaryKeys(ExtendedTable table) throws Exception {
        // Returns the table's own key columns unchanged, whatever they hold.
        return table.getKeyColumns();
    }

    @Override
    public String commaSeparatedPrimaryKeys(String tableName) throws Exception {
        // Integer.MAX_VALUE as the limit keeps every key column.
        return commaSeparatedPrimaryKeys(tableName, Integer.MAX_VALUE);
    }

    @Override
    public String commaSeparatedPrimaryKeys(String tableName, int limit) throws Exception {
        List<Column> keys = controller.lookupPrimaryKeys(tableName);
        // A table without keys throws instead of returning an empty string.
        if (keys.isEmpty()) {
            throw new Exception("Table " + tableName + " has no primary keys");
        }
        StringBuilder sb = new StringBuilder();
        // The limit caps the count. Keys A, B, C with limit 2 give "A, B" (on SQL Server "[A],
        // [B]"), and a limit of 0 or less gives an empty string.
        for (int i = 0; i < keys.size() && i < limit; i++) {
            sb.append(i > 0 ? ", " : "").append(quote(keys.get(i).getColumnName()));
        }
        return sb.toString();
    }

    /**
     * "A.k1 = B.k1 AND A.k2 = B.k2" over the table's key columns.
     */
    @Override
    public String andSeparatedPrimaryKeys(String tableName, String alias1, String alias2) throws Exception {
        List<Column> keys = controller.lookupPrimaryKeys(tableName);
        if (keys.isEmpty()) {
            throw new Exception("Table " + tableName + " has no primary keys");
        }
        StringBuilder sb = new StringBuilder();
        for (Column key : keys) {
            String col = quote(key.getColumnName());
            // With aliases S and D and keys A and B this gives "S.A = D.A AND S.B = D.B". The
            // length check places AND only between terms.
            sb.append(sb.length() > 0 ? " AND " : "").append(alias1 + "." + col + " = " + alias2 + "." + col);
        }
        return sb.toString();
    }

    @Override
    public boolean exists(String name) {
        // The cached list answers first, so only a miss costs a database query.
        if (tableList.contains(name)) {
            return true;
        }
        try {
            return archiveTableExists(name);
        } catch (Exception ex) {
            SystemOut.println("Ignoring exception during existence check for " + name + ": " + ex);
            return false;
        }
    }

    @Override
    public boolean CheckTableExistsInDatabase(Connection con, String owner, String tableName) throws Exception {
        // A null types argument matches any table type, and a null owner searches every schema.
        // The result is true when at least one row comes back.
        try (ResultSet rs = con.getMetaData().getTables(null, owner == null ? null : transformName(owner), transformName(tableName), null)) {
            return rs.next();
        }
    }

    // ---- collect tables

    @Override
    public void createCollectTables() throws SQLException, Exception {
        for (Map.Entry<ExtendedTable, String> entry : collectMap.entrySet()) {
            // Builds the collect tables in collect map order, with indexing as the controller
            // says.
            createCollectTable(entry.getValue(), entry.getKey(), controller.isCreateIndexImmediately());
        }
        // The archive driver, built for the driving table, comes last and never gets an index at
        // this point.
        createCollectTable(config.getArchiveDriver(), controller.getDrivingTableInGraph(), false);
    }

    /**
     * Drops the collect tables, their indexes and the archive driver; the tables made for another
     * collect (named with the collect prefix) are kept when only temporary tables are cleaned up.
     */
    @Override
    public void dropCollectTables(boolean deleteFromMap, boolean cleanupTempTablesOnly) throws Exception {
        for (String collectTblName : collectMap.values()) {
            // With cleanupTempTablesOnly set, names starting with the collect prefix are kept and
            // every other name is dropped.
            if (cleanupTempTablesOnly && collectTblName.startsWith(utilities.GraphConstants.COLLECTTBL)) {
                continue;
            }
            // Tables that no longer exist are skipped before any drop is attempted.
            if (!exists(collectTblName)) {
                continue;
            }
            SystemOut.println("Dropping " + collectTblName);
            // The index is dropped before its table, and only if this model recorded making it.
            if (clidxTbl.contains("idx_" + collectTblName)) {
                dropCollectIndex(collectTblName);
            }
            dropTable(collectTblName);
            if (deleteFromMap) {
                // Removes the map row by table name alone, whatever job wrote it.
                deleteCollectTableFromMap(collectTblName);
            }
        }
        // The archive driver is dropped even when only temporary tables are cleaned up.
        if (exists(config.getArchiveDriver())) {
            SystemOut.println("Dropping " + config.getArchiveDriver());
            dropTable(config.getArchiveDriver());
        }
    }

    /**
     * Drops the index of a collect table.
     */
    @Override
    public void dropCollectIndex(String collectTable) {
        // The index name has the same "idx_" form dropCollectTables looks for. Removing it from
        // clidxTbl stops that method from dropping it again.
        String indexName = "idx_" + collectTable;
        dropIndex(indexName, collectTable);
        clidxTbl.remove(indexName);
    }

    /**
     * Runs a pusher, binding its one parameter, the sequence number.
     */
    @Override
    public int executeStatement(String sql, int seqNo) {
        // The SQL must have exactly one placeholder. The result is the number of rows changed.
        return queryRunner.update(sql, seqNo);
    }

    @Override
    public int pushInitialRows(String sql, ExtendedTable t, int seqNo) {
        SystemOut.println("Pushing initial rows into " + collectMap.get(t) + ": " + sql);
        return executeStatement(sql, seqNo);
    }

    @Override
    public long computeMaxID(String collectTable) {
        Long max = queryRunner.queryForObject("SELECT MAX(" + idColName() + ") FROM " + collectTable, Long.class);
        // MAX over an empty table is SQL NULL, which arrives as null and is read as 0.
        return max == null ? 0 : max;
    }

    @Override
    public ExtendedTable mapCollectToSourceTable(String collectTable) {
        // Searches the live collect map first. A table known only from the restart map is then
        // resolved by source name through lookupTable. The result is null when neither map knows
        // the table or the lookup fails.
        ExtendedTable table = getKeyByValue(collectMap, collectTable);
        if (table == null && restartMap.containsKey(collectTable)) {
            try {
                table = lookupTable(restartMap.get(collectTable));
            } catch (Exception ex) {
                SystemOut.println("Ignoring exception looking up the source of " + collectTable + ": " + ex);
            }
        }
        return table;
    }

    @Override
    public String getCollectTableNameFor(String sourceTableFullName) throws Exception {
        // Checks the collect map by full name, ignoring case, then the restart map, whose values
        // are source names. The first match wins, and no match throws instead of returning null.
        for (Map.Entry<ExtendedTable, String> entry : collectMap.entrySet()) {
            if (entry.getKey().getFullName().equalsIgnoreCase(sourceTableFullName)) {
                return entry.getValue();
            }
        }
        for (Map.Entry<String, String> entry : restartMap.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(sourceTableFullName)) {
                return entry.getKey();
            }
        }
        throw new Exception("No collect table for " + sourceTableFullName);
    }

    @Override
    public void commit() {
        try {
            // Without a session connection there is nothing to commit. A failed commit is printed,
            // not thrown.
            if (sessionCon != null) {
                sessionCon.commit();
            }
        } catch (SQLException e) {
            SystemOut.printStackTrace(e, true);
        }
    }

    // ---- collect map

    /**
     * The collect map's name in the schema that holds the temporary tables.
     */
    @Override
    public String getTempTableFullName(String tempTableName) {
        String owner = getTempTableOwner(tempTableName, null);
        // Keeps only the part after the last dot; a name without a dot is kept whole. With owner
        // SCH, "X.MAP" and "MAP" both become "SCH.MAP". With no owner the result is just "MAP".
        String name = tempTableName.substring(tempTableName.lastIndexOf('.') + 1);
        return (owner == null || owner.isEmpty()) ? name : owner + "." + name;
    }

    @Override
    public String getTempTableOwner(String tableName, String hostName) {
        // The owner is always this model's schema; both arguments are ignored here.
        return schemaName;
    }

    @Override
    public List<CollectMapRow> readCollectInfoForCurrentJob(String mapTable) throws Exception {
        // Rows of the current job and commcell, in collect table id order.
        return queryRunner.query("SELECT * FROM " + getTempTableFullName(mapTable) + " WHERE CvJobId = ? AND CvCommcellId = ? ORDER BY CollectTableID",
                (rs, i) -> new CollectMapRow(rs), config.getCurrentJobId(), getCommCellId());
    }

    @Override
    public List<CollectMapRow> readCollectInfoForCurrentSubclient(String mapTable) throws Exception {
        return queryRunner.query("SELECT * FROM " + getTempTableFullName(mapTable) + " WHERE subclientId = ? AND CvCommcellId = ? ORDER BY CollectTableID",
                (rs, i) -> new CollectMapRow(rs), config.getSubClientId(), getCommCellId());
    }

    /**
     * Restores the collect map of an archive job from the collect map table, for the job that
     * prunes what it archived or resumes it.
     */
    @Override
    public void readCollectMapForArchiveJob(long jobId, boolean exceptionFlag) throws Exception {
        // Reads the rows of the job passed in, not the current job.
        List<CollectMapRow> rows = queryRunner.query("SELECT * FROM " + getTempTableFullName(config.getCollectTableMapFullName())
                + " WHERE CvJobId = ? AND CvCommcellId = ? ORDER BY CollectTableID", (rs, i) -> new CollectMapRow(rs), jobId, getCommCellId());
        // With exceptionFlag false, finding no rows leaves the maps unchanged.
        if (rows.isEmpty() && exceptionFlag) {
            throw new Exception("No collect tables found for job " + jobId);
        }
        for (CollectMapRow row : rows) {
            // Each row resolves its source table through lookupTable, which may read metadata, and
            // is registered in all three maps. FALSE marks the table as read back rather than made
            // by this run.
            collectMap.put(lookupTable(row.getSourceTableFullName()), row.getCollectTableName());
            restartMap.put(row.getCollectTableName(), row.getSourceTableFullName());
            tempCollectMap.put(row.getCollectTableName(), Boolean.FALSE);
        }
        SystemOut.println("Read " + rows.size() + " collect table(s) of job " + jobId);
    }

    @Override
    public int modifyCollectRow(String mapTable, CollectMapRow row) throws Exception {
        // Only the status changes, and the row is matched by collect table id alone.
        return queryRunner.update("UPDATE " + getTempTableFullName(mapTable) + " SET CollectTableStatus = ? WHERE CollectTableID = ?",
                row.getStatus(), row.getCollectTableId());
    }

    @Override
    public void deleteCollectTableFromMap(String collectTableName) throws Exception {
        // Deletes every row with this collect table name, whatever job wrote it. The overload
        // below limits the delete to one job.
        queryRunner.update("DELETE FROM " + getTempTableFullName(config.getCollectTableMapFullName()) + " WHERE CollectTableName = ?",
                collectTableName);
    }

    @Override
    public void deleteCollectTableFromMap(String collectTableName, long jobId) throws Exception {
        queryRunner.update("DELETE FROM " + getTempTableFullName(config.getCollectTableMapFullName())
                + " WHERE CollectTableName = ? AND CvJobId = ?", collectTableName, jobId);
    }

    // ---- archive map

    /**
     * Adds the SchemaVersion column to an archive map table made before it existed.
     */
    @Override
    public void upgradeArchiveMapTable(String owner, String mapTableName) throws Exception {
        // The column name goes through transformName, so a model that upper-cases names finds it.
        // Any matching row means the column exists and nothing is altered.
        try (Connection conn = getConnection();
                ResultSet rs = conn.getMetaData().getColumns(null, owner == null ? null : transformName(owner),
                        transformName(mapTableName), transformName("SchemaVersion"))) {
            if (rs.next()) {
                return;
            }
        }
        // A null owner leaves the table name unqualified.
        String sql = "ALTER TABLE " + (owner == null ? mapTableName : owner + "." + mapTableName) + " ADD SchemaVersion " + schemaVersionType();
        SystemOut.println(sql);
        queryRunner.execute(sql);
    }

    /**
     * Values: map table, source table, archive table id, archive table name, rows archived,
     * status, source view, dest view.
     */
    @Override
    public void insertArchiveMapRow(String mapTable, String sourceTableFullName, int archiveTableId, String archiveTableName,
            long numRowsArchived, String status, String sourceViewName, String destViewName) throws Exception {
        // CompletionTime is stored in whole seconds, so 12345678 ms becomes 12345. Job, commcell
        // and subclient come from the config and this model, not the arguments, and SchemaVersion
        // is always SCHEMA_VERSION.
        queryRunner.update("INSERT INTO " + getTempTableFullName(mapTable) + " (ArchiveTableId, CvJobId, CvCommcellId, subclientId,"
                + " numRowsArchived, SourceTableFullName, ArchiveTableName, ArchiveTableStatus, SourceViewName, DestViewName,"
                + " CompletionTime, SchemaVersion) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
                archiveTableId, config.getCurrentJobId(), getCommCellId(), config.getSubClientId(), numRowsArchived, sourceTableFullName,
                archiveTableName, status, sourceViewName, destViewName, System.currentTimeMillis() / 1000, SCHEMA_VERSION);
    }

    @Override
    public int modifyArchiveRow(String mapTable, ArchiveMapRow row) throws Exception {
        // Matched by archive table name and the row's own job id.
        return queryRunner.update("UPDATE " + getTempTableFullName(mapTable) + " SET ArchiveTableStatus = ? WHERE ArchiveTableName = ? AND CvJobId = ?",
                row.getArchiveTableStatus(), row.getArchiveTableName(), row.getCvJobId());
    }

    @Override
    public void cleanupArchiveMapRows(String mapTable) throws Exception {
        cleanupArchiveMapRows(mapTable, config.getCurrentJobId());
    }

    /**
     * Removes the map rows of a job.
     */
    @Override
    public void cleanupArchiveMapRows(String mapTable, long jobId) throws Exception {
        // Only rows of this model's commcell are removed.
        int rows = queryRunner.update("DELETE FROM " + getTempTableFullName(mapTable) + " WHERE CvJobId = ? AND CvCommcellId = ?",
                jobId, getCommCellId());
        SystemOut.println("Removed " + rows + " archive map row(s) of job " + jobId);
    }

    private List<ArchiveMapRow> archiveMapRows(String mapTable, String where, int maxRows, Object... args) throws Exception {
        // A new JdbcTemplate on each call keeps this row cap off queryRunner. A negative cap is
        // raised to 0, which the JDBC driver takes as no limit.
        JdbcTemplate template = new JdbcTemplate(dataSource);
        template.setMaxRows(Math.max(maxRows, 0));
        // The where part must begin with " AND". The args start with the commcell id and then fill
        // the where part's placeholders in order.
        return template.query("SELECT * FROM " + getTempTableFullName(mapTable) + " WHERE CvCommcellId = ?" + where,
                (rs, i) -> new ArchiveMapRow(rs), args);
    }

    /**
     * The rows of a job, of one source table unless it is null; maxRows below 1 means all rows.
     */
    @Override
    public List<ArchiveMapRow> lookupArchiveMapRows(String mapTable, String sourceTableFullName, long jobId, int maxRows) throws Exception {
        if (sourceTableFullName == null) {
            // For example, job 7 and maxRows 5 returns at most 5 of job 7's rows, in archive table
            // id order.
            return archiveMapRows(mapTable, " AND CvJobId = ? ORDER BY ArchiveTableId", maxRows, getCommCellId(), jobId);
        }
        return archiveMapRows(mapTable, " AND CvJobId = ? AND SourceTableFullName = ? ORDER BY ArchiveTableId", maxRows,
                getCommCellId(), jobId, sourceTableFullName);
    }

    /**
     * The rows of a source table written by the jobs up to the given one, oldest first.
     */
    @Override
    public List<ArchiveMapRow> lookupArchiveMapRowsByTime(String sourceTableFullName, long mostRecentlyFinishedJobID) throws Exception {
        // A row cap of 0 returns every row. The map table is the one the config names, not a
        // parameter.
        return archiveMapRows(config.getArchiveTableMapFullName(), " AND SourceTableFullName = ? AND CvJobId <= ? ORDER BY CompletionTime",
                0, getCommCellId(), sourceTableFullName, mostRecentlyFinishedJobID);
    }

    @Override
    public List<ArchiveMapRow> lookupArchiveMapRowsByStatus(String sourceTableFullName, String status) throws Exception {
        return archiveMapRows(config.getArchiveTableMapFullName(), " AND SourceTableFullName = ? AND ArchiveTableStatus = ? ORDER BY CompletionTime",
                0, getCommCellId(), sourceTableFullName, status);
    }

    @Override
    public int lookupCurrentSchemaVersion() throws Exception {
        // MAX gives NULL when the table is empty or every version is NULL, and that reads as 0.
        Integer version = queryRunner.queryForObject("SELECT MAX(SchemaVersion) FROM " + getTempTableFullName(config.getArchiveTableMapFullName()),
                Integer.class);
        return version == null ? 0 : version;
    }

    // ---- commcell map

    private static String qualify(String schema, String table) {
        // ("S", "T") gives "S.T"; a null or empty schema gives just "T".
        return (schema == null || schema.isEmpty()) ? table : schema + "." + table;
    }

    /**
     * The id of the commcell whose GUID is hostName, or -1.
     */
    @Override
    public long lookupCommCellId(String mapTable, String schema, String hostName) throws Exception {
        List<Long> ids = queryRunner.queryForList("SELECT CvCommcellId FROM " + qualify(schema, mapTable) + " WHERE CvCommcellGuid = ?",
                Long.class, hostName);
        // If several rows share the GUID, the first returned wins; no row gives -1.
        return ids.isEmpty() ? -1 : ids.get(0);
    }

    @Override
    public String lookupCommCellGuid(String mapTable, String schema, int commcellID) throws Exception {
        List<String> guids = queryRunner.queryForList("SELECT CvCommcellGuid FROM " + qualify(schema, mapTable) + " WHERE CvCommcellId = ?",
                String.class, commcellID);
        return guids.isEmpty() ? null : guids.get(0);
    }

    @Override
    public void insertCommCellId(String mapTable, String commcellGuid, long commcellID) throws Exception {
        // The table name is used exactly as given, with neither a schema nor getTempTableFullName
        // applied.
        queryRunner.update("INSERT INTO " + mapTable + " (CvCommcellGuid, CvCommcellId) VALUES (?, ?)", commcellGuid, commcellID);
    }

    // ---- links

    @Override
    public boolean linkEstablished(String linkName) {
        // True only for link names already recorded in dblinks, compared without regard to case.
        return dblinks.contains(linkName);
    }

    @Override
    public void createDestinationDatabaseLink(String linkName, String username, String password, String host, String port,
            String databaseName, String schemaName) {
        // Passes every argument to createDatabaseLink, in the same order.
        createDatabaseLink(linkName, username, password, host, port, databaseName, schemaName);
    }

    // ---- phase hooks with nothing to do here

    @Override
    public void preArchive() throws Exception {
        // Only logs, so a model with no pre-archive work can inherit it; the hooks below do the
        // same.
        SystemOut.println("preArchive: nothing to do for " + databaseProductName);
    }

    @Override
    public void postArchive(GraphProcessor model, DBModelInterface srcData, DBModelInterface destData,
            archive.ArchiveNameManagerBase an, boolean trialOnly) throws Exception {
        SystemOut.println("postArchive: nothing to do for " + databaseProductName);
    }

    @Override
    public void cleanupArchive(long jobId) throws Exception {
        SystemOut.println("cleanupArchive: nothing to do for " + databaseProductName);
    }

    @Override
    public void cleanupDestination() throws Exception {
        SystemOut.println("cleanupDestination: nothing to do for " + databaseProductName);
    }

    @Override
    public void postPruning() throws Exception {
        SystemOut.println("postPruning: nothing to do for " + databaseProductName);
    }

    @Override
    public void upgradeCollectTablesIfNeeded() throws Exception {
        SystemOut.println("upgradeCollectTablesIfNeeded: nothing to do for " + databaseProductName);
    }

    @Override
    public void shrinkTable(String sourceTableFullName) {
        SystemOut.println("shrinkTable: nothing to do for " + databaseProductName);
    }

    @Override
    public boolean dataMaskingDropsConstraints() throws Exception {
        // False means masking here is taken to leave constraints in place.
        return false;
    }

    // ---- what only some databases have

    @Override
    public double getAverageRowSize(String schema, String tableName) throws Exception {
        // Throws a plain Exception whose message names the method; the methods below do the same.
        throw new Exception(notSupported("getAverageRowSize"));
    }

    @Override
    public String computeCreateIndex(org.apache.ddlutils.model.Table srcTable, Index index) throws Exception {
        throw new Exception(notSupported("computeCreateIndex"));
    }

    @Override
    public void alterFKConstraint(TableRelation t, boolean enableFlag) throws Exception {
        throw new Exception(notSupported("alterFKConstraint"));
    }

    @Override
    public String alterPKConstraint(String fullName, String pkName, boolean enable) throws Exception {
        throw new Exception(notSupported("alterPKConstraint"));
    }

    @Override
    public String dropPKConstraint(org.apache.ddlutils.model.Table table, String pkName) throws Exception {
        throw new Exception(notSupported("dropPKConstraint"));
    }

    @Override
    public String dropFKConstraint(TableRelation relation) throws Exception {
        throw new Exception(notSupported("dropFKConstraint"));
    }

    @Override
    public String addPrimaryKey(org.apache.ddlutils.model.Table table) throws Exception {
        throw new Exception(notSupported("addPrimaryKey"));
    }

    @Override
    public void alterAllTriggers(String table, boolean enable) throws Exception {
        throw new Exception(notSupported("alterAllTriggers"));
    }

    @Override
    public void runDBStatus() throws Exception {
        // Throws like the methods above; a model that reports database status replaces it.
        throw new Exception(notSupported("runDBStatus"));
    }
}
