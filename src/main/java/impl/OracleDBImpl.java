/*
 * Carries out the Oracle side of a row-archiving and pruning workflow: it records selected rows by
 * ROWID in per-table collect tables, widens that selection across foreign keys with generated
 * INSERT ... SELECT statements, copies collected rows into archive tables, deletes them from the
 * sources and builds views over archived and live rows. A collect table, its "_seq" sequence
 * feeding ID and its "idx_" index on RowIdentifier share one base name, so creation, hints and
 * drops must agree. Inherited state is shared: queryRunner is set by initialize, and sessionCon is
 * opened by createSavePoint. With a prune script path configured, deletions are queued and written
 * as one PL/SQL script by postPruning.
 */
package impl;

import archive.ArchiveMapRow;
import archive.ArchiveNameManagerBase;
import archive.ArchivedThroughCallback;
import archive.CollectMapRow;
import archive.Config;
import archive.Controller;

import dao.DBModelInterface;

import databasemodel.Column;
import databasemodel.DatabaseLink;
import databasemodel.ForeignKey;
import databasemodel.Table;

import graphtraversal.ExtendedTable;
import graphtraversal.GraphProcessor;
import graphtraversal.TableRelation;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import oracle.jdbc.pool.OracleDataSource;

import org.apache.ddlutils.model.Index;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;
import org.springframework.jdbc.support.rowset.SqlRowSet;

import utilities.CaseInsensitiveList;
import utilities.GraphConstants;
import utilities.SystemOut;

/**
 * The Oracle specialization.
 *
 */
public class OracleDBImpl extends DBImplBase {

    /**
     * Label given by the creator; in this class it only appears in the log line that reports the
     * user resolved for an Oracle wallet.
     */
    protected String name;

    /**
     * Name of the sequence that numbers collect-map rows: createCollectMapTable creates it and
     * insertCollectMapRow draws NEXTVAL from it, and each value becomes both the CollectTableID
     * and the numeric tail of a collect table name.
     */
    static final String CollectIDSequenceGen = "CvCollectMapSequence";

    public OracleDBImpl(Controller controller, String name) {
        super(controller);
        this.name = name;
    }

    /**
     * Keys the link by its upper-cased name because getLinkSuffix looks it up with the configured
     * source link name upper-cased; the database name is upper-cased too, while catalog, port,
     * user, password and host are stored as given.
     */
    private void setLinkDetails(String linkName, String linkDBName, String linkCatalogName, String port, String user, String password, String host) {
        this.databaseLinks.put(linkName.toUpperCase(), new DatabaseLink(linkName.toUpperCase(), linkDBName.toUpperCase(), linkCatalogName, port, user, password, host));
    }

    @Override
    public void initialize(String schemaName, GraphProcessor graphOper) {
        this.schemaName = schemaName;
        this.graphOper = graphOper;
        boolean dataMaskingFlag = (config.getDataMaskingConfig() != null);
        // With data masking configured there are eight attempts, with a 30-second sleep after each
        // failed one except the last, so a database that never answers delays the caller by seven
        // sleeps, 210 seconds, before giving up; without it a single attempt is made.
        int numTries = dataMaskingFlag ? 8 : 1;
        for (int i = 0; i < numTries; i++) {
            boolean failedFlag = false;
            // On the final attempt a failure ends the loop as well; it is logged and not rethrown,
            // so initialize still returns normally.
            boolean lastTime = (i >= (numTries-1));
            try {
                Connection conn = getConnection();
                String url = conn.getMetaData().getURL();
                // The database name is the text after the last colon of the JDBC URL, minus a
                // leading '@': "jdbc:oracle:thin:@dbhost:1521:ORCL" gives "ORCL", and
                // "jdbc:oracle:thin:@ORCL" gives "@ORCL" and then "ORCL".
                databaseName = url.substring(url.lastIndexOf(":") + 1);
                if (databaseName.startsWith("@")) {
                    databaseName = databaseName.substring(1);
                }
                SystemOut.println("database name: " + databaseName);

                databaseProductName = conn.getMetaData().getDatabaseProductName();
                // queryRunner obtains connections from dataSource as it needs them; the connection
                // opened here only serves to read metadata and is closed right after.
                queryRunner = new JdbcTemplate(dataSource);
                conn.close();
            } catch (SQLException e) {
                SystemOut.printStackTrace(e, lastTime); // this failure on the first iteration must be tolerated for Data Masking
                failedFlag = true;
            }
            if (!failedFlag || lastTime) {
                break;
            }
            try { // retry
                SystemOut.println("Sleeping before retry");
                Thread.sleep(30000L);
                SystemOut.println("Retrying");
            } catch (InterruptedException e) {
                SystemOut.println("Retry sleep interrupted");
                SystemOut.printStackTrace(e, false);
            }
        }
    }

    @Override
    public void storeTableList() {
        // Table names are read through a database-metadata callback limited to the driving table's
        // schema and appended to tableList; a metadata failure is logged and leaves tableList
        // unchanged.
        GetAllTables getAllTables = new GetAllTables(graphOper.getDrivingTable().getSchema());
        try {
            tableList.addAll((CaseInsensitiveList)
                    JdbcUtils.extractDatabaseMetaData(dataSource, getAllTables));
        } catch (MetaDataAccessException e) {
            SystemOut.println(e.toString());
        }
    }

    @Override
    public final ArrayList<TableRelation> readAllForeignKeys(String dbName) throws MetaDataAccessException {
        // KeyReader receives a one-element list holding null; since oracleFlag is fixed at true,
        // the dbName argument is replaced by null as well, so dbName never reaches KeyReader.
        CaseInsensitiveList listOfNull = new CaseInsensitiveList();
        listOfNull.add(null);
        boolean oracleFlag = true;
        KeyReader keyReader = new KeyReader(oracleFlag ? null : dbName, listOfNull);
        keyReader.setOracleFlag(oracleFlag);

        ArrayList<TableRelation> retList = new ArrayList<>();
        try {
            // The metadata callback's result is cast straight to a list of TableRelation; a
            // MetaDataAccessException is logged and then rethrown, so the caller sees the failure.
            retList = (ArrayList<TableRelation>) JdbcUtils.
                    extractDatabaseMetaData(dataSource, keyReader);
        } catch (MetaDataAccessException e) {
            SystemOut.printStackTrace(e, true);
            throw e;
        }
        return retList;
    }

    @Override
    public final ArrayList<ExtendedTable> setKnownTables(ArrayList<TableRelation> foreignKeys, ExtendedTable drivingTable) {
        boolean drivingTableFound = false;
        // The set collapses a table named by several keys into one entry, using ExtendedTable's
        // equals and hashCode, and keeps first-seen order, so setColumns and the returned list see
        // tables in the order their keys arrived.
        LinkedHashSet<ExtendedTable> tableDatabase = new LinkedHashSet<>();
        SystemOut.println("setKnownTables starting for " + foreignKeys.size() + " foreign keys");
        for (ForeignKey fk : foreignKeys) {
            ExtendedTable pkTable = new ExtendedTable(fk.getPkTableSchema(), fk.getPkTableName());
            ExtendedTable fkTable = new ExtendedTable(fk.getFkTableSchema(), fk.getFkTableName());
            // Full names are compared ignoring case, so "hr.emp" in a key counts as the driving
            // table "HR.EMP".
            if (pkTable.getFullName().equalsIgnoreCase(drivingTable.getFullName()) ||
                    fkTable.getFullName().equalsIgnoreCase(drivingTable.getFullName())) {
                drivingTableFound = true;
            }
            tableDatabase.add(pkTable);
            tableDatabase.add(fkTable);
            // Each column pair is only logged, as {fkColumn} = {pkColumn}; concatenating onto an
            // empty string turns a null column name into the text "null" rather than failing.
            for (Map.Entry<String, String> kd : fk.getRefList()) {
                String fkColumn = "";
                String pkColumn = "";
                fkColumn += kd.getKey();
                pkColumn += kd.getValue();
                SystemOut.println("{" + fkColumn + "} = {" + pkColumn+ "}");
            }
        }

		/* If the driving table was not discovered during FK processing,
		 * add it so that the setColumns() call in the next step
		 * includes it (which includes the processing of its PK)
		 */

        if (!drivingTableFound) {
            tableDatabase.add(drivingTable);
        }

        ArrayList<ExtendedTable> tabList = new ArrayList<ExtendedTable>(tableDatabase);
        SystemOut.println("setKnownTables will now process all columns for "
                + tabList.size() + " tables");
        // setColumns works on every table in tabList, the driving table included, and that same
        // list is returned, so the caller gets the tables in set order.
        setColumns(tabList);
        SystemOut.println("setKnownTables completed");
        return tabList;
    }

    /**
     * Prediction mode changes several statements here: collect tables become global temporary
     * tables that keep rows across commits, their indexes are created without NOLOGGING, and
     * dropTable truncates before dropping.
     */
    protected boolean isPrediction() {
        return config.isPrediction();
    }

    @Override
    public String idColName() {
        // runDriverQuery and both pushers name the ID column literally in their INSERT column
        // lists, so a different value here would have to be matched there.
        return "ID";
    }

    @Override
    public final void createCollectTable(String collectTblName, ExtendedTable sourceTable, boolean createIndex) throws SQLException {
        // Builds and runs the DDL for a collect table. Example without update checking and outside
        // prediction, for a name X carrying the collect prefix: CREATE SEQUENCE X_seq, then CREATE
        // TABLE X( ID NUMBER PRIMARY KEY, RowIdentifier UROWID, executionSeqNum int ) NOLOGGING.
        // With update checking an UPDATESCN NUMBER(30) column is added to hold the source row's
        // ORA_ROWSCN.
        String modifier = "";
        String suffix = " NOLOGGING";
        if (isPrediction()) {
            // Prediction mode needs sessionCon already open; its autocommit is turned off, and ON
            // COMMIT PRESERVE ROWS keeps the temporary rows after commits until the session ends,
            // visible only to that session.
            sessionCon.setAutoCommit(false);
            modifier = "GLOBAL TEMPORARY ";
            suffix = " ON COMMIT PRESERVE ROWS";
        }
        String sql = "";
        // Only names starting with GraphConstants.COLLECTTBL get an ID primary key and a companion
        // sequence; any other name, such as an archive driver table, gets just RowIdentifier,
        // executionSeqNum and, if enabled, UPDATESCN.
        boolean cvCollect = isCollect(collectTblName);
        String idField = ( cvCollect ? ( idColName() + " NUMBER PRIMARY KEY, " ) : "");
        if (!this.isCheckForUpdateBeforePruning()) {
            sql = "CREATE " + modifier + "TABLE " + collectTblName + "( " + idField
                + "RowIdentifier UROWID, executionSeqNum int )" + suffix;
        } else {
            sql = "CREATE " + modifier + "TABLE " + collectTblName + "( " + idField
                + "RowIdentifier UROWID, executionSeqNum int, UPDATESCN NUMBER(30) )" + suffix;
        }
        // The sequence is created before the table, and dropTable removes it by the same seq()
        // name when the table carries the collect prefix.
        if (cvCollect) {
            String sql1 = "CREATE SEQUENCE "+ seq(collectTblName);
            SystemOut.println(sql1);
            queryRunner.execute(sql1);
        }
        SystemOut.println(sql);
        queryRunner.execute(sql);

        // The new table is recorded in tableList; dropTable removes it again.
        this.tableList.add(collectTblName);
        // The index covers RowIdentifier, which the NOT EXISTS probes in the pushers look up for
        // every candidate row.
        if (createIndex) {
            this.createIndex(collectTblName, sourceTable);
        }
    }

    /**
     * Sequence naming shared by createCollectTable, dropTable and postPruning: "X" becomes "X_seq"
     * and, through nextval, "X_seq.nextval".
     */
    private String seq(String collect) {
        return collect + "_seq";
    }

    private String nextval(String collect) {
        return seq(collect) + ".nextval";
    }

    /*
     * Drop the table
     */
    @Override
    public final void dropTable(String tblName) throws SQLException {
        // In prediction mode the collect table is a global temporary table, so this session's rows
        // are removed by TRUNCATE before the DROP.
        if (isPrediction()) {
            truncateTable(tblName);
        }
        boolean isCollect = isCollect(tblName);
        String sql = "DROP TABLE " + tblName;
        // PURGE bypasses Oracle's recycle bin for collect and ARCHDRIV tables, releasing their
        // space at once; other tables are dropped with the default recycle-bin behaviour.
        if (isCollect || isArchiveDriver(tblName)) {
            sql = sql + " PURGE";
        }
        // The name leaves tableList before the DROP runs, so it is gone from the list even when
        // the DROP fails and the error is rethrown.
        this.tableList.remove(tblName);
        SystemOut.println(sql);
        try {

            queryRunner.execute(sql);
        } catch (BadSqlGrammarException x) {
            // Error code 942, logged as a missing table, is tolerated so that dropping an absent
            // table succeeds; any other grammar error is logged and rethrown, and the sequence
            // drop below is then skipped.
            if (x.getSQLException().getErrorCode() != 942) {
                SystemOut.println("DROP TABLE " + tblName + " failed with: " + x.toString());
                throw x;
            }
            SystemOut.println("DROP TABLE " + tblName + ": table does not exist (error ignored)");
        }
        // Any failure dropping the collect sequence, for example one that was never created, is
        // logged and ignored.
        if (isCollect) {
            sql = "DROP SEQUENCE "+ seq(tblName);
            try {
                SystemOut.println(sql);
                queryRunner.execute(sql);
            }
            catch (Exception ex) {
                SystemOut.println("Ignoring exception " + ex.toString() + " during execution of "+sql);
            }
        }
    }

    private boolean isCollect(String tblName) {
        return tblName.startsWith(GraphConstants.COLLECTTBL);
    }

    private boolean isArchiveDriver(String tblName) {
        return tblName.startsWith("ARCHDRIV");
    }

    @Override
    public final ArrayList<Integer> getCollectRowCounts(String collectTable) {
        // Returns two counts in fixed order: index 0 counts every row, index 1 only rows whose
        // EXECUTIONSEQNUM is not -1. A collect table with 100 rows of which 30 carry -1 yields
        // [100, 70].
        ArrayList<String> sql = new ArrayList<>();
        ArrayList<Integer> count = new ArrayList<>();

        sql.add("SELECT COUNT(1) FROM " + collectTable);
        sql.add("SELECT COUNT(1) FROM " + collectTable + " WHERE EXECUTIONSEQNUM != -1");

        for (String sqlStr : sql) {
            count.add(queryRunner.queryForObject(sqlStr, Integer.class));
        }
        return count;
    }

    /**
     * The append hint asks Oracle for a direct-path insert; the pushers and getArchivePusher place
     * it right after INSERT.
     */
    protected String append() {
        String hint = "/*+ append */ ";
        return hint;
    }

    private String select(String t) {
        return "SELECT" + indexHint(t, null);
    }

    private String select(String t, String idx) {
        return "SELECT" +indexHint(t, idx);
    }

    /**
     * Run the Driver Query
     */

    @Override
    public final int runDriverQuery(ExtendedTable drivingTable, String whereCondition) {
        // Rows of a driving table marked for deletion get sequence number 0, others -1;
        // getCollectRowCounts and the parent-to-child pusher treat -1 rows separately.
        String seqNo = drivingTable.isDeleteRows() ? "0" : "-1";
        String sql = "";
        String collect = collectMap.get(drivingTable);
        String nextval = nextval(collect);
        // Example without update checking, for driving table HR.EMP, collect X and condition DEPT
        // = 10: INSERT INTO X  (ID,ROWIDENTIFIER,EXECUTIONSEQNUM) SELECT X_seq.nextval, ROWID, -1
        // FROM HR.EMP WHERE (DEPT = 10).
        if (!this.isCheckForUpdateBeforePruning()) {
            sql = "INSERT INTO " + collect
                    + "  (ID,ROWIDENTIFIER,EXECUTIONSEQNUM) "
                    + select(null) + nextval + ", ROWID, " + seqNo + " FROM "
                    + drivingTable.getFullName();
        } else {
            // With update checking the source row's ORA_ROWSCN is captured into UPDATESCN, which
            // deleteRows later compares so that rows changed after collection are not deleted.
            sql = "INSERT INTO " + collect
                + " (ID,ROWIDENTIFIER,UPDATESCN,EXECUTIONSEQNUM) "
                + select(null) + nextval + ",ROWID,ORA_ROWSCN, "
                + seqNo + " FROM " + drivingTable.getFullName();
        }
        // The condition is wrapped in parentheses so an OR inside it cannot widen the WHERE beyond
        // the caller's condition.
        sql = sql + " WHERE (" + whereCondition + ")";
        SystemOut.println("Driver Query: " +  sql);
        // The insert runs through queryRunner, not sessionCon, and its row count is returned after
        // timer.step marks the phase.
        int nRows = queryRunner.update(sql);
        timer.step();
        return nRows;
    }

    /**
     * Must produce the same name createIndex builds inline, since the pushers name it in INDEX
     * hints; Oracle ignores a hint naming a missing index rather than failing.
     */
    private String idx(String collect) {
        return "idx_" + collect;
    }

    /**
     * Runner for pusher from parent to child nulls out not exists where
     */
    @Override
    public final String getPusherParentToChild(TableRelation fk) throws Exception {
        // Builds, but does not run, the statement that adds to the child's collect table every
        // child row not yet collected whose key matches a parent row already in the parent's
        // collect table. The single '?' is left for the caller to bind as the EXECUTIONSEQNUM of
        // the new rows, and the join condition comes from computeWhereClauseParentToChild.
        StringBuffer fromToWhereClause = new StringBuffer();
        boolean deleteRows = this.isDeleteRows(fk.getFkTableSchema(), fk.getFkTableName());
        // When the child table's rows are to be deleted, parent entries carrying -1 are excluded,
        // so those parents do not pull their children into the collect table.
        String exclusionClause = deleteRows ? " AND AF.EXECUTIONSEQNUM != -1" : "" ;
        ExtendedTable fromTable = new ExtendedTable(fk.getPkTableSchema(), fk.getPkTableName());
        ExtendedTable toTable = new ExtendedTable(fk.getFkTableSchema(), fk.getFkTableName());

        DBImplBase.computeWhereClauseParentToChild(fromToWhereClause, fk, config);

        StringBuffer sql = new StringBuffer();
        String collect = collectMap.get(toTable);
        String nextval = nextval(collect);
        sql.append("INSERT " + append() + "INTO ").append(collect + " ");
        if (!this.isCheckForUpdateBeforePruning()) {
            sql.append(" (ID,ROWIDENTIFIER,EXECUTIONSEQNUM) (" +
                    select("T") + nextval + ", T.ROWID, ? from  ");
        } else {
            sql.append(" (ID,ROWIDENTIFIER,UPDATESCN,EXECUTIONSEQNUM) (" +
                    select("T") + nextval + ", T.ROWID, T.ORA_ROWSCN, ? from  ");
        }
        String toCollect = collectMap.get(toTable);
        sql.append(toTable.getFullName() + " T ")
                .append("WHERE ")
                        .append("NOT EXISTS (" + select("C", idx(toCollect)) + "1 FROM ")
                                .append(toCollect + " C ")
                                        .append("WHERE C.ROWIDENTIFIER = T.ROWID) ")
                                        .append("AND ")
                                                .append("EXISTS ( " + select("F") + "1 from ")
                                                        .append(fromTable.getFullName() + " F WHERE EXISTS(")
                                                                .append(select(null) + "1 from " + collectMap.get(fromTable) + " AF ")
                                                                        .append("WHERE F.ROWID = AF.RowIdentifier" + exclusionClause + ") AND (")
                                                                                .append(fromToWhereClause.toString())
                                                                                        .append(")").append(")").append(")");
        allStmts.add(sql.toString());
        // indexOf finds the first equal string, so a statement built twice is logged with its
        // earlier position in allStmts.
        SystemOut.println(allStmts.indexOf(sql.toString()) + "." + sql.toString());
        return sql.toString();
    }

    /**
     * Runner for pusher from child to parent nulls out not exists where
     */
    @Override
    public final String getPusherChildToParent(TableRelation fk) {
        // Mirror of getPusherParentToChild with the roles swapped: the child (FK) table is the
        // source and the parent (PK) table the target, and no EXECUTIONSEQNUM filter applies, so
        // every collected child row pulls its parent in.
        StringBuffer fromToWhereClause = new StringBuffer();
        ExtendedTable fromTable = new ExtendedTable(fk.getFkTableSchema(), fk.getFkTableName());
        ExtendedTable toTable = new ExtendedTable(fk.getPkTableSchema(), fk.getPkTableName());

        // The join text comes from computeWhereClauseChildToParent and is placed inside the EXISTS
        // that correlates F with T.
        DBImplBase.computeWhereClauseChildToParent(fromToWhereClause, fk, config);

        StringBuffer sql = new StringBuffer();
        String collect = collectMap.get(toTable);
        String nextval = nextval(collect);
        sql.append("INSERT " + append() + "INTO ");
        sql.append(collect + " ");
        if (!this.isCheckForUpdateBeforePruning()) {
            sql.append(" (ID,ROWIDENTIFIER,EXECUTIONSEQNUM) (" +
                    select("T") + nextval + ", T.ROWID, ? from  ");
        } else {
            sql.append(" (ID,ROWIDENTIFIER,UPDATESCN,EXECUTIONSEQNUM) (" +
                    select("T") + nextval + ", T.ROWID, T.ORA_ROWSCN, ? from  ");
        }
        String toCollect = collectMap.get(toTable);
        sql.append(toTable.getFullName() + " ")
                .append("T ")
                        .append("WHERE ")
                                .append("NOT EXISTS (" + select("C", idx(toCollect)) + "1 FROM ")
                                        .append(toCollect + " C ")
                                                .append("WHERE C.ROWIDENTIFIER = T.ROWID) ")
                                                .append("AND ")
                                                        .append("EXISTS ( " + select("F") +"1 from ")
                                                                .append(fromTable.getFullName() + " F WHERE EXISTS(")
                                                                        .append(select(null) + "1 from " + collectMap.get(fromTable) + " AF ")
                                                                                .append("WHERE F.ROWID = AF.RowIdentifier" +
                                                                                        ") AND (").append(fromToWhereClause.toString())
                                                                                                .append(")")
                                                                                                        .append(")").append(")");
        allStmts.add(sql.toString());
        SystemOut.println(allStmts.indexOf(sql.toString()) + "." + sql.toString());
        return sql.toString();
    }

    @Override
    public final String getArchivePusher(TableRelation fk) {
        StringBuffer fromToWhereClause = new StringBuffer();
        // Both tables are resolved in the driving table's schema, whatever schemas the key itself
        // names.
        ExtendedTable fromTable = new ExtendedTable(graphOper.getDrivingTable().getSchema(), fk.getFkTableName());
        ExtendedTable toTable = new ExtendedTable(graphOper.getDrivingTable().getSchema(), fk.getPkTableName());
        // Builds the join with T as the parent (PK) side and F as the child: one pair with FK
        // column DEPT_ID and PK column ID gives "(T.ID = F.DEPT_ID)", and two pairs give "(T.A =
        // F.X AND T.B = F.Y)".
        fromToWhereClause.append("(");
        for (int i = 0; i < fk.getRefList().size(); i++) {
            Map.Entry<String, String> kd = fk.getRefList().get(i);
            fromToWhereClause.append("T." + kd.getValue()).append(" = ").append("F." + kd.getKey());
            if (i != (fk.getRefList().size() - 1)) {
                fromToWhereClause.append(" AND ");
            }
        }
        fromToWhereClause.append(")");
        StringBuffer sql = new StringBuffer();
        // Each row becomes a ROWID plus the bound '?' value in the archive driver table, named by
        // column as with update checking it has UPDATESCN too. The NOT EXISTS keeps a ROWID from
        // being inserted twice.
        sql.append("INSERT "+ append() + "INTO " + config.getArchiveDriver() + " (ROWIDENTIFIER,EXECUTIONSEQNUM)")
                .append(" (" + select("T") + "T.ROWID, ? from  " + toTable.getFullName() + " T ")
                        .append(" WHERE EXISTS ( " + select("F") + "1 from " + fromTable + " F")
                                .append(" WHERE EXISTS (" + select(null) + "1 from " + collectMap.get(fromTable) + " AFDriving WHERE F.ROWID = AFDriving.RowIdentifier) AND (" + fromToWhereClause + ")").append(") ")
                                        .append("AND NOT EXISTS (" + select("C") + "1 FROM " + config.getArchiveDriver()  + " C WHERE C.ROWIDENTIFIER = T.ROWID))");

        return sql.toString();
    }

    /**
     * indexHint
     * @param tableOrAlias Table name (or alias) to use index with
     * @param indexName Name of index to use (or null --> do not return hint)
     */

    public static String indexHint(String tableOrAlias, String indexName) {
        if (tableOrAlias == null) {
            return " ";
        }
        if (indexName == null) {
            return " ";
        }
        String ret = " /*+ INDEX(" + tableOrAlias;
        if (indexName != null) {
            ret = ret + ", " + indexName;
        }
        ret = ret + ") */ ";
        return ret;
    }

    @Override
    public final void createIndex(final String collectTable, ExtendedTable sourceTable) {
        try {
            // Creates a non-unique index on RowIdentifier named idx_<collect>, which idx() must
            // reproduce for the hints. The name goes into clidxTbl before the CREATE runs, so it
            // is recorded even if the CREATE fails; any failure is logged and swallowed. NOLOGGING
            // is left off in prediction mode, where the table is temporary.
            String nologging = isPrediction() ? "" : " NOLOGGING";
            String indexName = "idx_" + collectTable;
            String sql = "CREATE INDEX " + indexName + " ON " + collectTable
                    + "(RowIdentifier)" + nologging;
            clidxTbl.add(indexName);
            SystemOut.println(sql);
            queryRunner.execute(sql);
        } catch (Exception x) {
            SystemOut.printStackTrace(x, false);
        }
    }

    @Override
    public void dropIndex(String indexName, String tableName) {
        // An index on a schema-qualified table is dropped in that schema: ("idx_A", "HR.EMP")
        // gives DROP INDEX HR.idx_A, while an unqualified table name, or one that fails to split,
        // drops the unqualified index. Errors from the DROP itself propagate.
        String schema = null;
        if (tableName.contains(".")) {
            try {
                String sarr[] = Table.splitLongName(tableName);
                schema = sarr[0];
            }
            catch (Exception e) {
                SystemOut.println("Ignoring exception splitting " + tableName + ": " + e);
            }
        }
        String sql = "DROP INDEX " + (schema == null ? indexName : (schema + "." + indexName));
        SystemOut.println("Running SQL: " + sql);
        queryRunner.execute(sql);
    }

    @Override
    public String computeCreateIndex(org.apache.ddlutils.model.Table table, Index index) throws Exception {
        // Asks DBMS_METADATA.GET_DDL for the index's creation DDL, taking the owner from the first
        // part of the table's long name: table HR.EMP with index EMP_IX gives select
        // dbms_metadata.get_ddl('INDEX', 'EMP_IX', 'HR') from dual.
        StringBuffer sb = new StringBuffer();
        sb.append("select dbms_metadata.get_ddl('INDEX', '");
        String sarr[] = Table.splitLongName(table.getLongName());
        sb.append(index.getName());
        sb.append("', '");
        sb.append(sarr[0]);
        sb.append("') from dual");
        SystemOut.println("Running SQL: " + sb);
        String ddl = queryRunner.queryForObject(sb.toString(), String.class);
        SystemOut.println("DDL for Index: " + ddl);
        return ddl;
    }

    @Override
    public boolean dataMaskingDropsConstraints() throws Exception {
        return false;
    }

    @Override
    public final int archiveDriver(ExtendedTable drivingTable) {

        // Marks with -1 the driving table's collect rows whose ROWID also appears in the
        // configured archive driver table and returns how many were updated; afterwards the
        // parent-to-child pusher no longer lets those rows pull children in when the child is
        // being deleted.
        String sql = "UPDATE " + collectMap.get(drivingTable)
                + " SET EXECUTIONSEQNUM = -1 WHERE ROWIDENTIFIER IN (SELECT "
                + "ROWIDENTIFIER FROM " + config.getArchiveDriver() + ")";
        SystemOut.println("archiveDriver: " + sql);

        return queryRunner.update(sql);
    }

    @Override
    public void alterAllTriggers(String fullName, boolean enableFlag) throws Exception {
        // Example: ("HR.EMP", false) runs ALTER TABLE HR.EMP DISABLE ALL TRIGGERS.
        String action = enableFlag ? "ENABLE" : "DISABLE";
        String sql = "ALTER TABLE " + fullName + " " + action + " ALL TRIGGERS";
        SystemOut.println("Running SQL: " + sql);
        queryRunner.execute(sql);
    }

    /**
     * Create a save point for rollback
     */

    @Override
    public final void createSavePoint(String saveState) {
        // Each call opens a new connection from dataSource and makes it sessionCon, with
        // autocommit off and a named savepoint that rollBack returns to; any failure is only
        // logged, so sessionCon or savepoint may not be set afterwards.
        try {
            sessionCon = dataSource.getConnection();
            sessionCon.setAutoCommit(false);
            savepoint = sessionCon.setSavepoint(saveState);
        } catch (Exception e) {
            SystemOut.printStackTrace(e, true);
        }
    }

    /**
     * Diagnostic helper on sessionCon where an empty string skips its query; the first query must
     * return ROWIDENTIFIER and UPDATESCN columns, the second ROWID and ORA_ROWSCN, and each row is
     * logged.
     */
    void debugLogRowsDuringDelete(String debugViewsql, String debugDeleteSrcSql) throws Exception {
        Statement stmt = sessionCon.createStatement();
        if (!debugViewsql.isEmpty()) {
            SystemOut.println("debugViewsql=" + debugViewsql);
            ResultSet res = stmt.executeQuery(debugViewsql);
            while(res.next()) {
                SystemOut.println("ROWIDENTIFIER=" + res.getString("ROWIDENTIFIER") + ";UPDATESCN=" + res.getLong("UPDATESCN"));
            }
            res.close();
        }
        if (!debugDeleteSrcSql.isEmpty()) {
            SystemOut.println("debugDeleteSrcSql=" + debugDeleteSrcSql);
            ResultSet res = stmt.executeQuery(debugDeleteSrcSql);
            while(res.next()) {
                SystemOut.println("ROWID=" + res.getString("ROWID") + ";ORA_ROWSCN=" + res.getLong("ORA_ROWSCN"));
            }
            res.close();
        }
        stmt.close();
    }

    @Override
    public final int deleteRows(String collectTable, ExtendedTable sourceTable, int seqNo, long rowThrough, ArchivedThroughCallback callback) throws Exception {
        // In delayed-pruning mode nothing is deleted here: the table pair, sequence number and
        // batch size are queued for postPruning's script and 0 is returned.
        if (config.getPruneScriptPath() != null) {
            PruningInfo pi = new PruningInfo(sourceTable.getFullName(), collectTable, seqNo, config.getDeleteBatchSize());
            this.pruningList.add(pi);
            return 0;
        }
        int batchSize = config.getDeleteBatchSize();
        // rowThrough is the highest collect ID already handled by an earlier run, so deletion
        // resumes just after it. With batch size 1000, rowThrough 0 gives a first window of IDs 1
        // to 1000, and rowThrough 1500 gives 1501 to 2500.
        long rowStart = (rowThrough <= 0) ? 1 : rowThrough + 1;
        long rowEnd = rowStart + batchSize - 1;
        long maxID = computeMaxID(collectTable); // this might be a very expensive operation if the collect table is unindexed
        SystemOut.println("Collect " + collectTable + " for src " + sourceTable.getFullName() + " has "  + maxID + " rows");
        int ret = 0;
        Statement stmt = null;
        try {
            // indexHint with a null index yields a space, so the prefix is plain "DELETE ".
            String deleteSrcPrefix = "DELETE" + indexHint("T", null);
            long totalRows = 0;
            // With update checking a source row is deleted only while its ORA_ROWSCN still equals
            // the UPDATESCN captured at collection, so rows changed since then survive.
            String lastPart = this.isCheckForUpdateBeforePruning() ? " AND UPDATESCN = T.ORA_ROWSCN)" : ")";
            stmt = sessionCon.createStatement();
            // Windows advance by batchSize until they pass maxID: with batch 1000 and maxID 2500
            // they are 1-1000, 1001-2000 and 2001-3000. Each deletes source rows whose ROWID is
            // listed in that ID range with this seqNo; collect rows with other sequence numbers
            // are passed over while the window still moves on.
            while (rowStart <= maxID) {
                this.controller.pollParent();
                String whereBetween = " WHERE ID BETWEEN " + rowStart + " AND " + rowEnd + " AND EXECUTIONSEQNUM = " + seqNo;
                String deleteSrcSql = deleteSrcPrefix + sourceTable.getFullName() + " T WHERE EXISTS (SELECT 1 FROM " +
                        collectTable + whereBetween + " AND ROWIDENTIFIER = T.ROWID" + lastPart;

                SystemOut.println("Delete query: " + deleteSrcSql);
                int srcRowsDeleted = stmt.executeUpdate(deleteSrcSql);
                totalRows += srcRowsDeleted;
                SystemOut.println("seqNo=" + seqNo + ", rowStart=" + rowStart + ", rowEnd=" + rowEnd + ", srcRowsDeleted=" + srcRowsDeleted);
                // Each window is committed on sessionCon before progress is reported, so a
                // callback value always refers to deletions already committed, and an exception
                // leaves earlier windows committed.
                sessionCon.commit();
                this.controller.pruningToParent(srcRowsDeleted);
                // The callback fires only when the whole window lies at or below maxID: in the
                // example above it gets 1000 and 2000 but not 3000, so a resumed run restarts at
                // 2001.
                if (rowEnd <= maxID && callback != null) {
                    callback.callback(rowEnd);
                }
                rowStart += batchSize;
                rowEnd += batchSize;
            }
            // The cumulative count of source rows is reported to the parent and then returned,
            // narrowed from long to int.
            this.controller.pruningDoneToParent(sourceTable.getFullName(), totalRows);
            ret = (int) totalRows;
        }
        catch (Exception e) {
            SystemOut.printStackTrace(e, true);
            throw e;
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    SystemOut.printStackTrace(e, true);
                }
            }
        }
        return ret;
    }

    @Override
    public String getArchiveSelectStatement(String collectTable, ExtendedTable sourceTable,
            ArchiveNameManagerBase archiveManager, DBModelInterface srcDB,
            long startingRow, int batchSize) throws Exception {
        // Selects all source columns for rows listed in the collect table. With startingRow 1001
        // and batchSize 500 the filter adds C.ID BETWEEN 1001 AND 1500; a non-positive batchSize
        // or startingRow selects every collected row. When srcDB is given, both names get the
        // source link suffix so the query reads the source over the link.
        ExtendedTable tbl = DBImplBase.getKeyByValue(this.collectMap, collectTable);
        String linkSuffix = getLinkSuffix(srcDB);
        String between = ((batchSize > 0) && (startingRow > 0)) ?
            ("C.ID BETWEEN " + startingRow + " AND " + (startingRow + batchSize - 1) + " AND ") : "";
        String sql = select("T") + "* FROM " + tbl.getFullName() + linkSuffix
                + " T WHERE EXISTS(select 1 from " + collectTable + linkSuffix + " C WHERE " + between + "T.ROWID = C.ROWIDENTIFIER)";
        return sql;
    }

    private String getLinkSuffix(DBModelInterface srcDB) {
        // With no source database the suffix is empty and names stay local; otherwise it is "@"
        // plus the link registered under the upper-cased configured source link name, so
        // createDatabaseLink must have recorded that link first.
        DatabaseLink srcLink = this.databaseLinks.get(config.getSourceDblink().toUpperCase());
        return srcDB == null ? "" : ("@" + srcLink.getLinkName());
    }

    @Override
    public final long archiveRows(String collectTable, ArchiveNameManagerBase archiveManager, DBModelInterface srcDB, StringBuffer archiveTableName, ArchivedThroughCallback callback) throws Exception {
        int rowCount = 0;
        ExtendedTable tbl = DBImplBase.getKeyByValue(this.collectMap, collectTable);
        String sql = null;
        String tblName = archiveManager.getArchiveTableName(tbl);
        // The archive table's name is also handed back to the caller through the archiveTableName
        // buffer.
        archiveTableName.append(tblName);
        // An existing archive table with this name is dropped first, unless the job resumes after
        // rows it already archived into it.
        if (callback.getStartingArchivedThrough() <= 0 && archiveTableExists(tblName)) {
            dropTable(tblName);
        }
        long lastArchivedRow = callback.getStartingArchivedThrough(); // The highest ID in the collect which has been archived for this job
        int batchSize = config.getArchiveBatchSize();
        ExtendedTable srcTable = DBImplBase.getKeyByValue(this.collectMap, collectTable);
        if (lastArchivedRow <= 0) {
            // On a fresh start the archive table is created empty with the source's columns by
            // CREATE TABLE ... AS SELECT ... WHERE 1 = 0. With 4 streams and tablespace TJ7_2 the
            // prefix is CREATE TABLE <name> NOLOGGING PARALLEL 4 TABLESPACE TJ7_2; one stream adds
            // no PARALLEL clause. A resumed run skips this and appends to the existing table.
            sql = "CREATE TABLE " + tblName + " NOLOGGING ";
            if (config.getNumStreams() > 1) {
                sql = sql + "PARALLEL " + config.getNumStreams() + " ";
            }
            if (config.getTableSpaceName() != null) {
                sql = sql + "TABLESPACE " + config.getTableSpaceName() + " ";
            }
            String linkSuffix = getLinkSuffix(srcDB);
            sql = sql + "AS SELECT * FROM " + srcTable.getFullName() + linkSuffix +" WHERE 1 = 0";
            SystemOut.println("Create archive query: " + sql);
            rowCount = queryRunner.update(sql);
        }

        long totRowsArchived = 0;
        long startingRow = (lastArchivedRow <= 0) ? 1 : (lastArchivedRow + 1);
        // The collect table lives with the source, so its maximum ID is read through srcDB when
        // one is given and through this object otherwise.
        DBModelInterface safeSrcDB = (srcDB == null) ? this : srcDB;
        long maxID = safeSrcDB.computeMaxID(collectTable); // this might be a very expensive operation if the collect table is unindexed
        // Each pass inserts one ID window. With batchSize 1000, a fresh start and maxID 2300 the
        // windows are 1-1000, 1001-2000 and 2001-3000, and the callback receives 1000, 2000 and
        // 3000; a run resumed from 2000 starts at 2001.
        while (startingRow <= maxID) {
            sql = "INSERT INTO " + tblName + " ";
            sql = sql + getArchiveSelectStatement(collectTable, srcTable, archiveManager, srcDB, startingRow, batchSize);
            SystemOut.println("Archive query for " + startingRow + " through " + (startingRow + batchSize - 1) + ": " + sql);
            rowCount = queryRunner.update(sql);
            SystemOut.println("" + rowCount + " row(s) archived");
            totRowsArchived += rowCount;
            // sessionCon is committed only when it is in manual-commit mode.
            if (sessionCon.getAutoCommit() == false) {
                sessionCon.commit();
            }
            startingRow += batchSize;
            callback.callback(startingRow - 1); // may return a row count > maxID if this is the last pass
        }
        return totRowsArchived;
    }

    /**
     * cleanupArchive and cleanupDestination derive the tablespace name this way from a job ID;
     * createTableSpace uses it only when no tablespace name is configured.
     */
    public String jobToTableSpace(long jobId) throws Exception {
        String tableSpace = "TJ" + jobId + "_" + this.getCommCellId(); // e.g., TJ330969_2, as the configuration may support multiple commcells
        return tableSpace;
    }

    public void createTableSpace(long jobId) throws Exception {
        // A data folder, at least one stream and a file size must all be configured before
        // anything is created.
        if (config.getDataFolder() == null)
            throw new Exception("A data folder is required to create a tablespace");
        if (config.getNumStreams() <= 0)
            throw new Exception("There must be at least 1 stream to create a tablespace");
        if (config.getFileSize() == null)
            throw new Exception("A file size is required to create a tablespace");
        String tableSpaceName = null;
        // A derived name is stored back into config so later archive tables are created in this
        // tablespace, and the name is reported to the parent before the CREATE runs.
        if (config.getTableSpaceName() == null) {
            tableSpaceName = jobToTableSpace(jobId);
            config.setTableSpaceName(tableSpaceName);
        }
        else {
            tableSpaceName = config.getTableSpaceName();
        }
        controller.opToParent("TABLESPACE", tableSpaceName);
        String sql = "CREATE TABLESPACE " + tableSpaceName + " DATAFILE ";
        String dataFolder = config.getDataFolder();
        String delimiter = "/";
        // The path separator is the first '/' or '\' found in the folder: "C:\data\ts" uses '\',
        // "/u01/ts" uses '/', and a folder with neither defaults to '/'.
        for (int i = 0; i < dataFolder.length(); i++) {
            char c = dataFolder.charAt(i);
            if (c == '/')
                break;
            else if (c == '\\') {
                delimiter = "\\";
                break;
            }
        }
        // One datafile per stream, numbered 001, 002 and so on. With 2 streams, folder /u01/ts and
        // size 1G: CREATE TABLESPACE TJ7_2 DATAFILE '/u01/ts/001.dbf' SIZE 1G, '/u01/ts/002.dbf'
        // SIZE 1G AUTOEXTEND ON.
        for (int i = 0; i < config.getNumStreams(); i++) {
            if (i > 0)
                sql = sql + ", ";
            String streamSuffix = String.format("%03d", i+1);
            sql = sql + "'" + dataFolder +delimiter + streamSuffix + ".dbf' SIZE " + config.getFileSize();
        }
        sql = sql + " AUTOEXTEND ON";
        SystemOut.println("Create tablespace command: " + sql);
        queryRunner.execute(sql);
    }

    public void dropTableSpace(String tableSpaceName, boolean removeData) throws Exception {
        // With removeData the tablespace's tables and its datafiles on disk go too; without it
        // Oracle refuses to drop a tablespace that still holds objects.
        String sql = "DROP TABLESPACE " + tableSpaceName;
        if (removeData)
            sql = sql + " INCLUDING CONTENTS AND DATAFILES";
        SystemOut.println("Drop tablespace command: " + sql);
        queryRunner.execute(sql);
    }

    /**
     * Optionally create a tablespace for all archive tables to subsequently reside in
     */

    @Override
    public void preArchive() throws Exception {
        // Without a data folder no tablespace is created and archive tables go to the configured
        // or default tablespace; an "already exists" failure is tolerated so a rerun of the same
        // job reuses its tablespace.
        if (config.getDataFolder() == null)
            return;
        try {
            this.createTableSpace(config.getCurrentJobId());
        }
        catch (Exception ex) {
            if (ex.toString().contains("already exists")) // tolerate this
                SystemOut.println("Ignoring create tablespace failure as the tablespace already exists");
            else
                throw ex;
        }
    }

    @Override
    public void cleanupArchive(long jobId) throws Exception {
        // Drops the job's derived tablespace with contents and datafiles, removing every archive
        // table created in it.
        String tableSpaceName = jobToTableSpace(jobId);
        this.dropTableSpace(tableSpaceName, true);
    }

    /**
     * Rollback to SavePoint
     */
    @Override
    public void rollBack() {
        // Rolls sessionCon back to the savepoint from createSavePoint and always closes sessionCon
        // afterwards, even when the rollback fails, so later work on sessionCon needs
        // createSavePoint to open a new one.
        try {
            sessionCon.setAutoCommit(false);
            sessionCon.rollback(savepoint);
            SystemOut.println("Rollback to "+ savepoint.getSavepointName()+ " complete!");
        } catch (Exception e) {
            SystemOut.printStackTrace(e, true);
        }
        finally {
            if (null != sessionCon) {
                try {
                    sessionCon.close();
                } catch (SQLException e) {
                    SystemOut.printStackTrace(e, true);
                }
            }
        }
    }

    /*
     * Create a view on the destination side. It is a union of the archive table and the source table
     */

    @Override
    public void createView(String collectTable, String archiveTableName) {
        // The view takes the unqualified source table name and unions the archive table, read over
        // the destination link, with the live source table; UNION drops duplicate rows. It is
        // created only when exists reports no object of that name. Example: source HR.EMP, archive
        // A1, link DEST gives CREATE VIEW EMP AS SELECT * FROM A1@DEST UNION SELECT * FROM HR.EMP.
        ExtendedTable tbl = DBImplBase.getKeyByValue(this.collectMap, collectTable);
        String sql = null;
        String viewName = tbl.getName();
        if (!this.exists(viewName)) {
            sql = "CREATE VIEW " + viewName + " AS SELECT * FROM " +
                    archiveTableName + "@"  + config.getDestDblink() + " UNION SELECT * FROM " + tbl.getFullName();
            SystemOut.println("View query : " + sql);
            queryRunner.execute(sql);
        }
    }

    @Override
    public void dropView(String viewName) {
        // Failures, such as a view that does not exist, are logged and ignored.
        try {
            SystemOut.println("Dropping "+ viewName);
            String sql = "DROP VIEW " + viewName;
            queryRunner.execute(sql);
        }
        catch (Exception ex) {
            SystemOut.println("Ignoring exception: " + ex.toString());
        }
    }

    @Override
    public void createDestView(String srcTableFullName, String viewName, String archiveTableName,
            List<ArchiveMapRow> pastArchiveTables) throws Exception {
        if (this.exists(viewName)) {
            this.dropView(viewName);
        }
        // Builds a destination view over the current archive table plus earlier ones. A past
        // archive table is included only when its map row is archived, it is not the current table
        // and it still exists. Example: current A3 with past rows A1 (archived, present), A2 (not
        // archived) and A3 gives CREATE OR REPLACE VIEW V AS SELECT * FROM A3 UNION SELECT * FROM
        // A1.
        StringBuffer sb = new StringBuffer();
        boolean hasBlob = this.hasBlobOrXMLColumn(srcTableFullName);
        // UNION must compare rows to remove duplicates, which Oracle does not allow on LOB or
        // XMLType columns, so such tables use UNION ALL and keep duplicates.
        String unionString = hasBlob ? "UNION ALL" : "UNION";
        sb.append("CREATE OR REPLACE VIEW " + viewName + " AS SELECT * FROM " + archiveTableName);
        if (pastArchiveTables == null)
            SystemOut.println("There are no past archive tables");
        else {
            for (ArchiveMapRow amr : pastArchiveTables) {
                if (!amr.isArchivedStatus())
                    continue;
                else if (amr.getArchiveTableName().equals(archiveTableName))
                    continue;
                else if (!this.archiveTableExists(amr.getArchiveTableName()))
                    SystemOut.println("Archive table " + amr.getArchiveTableName() + " does not exist and is not included in dest view");
                else {
                    SystemOut.println("Archive table " + amr.getArchiveTableName() + " exists and is included in dest view");
                    sb.append(" " + unionString + " SELECT * FROM " + amr.getArchiveTableName());
                }
            }
        }
        // When source and destination are the same database, the live source table is unioned in
        // as well.
        if (config.srcEqualsDest()) {
            SystemOut.println("Adding source table to view");
            sb.append(" " + unionString + " SELECT * FROM " + srcTableFullName);
        }
        SystemOut.println("Dest view query : " + sb.toString());
        queryRunner.execute(sb.toString());
    }

    protected boolean hasBlobOrXMLColumn(String tableFullName) throws Exception {
        // Column types are matched by substring, so CLOB, BLOB and NCLOB all count, as does any
        // type containing OTHER or XML; the table must be known to lookupTable.
        ExtendedTable tbl = this.lookupTable(tableFullName);
        for (Column col : tbl.getColumns()) {
            String colType = col.getColumnType();
            if (colType.contains("LOB") || colType.contains("OTHER") || colType.contains("XML"))
                return true;
        }
        return false;
    }

    protected String computeSourceViewStatement(String fullName, String sourceViewName, String destViewName) throws Exception {
        // Builds a source-side view that unions the destination view, read over the destination
        // link, with the live table. LOB and OTHER columns are replaced on both sides by a
        // constant message aliased to the column's name, which forces an explicit column list; XML
        // columns are kept and only force UNION ALL.
        StringBuffer colNameList = new StringBuffer();
        ExtendedTable tbl = this.lookupTable(fullName);
        int sz = tbl.getColumns().size();
        int counter = 0;
        boolean hasBlob = false;
        boolean hasXml = false;
        for (Column col : tbl.getColumns()) {
            String colName = col.getColumnName();
            String colType = col.getColumnType();
            if (colType.contains("LOB") || colType.contains("OTHER")) {
                SystemOut.println("Table " + fullName + " column " + col.toString() + " is a LOB");
                hasBlob = true;
                colNameList.append("'LOB not supported in source view' as " + colName);
            }
            else
                colNameList.append(colName);
            if (colType.contains("XML")) {
                hasXml = true;
            }
            counter++;
            if (counter < sz)
                colNameList.append(", ");
        }
        String destName = destViewName + "@" + config.getDestDblink();
        // Example: columns ID NUMBER and DOC CLOB give CREATE OR REPLACE VIEW SV AS SELECT ID,
        // 'LOB not supported in source view' as DOC FROM DV@DEST UNION ALL SELECT ID, 'LOB not
        // supported in source view' as DOC FROM HR.T; without LOB or XML columns both sides select
        // * with UNION.
        String unionString = (hasBlob || hasXml) ? " UNION ALL " : " UNION ";
        String columns = hasBlob ? colNameList.toString() : "*";
        return "CREATE OR REPLACE VIEW " + sourceViewName + " AS SELECT "
                + columns + " FROM " + destName + unionString + "SELECT "
                + columns  +  " FROM " + fullName;
    }

    @Override
    public void createSourceView(String sourceTableFullName, String sourceViewName, String destViewName) throws Exception {
        // An existing view is dropped first, with errors ignored, before the CREATE OR REPLACE
        // runs.
        if (this.exists(sourceViewName)) {
            this.dropView(sourceViewName);
        }
        String sql = computeSourceViewStatement(sourceTableFullName, sourceViewName, destViewName);
        SystemOut.println ("Source view query : " + sql);
        queryRunner.execute(sql);
    }

    /**
     * Cleanup method to drop views
     */
    @Override
    public void dropViews() {
        // Drops, for each source table in collectMap, the view createView named after its
        // unqualified name and removes that name from tableList; unlike dropView, a failed DROP
        // here propagates.
        for (Map.Entry<ExtendedTable, String> entry : collectMap.entrySet()) {
            String viewName = entry.getKey().getName();
            if (this.exists(viewName)) {
                SystemOut.println("Dropping " + viewName);
                String sql = "DROP VIEW " + viewName;
                queryRunner.execute(sql);
                this.tableList.remove(viewName);
            }
        }
    }

    @Override
    public int truncateTable(String tableName) {
        // TRUNCATE is DDL, so the count JDBC reports is 0 rather than the number of rows removed.
        String query = "TRUNCATE TABLE " + tableName;
        return queryRunner.update(query);
    }

    @Override
    public void dropDatabaseLink(String linkName) {
        String query = "DROP DATABASE LINK " + linkName;
        // Both the bare name and the name with the fixed domain suffix leave the dblinks cache
        // before the DROP, and a failed DROP is only logged.
        this.dblinks.remove(linkName);
        this.dblinks.remove(linkName + ".DBLINKS.EXAMPLE");
        SystemOut.println(query);
        try {
            queryRunner.execute(query);
        }
        catch (Exception ex) {
            SystemOut.println("Ignoring exception: " + ex);
        }
    }

    private String dblinkQuery(final String linkName, String username, String password, final String host, String port, String databaseName, final String schemaName) {
        // The password is wrapped in double quotes so Oracle takes it literally. The USING string
        // depends on host and port: no host gives just databaseName, port 1522 gives
        // 'h:1522/ORCL', and port null or 1521 gives 'h:ORCL'.
        String query = "CREATE DATABASE LINK " + linkName +
                " CONNECT TO " + username + " IDENTIFIED BY " + "\"" + password + "\"" + " USING '" ;
        if (host == null)
            query = query + databaseName;
        else if (port != null && !port.equals("1521"))
            query = query + host + ":" + port + "/" + databaseName;
        else
            query = query + host + ":" + databaseName;
        query = query + "'";
        return query;
    }

    @Override
    public boolean linkEstablished(String linkName) {
        // A cached link matches when its part before the first dot equals linkName ignoring case,
        // or when the whole string equals linkName exactly: with SRC.WORLD cached, "src" and
        // "SRC.WORLD" both match but "src.world" does not.
        for (String existingLink : this.dblinks) { // existingLink may have a domain suffix
            String[] fields = existingLink.split("\\.");
            if (fields[0].equalsIgnoreCase(linkName))
                return true;
            else if (existingLink.equals(linkName))
                return true;
        }
        return false;
    }

    @Override
    public void createDatabaseLink(String linkName, String username, String password, String host,
                                   String port, String databaseName, String schemaName) {
        String query = dblinkQuery(linkName, username, password, host, port, databaseName, schemaName);
        // The same statement is rebuilt with the password masked, and only that copy is logged.
        String queryRedacted = dblinkQuery(linkName, username, "**PasswordRemoved**", host, port, databaseName, schemaName);
        SystemOut.println(queryRedacted);
        try {
            queryRunner.execute(query);
        }
        catch (Exception ex) {
            String s = ex.toString();
            // On a duplicate name the old link is dropped and creation retried once; a second
            // failure propagates. The message quotes the statement, so it is logged masked.
            if (s != null && s.contains("ORA-02011:")) { // ORA-02011: duplicate database link name
                SystemOut.println("Drop db link and retry after catching: " + s.replace(query, queryRedacted));
                this.dropDatabaseLink(linkName);
                queryRunner.execute(query);
            }
            else
                throw ex;
        }
        // The link's details reach databaseLinks, which getLinkSuffix reads, only after creation
        // succeeds; the dblinks name cache is not touched here.
        setLinkDetails(linkName, databaseName, schemaName, port, username, password, host);
    }

    @Override
    public void storeDBLinks() {
        // Every link name visible in ALL_DB_LINKS is added to dblinks, possibly with a domain
        // suffix that linkEstablished allows for; the extractor's null return value is not used.
        String sql = "SELECT DB_LINK FROM ALL_DB_LINKS";
        queryRunner.query(sql, new ResultSetExtractor<ArrayList<String>>() {
            @Override
            public ArrayList<String> extractData(ResultSet rs)
                    throws SQLException, DataAccessException {
                while (rs.next()) {
                    OracleDBImpl.this.dblinks.add(rs.getString(1));
                }
                return null;
            }
        });
    }

    @Override
    public int getDataCount(String collectTblName) {
        // Counts rows of the source table that getKeyByValue maps to the collect table, on
        // sessionCon wrapped in a single-connection data source, so the count runs in the
        // session's transaction and sees its uncommitted changes.
        SystemOut.println("Getting count for " + collectTblName + " " + DBImplBase.getKeyByValue(collectMap, collectTblName));
        JdbcTemplate template = new JdbcTemplate(new SingleConnectionDataSource(sessionCon, false));
        Integer count = template.queryForObject("select count(1) from " +
                DBImplBase.getKeyByValue(collectMap, collectTblName), Integer.class);
        return count.intValue();
    }

    public int getRowCount(String collectTblName) {
        // Counts the collect table itself on sessionCon; for a global temporary collect table in
        // prediction mode only the session that inserted the rows can see them.
        SystemOut.println("Getting row count for " + collectTblName);
        JdbcTemplate template = new JdbcTemplate(new SingleConnectionDataSource(sessionCon, false));
        Integer count = template.queryForObject("select count(1) from " + collectTblName,
                Integer.class);
        SystemOut.println("Row count is: " + count);
        return count.intValue();
    }

    @Override
    public void createCollectMapTable(String collectMapTblOwner, String collectMapTblName) throws Exception {
        String cr_table_sql = null;
        String cr_seq_sql = null;
        // A non-empty owner qualifies both the table and the sequence; a null or empty owner
        // leaves them in the connecting user's schema.
        if (collectMapTblOwner != null && !collectMapTblOwner.isEmpty()) {
            cr_table_sql = "CREATE TABLE " + collectMapTblOwner + ".";
            cr_seq_sql = "CREATE SEQUENCE " + collectMapTblOwner + ".";
        } else {
            cr_table_sql = "CREATE TABLE ";
            cr_seq_sql = "CREATE SEQUENCE ";
        }

        cr_table_sql = cr_table_sql + collectMapTblName
                + "( CollectTableID NUMBER(10) PRIMARY KEY,CvJobId" +
                " NUMBER,CvCommcellId NUMBER,subclientId NUMBER,"
                + "SourceTableFullName varchar2(100),"
                + "CollectTableName varchar2(100),"
                + "CollectTableStatus varchar2(100) ) ";


        try {
            // IDs run from 1 up to 1,000,000,000, which fits CollectTableID's NUMBER(10) limit of
            // 9,999,999,999; CACHE 10 preallocates values, so IDs can skip after an instance
            // restart.
            cr_seq_sql = cr_seq_sql + CollectIDSequenceGen
                    + " INCREMENT BY 1 START WITH 1 MAXVALUE 1000000000 CACHE 10";
            SystemOut.println(cr_seq_sql);
            queryRunner.execute(cr_seq_sql);
        } catch (BadSqlGrammarException x) {
            // Error code 955, logged as already existing, is tolerated here and for the table
            // below, so calling this again leaves existing objects in place; other errors are
            // rethrown.
            if (x.getSQLException().getErrorCode() != 955) {
                SystemOut.println("SEQUENCE creation failed with: " + x.toString());
                throw x;
            }
            SystemOut.println("SEQUENCE CvCollectMapSequence already exists");
        }

        SystemOut.println(cr_table_sql);
        try {
            queryRunner.execute(cr_table_sql);
        }
        catch (BadSqlGrammarException x) {
            if (x.getSQLException().getErrorCode() != 955) {
                SystemOut.println("Collect map table creation failed with: " + x.toString());
                throw x;
            }
            SystemOut.println("Collect map table " + collectMapTblName + " already exists");
        }
        this.tableList.add(collectMapTblName);
    }

    @Override
    public String insertCollectMapRow(String mapTableFullName, String sourceTableName) throws Exception {
        long currentJobId = this.config.getCurrentJobId();
        long commcellId = this.getCommCellId();
        int subClientId = this.config.getSubClientId();
        // Each call draws the next sequence value, e.g. 42, and names the collect table
        // GraphConstants.COLLECTTBL followed by 42; that prefix is what isCollect tests, so the
        // name gets an ID column and a sequence if created through createCollectTable.
        long collectID = this.queryRunner.queryForObject("SELECT " + CollectIDSequenceGen + ".NEXTVAL"
                + " FROM DUAL", Long.class);
        String collectTableName = GraphConstants.COLLECTTBL + collectID;
        String status = "CREATED";
        String fullName = this.getTempTableFullName(mapTableFullName);
        String insSql = "INSERT INTO " + fullName + " (CollectTableID,cvJobId"
            + ",cvCommcellId,subclientId,"
            + "sourceTableFullName,collectTableName"
            + ",collectTableStatus) ";
        // The row is inserted with bind parameters and status CREATED, and the ID, collect name
        // and source table are then added to the restart map.
        insSql = insSql + " VALUES(?,?,?,?,?,?,?)";
        int row = this.queryRunner.update(insSql, collectID,
                currentJobId, commcellId, subClientId,
                sourceTableName, collectTableName, status);
        SystemOut.println("insertCollectMapRow: inserted " + row + " row for " + sourceTableName + " with id " + collectID);
        this.addToRestartMap(collectID,collectTableName,sourceTableName);
        return collectTableName;
    }

    @Override
    public double getAverageRowSize(String schema, String tableName) throws Exception {
        // AVG_ROW_LEN comes from optimizer statistics; both names are upper-cased in Java and
        // again by UPPER in SQL. Only the first row is read, and getLong turns a NULL length, as
        // on a table without statistics, into 0.
        String query = "SELECT AVG_ROW_LEN FROM ALL_TABLES WHERE " +
                "TABLE_NAME=UPPER(?) AND OWNER=UPPER(?)";
        final ArrayList<Long> longList = new ArrayList<>();
        queryRunner.query(query, new ResultSetExtractor<ArrayList<String>>() {
            @Override
            public ArrayList<String> extractData(ResultSet rs)
                    throws SQLException, DataAccessException {
                if (rs != null) {
                    if (rs.next())
                        longList.add(rs.getLong(1));
                }
                return null;
            }
        }, tableName.toUpperCase(), schema.toUpperCase());
        // No matching table leaves the list empty and raises an exception.
        if (longList.size() != 1)
            throw new Exception("Oracle query to find average row length returned no results");
        return longList.get(0).longValue();
    }

    @Override
    public void createArchiveMapTable(String archiveMapTblOwner, String archiveMapTblName) throws Exception {
        // Builds a fixed-column archive map table, optionally owner-qualified; error 955 for an
        // existing table is tolerated, and an existing table keeps whatever columns it already
        // has.
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE ");
        if (archiveMapTblOwner != null && !archiveMapTblOwner.isEmpty())
            sb.append(archiveMapTblOwner + ".");
        sb.append(archiveMapTblName + " ( ArchiveTableId NUMBER,"
                + "CvJobId NUMBER,CvCommcellId NUMBER,subclientId NUMBER,"
                + "numRowsArchived NUMBER,"
                + "SourceTableFullName varchar2(100),"
                + "ArchiveTableName varchar2(100),"
                + "ArchiveTableStatus varchar2(100),"
                + "SourceViewName varchar2(100),"
                + "DestViewName varchar2(100),"
                + "CompletionTime NUMBER,"
                + "SchemaVersion NUMBER"
                + " )");
        String sql = sb.toString();
        SystemOut.println(sql);
        try {
            queryRunner.execute(sql);
        } catch (BadSqlGrammarException x) {
            if (x.getSQLException().getErrorCode() != 955) {
                SystemOut.println("Archive map table creation failed with: " + x.toString());
                throw x;
            }
            SystemOut.println("Archive map table " + archiveMapTblName + " already exists");
        }
        this.tableList.add(archiveMapTblName);
    }

    @Override
    public void createCommCellMapTable(String commcellMapTblOwner, String commcellMapTblName) throws Exception {
        // Same create-or-keep pattern for a two-column table pairing CvCommcellGuid with
        // CvCommcellId.
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE ");
        if (commcellMapTblOwner != null && !commcellMapTblOwner.isEmpty())
            sb.append(commcellMapTblOwner + ".");
        sb.append(commcellMapTblName + " ( CvCommcellGuid varchar2("
                + "100)," +
                "CvCommcellId NUMBER" +
                " )");
        String sql = sb.toString();
        SystemOut.println(sql);
        try {
            queryRunner.execute(sql);
        } catch (BadSqlGrammarException x) {
            if (x.getSQLException().getErrorCode() != 955) {
                SystemOut.println("CommCell map table creation failed with: " + x.toString());
                throw x;
            }
            SystemOut.println("CommCell map table " + commcellMapTblName + " already exists");
        }
        this.tableList.add(commcellMapTblName);
    }

    @Override
    public void mergeIntoSingleDestTable(String mergedTableName, String archiveTableName, String sourceTableFullName) throws Exception {
        StringBuffer sb = new StringBuffer();
        // The first merge copies the archive table into a new merged table with CREATE TABLE AS
        // SELECT; later merges append with a direct-path INSERT. Existence is checked under the
        // destination user, and an empty user is resolved through the wallet lookup in
        // CheckTableExistsInDatabase.
        if (!CheckTableExistsInDatabase(getConnection(), config.getDestUser(), mergedTableName)) {
            sb.append("CREATE TABLE " + mergedTableName + " NOLOGGING AS SELECT * FROM " + archiveTableName);
        }
        else {
            sb.append("INSERT /*+ APPEND */ INTO " + mergedTableName + " SELECT * FROM " + archiveTableName);
        }
        SystemOut.println("Dest Merged Table create query : " + sb.toString() + "; connect user:" + config.getDestUser());
        queryRunner.execute(sb.toString());
    }

    /**
     * Connected user name, fetched once by SELECT USER FROM DUAL and reused for this object's
     * lifetime.
     */
    protected String cachedUser = null;

    @Override
    public boolean CheckTableExistsInDatabase(Connection con, String tableOwner, String tableName) throws Exception {
        // Only an empty owner triggers the lookup; a null owner is passed through unchanged.
        String actualOwner = tableOwner;
    /* Transform an empty owner string, signalling the Oracle wallet is being used, with the actual name
     * of the user.
     */
        if ((actualOwner != null) && actualOwner.isEmpty()) {
            if (cachedUser == null) {
                cachedUser = queryRunner.queryForObject("SELECT USER FROM DUAL", String.class);
                SystemOut.println("For Oracle wallet, the " + name + " user has determined to be " + cachedUser);
            }
            actualOwner = cachedUser;
        }
        return super.CheckTableExistsInDatabase(con, actualOwner, tableName);
    }

    /*
     * Mark collect map row as processed or errors by changing the status
     */

    @Override
    public int modifyCollectRow(String mapTableFullName, CollectMapRow row) throws Exception {
        String actualMapTableFullName = getTempTableFullName(mapTableFullName);

        // Example: status PROCESSED and ID 7 give update <map> set CollectTableStatus='PROCESSED'
        // where CollectTableID=7.
        StringBuilder sb = new StringBuilder();
        sb.append("update ").append(actualMapTableFullName).append(" set ");
        String columnName = "CollectTableStatus";
        sb.append(columnName).append("=");
        sb.append("'").append(row.getStatus()).append("'");
        sb.append(" where ").append("CollectTableID")
                .append("=").append(row.getCollectTableId());
        String query = sb.toString();

        SystemOut.println("Modify collect query: " + query);
        // In delayed-pruning mode the update is queued behind any deletions already in
        // pruningList, so the script changes the status only after those deletions, and 1 is
        // returned as the expected count.
        if (config.getPruneScriptPath() != null) {
            SystemOut.println("Query delayed during delayed pruning");
            this.addDelayedSQL(query, false);
            return 1;
        }
        int rows = queryRunner.update(query);
        SystemOut.println("" + rows + " row(s) modified");

        return rows;
    }

    @Override
    public void shrinkTable(String sourceTableFullName) {
        // Oracle shrinks a table only with row movement enabled, so the two statements must run in
        // this order.
        String sql1 = "alter table " + sourceTableFullName + " enable row movement";
        String sql2 = "alter table " + sourceTableFullName + " shrink space";
        // In delayed-pruning mode both statements go into the script with errors ignored.
        if (config.getPruneScriptPath() != null) {
            this.addDelayedSQL(sql1, true);
            this.addDelayedSQL(sql2, true);
            return;
        }
        try {
            SystemOut.println("First SQL to shrink table: " + sql1);
            queryRunner.execute(sql1);
            SystemOut.println("Second SQL to shrink table: " + sql2);
            queryRunner.execute(sql2);
        }
        catch (Exception ex) {
            // A failure does not stop the job: it is logged and sent to the parent as a warning,
            // preferring the cause's text, which carries the underlying database error when the
            // exception wraps one.
            SystemOut.println("Ignoring exception during shrinkTable: " + ex.toString());
            String function = "OracleDBImpl::shrinkTable";
            String suffix = " (while shrinking source table " + sourceTableFullName + ")";
            String msg = ex.toString() + suffix;
            Throwable cause = ex.getCause();
            if (cause != null)
                msg = cause.toString() + suffix;
            try {
                controller.warningToParent(function, msg); // report the failure to the parent as a warning
            } catch (Exception ex2) {
                SystemOut.println("Ignoring exception during warningToParent: " + ex2.toString());
            }
        }
    }

    @Override
    public void cleanupDestination() throws Exception {
        // A configured tablespace name is used as is. Otherwise the name is derived from the job
        // being pruned in RUN_PRUNE mode, or from the current job, and stored in config; no
        // positive job ID or no data folder means nothing is dropped.
        if (this.config.getTableSpaceName() == null) {
            long jobId = (config.getOpMode() == Config.OpMode.RUN_PRUNE) ? config.getJobIdToPrune() : config.getCurrentJobId();
            if (jobId <= 0) {
                SystemOut.println("Cleanup is not removing any tablespace, as there is no tablespace name");
                return;
            }
            if (this.config.getDataFolder() == null) { // assume user does not create tablespace when no data folder is specified
                SystemOut.println("Cleanup is not removing any tablespace, as there is no data folder");
                return;
            }
            String tableSpaceName = this.jobToTableSpace(jobId);
            SystemOut.println("Computed tablespace name " + tableSpaceName);
            this.config.setTableSpaceName(tableSpaceName);
        }
        // After a forced interruption the tablespace is kept.
        if (this.controller.isForcedInterruption()) {
            SystemOut.println("Cleanup is not removing any tablespace, as interruption was forced");
            return;
        }
        SystemOut.println("Cleaning up tablespace " + this.config.getTableSpaceName());
        this.dropTableSpace(this.config.getTableSpaceName(), true);
    }


    @Override
    public void upgradeCollectTablesIfNeeded() throws Exception {
        // For each collect table, adds the UPDATESCN column and fills it with the current
        // ORA_ROWSCN of the source row each ROWIDENTIFIER points to; a collect row whose source
        // row no longer exists gets NULL.
        Statement stmt = this.sessionCon.createStatement();
        for (Map.Entry<ExtendedTable, String> entry : this.collectMap.entrySet()) {
            String srcTable = entry.getKey().getFullName();
            String collectName = entry.getValue();
            SystemOut.println("upgradeCollectTablesIfNeeded..Checking " + collectName);
            String sql1 = "ALTER TABLE " + collectName + " ADD (UPDATESCN NUMBER(30) )";
            String sql2 = "UPDATE " + collectName + " C SET C.UPDATESCN = (SELECT ORA_ROWSCN FROM " + srcTable + " WHERE ROWID = C.ROWIDENTIFIER)";
            try {
                SystemOut.println("upgradeCollectTable : " + sql1);
                stmt.execute(sql1);
                SystemOut.println ("updateCollectTable : " +  sql2);
                stmt.execute(sql2);
            }
            catch (SQLException x) {
                /*
                 * Proceed with the assumption that the second UPDATE does not need to be retried on
                 * a further table and give up.
                 */
                if (x.getErrorCode() == 1430) {
                    SystemOut.println("UPDATESCN column already exists");
                    this.sessionCon.rollback();
                    stmt.close();
                    return;
                }
                stmt.close();
                throw x;
            }
        }
        stmt.close();
    }

    @Override
    public void postArchive(GraphProcessor graphOper, DBModelInterface srcDB,
            DBModelInterface destDB, ArchiveNameManagerBase archiveManager, boolean trialOnly) throws Exception {
        // Copies this job's rows of the global archive map into a job-specific table inside the
        // job's tablespace: for job 7 on commcell 2 that is CvATM_7_2 in TJ7_2, which
        // cleanupArchive then drops with the tablespace's contents. Trial runs and runs flagged
        // for no post-archive step skip it.
        if (trialOnly)
            return;
        if (this.isNoPostArchive())
            return;
        long ccid = this.getCommCellId();
        String suffix = "" + config.getCurrentJobId() + "_" + ccid;
        String globalMapTable = config.getArchiveTableMapFullName();
        String jobSpecificMapTable = "CvATM_" + suffix;
        String tableSpaceName = this.jobToTableSpace(config.getCurrentJobId());
        String sql = "CREATE TABLE " + jobSpecificMapTable + " NOLOGGING TABLESPACE " + tableSpaceName;
        sql = sql + " AS SELECT * FROM " + globalMapTable + " WHERE " +
            "CvJobId = " + config.getCurrentJobId() + " AND " +
            "CvCommcellId = " + ccid;
        SystemOut.println(sql);
        queryRunner.execute(sql);
    }

    /**
     * Fixed-size list from Arrays.asList, so callers cannot add or remove entries;
     * getSystemSchemasToExclude returns this shared instance.
     */
    private static List<String> System_Schemas_To_Exclude = Arrays.asList("ANONYMOUS","APEX_030200",
             "APEX_PUBLIC_USER","APPQOSSYS","CTXSYS","DBSNMP","DIP","EXFSYS","FLOWS_FILES",
             "MDDATA","MDSYS","MGMT_VIEW","OLAPSYS","ORACLE_OCM","ORDDATA","ORDPLUGINS","ORDSYS",
             "OUTLN","OWBSYS","OWBSYS_AUDIT","SI_INFORMTN_SCHEMA","SPATIAL_CSW_ADMIN_USR",
             "SPATIAL_WFS_ADMIN_USR","SYS","SYSMAN","SYSTEM","WK_TEST","WKSYS","WKPROXY",
             "WMSYS","XDB","XS$NULL","FLOWS_30000", "FLOWS_FILES");

    @Override
    public List<String> getSystemSchemasToExclude() throws Exception {
        return System_Schemas_To_Exclude;
    }

    /**
     * Opening of a SQL*Plus script: set serveroutput on lets dbms_output lines print, and the
     * block declares helpers. deleteRowsInner copies up to batchSz ROWIDs with the given seqNo
     * from the collect table into a staging table <collect>_t, deletes the matching source rows
     * and then those collect rows, commits and returns the collect rows removed. deleteRows
     * repeats until a pass removes none; since removed collect rows drop out, ROWNUM picks a fresh
     * batch each time. With 2500 rows and batch 1000, passes return 1000, 1000, 500 and 0.
     */
    private String pruningScriptPrefix =
        "set serveroutput on;\n\n"
        + "DECLARE\n"
        + "    numRows number;\n\n"
        + "FUNCTION tempName(cname IN string)\n"
        + "RETURN string\n"
        + "IS BEGIN\n"
        + "    RETURN cname || '_t';\n"
        + "END;\n\n"
        + "PROCEDURE dropIgnoreErrors(fname IN string)\n"
        + "IS BEGIN\n"
        + "    execute immediate 'drop table ' || fname;\n"
        + "    exception when others then null;\n"
        + "END;\n\n"
        + "PROCEDURE executeIgnoreErrors(cmd IN string)\n"
        + "IS BEGIN\n"
        + "   execute immediate ' ' || cmd;\n"
        + "   exception when others then null;\n"
        + "END;\n\n"
        + "PROCEDURE dropSeqIgnoreErrors(sname IN string)\n"
        + "IS BEGIN\n"
        + "    execute immediate 'drop sequence ' || sname;\n"
        + "    exception when others then null;\n"
        + "END;\n\n"
        + "FUNCTION deleteRowsInner(fname IN string, cname IN string, seqNo IN number, batchSz IN number)\n"
        + "RETURN number\n"
        + "IS\n"
        + "    collectRows number;\n"
        + "    srcRows number;\n"
        + "    tname string(128);\n"
        + "BEGIN\n"
        + "    tname := tempName(cname);\n"
        + "    dropIgnoreErrors(tname);\n"
        + "    execute immediate 'create table ' || tname || '( ROWIDENTIFIER UROWID, C_ROWIDENTIFIER UROWID ) NOLOGGING';\n"
        + "    execute immediate 'insert into ' || tname || ' (ROWIDENTIFIER, C_ROWIDENTIFIER) SELECT "
        + "ROWIDENTIFIER, ROWID FROM ' ||  cname || ' WHERE EXECUTIONSEQNUM"
        + " = ' || seqNo || ' AND ROWNUM <= ' || batchSz;\n"
        + "    execute immediate 'delete ' || fname || ' T WHERE EXISTS (SELECT 1 FROM ' || tname || ' WHERE " +
        "ROWIDENTIFIER = T.ROWID)';\n"
        + "    srcRows := sql%rowcount;\n"
        + "    execute immediate 'delete ' || cname || ' T WHERE EXISTS (SELECT 1 FROM ' || tname || ' V WHERE T.ROWID = V.C_ROWIDENTIFIER)';\n"
        + "    collectRows := sql%rowcount;\n"
        + "    execute immediate 'commit';\n"
        + "    dbms_output.put_line(' Source rows deleted: ' || srcRows || ', Collect rows deleted: ' || collectRows);\n"
        + "    RETURN collectRows;\n"
        + "END;\n\n"
        + "FUNCTION deleteRows(fname IN string, cname IN string, seqNo IN number, batchSize IN number)\n"
        + "RETURN number\n"
        + "IS\n"
        + "    counter number := 1;\n"
        + "    totRows number := 0;\n"
        + "BEGIN\n"
        + "    WHILE counter > 0\n"
        + "    LOOP\n"
        + "        counter := deleteRowsInner(fname, cname, seqNo, batchSize);\n"
        + "        totRows := totRows + counter;\n"
        + "    END LOOP;\n"
        + "    dropIgnoreErrors( tempName( cname ) );\n"
        + "    dbms_output.put_line(' Source: ' || fname || ', Collect: ' || cname || ', SeqNo: ' || seqNo || ', Rows deleted: ' || totRows);\n"
        + "    RETURN totRows;\n"
        + "END;\n\n"
        + "BEGIN\n";

    /**
     * Closes the PL/SQL block; the "/" line makes SQL*Plus execute it.
     */
    String pruningScriptSuffix =
        "END;\n"
        + "/\n";

    /**
     * Example: ("HR.EMP", "X", 0, 1000) gives numRows := deleteRows('HR.EMP', 'X', 0, 1000);.
     */
    private String pruningScriptLine(String srcName, String collectName, int executionSeqNum, int batchSize) {
        return "numRows := deleteRows('" + srcName + "', '" + collectName + "', " +
                executionSeqNum + ", " + batchSize + ");\n";
    }

    /**
     * Queues a statement for the script; ignoreErrors selects executeIgnoreErrors over a bare
     * execute immediate when postPruning writes it.
     */
    private void addDelayedSQL(String query, boolean ignoreErrors) {
        PruningInfo pi = new PruningInfo(query, ignoreErrors);
        this.pruningList.add(pi);
    }

    /**
     * Filled in call order by deleteRows, modifyCollectRow and shrinkTable in delayed-pruning
     * mode; postPruning writes the entries in that order and clears the list.
     */
    private ArrayList<PruningInfo> pruningList = new ArrayList<>();

    @Override
    public void postPruning() throws Exception {
        if (config.getPruneScriptPath() != null) {
            // Writes the queued work as one script. Entries without SQL are deletions and become
            // deleteRows calls; SQL entries have single quotes doubled to fit a PL/SQL literal, so
            // ='PROCESSED' becomes =''PROCESSED''.
            StringBuffer sb = new StringBuffer();
            sb.append(pruningScriptPrefix);
            // The TreeSet holds each collect table once, sorted, and drops are appended after all
            // queued entries; the table drop is not wrapped, so a failure there stops the block,
            // while the sequence drop ignores errors.
            Set<String> collectTables = new TreeSet<>();
            SystemOut.println("Composing pruning script " + config.getPruneScriptPath() + " for " + pruningList.size() + " items");
            for (PruningInfo pi : this.pruningList) {
                if (pi.getSql() == null) {
                    SystemOut.println("Appending source: " + pi.getSrcName() + ", collect: " + pi.getCollectName() + ", seqNo: " + pi.getExecutionSeqNum());
                    collectTables.add(pi.getCollectName());
                    sb.append(pruningScriptLine(pi.getSrcName(), pi.getCollectName(), pi.getExecutionSeqNum(), pi.getBatchSize()));
                }
                else {
                    String escapedSql = pi.getSql().replace("'", "''");
                    if (pi.isIgnoreErrors()) {
                        String sql = "executeIgnoreErrors('" + escapedSql + "');";
                        SystemOut.println("Appending SQL: " + sql);
                        sb.append(sql + "\n");
                    }
                    else {
                        String sql = "execute immediate '" + escapedSql + "';";
                        SystemOut.println("Appending SQL: " + sql);
                        sb.append(sql + "\n");
                    }
                }
            }
            /*
             * Add the lines to drop the collect tables
             */
            sb.append("\n");
            for (String collectTable : collectTables) {
                SystemOut.println("Adding lines to drop collect table " + collectTable + " and possibly sequence");
                sb.append("execute immediate 'drop table " + collectTable + "';\n");
                sb.append ("dropSeqIgnoreErrors('" + seq(collectTable) + "');\n");
            }
            sb.append(pruningScriptSuffix);
            // The script file is written in UTF-8, replacing any existing file at that path.
            FileOutputStream fos = new FileOutputStream(config.getPruneScriptPath());
            OutputStreamWriter osw = new OutputStreamWriter(fos, Config.UTF8_CHARSET);
            osw.write(sb.toString());
            osw.close();
        }
        // The queue is cleared whether or not a script was written.
        this.pruningList.clear();
    }

    @Override
    public void alterFKConstraint(TableRelation relation, boolean enableFlag) throws Exception {
        SystemOut.println("AlterFKConstraint " + relation + " to " + (enableFlag ? "enable" : "disable"));
        // Example: constraint FK_EMP_DEPT on HR.EMP with enableFlag false runs ALTER TABLE HR.EMP
        // DISABLE CONSTRAINT FK_EMP_DEPT.
        String tableName = relation.getFkFullTableName();
        String action = enableFlag ? "ENABLE" : "DISABLE";
        String constraintName = relation.getName();
        String sql = "ALTER TABLE " + tableName + " " + action + " CONSTRAINT " + constraintName;
        SystemOut.println("Running SQL for FK: " + sql);
        queryRunner.execute(sql);
        SystemOut.println("Alter table has completed");
    }

    @Override
    public String alterPKConstraint(String fullName, String pkName, boolean enableFlag) throws Exception {
        SystemOut.println("AlterPKConstraint " + fullName + " named " + pkName + " to " + (enableFlag ? "enable" : "disable"));
        String sql = null;
        // With no PK name given, the name is looked up in ALL_CONSTRAINTS by the owner and table
        // split from fullName, bound exactly as written, and returned so the caller can pass it
        // back when re-enabling. Disabling adds KEEP INDEX so the primary key's index stays in
        // place.
        String[] names = Table.splitLongName(fullName);
        String ret = pkName;
        if (pkName == null) {
            sql = "SELECT CONSTRAINT_NAME FROM ALL_CONSTRAINTS WHERE OWNER = ? AND TABLE_NAME = ?" +
                    " AND CONSTRAINT_TYPE = 'P'";
            SystemOut.println("Running SQL to determine PK name: " + sql + " [" + names[0] + ", " + names[1] + "]");
            SqlRowSet rows = null;
            try {
                rows = queryRunner.queryForRowSet(sql, names[0], names[1]);
            }
            catch (Throwable t) {
                SystemOut.println("Exception finding PK name: " + t);
                throw t;
            }
            if (!rows.first())
                throw new Exception("Could not find PK name for " + fullName);
            ret = pkName = rows.getString(1);
            SystemOut.println("PK name: " + pkName);
        }
        String action = enableFlag ? "ENABLE" : "DISABLE";
        sql = "ALTER TABLE " + fullName + " " + action + " CONSTRAINT " + pkName;
        if (!enableFlag) {
            sql = sql + " KEEP INDEX";
        }
        SystemOut.println("Running SQL for PK: " + sql);
        queryRunner.execute(sql);
        SystemOut.println("Alter table has completed");
        return ret;
    }

    @Override
    public String transformName(String name) {
        // Unquoted Oracle identifiers are stored upper-case, so names are upper-cased to match the
        // data dictionary.
        return name.toUpperCase();
    }

    /**
     * Determine the Oracle wallet location from the sqlnet.ora file in the TNS admin directory
     * and set it as the oracle.net.wallet_location system property.
     *
     * @param tnsAdminDir
     * @return the wallet location
     * @throws Exception
     */
    public static String getWalletLocation(String tnsAdminDir) throws Exception {
        if (tnsAdminDir == null)
            throw new Exception("A TNS admin directory is required in order to determine Oracle wallet location");
        String path = tnsAdminDir + "/" + "sqlnet.ora";
        String walletLocation = null;
        // The search starts at the first line mentioning WALLET_LOCATION and takes, on that or a
        // later line, the first DIRECTORY followed by '=' and then ')'; the value runs from the
        // first non-blank character after '=' up to that ')'. Example: (METHOD_DATA = (DIRECTORY =
        // /opt/wallet))) yields /opt/wallet. Any read error is replaced by a generic exception,
        // and finding no value throws too.
        boolean walletLineFound = false;
        try (InputStream fis = new FileInputStream(path);
                InputStreamReader isr = new InputStreamReader(fis, Charset.forName("UTF-8"));
                BufferedReader br = new BufferedReader(isr);) {
            String line;
            while ((line = br.readLine()) != null) {
                if (!walletLineFound && line.contains("WALLET_LOCATION")) {
                    walletLineFound = true;
                }
                if (!walletLineFound)
                    continue;
                int directoryIdx = line.indexOf("DIRECTORY");
                if (directoryIdx < 0)
                    continue;
                int valueIdx = line.indexOf("=", directoryIdx);
                if (valueIdx < 0)
                    continue;
                int closeParenIdx = line.indexOf(")", valueIdx);
                if (closeParenIdx < 0)
                    continue;
                valueIdx++;
                char c = line.charAt(valueIdx);
                while (Character.isWhitespace(c)) {
                    valueIdx++;
                    c = line.charAt(valueIdx);
                }
                walletLocation = line.substring(valueIdx, closeParenIdx);
                break;
            }
        } catch (Throwable t) {
            SystemOut.println("Caught " + t + " while processing " + path);
            SystemOut.printStackTrace(t,  false);
            throw new Exception("An error occurred while determining the Oracle wallet location");
        }
        if (walletLocation == null) {
            SystemOut.println("No wallet location information was found in " + path);
            throw new Exception("No wallet location was found in sqlnet.ora");
        }
        SystemOut.println("Oracle wallet is located at: " + walletLocation);
        // The result is also set as the oracle.net.wallet_location system property, which the
        // Oracle driver reads, before being returned.
        System.setProperty("oracle.net.wallet_location", walletLocation);
        return walletLocation;
    }

    /**
     * Add the next line to the builder, eliminating whitespace. Throws on encountering end-of-file
     *
     * @param br
     * @param sb
     * @throws Exception
     */

    protected static void addLine(BufferedReader br, StringBuilder sb) throws Exception {
        String line;
        if ((line = br.readLine()) == null)
            throw new Exception("Encountered premature end-of-file");
        // All whitespace is removed, including inside values: (HOST = db host) becomes
        // (HOST=dbhost).
        sb.append(line.replaceAll("\\s", ""));
    }

    /**
     * Get the tnsnames.ora entry starting at intermediate position idx
     *
     * @param br
     * @param line
     * @param idx
     * @return the parenthesized entry
     * @throws Exception
     */
    protected static String getTNSEntry(BufferedReader br, String line, int idx) throws Exception {
        // read until we encounter the left parenthesis
        StringBuilder headBuf = new StringBuilder();
        // The caller passes a line with all whitespace removed and idx 0, so headBuf starts at the
        // name, e.g. "MYDB=(DESCRIPTION=...". Further lines are appended, also without whitespace,
        // until a '(' appears, which handles a value that starts on the next line.
        headBuf.append(line.substring(idx));
        int leftParenIdx;

        while (true) {
            // Lines are added until a '(' appears; reaching end of file first throws from addLine.
            leftParenIdx = headBuf.toString().indexOf('(');
            if (leftParenIdx >= 0)
                break;
            addLine(br, headBuf);
        }

        // Truncate the left prefix
        String startingLeftParen = headBuf.toString().substring(leftParenIdx);

        // Loop to look for the matching right parenthesis
        StringBuilder entryBuf = new StringBuilder();
        entryBuf.append(startingLeftParen);

        while (true) {
            // Each time a line is added, the whole buffer is rescanned from depth zero; the first
            // ')' that brings the depth back to zero ends the entry, so "(A=(B=1))(C=2)" returns
            // "(A=(B=1))".
            CharacterIterator it = new StringCharacterIterator(entryBuf.toString());
            int level = 0;
            int rightParenIdx = -1;
            int charCount = 0;
            while (it.current() != CharacterIterator.DONE) {
                char c = it.current();
                if (c == '(') {
                    level++;
                }
                else if (c == ')') {
                    level--;
                    if (level == 0) {
                        rightParenIdx = charCount;
                        break;
                    }
                }
                it.next();
                charCount++;
            }
            // The buffer always begins with '(', so a match is never at index 0 and a value above
            // zero means one was found; an unbalanced entry keeps reading lines until end of file
            // throws.
            if (rightParenIdx > 0)
                return entryBuf.toString().substring(0, rightParenIdx+1);
            addLine(br, entryBuf);
        }
    }

    /**
     * Find a TNS entry in a tnsnames.ora file from a specified TNS name key
     *
     * @param tnsAdminDir
     * @param tnsName
     * @return The string from the tnsnames.ora file, or null if not found
     */
    public static String getTNSEntry(String tnsAdminDir, String tnsName) throws Exception {
        if (tnsAdminDir == null)
            throw new Exception("A TNS admin directory is required to lookup a TNS entry");
        String path = tnsAdminDir + "/" + "tnsnames.ora";
        // Only a line whose whitespace-free, upper-cased text starts with NAME= matches, so "mydb
        // = (" matches tnsName "MyDb", while "X.MYDB=" does not. Locale.ROOT keeps upper-casing
        // independent of the default locale. The first match is returned, null when none; any
        // error, including a missing file, becomes a generic exception.
        String searchFor = tnsName.toUpperCase(Locale.ROOT) + "=";
        try (InputStream fis = new FileInputStream(path);
            InputStreamReader isr = new InputStreamReader(fis, Charset.forName("UTF-8"));
            BufferedReader br = new BufferedReader(isr)) {
            String line;
            while ((line = br.readLine()) != null) {
                String noWS = line.replaceAll("\\s", "");
                String noWSUpperCase = noWS.toUpperCase(Locale.ROOT);
                int searchForIdx = noWSUpperCase.indexOf(searchFor);
                if (searchForIdx != 0)
                    continue;
                return getTNSEntry(br, noWS, searchForIdx);
            }
        } catch (Throwable t) {
            SystemOut.println("Caught " + t + " while processing " + path);
            SystemOut.printStackTrace(t,  false);
            throw new Exception("An error occurred while determining the TNS entry");
        }
        return null;
    }


    /**
     * Statuses reported by runDBStatus; each carries the integer that sendStatus passes to the
     * controller.
     */
    enum OracleStatusEnum {
        UNKNOWN(90),
        SHUTDOWN(91),
        STARTED(92),
        MOUNTED(93),
        READ_ONLY(94),
        READ_WRITE(95);

        private final int value;

        private OracleStatusEnum(int newValue) {
            value = newValue;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Send the Oracle status to the Parent
     *
     * @param status
     * @throws Exception
     */
    protected void sendStatus(OracleStatusEnum status) throws Exception {
        SystemOut.println("Oracle status is: " + status);
        controller.dbStatusToParent(status.getValue());
    }

    /**
     * Queries the Oracle database to ascertain its status.
     * @throws Exception
     */

    @Override
    public void runDBStatus() throws Exception {
        // Reads status, database_status, active_state and version_full from v$instance and
        // open_mode from v$database; a failed query or any NULL value reports UNKNOWN. Only OPEN,
        // ACTIVE and NORMAL together lead to an open-mode check, where READ WRITE gives READ_WRITE
        // and READ ONLY gives READ_ONLY. STARTED and MOUNTED map directly; any other combination,
        // or a failed connection, is UNKNOWN. Example: OPEN, ACTIVE, NORMAL, READ ONLY sends 94.
        try (Connection connection = this.getConnection()) {
            String status = null;
            String database_status = null;
            String active_state = null;
            String version_full = null;
            String open_mode = null;
            String sql1 = "select status, database_status, active_state, version_full from v$instance";
            String sql2 = "select open_mode from v$database";
            SystemOut.println("Running: " + sql1);
            try (PreparedStatement ps = connection.prepareStatement(sql1);) {
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    status = rs.getString(1);
                    database_status = rs.getString(2);
                    active_state = rs.getString(3);
                    version_full = rs.getString(4);
                }
            } catch (Exception ex) {
                SystemOut.println("v$instance query failed: " + ex);
                this.sendStatus(OracleStatusEnum.UNKNOWN);
                return;
            }

            if (status == null) {
                SystemOut.println("unknown status");
                this.sendStatus(OracleStatusEnum.UNKNOWN);
                return;
            }
            if (database_status == null) {
                SystemOut.println("unknown database_status");
                this.sendStatus(OracleStatusEnum.UNKNOWN);
                return;
            }
            if (active_state == null) {
                SystemOut.println("unknown active_state");
                this.sendStatus(OracleStatusEnum.UNKNOWN);
                return;
            }
            if (version_full == null) {
                SystemOut.println("unknown version_full");
                this.sendStatus(OracleStatusEnum.UNKNOWN);
                return;
            }

            SystemOut.println("Running: " + sql2);
            try (PreparedStatement ps = connection.prepareStatement(sql2);) {
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    open_mode = rs.getString(1);
                }
            } catch (Exception ex) {
                SystemOut.println("v$database query failed: " + ex);
                this.sendStatus(OracleStatusEnum.UNKNOWN);
                return;
            }
            if (open_mode == null) {
                SystemOut.println("unknown open_mode");
                this.sendStatus(OracleStatusEnum.UNKNOWN);
                return;
            }

            SystemOut.println("status=" + status
                    + ", database_status=" + database_status
                    + ", active_state=" + active_state
                    + ", version_full=" + version_full
                    + ", open_mode=" + open_mode);

            if (status.equalsIgnoreCase("OPEN")) {
                if (database_status.equalsIgnoreCase("ACTIVE")) {
                    if (active_state.equalsIgnoreCase("NORMAL")) {
                        if (open_mode.equalsIgnoreCase("READ WRITE")) {
                            this.sendStatus(OracleStatusEnum.READ_WRITE);
                        }
                        else if (open_mode.equalsIgnoreCase("READ ONLY")) {
                            this.sendStatus(OracleStatusEnum.READ_ONLY);
                        }
                        else {
                            this.sendStatus(OracleStatusEnum.UNKNOWN);
                        }
                    }
                    else {
                        this.sendStatus(OracleStatusEnum.UNKNOWN);
                    }
                }
                else {
                    this.sendStatus(OracleStatusEnum.UNKNOWN);
                }
            }
            else if (status.equalsIgnoreCase("STARTED")) {
                this.sendStatus(OracleStatusEnum.STARTED);
            }
            else if (status.equalsIgnoreCase("MOUNTED")) {
                this.sendStatus(OracleStatusEnum.MOUNTED);
            }
            else {
                this.sendStatus(OracleStatusEnum.UNKNOWN);
            }
        } catch (Exception ex) {
            SystemOut.println("Connection failed: " + ex);
            this.sendStatus(OracleStatusEnum.UNKNOWN);
            return;
        }
    }

    /**
     * Establish the network encryption settings for connections made through the data source.
     *
     * @param label
     * @param ods
     * @throws SQLException
     */

    public static void setupEncryption(String label, OracleDataSource ods) throws SQLException {

        // Connections later opened from ods are asked to require native network encryption, with
        // AES256 as the only algorithm offered.
        Properties prop = new Properties();

        final String encryptionClient = prop.getProperty("oracle.net.encryption_client");

        final String encryptionTypesClient = prop.getProperty("oracle.net.encryption_types_client");

        final String checksumClient = prop.getProperty("oracle.net.crypto_checksum_client");

        final String checksumTypesClient = prop.getProperty("oracle.net.crypto_checksum_types_client");

        SystemOut.println(label + " encryption_client=" + encryptionClient
            + ", encryption_types_client=" + encryptionTypesClient
            + ", checksum_client=" + checksumClient
            + ", checksum_types_client=" + checksumTypesClient);

        SystemOut.println("Requiring AES256");
        prop.put("oracle.net.encryption_client", "REQUIRED");
        prop.put("oracle.net.encryption_types_client", "( AES256 )");

        ods.setConnectionProperties(prop);
    }

    public static void checkEncryption(Connection connection) {
        // Logs the network service banners, whose text shows the encryption and checksum services
        // a connection uses, first for this session, found through its SID in v$mystat, then for
        // every session visible in v$session_connect_info; errors are logged, not thrown, and the
        // prefixes tell the two listings apart.
        String query1 = "select network_service_banner from v$session_connect_info where sid in (select distinct sid from v$mystat)";
        String query2 = "select network_service_banner from v$session_connect_info";
        ResultSet rs = null;
        SystemOut.println("Running " + query1);
        try (PreparedStatement stmt = connection.prepareStatement(query1);) {
            stmt.execute();
            rs = stmt.getResultSet();
            while (rs.next()) {
                String val = rs.getString(1);

                SystemOut.println("*****" + val);
            }
        } catch (SQLException e) {
            SystemOut.printStackTrace(e, false);
        }

        SystemOut.println("Running " + query2);
        try (PreparedStatement stmt = connection.prepareStatement(query2);) {

            stmt.execute();
            rs = stmt.getResultSet();
            while (rs.next()) {
                String val = rs.getString(1);

                SystemOut.println("&&&&&" + val);
            }
        } catch (SQLException e) {
            SystemOut.printStackTrace(e, false);
        }
    }

    public static String computeSSLConnectStringForOracleRDS(String hostname, int port, String sid) {
        // Builds a TCPS connect descriptor whose SECURITY clause requires the server certificate's
        // DN to be the fixed prefix with CN equal to the host name. Example: host h, port 2484,
        // SID ORCL gives
        // (DESCRIPTION=(ADDRESS=(PROTOCOL=TCPS)(HOST=h)(PORT=2484))(CONNECT_DATA=(SID=ORCL))(SECURITY=(SSL_SERVER_CERT_DN="...,CN=h"))).
        StringBuilder sb = new StringBuilder();
        sb.append("(DESCRIPTION=(ADDRESS=(PROTOCOL=TCPS)(HOST=");
        sb.append(hostname);
        sb.append(")(PORT=");
        sb.append(port);
        sb.append("))(CONNECT_DATA=(SID=");
        sb.append(sid);
        sb.append("))(SECURITY=(SSL_SERVER_CERT_DN=\"C=US,ST=Washington,L=Seattle,O=Amazon.com,OU=RDS,CN=");
        sb.append(hostname);
        sb.append("\")))");
        return sb.toString();
    }

    public static String computeTCPConnectStringForOracleRDS(String hostname, int port, String sid) {
        // Plain TCP form of the same descriptor, without a SECURITY clause: host h, port 1521, SID
        // ORCL gives
        // (DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=h)(PORT=1521))(CONNECT_DATA=(SID=ORCL))).
        StringBuilder sb = new StringBuilder();
        sb.append("(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=");
        sb.append(hostname);
        sb.append(")(PORT=");
        sb.append(port);
        sb.append("))(CONNECT_DATA=(SID=");
        sb.append(sid);
        sb.append(")))");
        return sb.toString();
    }

}
