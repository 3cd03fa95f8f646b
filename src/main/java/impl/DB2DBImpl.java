/*
 * Carries out the DB2 side of an archive run: it reads tables and foreign keys from the DB2
 * catalog, keeps collect tables of selected row identifiers, and builds SQL that spreads that
 * selection along foreign keys. initialize must run first, because it sets the schema, graph
 * processor and queryRunner that the other methods use. Each collected table gets a view,
 * schema.V_table, which shows its columns plus ROWID as ROWIDENTIFIER; runDriverQuery seeds the
 * driving table's collect table, and the pusher statements copy identifiers between collect tables
 * with a bound sequence number. collectMap (table to collect-table name) and tableList are shared
 * by most methods, while createSavePoint opens sessionCon, which deleteRows, getDataCount and
 * rollBack then use.
 */
package impl;

import archive.ArchiveMapRow;
import archive.ArchiveNameManagerBase;
import archive.ArchivedThroughCallback;
import archive.Controller;

import dao.DBModelInterface;

import databasemodel.DatabaseLink;

import graphtraversal.ExtendedTable;
import graphtraversal.GraphProcessor;
import graphtraversal.TableRelation;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.jdbc.support.DatabaseMetaDataCallback;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;
import org.springframework.jdbc.support.rowset.SqlRowSet;

import utilities.CaseInsensitiveList;
import utilities.SystemOut;

public class DB2DBImpl extends DBImplBase {

	public DB2DBImpl(Controller controller) {
		super(controller);

	}

	/**
	 * The link is keyed by its upper-cased name and stores an upper-cased database name, so the
	 * later lookups by config.getSourceDblink().toUpperCase() find it whatever case the link was
	 * configured in; the other details are stored as given.
	 */
	private void setLinkDetails(String linkName, String linkDBName,
			String linkCatalogName, String port, String user, String password, String host) {
		databaseLinks.put(linkName.toUpperCase(), new DatabaseLink(
				linkName.toUpperCase(), linkDBName.toUpperCase(), linkCatalogName, port, user,
				password, host));
	}

	@Override
	public void initialize(String schemaName, GraphProcessor graphOper) {
		this.schemaName = schemaName;
		this.graphOper = graphOper;

		try {
			Connection conn = dataSource.getConnection();
			String url = conn.getMetaData().getURL();

			// The database name is the text after the last colon of the JDBC URL, e.g.
			// "jdbc:db2:SAMPLE" gives "SAMPLE".
			this.databaseName = url.substring(url.lastIndexOf(":") + 1);
			SystemOut.println("database name: " + this.databaseName);
			String productString = conn.getMetaData()
					.getDatabaseProductName();
			// Only the part before the first slash is kept, so "DB2/LINUXX8664" becomes "DB2".
			this.databaseProductName = productString.split("/")[0];
			// This connection serves only the metadata reads above; the JdbcTemplate below gets
			// its own connections from dataSource. If an SQLException is thrown, queryRunner is
			// not assigned here.
			conn.close();

			this.queryRunner = new JdbcTemplate(dataSource);
		} catch (SQLException e) {
			SystemOut.printStackTrace(e, true);
		}
	}

	@Override
	public void storeTableList() {
		// The GetAllTables callback is run against the schema's metadata; its result is cast to
		// CaseInsensitiveList and added to tableList, and a metadata failure is only printed,
		// leaving tableList as it was.
		GetAllTables getAllTables = new GetAllTables(schemaName);

		try {
			this.tableList
					.addAll((CaseInsensitiveList) JdbcUtils
							.extractDatabaseMetaData(dataSource,
									getAllTables));
		} catch (MetaDataAccessException e) {
			SystemOut.println(e.toString());
		}
	}

	@Override
	public final ArrayList<TableRelation> readAllForeignKeys(String dbName) throws MetaDataAccessException {
		// dbName plays no part: KeyReader reads every row of SYSCAT.REFERENCES through
		// queryRunner. A failure is printed and then rethrown to the caller.
		KeyReader keyReader = new KeyReader();
		ArrayList<TableRelation> retList = new ArrayList<TableRelation>();
		try {
			retList = (ArrayList<TableRelation>) JdbcUtils
					.extractDatabaseMetaData(dataSource, keyReader);
		} catch (MetaDataAccessException e) {
			SystemOut.printStackTrace(e, true);
			throw e;
		}
		return retList;
	}

	@Override
	public final ArrayList<ExtendedTable> setKnownTables(
			ArrayList<TableRelation> retList, ExtendedTable drivingTable) {
		// Builds the distinct tables on either end of each relation, in first-seen order, and adds
		// the driving table if no relation touched it. The list is then filled in by setColumns
		// and returned. Duplicates are dropped only as far as ExtendedTable's equals and hashCode
		// treat them as equal.
		boolean drivingTableFound = false;
		LinkedHashSet<ExtendedTable> tableDatabase = new LinkedHashSet<ExtendedTable>();

		for (TableRelation fk : retList) {
			SystemOut.println(fk.getName() + " : " + fk.getFkTableSchema() + " "
					+ fk.getFkTableName() + " -- > " + fk.getPkTableSchema()
					+ " " + fk.getPkTableName());
			ExtendedTable pkTable = new ExtendedTable(fk.getPkTableSchema(),
					fk.getPkTableName());
			ExtendedTable fkTable = new ExtendedTable(fk.getFkTableSchema(),
					fk.getFkTableName());

			// The driving table is matched by its schema-qualified full name, ignoring case, on
			// either side of the relation.
			if (pkTable.getFullName().equalsIgnoreCase(
					drivingTable.getFullName())
					|| fkTable.getFullName().equalsIgnoreCase(
							drivingTable.getFullName())) {
				drivingTableFound = true;
			}

			tableDatabase.add(pkTable);
			tableDatabase.add(fkTable);

			// This loop only logs each key's column pairs; nothing is built from them.
			for (Map.Entry<String, String> kd : fk.getRefList()) {
				String fkColumn = "";
				String pkColumn = "";
				fkColumn += kd.getKey();
				pkColumn += kd.getValue();
				SystemOut.println("{" + fkColumn + "} = {" + pkColumn + "}");
			}
		}

		// A driving table with no foreign keys in either direction still appears in the returned
		// list.
		if (!drivingTableFound) {
			tableDatabase.add(drivingTable);
		}

		ArrayList<ExtendedTable> tabList = new ArrayList<ExtendedTable>(
				tableDatabase);

		setColumns(tabList);

		return tabList;
	}

	private void droptempViews() {
		// For each table in collectMap its V_ view is dropped if it exists. The schema is split
		// off first, so "APP.ORDERS" becomes "APP.V_ORDERS" and then "V_ORDERS", which is the name
		// that exists, DROP VIEW and tableList all use.
		for (Map.Entry<ExtendedTable, String> entry : collectMap.entrySet()) {
			String viewName = viewName(entry.getKey().getFullName()).split(
					"\\.")[1];

			if (exists(viewName)) {
				SystemOut.println("Dropping temp view" + viewName);
				String query = "DROP VIEW " + viewName;

				queryRunner.execute(query);

				this.tableList.remove(viewName);
			}
		}
	}

	private void createtempViews() {
		// For each table in collectMap, reads its column names from SYSIBM.SYSCOLUMNS and creates
		// schema.V_table over it. runDriverQuery and the pusher statements read rows through these
		// views.
		for (Map.Entry<ExtendedTable, String> entry : collectMap.entrySet()) {
			String colQuery = "SELECT NAME FROM SYSIBM.SYSCOLUMNS WHERE TBNAME = ? AND TBCREATOR = ?";
			final ArrayList<String> columns = new ArrayList<String>();
			ExtendedTable table = entry.getKey();

			// The extractor fills the outer columns list itself and returns null; the query's
			// return value is not used.
			queryRunner.query(colQuery, new Object[] { table.getName(), table.getSchema() },
					new ResultSetExtractor<ArrayList<String>>() {

						@Override
						public ArrayList<String> extractData(ResultSet rs)
								throws SQLException, DataAccessException {

							while (rs.next()) {
								columns.add(rs.getString(1));
							}

							return null;
						}
					});

			StringBuffer query = new StringBuffer();
			String viewName = viewName(table.getFullName());
			query.append("CREATE VIEW " + viewName + " AS (")
					.append("SELECT ");

			// Each column gets a trailing ", ", and the ROWID expression closes the list. For
			// columns ID and NAME of APP.ORDERS this builds "CREATE VIEW APP.V_ORDERS AS (SELECT
			// ID, NAME, ROWID AS ROWIDENTIFIER FROM APP.ORDERS)".
			for (String colName : columns) {
				query.append(colName + ", ");
			}

			query.append("ROWID AS ROWIDENTIFIER FROM "
					+ table.getFullName() + ")");
			SystemOut.println(query.toString());
			queryRunner.execute(query.toString());
			// tableList gets the unqualified view name, the same form droptempViews removes.
			this.tableList.add(viewName.split("\\.")[1]);
		}
	}

	@Override
	public void createCollectTables() throws Exception {
		super.createCollectTables();
		// The views are created only after the base class's collect-table step has run.
		createtempViews();
	}

	@Override
	public void dropCollectTables(boolean deleteFromMap, boolean cleanupTempTablesOnly) throws Exception {
		// Views are dropped before the base cleanup runs, the reverse of the order used in
		// createCollectTables.
		droptempViews();
		super.dropCollectTables(deleteFromMap, cleanupTempTablesOnly);
	}

	@Override
	public final void createCollectTable(String collectTblName,
			ExtendedTable sourceTable, boolean createIndex) {
		// A collect table holds the ROWID text of each selected source row and the sequence number
		// of the statement that collected it. The name is added to tableList, and RowIdentifier is
		// indexed only when createIndex is true.
		String sql = "CREATE TABLE " + collectTblName
				+ "( RowIdentifier varchar(40), executionSeqNum int )";

		SystemOut.println(sql);
		queryRunner.execute(sql);
		this.tableList.add(collectTblName);

		if (createIndex)
			createIndex(collectTblName, sourceTable);
	}

	@Override
	public final void dropTable(String tblName) {
		String sql = "DROP TABLE " + tblName;
		// The name leaves tableList before the DROP runs, so it is removed even if the statement
		// then throws.
		this.tableList.remove(tblName);
		queryRunner.execute(sql);
	}

	@Override
	public final ArrayList<Integer> getCollectRowCounts(String collectTable) {
		// Returns two counts in fixed order: index 0 counts all rows, and index 1 counts rows
		// whose EXECUTIONSEQNUM is not -1. For 10 rows with 3 marked -1, the result is [10, 7].
		ArrayList<String> sql = new ArrayList<String>();
		ArrayList<Integer> count = new ArrayList<Integer>();

		sql.add("SELECT COUNT(1) FROM " + collectTable);
		sql.add("SELECT COUNT(1) FROM " + collectTable
				+ " WHERE EXECUTIONSEQNUM != -1");

		for (String sqlStr : sql) {
			count.add(queryRunner.queryForObject(sqlStr, Integer.class));
		}

		return count;
	}

	@Override
	public final int runDriverQuery(ExtendedTable drivingTable,
			String whereCondition) {
		// Driving rows get sequence 0 when the table deletes rows and -1 when it doesn't;
		// deleteRows removes only rows whose number equals its seqNo argument.
		String seqNo = drivingTable.isDeleteRows() ? "0" : "-1";
		String sql = "INSERT /*+ append */ INTO "
				+ collectMap.get(drivingTable) + "(SELECT ROWIDENTIFIER, "
				+ seqNo + " FROM " + viewName(drivingTable.getFullName());
		sql += " WHERE (" + whereCondition + "))";
		SystemOut.println("Driver Query: " + sql);
		int nRows = queryRunner.update(sql);
		// The timer is stepped only after the insert returns, and the inserted row count is
		// returned.
		this.timer.step();
		return nRows;
	}

	private String viewName(String fullName) {
		// Puts "V_" before the second dot-separated part: "APP.ORDERS" gives "APP.V_ORDERS". At
		// least one dot is required, and for "A.B.C" only the first two parts are used, giving
		// "A.V_B".
		String[] name = fullName.split("\\.");

		return name[0] + ".V_" + name[1];
	}

	@Override
	public final String getPusherParentToChild(TableRelation fk)
			throws Exception {

		// Builds an INSERT that adds to the child's collect table every child row (T) that is not
		// already collected and is matched, through computeWhereClauseParentToChild, to a
		// collected parent row (F/AF). The "?" is the sequence number, bound later, e.g. by
		// executeStatement.
		StringBuffer fromToWhereClause = new StringBuffer();

		boolean deleteRows = isDeleteRows(fk.getFkTableSchema(),
				fk.getFkTableName());
		// When the child table deletes rows, parent rows marked -1 in their collect table do not
		// pull children in.
		String exclusionClause = deleteRows ? " AND AF.EXECUTIONSEQNUM != -1"
				: "";

		ExtendedTable fromTable = new ExtendedTable(fk.getPkTableSchema(),
				fk.getPkTableName());
		ExtendedTable toTable = new ExtendedTable(fk.getFkTableSchema(),
				fk.getFkTableName());

		computeWhereClauseParentToChild(fromToWhereClause, fk,
				this.config);

		StringBuffer sql = new StringBuffer();
		sql.append("INSERT /*+ append */ INTO ")
				.append(collectMap.get(toTable) + " ")
				.append("(select T.ROWIDENTIFIER, ? from  ")
				.append(viewName(toTable.getFullName()) + " T ")
				.append("WHERE ")
				.append("NOT EXISTS (SELECT 1 FROM ")
				.append(collectMap.get(toTable) + " C ")
				.append("WHERE C.ROWIDENTIFIER = T.ROWIDENTIFIER) ")
				.append("AND ")
				.append("EXISTS ( select 1 from ")
				.append(viewName(fromTable.getFullName()) + " F WHERE EXISTS(")
				.append("select 1 from " + collectMap.get(fromTable) + " AF ")
				.append("WHERE F.ROWIDENTIFIER = AF.RowIdentifier"
						+ exclusionClause + ") AND (")
				.append(fromToWhereClause.toString()).append(")")
				.append(")")
				.append(")");

		// The statement is kept in allStmts, and the number logged is its position there. indexOf
		// returns the first equal entry, so a repeated statement logs the earlier position.
		allStmts.add(sql.toString());

		SystemOut
				.println(allStmts.indexOf(sql.toString()) + "." + sql.toString());

		return sql.toString();
	}

	@Override
	public final String getPusherChildToParent(TableRelation fk) {

		// Mirrors getPusherParentToChild the other way: parent rows referenced by collected child
		// rows are collected. There is no -1 exclusion, so child rows marked -1 still pull in
		// their parents.
		StringBuffer fromToWhereClause = new StringBuffer();

		ExtendedTable fromTable = new ExtendedTable(fk.getFkTableSchema(),
				fk.getFkTableName());
		ExtendedTable toTable = new ExtendedTable(fk.getPkTableSchema(),
				fk.getPkTableName());

		computeWhereClauseChildToParent(fromToWhereClause, fk,
				this.config);

		StringBuffer sql = new StringBuffer();
		sql.append("INSERT /*+ append */ INTO ")
				.append(collectMap.get(toTable) + " ")
				.append("(select T.ROWIDENTIFIER, ? from ")
				.append(viewName(toTable.getFullName()) + " ").append("T ")
				.append("WHERE ").append("NOT EXISTS (SELECT 1 FROM ")
				.append(collectMap.get(toTable) + " C ")
				.append("WHERE C.ROWIDENTIFIER = T.ROWIDENTIFIER) ")
				.append("AND ").append("EXISTS ( select 1 from ")
				.append(viewName(fromTable.getFullName()) + " F WHERE EXISTS(")
				.append("select 1 from " + collectMap.get(fromTable) + " AF ")
				.append("WHERE F.ROWIDENTIFIER = AF.RowIdentifier) AND (")
				.append(fromToWhereClause.toString()).append(")").append(")")
				.append(")");

		allStmts.add(sql.toString());
		SystemOut
				.println(allStmts.indexOf(sql.toString()) + "." + sql.toString());

		return sql.toString();
	}

	@Override
	public final String getArchivePusher(TableRelation fk) {

		StringBuffer fromToWhereClause = new StringBuffer();

		// Both tables are qualified with the driving table's schema, not the relation's own schema
		// names.
		String schema = graphOper.getDrivingTable().getSchema();
		ExtendedTable fromTable = new ExtendedTable(schema,
				fk.getFkTableName());
		ExtendedTable toTable = new ExtendedTable(schema,
				fk.getPkTableName());

		// Each key pair becomes T.pk = F.fk, joined by AND and wrapped in parentheses. Pairs
		// (CUST_ID, ID) and (REGION, CODE) give "(T.ID = F.CUST_ID AND T.CODE = F.REGION)".
		fromToWhereClause.append("(");
		for (int i = 0; i < fk.getRefList().size(); i++) {
			Map.Entry<String, String> kd = fk.getRefList().get(i);
			fromToWhereClause.append("T." + kd.getValue()).append(" = ")
					.append("F." + kd.getKey());
			if (i != fk.getRefList().size() - 1)
				fromToWhereClause.append(" AND ");
		}
		fromToWhereClause.append(")");

		StringBuffer sql = new StringBuffer();
		// Parent rows referenced by collected child rows are inserted into the archive driver
		// table, skipping identifiers it already holds. Unlike the other pushers, this statement
		// is returned without being added to allStmts.
		sql.append("INSERT /*+ append */ INTO " + config.getArchiveDriver())
				.append(" (select T.ROWIDENTIFIER, ? from  "
						+ viewName(toTable.getFullName()) + " T ")
				.append(" WHERE EXISTS ( select 1 from " + viewName(fromTable.getFullName()) + " F")
				.append(" WHERE EXISTS (select 1 from "
						+ collectMap.get(fromTable) + " AFDriving "
						+ "WHERE F.ROWIDENTIFIER = AFDriving.RowIdentifier) AND ("
						+ fromToWhereClause + ")").append(") ")
				.append("AND NOT EXISTS (SELECT 1 FROM "
						+ config.getArchiveDriver()
						+ " C WHERE C.ROWIDENTIFIER = T.ROWIDENTIFIER))");

		return sql.toString();
	}

	@Override
	public final void createIndex(String collectTable, ExtendedTable sourceTable) {
		// For collect table C_ORDERS the index is "idx_C_ORDERS"; its name is recorded in clidxTbl
		// before the CREATE runs.
		String indexName = "idx_" + collectTable;
		String sql = "CREATE INDEX " + indexName + " ON " + collectTable
				+ "(RowIdentifier)";
		this.clidxTbl.add(indexName);
		SystemOut.println(sql);
		queryRunner.execute(sql);
	}

	@Override
	public void dropIndex(String indexName, String tableName) {
		// tableName is not used, because DB2's DROP INDEX takes only the index name.
		String sql = "DROP INDEX " + indexName;
		queryRunner.execute(sql);
	}

	@Override
	public final int archiveDriver(ExtendedTable drivingTable) {
		// The driving table's collect rows whose identifiers appear in the archive driver table
		// are set to -1. That drops them from the second count of getCollectRowCounts and from the
		// parent-to-child pushes into deleting tables. The updated row count is returned.
		String sql = "UPDATE " + collectMap.get(drivingTable)
				+ " SET EXECUTIONSEQNUM = -1 WHERE ROWIDENTIFIER IN "
				+ "(SELECT ROWIDENTIFIER FROM " + config.getArchiveDriver()
				+ ")";

		return queryRunner.update(sql);
	}

	@Override
	public final void createSavePoint(String saveState) {
		try {
			// Opens a new connection kept in sessionCon, with auto-commit off and a named
			// savepoint. Failures are only printed, so later calls find whatever sessionCon and
			// savepoint already held.
			sessionCon = dataSource.getConnection();

			sessionCon.setAutoCommit(false);
			this.savepoint = sessionCon.setSavepoint(saveState);

		} catch (Exception e) {
			SystemOut.printStackTrace(e, true);
		}
	}

	@Override
	public final int deleteRows(String collectTable, ExtendedTable sourceTable,
			int seqNo, long rowThrough, ArchivedThroughCallback callback)
			throws Exception {
		int ret = 0;
		PreparedStatement ps = null;
		String fullName = sourceTable.getFullName();

		try {
			// Deletes source rows whose ROWID is in the collect table with the given sequence
			// number. The delete runs on sessionCon, so it stays inside the savepoint's
			// transaction.
			String sql = "DELETE FROM " + fullName
					+ " WHERE ROWID IN(SELECT T.ROWID FROM " + fullName
					+ " T INNER JOIN " + collectTable
					+ " C ON C.ROWIDENTIFIER = " + "T.ROWID WHERE "
					+ "C.EXECUTIONSEQNUM = ?)";

			// The log line substitutes seqNo for each "?" for reading only; the statement itself
			// binds seqNo as a parameter.
			SystemOut.println("Delete query : "
					+ sql.replaceAll("\\?", Integer.toString(seqNo)));
			ps = sessionCon.prepareStatement(sql);
			ps.setInt(1, seqNo);

			// Do the delete operation
			ret = ps.executeUpdate();
		} catch (Exception e) {
			SystemOut.printStackTrace(e, true);
			// On failure, rollBack returns to the savepoint and closes sessionCon before the
			// exception is rethrown.
			this.rollBack();
			throw e;
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
				SystemOut.printStackTrace(e, true);
			}
		}

		return ret;
	}

	@Override
	public String getArchiveSelectStatement(String collectTable,
			ExtendedTable sourceTable, ArchiveNameManagerBase archiveManager,
			DBModelInterface srcDB, long startingRow, int batchSize) throws Exception {
		DatabaseLink srcLink = databaseLinks.get(this.config
				.getSourceDblink().toUpperCase());
		// Without srcDB, the column names come from the source table in its own schema and the
		// rows from its plain name. With srcDB, the column names come from the archive table name
		// in this schema and the rows from "MYV" plus the table name.
		String tblName = srcDB == null ? sourceTable.getName() : archiveManager
				.getArchiveTableName(sourceTable);
		String query = "SELECT NAME FROM SYSIBM.SYSCOLUMNS WHERE TBNAME = ? AND TBCREATOR = ?";
		SystemOut.println(query);
		ArrayList<String> colList = new ArrayList<String>(queryRunner
				.queryForList(query, String.class, tblName, srcDB == null ? sourceTable.getSchema() : schemaName));
		SystemOut.println("Col list");
		String columnList = "";
		// Columns come in catalog order, since the query has no ORDER BY. ID and NAME give "SELECT
		// T.ID, T.NAME FROM ORDERS T, C_ORDERS C WHERE C.ROWIDENTIFIER = T.ROWID".
		for (int i = 0; i < colList.size(); i++) {
			String colName = colList.get(i);
			columnList += ("T." + colName);

			if (i != colList.size() - 1)
				columnList += ", ";

			SystemOut.println(colName);
		}

		String viewName = srcDB == null ? sourceTable.getName() : "MYV"
				+ sourceTable.getName();

		return "SELECT " + columnList + " FROM " + viewName
				+ " T, " + collectTable + " C WHERE C.ROWIDENTIFIER = T.ROWID";
	}

	@Override
	public final long archiveRows(String collectTable,
			ArchiveNameManagerBase archiveManager, DBModelInterface srcDB,
			StringBuffer archiveTableName, ArchivedThroughCallback callback)
			throws Exception {

		int ret = 0;
		// The source table is found by looking up the collect table name in collectMap.
		ExtendedTable tbl = getKeyByValue(this.collectMap, collectTable);
		String sql = null;
		DatabaseLink srcLink = databaseLinks.get(this.config
				.getSourceDblink().toUpperCase());
		String tblName = archiveManager.getArchiveTableName(tbl);
		// The caller reads the chosen archive table name back through this buffer.
		archiveTableName.append(tblName);
		String nickName = "MY" + tbl.getName();

		// The nickname is "MY" plus the table name, over the table's full name under MYDBARCH; the
		// empty archive table below copies its structure.
		String nickNameQuery = "CREATE NICKNAME " + nickName + " FOR MYDBARCH." + tbl.getFullName();
		SystemOut.println(nickNameQuery);
		this.queryRunner.execute(nickNameQuery);

		boolean tableExists = false;

		// A leftover archive table of the same name is dropped so that CREATE TABLE can succeed.
		if (archiveTableExists(tblName)) {
			this.dropTable(tblName);
		}

		// WITH NO DATA copies only the structure; no rows move here, and the return value is what
		// update reports for the DDL.
		sql = "CREATE TABLE " + tblName + " AS (";
		sql += "SELECT * FROM " + nickName + ") WITH NO DATA";

		SystemOut.println("Archive query: " + sql);

		ret = queryRunner.update(sql);

		return ret;
	}

	@Override
	/**
	 * Rolls back to most recent save point
	 */
	public void rollBack() {
		try {
			// Roll back to save point before changes were made to the DB

			sessionCon.setAutoCommit(false);
			sessionCon.rollback(this.savepoint);
			SystemOut.println("Rollback to " + this.savepoint.getSavepointName()
					+ " complete!");

		} catch (Exception e) {
			SystemOut.printStackTrace(e, true);
		} finally {
			// sessionCon is closed whether or not the rollback worked, so createSavePoint must be
			// called again before any further deleteRows or getDataCount.
			if (null != sessionCon) {
				try {
					sessionCon.close();
				} catch (SQLException e) {
					SystemOut.printStackTrace(e, true);
				}
			}
		}
	}

	@Override
	public void createView(String collectTable, String archiveTableName) {

	}

	@Override
	public void dropViews() {
		// Drops the view named by each collected table's bare name (no schema, no V_ prefix) if it
		// exists, and removes that name from tableList.
		for (Map.Entry<ExtendedTable, String> entry : collectMap.entrySet()) {
			String viewName = entry.getKey().getName();

			if (exists(viewName)) {
				SystemOut.println("Dropping " + viewName);
				String sql = "DROP VIEW " + viewName;

				queryRunner.execute(sql);

				this.tableList.remove(viewName);
			}
		}
	}

	@Override
	public void dropView(String viewName) {
		// Every failure is printed and swallowed, so dropping a view that is missing does not stop
		// the caller.
		try {
			SystemOut.println("Dropping " + viewName);
			String sql = "DROP VIEW " + viewName;
			queryRunner.execute(sql);
		} catch (Exception ex) {
			SystemOut.println("Ignoring exception: " + ex.toString());
		}
	}

	@Override
	public void createDestView(String srcTableFullName, String viewName,
			String archiveTableName, List<ArchiveMapRow> pastArchiveTables)
			throws Exception {

	}

	@Override
	public void createSourceView(String sourceTableFullName,
			String sourceViewName, String destViewName) throws Exception {

	}

	@Override
	public int truncateTable(String tableName) {
		// DB2 requires IMMEDIATE on TRUNCATE TABLE.
		final String query = "TRUNCATE TABLE " + tableName + " IMMEDIATE";
		return queryRunner.update(query);
	}

	@Override
	public void dropDatabaseLink(String linkName) {

	}

	@Override
	public void createDatabaseLink(String linkName, String username,
			String password, String host, String port, String databaseName,
			String schemaName) {

		// Nothing is created in the database; the details are only recorded in databaseLinks, with
		// databaseName and schemaName stored as the link's database and catalog names.
		setLinkDetails(linkName, databaseName, schemaName, port, username, password, host);
	}
	
	private ArrayList<DB2Link> db2Links = new ArrayList<DB2Link>();
	@Override
	public void storeDBLinks() {
		// Each call appends another entry with the same fixed node, database and wrapper values.
		DB2Link dbLink = new DB2Link("SRCNODE","SRCDB", "DRDA");
		db2Links.add(dbLink);
	}

	@Override
	public boolean linkEstablished(String linkName) {
		// Every link is reported as established, without any check.
		return true;
	}

	@Override
	/**
	 * Execute given sql
	 */
	public int executeStatement(String sql, int seqNo) {
		return queryRunner.update(sql, seqNo);
	}

	/**
	 * Ignores the metaData argument and reads SYSCAT.REFERENCES through queryRunner, grouping rows
	 * into TableRelation objects by constraint name. Names are matched ignoring case, and table
	 * and schema are not compared.
	 */
	class KeyReader implements DatabaseMetaDataCallback {

		@Override
		public Object processMetaData(DatabaseMetaData metaData)
				throws SQLException {
			ArrayList<TableRelation> retList = new ArrayList<TableRelation>();

			String query = "SELECT * FROM SYSCAT.REFERENCES";

			SqlRowSet rs = queryRunner.queryForRowSet(query);

			String fkName = null;
			TableRelation fk = null;
			SystemOut.println("FK LIST");
			while (rs.next()) {

				fkName = rs.getString("CONSTNAME");
				// Catalog values are trimmed so that they compare equal to names that come from
				// elsewhere.
				String pkSchemaName = rs.getString("REFTABSCHEMA").trim();
				String pkTableName = rs.getString("REFTABNAME").trim();
				String pkColumnName = rs.getString("PK_COLNAMES").trim();

				String fkSchemaName = rs.getString("TABSCHEMA").trim();
				String fkTableName = rs.getString("TABNAME").trim();
				String fkColumnName = rs.getString("FK_COLNAMES").trim();

				SystemOut.println(fkTableName + "." + fkColumnName + "--->"
						+ pkTableName + "." + pkColumnName);
				int k=0;
				for (k = 0; k < retList.size(); k++) {
					if (retList.get(k).getName().equalsIgnoreCase(fkName))
						break;
				}

				if (k < retList.size()) {
					fk = retList.get(k);
				} else {

					fk = new TableRelation(fkName, fkSchemaName, fkTableName,
							pkSchemaName, pkTableName);
					retList.add(fk);

				}

				List<Map.Entry<String, String>> refList = fk.getRefList();
				if (refList == null) {
					refList = new ArrayList<Map.Entry<String, String>>();
					fk.setRefList(refList);
				}

				// DB2 lists a key's columns together, separated by blanks
				String[] fkColumns = fkColumnName.split("\\s+");
				String[] pkColumns = pkColumnName.split("\\s+");
				// Columns pair up by position: "CUST_ID ORDER_NO" against "ID NO" gives (CUST_ID,
				// ID) and (ORDER_NO, NO), with the foreign key column as key and the primary key
				// column as value.
				for (int c = 0; c < fkColumns.length; c++) {
					Map.Entry<String, String> e = new AbstractMap.SimpleEntry<String, String>(
							fkColumns[c], pkColumns[c]);
					refList.add(e);
				}
			}

			return retList;
		}
	}

	@Override
	public int getDataCount(String collectTblName) {
		SystemOut.println("Getting count for " + collectTblName + " " + getKeyByValue(collectMap, collectTblName));

		// The count runs on sessionCon, so it sees uncommitted deletes that deleteRows made in the
		// same transaction. The counted table is the string form of the ExtendedTable that
		// collectTblName maps back to.
		JdbcTemplate template = new JdbcTemplate(
				new SingleConnectionDataSource(sessionCon, false));


		Integer count = template.queryForObject("select count(1) from "
				+ getKeyByValue(collectMap, collectTblName), Integer.class);

		return count;
	}

	/**
	 * Holds a node, database and wrapper name for one entry of db2Links.
	 */
	class DB2Link {
		String node;
		String database;
		String wrapper;

		public DB2Link(String node, String database, String wrapper) {
			this.node = node;
			this.database = database;
			this.wrapper = wrapper;
		}

		public String getNode() {
			return node;
		}

		public String getDatabase() {
			return database;
		}

		public String getWrapper() {
			return wrapper;
		}
	}

	@Override
	public void createCollectMapTable(String collectMapTblOwner,
			String collectMapTblName) throws Exception {

		throw new Exception("createCollectMappingTable TODO");
	}

	@Override
	public String insertCollectMapRow(String mapTableFullName, String sourceName)
			throws Exception {
		throw new Exception(
				"Collect ID needs to be fixed. Look at the code for comments");
	}

	@Override
	public void createArchiveMapTable(String archiveMapTblOwner,
			String archiveMapTblName) throws Exception {
		throw new Exception("Unimplemented");
	}

	@Override
	public void createCommCellMapTable(String commcellMapTblOwner,
			String commcellMapTblName) throws Exception {
		throw new Exception("Unimplemented");
	}

	@Override
	public void mergeIntoSingleDestTable(String mergedTableName,
			String archiveTableName, String sourceTableFullName)
			throws Exception {
		throw new Exception(
				"mergeIntoSingleDestTable not supported for this database type");
	}
}
