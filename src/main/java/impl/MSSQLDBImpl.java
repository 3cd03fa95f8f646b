/*
 * Builds and runs SQL Server statements for an archive job that works in steps. Keys of the rows
 * to move are gathered into per-table collect tables: first by a driver query, then by pusher
 * statements that follow foreign keys in both directions, with the step number written into an
 * extra sequence column. The selected rows are then copied into archive tables, either through a
 * linked server with OPENQUERY or by streaming a bulk copy over unwrapped JDBC connections. Source
 * rows are then deleted in committed, savepointed batches, and union views are built that combine
 * archive and source data. All this state is shared across calls: queryRunner and the version
 * string set by initialize, collectMap, databaseLinks, sessionCon with its savepoint, the linked
 * server name and the driver fallback flag. When config asks for no staging, the collect inserts
 * become plain row counts.
 */
package impl;

import archive.ArchiveMapRow;
import archive.ArchiveNameManagerBase;
import archive.ArchivedThroughCallback;
import archive.Config;
import archive.Controller;

import com.microsoft.sqlserver.jdbc.SQLServerBulkCopy;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopyOptions;

import dao.DBModelInterface;

import databasemodel.Column;
import databasemodel.DatabaseLink;
import databasemodel.ForeignKey;
import databasemodel.Table;

import graphtraversal.ExtendedTable;
import graphtraversal.GraphProcessor;
import graphtraversal.TableRelation;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.IndexColumn;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;
import org.springframework.jdbc.support.rowset.SqlRowSet;

import utilities.CaseInsensitiveList;
import utilities.GraphConstants;
import utilities.StringUtils;
import utilities.SystemOut;

/**
 * SQL Server implementation of DBImplBase. Each override turns the archive workflow's generic
 * steps into T-SQL text and runs it through queryRunner, the session connection or the unwrapped
 * connections.
 */
public class MSSQLDBImpl extends DBImplBase {

	/**
	 * Created on the first bulkcopyArchiveTable call, bound to the destination connection open at
	 * that time, and reused for later tables. Its options, destination and column mappings are
	 * reset on every call.
	 */
	private SQLServerBulkCopy bulkCopy;
	/**
	 * Set only by addLinkedServer. Until then it is null, so the bulk-copy collation lookup,
	 * bulk-copy source views, collationConflictHandler and dropLinkedServer all depend on a linked
	 * server having been added first.
	 */
	private String uniLinkServerName;
	/**
	 * Filled by initialize from the driver metadata; isSequenceSupported parses its leading
	 * number, so it must not be used before initialize.
	 */
	private String databaseProductVersion;

		/**
		 * Length limit checked against generated OPENQUERY text. When a query reaches it,
		 * createArchiveTable and the bulk-copy branch of createSourceView switch to a four-part
		 * linked-server name instead of OPENQUERY.
		 */
		private static final int n_OPENQUERY_LIMIT = 7999;
	/**
	 * Full names of the tables whose triggers this object disabled. It lets alterAllTriggers skip
	 * redundant disable or enable calls on the same table.
	 */
	private Set<String> m_triggersDisabled = new HashSet<String>();
	/**
	 * Table hint appended right after a table alias whenever isWithNolock is on, so reads do not
	 * take shared locks.
	 */
	private static final String WITH_NO_LOCK = " WITH (NOLOCK)";
	/**
	 * Cast target for xml columns read through a linked server, because the remote side returns
	 * them as strings (see the note in createArchiveTable).
	 */
	protected static final String FROM_XML = "nvarchar(max)";
	/**
	 * Cast target used on the local side to turn the nvarchar(max) text from FROM_XML back into
	 * xml columns.
	 */
	protected static final String TO_XML = "XML";
    
    public MSSQLDBImpl(Controller controller) {
    	super(controller);

    	m_triggersDisabled.clear();

    	// Without staging, a separate sequence is used for the collect map
    	if(isNoStaging()) {
    		// Both createCollectMapTable and insertCollectMapRow read this name, so it must be
    		// settled before either runs.
    		CollectIDSequenceGen = collectOwner + ".CvCollectTLRestoreMapSequence";
    	}
    }
    
    public String getLinkedServerName(){
    	return uniLinkServerName;
    }

    /**
     * Stores the link under its own name; later lookups through config.getSourceDblink() or
     * getDestDblink() find it only if they pass the same key.
     */
    private void setLinkDetails(String linkName, String linkDBName, String linkCatalogName, String port, String user, String password, String host) {
    	String dbName = this.getDatabaseName();
    	SystemOut.println("For DB " + dbName + " setLinkDetails link " + linkName + " DB " + linkDBName + " catalog " + linkCatalogName);
    	this.databaseLinks.put(linkName, new DatabaseLink(linkName,  linkDBName, linkCatalogName, port, user, password, host));
    }

	/**
	* Initialize method; called from Controller.
	* 
	*/
	@Override
	public final void initialize(String schemaName, GraphProcessor graphOper) {
		// The driving table is rebuilt as a fresh ExtendedTable only when the graph already has
		// one with both schema and name; otherwise the graph's driving table is left as it is.
		if (graphOper != null) {
			String schema = graphOper.getDrivingTable().getSchema();
			String name = graphOper.getDrivingTable().getName();
			if(schema != null && name != null){
				ExtendedTable drivingTable = new ExtendedTable(schema, name);
				graphOper.setDrivingTable(drivingTable);
				graphOper.setArchivePrefix(graphOper.getArchivePrefix());
			}
		}
		
			// These fields must be set before the metadata read, because later calls such as
			// storeTableList and setKnownTables read graphOper.
			this.schemaName = schemaName;
			this.graphOper = graphOper;
		try {
			// A short-lived connection is used only to capture the catalog name and the product
			// name and version; the connection is closed again at the end of the block.
			Connection conn = dataSource.getConnection();
			this.databaseName = conn.getCatalog();
			DatabaseMetaData dm = conn.getMetaData();
			this.databaseProductName = dm.getDatabaseProductName();
			this.databaseProductVersion= dm.getDatabaseProductVersion();
			// Every method that runs SQL through queryRunner depends on this assignment. If
			// getConnection or the metadata calls throw, the error is only printed and
			// queryRunner, databaseName and the version stay unset.
			this.queryRunner = new JdbcTemplate(this.dataSource);
			conn.close();
		} catch (SQLException e) {
			SystemOut.printStackTrace(e,true);
		}
	}

	@Override
	public void storeTableList() {
    	// Table names for the driving table's schema are read through database metadata and
    	// appended to tableList. On a metadata failure the exception is printed and the list is
    	// left unchanged.
    	GetAllTables getAllTables = new GetAllTables(graphOper.getDrivingTable().getSchema());
    	try {
			tableList.addAll((CaseInsensitiveList)JdbcUtils
					.extractDatabaseMetaData(dataSource, getAllTables));
		} catch (MetaDataAccessException e) {
			SystemOut.println(e.toString());
		}
    }
	
    @Override
    public final ArrayList<TableRelation> readAllForeignKeys(String schemaName) throws Exception {
    	// The foreign-key relations among the known tables are read through a metadata callback.
    	// On failure the empty list made just below is returned, so callers see no relations
    	// rather than an exception.
    	KeyReader keyReader = new KeyReader(schemaName, tableList);
    	//Get all foreign key relations read into a list
    	ArrayList<TableRelation> retList = new ArrayList<TableRelation>();
    	try {
			retList = (ArrayList<TableRelation>)JdbcUtils
					.extractDatabaseMetaData(dataSource, keyReader);
		} catch (MetaDataAccessException e) {
			SystemOut.printStackTrace(e, true);
		}
    	return retList;
    }
    
	/**
	 * Create a collect table.
	 */
    @Override
	public final void createCollectTable(String collectTable, ExtendedTable sourceTable,
			boolean createIndex) throws Exception{

    	SystemOut.println("Creating collect " + collectTable + " for source table " + sourceTable.getFullName());
    	controller.lookupPrimaryKeys(sourceTable.getFullName());
    	String fromXml;
    	// Builds the select list of primary key columns from the X alias, with xml keys cast to
    	// nvarchar(max), sql_variant keys cast to NVARCHAR(255), and char keys given an explicit
    	// COLLATE so that later comparisons with the source do not hit collation conflicts.
    	fromXml = computePrimaryKeys(sourceTable, FROM_XML, "X");
    	String sSourceTable = StringUtils.MSSQLStyleEscapeAll(sourceTable.getSchema()) + "." + StringUtils.MSSQLStyleEscapeAll(sourceTable.getName());
    	String lockStr = isWithNolock()? WITH_NO_LOCK : "";
    	// SELECT ... INTO with a self-join ON 1 = 0 makes a new table whose columns copy the key
    	// column types but which gets no rows. Because the SELECT INTO contains a join, SQL Server
    	// does not pass an identity property on to the new columns.
    	String sql =
    			String.format("SELECT %s INTO " + collectTable + " FROM " + sSourceTable + " X " + lockStr
                    + " INNER JOIN " + sSourceTable + " Y " + lockStr + " ON 1 = 0", fromXml);
    
    	SystemOut.println("Query to create collect table: " + sql);
    	
    	queryRunner.execute(sql);

    	/**
    	 * Add the 'sequence column'. It specifies at which step the row has been restored to source.
    	 * 
    	 */
    	sql = String.format("ALTER TABLE %s ADD %s INT", collectTable, seqColName());
    	SystemOut.println("Query to add sequence column in collect table: " + sql);
    	queryRunner.execute(sql);

    	// Registering the name lets exists checks and later drops see the new collect table.
    	tableList.add(collectTable);

    	// Index creation can be deferred; createCollectTables passes
    	// controller.isCreateIndexImmediately(), and the archive driver table never gets an index
    	// here.
    	if (createIndex) {
    		createIndex(collectTable, sourceTable);
    	}
	}

    /**
     * Gets a column's collation name and caches it on the ExtendedTable, so each column is queried
     * at most once per table object. When no row matches, an empty string is cached and returned.
     */
    private String columnCollation(String columnName, ExtendedTable table, boolean isRemoteQuery) throws Exception{
    	
    	if(table.isContainColumnCollation(columnName))
    		return table.getColumnCollation(columnName);
    	
    	String sql = "";
    	if(!isRemoteQuery) {
    		// Local lookup: sys.columns of the configured database, matched by object name and
    		// column name.
    		sql = String.format("SELECT collation_name FROM [%s].sys.columns WHERE object_id IN (SELECT object_id FROM [%s].sys.objects WHERE name=N'%s') AND name = N'%s'", 
    				config.getDbName(),config.getDbName(), table.getName(),columnName);
    	} else {
    		// Remote lookup runs the same query inside OPENQUERY, so every single quote of the
    		// inner text is doubled. The link is uniLinkServerName in bulk-copy mode, otherwise
    		// the link registered under the source dblink name.
    		sql = String.format("SELECT collation_name FROM OPENQUERY(\"%s\", 'SELECT collation_name FROM [%s].sys.columns WHERE object_id IN (SELECT object_id FROM [%s].sys.objects WHERE name=N''%s'') AND name = N''%s''')", 
    				isBulkcopy() ? uniLinkServerName : databaseLinks.get(config.getSourceDblink()).getLinkName(),
    				config.getDbName(),
    				config.getDbName(),
    				table.getName(),columnName);
    	}
    	
    	SystemOut.println("Column Collation query: " + sql);
    	SqlRowSet rowSet = queryRunner.queryForRowSet(sql);
    	String collationName ="";
		if (rowSet.next()) {
			collationName = rowSet.getString("collation_name") ;
		}
		table.setColumnCollation(columnName, collationName);
		SystemOut.println(String.format("Collation Name for column: [%s] is [%s]", columnName, table.getColumnCollation(columnName)));
							
		return collationName;
    }
    
	/**
	 * Drop a table.
	 */
	@Override
	public final void dropTable(String collectTable) {
    	// The name is removed from tableList before the DROP runs, so if the DROP fails the list
    	// already forgets the table.
    	String sql = "DROP TABLE " + collectTable;
    	tableList.remove(collectTable);
    	queryRunner.execute(sql);
	}

	/**
	 * Get row counts of the collect table: total number of rows and the
	 * number of rows where sequence is not restored.
	 */
	@Override
	public final ArrayList<Integer> getCollectRowCounts(String collectTable) {
		// Returns two counts in fixed order: index 0 is the total number of collect rows, index 1
		// is the rows whose sequence is not -1. For example, 10 rows with 3 marked -1 give [10,
		// 7].
		ArrayList<String> sql = new ArrayList<String>();
		ArrayList<Integer> count = new ArrayList<Integer>();
		sql.add("SELECT COUNT(1) FROM " + collectTable);
		sql.add("SELECT COUNT(1) FROM " + collectTable + " WHERE " + seqColName() + " != -1");
		for (String sqlStr : sql)
			count.add(queryRunner.queryForObject(sqlStr,
					Integer.class));
		return count;
	}

	/**
	 * Run the driver query; populate the collect table.
	 */
	@Override
	public final int runDriverQuery(ExtendedTable drivingTable, String whereCondition) throws Exception {
    	// Both branches build a statement that ends in the same hint and WHERE suffix. In
    	// no-staging mode the statement only counts rows; otherwise it fills the driving table's
    	// collect table and returns the number of rows inserted.
    	String fullTableName = StringUtils.MSSQLStyleNormalize(drivingTable.getSchema(), drivingTable.getName());
		String sql = "";

		if(isNoStaging()) {
     		// Without staging, only count the rows
     		SystemOut.println("Not using collect file for table restore");
     		sql = "SELECT COUNT(*) FROM " + fullTableName;
     	} else {
		// for delete rows ("archive driver") set sequence number to 0, otherwise set it to -1 (normal restore)
		String seqNo = drivingTable.isDeleteRows() ? "0" : "-1";
		String collect = collectMap.get(drivingTable);
		SystemOut.println("runDriverQuery for drivingTable: " + drivingTable.getFullName());
		// The INSERT names no target columns, so this key list must be in the same order as the
		// collect table's key columns, followed by the sequence value that matches the column
		// added last in createCollectTable.
		String pks = commaSeparatedPrimaryKeys(drivingTable.getFullName());
		// Example with key id and condition "created < '2020'": INSERT INTO <collect> SELECT id,
		// -1 FROM <table> WITH (NOLOCK) WHERE (created < '2020').
		sql = "INSERT INTO " + collect + " SELECT " + pks + ", " + seqNo + " FROM " + fullTableName;
     	}

		// The hint must come before WHERE because it binds to the table reference in the FROM
		// clause.
		if (isWithNolock())
			sql += WITH_NO_LOCK;
		
		// The caller's condition is wrapped in parentheses so that an OR inside it cannot escape
		// the WHERE.
		sql += " WHERE (" + whereCondition + ")";

		SystemOut.println("Driver Query: " + sql);
		int nRows = 0;
		if(isNoStaging()) {
     		// Without staging, only count the rows
     		nRows = queryRunner.queryForObject(sql,int.class);
     	} else {
     		nRows = queryRunner.update(sql);
     	}
		
		// Marks the end of the driver step on the shared timer before the row count is returned.
		timer.step();
		return nRows;
	}

	/**
	 * Build the parent-to-child pusher statement.
	 */
	@Override
	public final String getPusherParentToChild(TableRelation fk) throws Exception {
		// Builds the statement that adds child rows to the child's collect table when their
		// parent's key is already collected. The ? placeholder is the sequence value, bound when
		// the statement is executed.
		StringBuffer fromToWhereClause = new StringBuffer();

		boolean deleteRows = isDeleteRows(fk.getFkTableSchema(), fk.getFkTableName());
		// When the child table is flagged for deleting rows, only parent collect rows whose
		// sequence is not -1 may drive the push.
		String exclusionClause = deleteRows ? " AND AF." + seqColName() + " != -1" : "";

		ExtendedTable fromTable = new ExtendedTable(fk.getPkTableSchema(), fk.getPkTableName());
		ExtendedTable toTable = new ExtendedTable(fk.getFkTableSchema(), fk.getFkTableName());
		// Fills the T-to-F join condition from the foreign key's column pairs and config; it is
		// placed inside the EXISTS at the end.
		computeWhereClauseParentToChild(fromToWhereClause, fk, config);
    	
    	StringBuffer sql = new StringBuffer();
    	
    	if(isNoStaging()) {
     		// Without staging, only count the rows
     		SystemOut.println("MSSQLDBImpl::getPusherParentToChild() - Not using collect file for table restore");
     		// The CVSELECT prefix marks a count-only statement; executeStatement rewrites it to
     		// SELECT and returns the count instead of running an update.
     		sql.append("CVSELECT COUNT(*) FROM ").append(StringUtils.MSSQLStyleNormalize(toTable.getSchema(), toTable.getName()));
     		if (isWithNolock()) {
     			sql.append(WITH_NO_LOCK);
     		}
     	} else {
    	
    	// Aliases: T is the child table being read, C is its collect table (a NOT EXISTS on C
    	// skips keys already collected), F is the parent table, AF is the parent's collect table.
    	String toPks = commaSeparatedPrimaryKeys(toTable.getFullName());
    	String toTableCollect = collectMap.get(toTable);
    	String fromTableCollect = collectMap.get(fromTable);
    	String toAndString = andSeparatedPrimaryKeys(toTable.getFullName(), "C", "T");
    	String fromAndString = andSeparatedPrimaryKeys(fromTable.getFullName(), "F", "AF");
    	
    	// Shape: INSERT INTO [childCollect] select keys, ? from child T WHERE NOT EXISTS (key
    	// already in C) AND EXISTS (parent F that is in AF and matches T by the foreign key).
    	sql.append("INSERT INTO ").
	    	append("[" + toTableCollect + "] ").
	    	append("select " + toPks + ", ? from ").
	    	append(StringUtils.MSSQLStyleNormalize(toTable.getSchema(), toTable.getName()) + " T");
    	// The NOLOCK hint is repeated after each base-table alias; the collect tables never get
    	// it.
    	if (isWithNolock())sql.append(WITH_NO_LOCK);

    		sql.append(" WHERE ").
	    	append("NOT EXISTS (SELECT 1 FROM ").
	    	append(toTableCollect + " C ").
	    	append("WHERE " + toAndString + ") ").
	    	append("AND ").
	    	append("EXISTS ( select 1 from ").
	    	append(StringUtils.MSSQLStyleNormalize(fromTable.getSchema(), fromTable.getName()) + " F");
    		if (isWithNolock())sql.append(WITH_NO_LOCK);

			sql.append(" WHERE EXISTS(").
				append("select 1 from " + fromTableCollect + " AF ").
				append("WHERE " + fromAndString + exclusionClause + ") AND (").
				append(fromToWhereClause.toString()).
				append(")").
				append(")");
     	}
    	
    	// Every generated pusher is recorded in allStmts; its index in that list is printed as the
    	// statement's step number.
    	allStmts.add(sql.toString());
		SystemOut.println(allStmts.indexOf(sql.toString()) + "." + sql.toString());
		return sql.toString();
	}
	
	/**
	 * Build the child-to-parent pusher statement.
	 */
	@Override
	public final String getPusherChildToParent(TableRelation fk) throws Exception {
		// The mirror of getPusherParentToChild: from is the foreign-key (child) table and to is
		// the referenced (parent) table, so parents of collected children are added. No exclusion
		// on -1 rows is applied here.
		StringBuffer fromToWhereClause = new StringBuffer();
		ExtendedTable fromTable = new ExtendedTable(fk.getFkTableSchema(), fk.getFkTableName());
		ExtendedTable toTable = new ExtendedTable(fk.getPkTableSchema(), fk.getPkTableName());
		computeWhereClauseChildToParent(fromToWhereClause, fk, config);
		
		StringBuffer sql = new StringBuffer();
		
		if(isNoStaging()) {
     		// Without staging, only count the rows
     		SystemOut.println("MSSQLDBImpl::getPusherChildToParent() - Not using collect file for table restore");
     		sql.append("CVSELECT COUNT(*) FROM ").append(StringUtils.MSSQLStyleNormalize(toTable.getSchema(), toTable.getName()));
     		if (isWithNolock()) {
     			sql.append(WITH_NO_LOCK);
     		}
     	} else {

    	// Same aliases as the parent-to-child builder: T and C are the target table and its
    	// collect table, F and AF are the source table and its collect table.
    	String toPks = commaSeparatedPrimaryKeys(toTable.getFullName());
    	String toTableCollect = collectMap.get(toTable);
    	String fromTableCollect = collectMap.get(fromTable);
    	String toAndString = andSeparatedPrimaryKeys(toTable.getFullName(), "C", "T");
    	String fromAndString = andSeparatedPrimaryKeys(fromTable.getFullName(), "F", "AF");
    	
    	sql.append("INSERT INTO ").
	    	append("[" + toTableCollect + "] ").
	    	append("select " + toPks + ", ? from ").
	    	append(StringUtils.MSSQLStyleNormalize(toTable.getSchema(), toTable.getName()) + " T");
    	if (isWithNolock())sql.append(WITH_NO_LOCK) ;
    	
    		sql.append(" WHERE ").
	    	append("NOT EXISTS (SELECT 1 FROM ").
	    	append(toTableCollect + " C ").
	    	append("WHERE " + toAndString + ") ").
	    	append("AND ").
	    	append("EXISTS ( select 1 from ").
	    	append(StringUtils.MSSQLStyleNormalize(fromTable.getSchema(), fromTable.getName()) + " F");
    		if (isWithNolock())sql.append(WITH_NO_LOCK);

	    	sql.append(" WHERE EXISTS(").
	    	append("select 1 from " + fromTableCollect + " AF ").
	    	append("WHERE " + fromAndString + ") AND (").
	    	append(fromToWhereClause.toString()).
	    	append(")").
	    	append(")");
     	}

    	allStmts.add(sql.toString());
		SystemOut.println(allStmts.indexOf(sql.toString()) + "." + sql.toString());
		return sql.toString();
	}
	
	@Override
	public final String getArchivePusher(TableRelation fk) throws Exception {
		// Builds the statement that adds referenced parent rows to the archive driver table when
		// their child rows are in the child's collect table. It is not added to allStmts.
		StringBuffer fromToWhereClause = new StringBuffer();
		ExtendedTable fromTable = new ExtendedTable(fk.getFkTableSchema(), fk.getFkTableName());
		ExtendedTable toTable = new ExtendedTable(fk.getPkTableSchema(), fk.getPkTableName());
		/*
		 * (T.XXX = F.XXX [AND ...])
		 */

		fromToWhereClause.append("(");
		// Each foreign-key pair becomes T.[parent] = F.[child], joined by AND. Example: entry
		// child cust_id to parent id gives (T.[id] = F.[cust_id]).
		for (int i = 0; i < fk.getRefList().size(); i++) {
			Map.Entry<String,String> kd = fk.getRefList().get(i);
			fromToWhereClause.append("T.[" + kd.getValue())
					.append("] = ")
			.append("F.[").append(kd.getKey()).append("]");
			if(i != fk.getRefList().size() -1) {
				fromToWhereClause.append(" AND ");
			}
		}
		fromToWhereClause.append(")");
    	StringBuffer sql = new StringBuffer();

    	String toPks = commaSeparatedPrimaryKeys(toTable.getFullName());
    	String toAndString = andSeparatedPrimaryKeys(toTable.getFullName(), "C", "T");
    	// AFDriving is the alias of the child's collect table; C is the archive driver table, used
    	// in the NOT EXISTS to skip parents it already holds.
    	String fromAndString = andSeparatedPrimaryKeys(fromTable.getFullName(), "F", "AFDriving");
    	
    	String fullToTableName = StringUtils.MSSQLStyleNormalize(toTable.getSchema(), toTable.getName());
    	sql.append("INSERT /*+ append */ INTO " + config.getArchiveDriver()).
    	append(" select " + toPks + ", ? from  ").append(fullToTableName + " T");
    	if (isWithNolock())sql.append(WITH_NO_LOCK); 
		
		String fullFromTableName = StringUtils.MSSQLStyleNormalize(fromTable.getSchema(), fromTable.getName());
    	sql.append(" WHERE EXISTS ( select 1 from ").append(fullFromTableName + " F");
    	if (isWithNolock())sql.append(WITH_NO_LOCK) ;
    		
    		sql.append(" WHERE EXISTS (select 1 from " + collectMap.get(fromTable) + " AFDriving WHERE " + fromAndString + ") AND (")
    	.append(fromToWhereClause).append(")").
    	append(") ").
    	append("AND NOT EXISTS (SELECT 1 FROM ").
    	append(config.getArchiveDriver() + " C ").
    	append("WHERE " + toAndString + ")");
    	
    	return sql.toString();
	}
	
	/**
	 * Create an index on the collect table.
	 * 
	 * Up to 16 columns in the index.
	 */
	@Override
	public final void createIndex(String collectTable, ExtendedTable sourceTable) throws Exception {
		// SQL Server allows at most 16 key columns in an index, so only the first 16 primary key
		// columns are indexed.
		final int MSSQL_INDEX_COLUMNS_LIMIT = 16;
		
		String indexName = "idx_" + collectTable; 
    	String sql = "CREATE INDEX " + indexName + " ON " + collectTable + "(" +
    			commaSeparatedPrimaryKeys(sourceTable.getFullName(), MSSQL_INDEX_COLUMNS_LIMIT) + ")";
    	// The index name is recorded so that dropCollectTables knows to drop it before the table.
    	clidxTbl.add(indexName);
    	queryRunner.execute(sql);
	}
	
	@Override
    public void dropIndex(String indexName, String tableName) {
    	String sql = "DROP INDEX [" + indexName + "] ON " + tableName;
    	queryRunner.execute(sql);
    }

	@Override
	public final ArrayList<ExtendedTable> setKnownTables(ArrayList<TableRelation> retList, ExtendedTable drivingTable) {
		// initialize column table
		boolean drivingTableFound = false;
		// A LinkedHashSet keeps each table once, in the order it first appears in the relations;
		// removing duplicates relies on ExtendedTable equality.
		LinkedHashSet<ExtendedTable> tableDatabase = new LinkedHashSet<ExtendedTable>();
		for (ForeignKey fk : retList) {
			SystemOut.println(fk.getName() + " : " + fk.getFkTableSchema() + " " + fk.getFkTableName() + " -- > " + fk.getPkTableSchema() + " " + fk.getPkTableName());
			ExtendedTable pkTable = new ExtendedTable(fk.getPkTableSchema(), fk.getPkTableName());
			ExtendedTable fkTable = new ExtendedTable(fk.getFkTableSchema(), fk.getFkTableName());
			// The driving table counts as found if it is on either side of any foreign key; names
			// are compared without regard to case.
			if (pkTable.getFullName().equalsIgnoreCase(drivingTable.getFullName())
					|| fkTable.getFullName().equalsIgnoreCase(drivingTable.getFullName()))
					drivingTableFound = true;
			tableDatabase.add(pkTable);
			tableDatabase.add(fkTable);
			// This loop only logs each child-to-parent column pair; it does not change the table
			// set.
			for (Map.Entry<String, String> kd : fk.getRefList()) {
				String fkColumn = "", pkColumn = "";
				fkColumn += kd.getKey();
				pkColumn += kd.getValue();

				SystemOut.println("{" + fkColumn + "} = {" + pkColumn + "}");
			}
		}

		for (Table table : tableDatabase) {
			SystemOut.println(table.getFullName());
		}
		
		// If no foreign key involves the driving table, add it.
		if (!drivingTableFound) {
			tableDatabase.add(drivingTable);
		}
		ArrayList<ExtendedTable> tabList = new ArrayList<ExtendedTable>(tableDatabase);

		// setColumns fills in column details for every table in the returned list.
		setColumns(tabList);
		return tabList;
	}
	
	@Override
	public final int archiveDriver(ExtendedTable drivingTable) throws Exception {
		// Sets the sequence to -1 on every driving-table collect row whose key is in the archive
		// driver table. The collect table's own name serves as its alias in the key comparison;
		// the result is the number of rows updated.
		String collect = collectMap.get(drivingTable);
		String aDriver = config.getArchiveDriver();
		String pksString = andSeparatedPrimaryKeys(drivingTable.getFullName(), collect, "AD");
		String sql = "UPDATE " + collect + " SET " + seqColName() + " = -1 WHERE " +
				"EXISTS (SELECT 1 FROM " + aDriver + " AD WHERE " + pksString + ")";
		return queryRunner.update(sql);
	}
	
	@Override
	public final void createSavePoint(String saveState){
		try {
			sessionCon = dataSource.getConnection();
			sessionCon.setAutoCommit(false);
			savepoint = sessionCon.setSavepoint(saveState);
		} catch (Exception e) {
			SystemOut.printStackTrace(e,true);
		} 
	}

	@Override
	protected String executionSeqNum() {
		return seqColName();
	}
	
    /**
     * Delete rows from the source and from the collect, in batches.
     */
	@Override
	public final int deleteRows(String collectTable, ExtendedTable sourceTable, int seqNo, long rowThrough, ArchivedThroughCallback callback) throws Exception {
    	// Each DELETE takes at most TOP(batch size + 1) rows; for a batch size of 1000 that is
    	// TOP(1001). Looping stops only after a round deletes 0 rows.
    	int nBatchSizePlus1 = config.getDeleteBatchSize() + 1;
    	PreparedStatement ps_delete_source = null;
    	PreparedStatement ps_delete_collect = null;
    	// Cleared so that a failure before the first batch does not roll back to a savepoint left
    	// over from an earlier call.
    	savepoint = null;
    	
    	String fullTableName = StringUtils.MSSQLStyleNormalize(sourceTable.getSchema(), sourceTable.getName());
    	
		// Joins source S to collect C on every primary key column, so only rows whose keys were
		// collected at sequence seqNo are deleted.
		String srcPksComparison = andSeparatedPrimaryKeys(sourceTable.getFullName(), "C", "S");
		final String top = " TOP(" + nBatchSizePlus1 + ") ";
		final String seqClause = seqColName() + " = " + seqNo;
    	try {
			StringBuffer srcSql = new StringBuffer();
			srcSql.append("DELETE" + top + "S");
			srcSql.append(" FROM " + fullTableName + " S");
			srcSql.append(" INNER JOIN " + collectTable + " C ON " + srcPksComparison);
			srcSql.append(" WHERE " + seqClause);
    		String sql = srcSql.toString();
			SystemOut.println("Delete query (source table) : " + sql);
    		// Batches run on sessionCon, whose auto-commit createSavePoint turned off, so each
    		// batch is committed explicitly.
    		ps_delete_source = sessionCon.prepareStatement(sql);
			boolean hasMore = true;
			long totalRowsSrc = 0;
			
			// While the sleep file exists the job waits, so that e.g. a network issue can be fixed
			String sleepFile = "c:\\CVArchiveBeforeSourceDel.sleep";
			// Source rows are deleted before collect rows because the source DELETE finds its rows
			// through the join with the collect table; clearing the collect table first would
			// leave nothing to delete.
			while(hasMore){
				// Check with the parent before each batch whether to continue.
				controller.pollParent();
				
				File oFile = new File(sleepFile);
				// The job blocks for as long as the sleep file is there, checking every 10
				// seconds.
				while(oFile.exists() == true){
					SystemOut.println("Sleep file " + sleepFile + " found before deletion from source. Sleeping for 10 sec");
					Thread.sleep(10000);
				}

				// A fresh savepoint before each batch means a rollback in the catch block undoes
				// only the batch that failed; earlier batches are already committed.
				savepoint = sessionCon.setSavepoint();
				int srcRowsDeleted = ps_delete_source.executeUpdate();
				totalRowsSrc += srcRowsDeleted;
				SystemOut.println("srcRowsDeleted=" + srcRowsDeleted);
				if(srcRowsDeleted == 0) {
					hasMore = false;
				}
				
				sessionCon.commit();
				// The parent is told how many source rows each batch deleted, and only after that
				// batch is committed.
				controller.pruningToParent(srcRowsDeleted);
			}
			
			StringBuffer collSql = new StringBuffer();
			// Collect rows at this sequence are then cleared in the same batched, committed way.
			collSql.append("DELETE" + top + "C");
			collSql.append(" FROM " + collectTable + " C");
			collSql.append(" WHERE " + seqClause);
			sql = collSql.toString();
			SystemOut.println("Delete query (collect table) : " + sql);
			ps_delete_collect = sessionCon.prepareStatement(sql);
			hasMore = true;
			long totalRowsColl = 0;
			sleepFile = "c:\\CVArchiveBeforeCollectDel.sleep";
			while(hasMore){
				// Check with the parent before each batch whether to continue.
				controller.pollParent();

				File oFile = new File(sleepFile);
				while(oFile.exists() == true){
					SystemOut.println("Sleep file " + sleepFile + " found before deletion from collect table. Sleeping for 10 sec");
					Thread.sleep(10000);
				}
				savepoint = sessionCon.setSavepoint();
				int collectRowsDeleted = ps_delete_collect.executeUpdate();
				totalRowsColl += collectRowsDeleted;
				SystemOut.println("collectRowsDeleted=" + collectRowsDeleted);
				if(collectRowsDeleted == 0) {
					hasMore = false;
				}

				sessionCon.commit();
			}
			// The source total is reported once both loops finish; the method itself returns 0.
			controller.pruningDoneToParent(sourceTable.getFullName(), totalRowsSrc);
		} catch (Exception e) {
			SystemOut.printStackTrace(e,true);
			// Rolls back only the uncommitted work since the last savepoint, then rethrows the
			// original exception. If the rollback itself fails, that exception is thrown instead.
			if(savepoint != null){
				try {
					sessionCon.rollback(savepoint);
				} catch (SQLException e1) {
					e1.printStackTrace();
					throw e1;
				}
			}
			throw e ;
		}finally{
            // Both prepared statements are closed here; sessionCon stays open for the caller.
            if (ps_delete_source != null) {
                try{
                    ps_delete_source.close();
                }
                catch (SQLException e) {
                	SystemOut.printStackTrace(e,true);
                }
            }
            if (ps_delete_collect != null) {
               try{
                    ps_delete_collect.close();
                }
                catch (SQLException e) {
                	SystemOut.printStackTrace(e,true);
                }
            }
            }
    	return 0;
    }
	
	/**
	 * Build the select statement for the rows to archive.
	 * @throws Exception
	 */
	@Override
	public String getArchiveSelectStatement(String collectTable, ExtendedTable sourceTable, ArchiveNameManagerBase archiveManager, 
			DBModelInterface srcDB, long startingRow, int batchSize) throws Exception{
		
		DatabaseLink srcLink = this.databaseLinks.get(config.getSourceDblink().toUpperCase());
		
		// T is the source table and C the collect table; the select returns every source column
		// for rows whose keys are collected.
		String pksClause = andSeparatedPrimaryKeys(sourceTable.getFullName(), "T", "C");
		String fullTableName = StringUtils.MSSQLStyleNormalize(sourceTable.getSchema(), sourceTable.getName());
		String sql =  "SELECT * FROM " + fullTableName + " T";
		if (isWithNolock())sql += WITH_NO_LOCK;
		sql +=  " WHERE EXISTS(" 
		+ "select 1 from " + collectTable + " C " + "WHERE " + pksClause + ")";
		return sql;		
	}
	
	/**
	 * Collect, map and archive tables are always created under dbo.
	 */
	protected String getTempTableOwner() {
		return collectOwner;
	}
	
	// Check every source table for primary keys; failures are only logged.
	@Override
	public void setCollectMap(Map<ExtendedTable,String> cMap) {
		super.setCollectMap(cMap);

		for (Map.Entry<ExtendedTable,String> entry : collectMap.entrySet()) {
			ExtendedTable sourceTable = entry.getKey();

			try {
				commaSeparatedPrimaryKeys(sourceTable.getFullName());
			}
			catch (Exception ex) {
				if (ex.toString().contains("has no primary keys")) {
					SystemOut.println("Source table " + sourceTable.getFullName() + " has no primary keys");
				}
				else {
					SystemOut.println("Ignoring exception for " + sourceTable.getFullName() + ": " + ex.toString());
				}
			}
		}
	}

	protected String getRemoteArchiveSelectStatement(String collectTable,
			ExtendedTable tbl, ArchiveNameManagerBase archiveManager,
			DBModelInterface srcDB, String dbName) throws Exception {

			// The returned connection is not used here; only the lookup by source instance plus
			// database name takes place.
			DatabaseLink srcLink = this.databaseLinks.get(config.getSourceDblink().toUpperCase());
			
			getUnwrappedConnection(config.getSourceInstance() + config.getDbName());
			
			// With staging, collations are looked up through the linked server; without staging,
			// locally.
			String fromXml = computeColumnsList(tbl, FROM_XML, !isNoStaging());
			String pksClause = andSeparatedPrimaryKeys(tbl.getFullName(), "T", "C");
			
			 // A closing bracket is doubled so the name stays inside [ ]; for example my]db
			 // becomes [my]]db].
			 String mssqlDbName = dbName.replace("]", "]]");
			 String sql = "SELECT " + fromXml + " FROM [" + mssqlDbName + "]." + StringUtils.MSSQLStyleNormalize(tbl.getSchema(), tbl.getName()) + " T";
			 if (isWithNolock())sql += WITH_NO_LOCK;
			 // Without staging, the whole table is selected; with staging, only rows whose keys
			 // are in the dbo collect table of that database.
			 if (!isNoStaging()) {
			 		sql += " WHERE EXISTS(" 
					+ "select 1 from [" + mssqlDbName + "]." + getTempTableOwner() + "." + collectTable + " C " + "WHERE " + pksClause + ")";
			 }
			 return sql;
	}

	@Override
	public final long archiveRows(String collectTable, ArchiveNameManagerBase archiveManager, 
			DBModelInterface srcDB,
			StringBuffer archiveTableName,
			ArchivedThroughCallback callback) throws Exception {
		
		// Finds the source table by reverse lookup of the collect name in collectMap.
		ExtendedTable tbl = getKeyByValue(collectMap, collectTable);
		
		String nameFromArchiveManager = archiveManager.getArchiveTableName(tbl);
		
		// archiveTableName is an output parameter: the caller gets the archive table name appended
		// to its buffer.
		archiveTableName.append(nameFromArchiveManager);
		
    	String sql = getRemoteArchiveSelectStatement(collectTable, tbl, archiveManager, srcDB, config.getDbName());

    	
    	// Bulk copy streams rows over JDBC to the destination; otherwise the rows are copied with
    	// INSERT ... FROM OPENQUERY through the source link.
    	if (isBulkcopy()) {
    		return bulkcopyArchiveTable(collectTable, tbl, nameFromArchiveManager, sql);
    	}		
    	return createAndPopulateArchiveTable(collectTable, tbl, nameFromArchiveManager, sql);
	}

	/**
	 * Rollback unfinished work
	 */
	@Override
	public void rollBack() {
		// Rolls back to the savepoint set by createSavePoint or by the last deleteRows batch.
		// sessionCon is closed whether or not that succeeds, so createSavePoint must run again
		// before it is reused.
		try {
			sessionCon.setAutoCommit(false);
			sessionCon.rollback(savepoint);
			SystemOut.println("Rollback to " + savepoint.getSavepointName() + " complete!");
		} catch (Exception e) {
			SystemOut.printStackTrace(e,true);
		}finally{
			if(null != sessionCon){
				try {
				sessionCon.close();
				} catch (SQLException e) {
					SystemOut.printStackTrace(e,true);
				}
			}
		}
	}
	
	/**
	 * Compute the list of columns in the table.
	 */
	protected String computeColumnsList(ExtendedTable tbl, String castTo) throws Exception {
		// Overload that looks up collations locally.
		return computeColumnsList(tbl, castTo, false);
	}

	/**
	 * Builds the select list for every column of the table. Xml columns are cast to castTo,
	 * sql_variant columns to NVARCHAR(255), unsupported types are left out, and char-like columns
	 * get an explicit COLLATE with the same name as alias.
	 */
	protected String computeColumnsList(ExtendedTable tbl, String castTo, boolean isRemoteQuery) throws Exception {
		StringBuffer colNameList = new StringBuffer();

		boolean hasXml = false;

		for (Column col : tbl.getColumns()) {
			String colName = col.getColumnName();
			String colType = col.getColumnType();
			
			if (colType.equalsIgnoreCase("xml")) {
				if (castTo.equalsIgnoreCase("xml")) {
					SystemOut.println("Table " + StringUtils.MSSQLStyleQuery(tbl.getFullName()) + " column " + col.toString() + " is xml");
				}
				hasXml = true;
    			// The cast keeps the original column name as alias, so the result column names
    			// match the table.
    			colNameList.append("CAST(" + StringUtils.MSSQLStyleQuery(colName) + " AS " + castTo + ") " + StringUtils.MSSQLStyleQuery(colName));
			} else if (colType.contains("variant")) {
    			colNameList.append("CAST(" + StringUtils.MSSQLStyleQuery(colName) + " AS NVARCHAR(255)) " + StringUtils.MSSQLStyleQuery(colName));
			} else {
				if (isUnsupportedColumnType(colType)) {
					SystemOut.println("Skipping column [" + colName + "] because column type [" + colType + "] is not supported.");
					continue;
				}
				colNameList.append(StringUtils.MSSQLStyleQuery(colName));
			}
			// Any type containing char, such as varchar or nchar, gets COLLATE <collation> AS
			// [name]; for example [city] COLLATE <collation> AS [city].
			if (colType.contains("char")) {
				String collationName = columnCollation(colName, tbl, isRemoteQuery);
				colNameList.append(" COLLATE " + collationName + " AS [" + colName + "]");
			}
			colNameList.append(", ");
		}
		

		// Drop the trailing separator; the length never goes below 0.
		colNameList.setLength(Math.max(colNameList.length() - 2, 0));
		return colNameList.toString();
	}

	/**
	 * Compute the list of primary keys for the table.
	 */
	protected String computePrimaryKeys(ExtendedTable tbl, String castTo, String alias) throws Exception {
		StringBuffer primaryKeys = new StringBuffer();

		Collection<Column> pkList = controller.lookupPrimaryKeys(tbl.getFullName());
		
		
		for (Column col : pkList) {
			String colName = col.getColumnName();
			String colType = col.getColumnType();
				
			if (colType.equalsIgnoreCase("xml")) {
				if (castTo.equalsIgnoreCase("xml")) {
					SystemOut.println("Table " + StringUtils.MSSQLStyleQuery(tbl.getFullName()) + " column " + col.toString() + " is xml");
				}
				primaryKeys.append("CAST(" + alias + "." + StringUtils.MSSQLStyleQuery(colName) + " AS " + castTo + ") " + StringUtils.MSSQLStyleQuery(colName));
			} else if (colType.contains("variant")) {
				primaryKeys.append("CAST(" + alias + "." + StringUtils.MSSQLStyleQuery(colName) + " AS NVARCHAR(255)) " + StringUtils.MSSQLStyleQuery(colName));
			} else {
				if (isUnsupportedColumnType(colType)) {
					SystemOut.println("Skipping column [" + colName + "] because column type [" + colType + "] is not supported.");
					continue;
				}
				primaryKeys.append(alias + "." + StringUtils.MSSQLStyleQuery(colName));
			}
			if (colType.contains("char")) {
				String collationName = columnCollation(colName, tbl, false);
				primaryKeys.append(" COLLATE " + collationName + " AS [" + colName + "]");
			}
			primaryKeys.append(", ");
		}

		// Drop the trailing separator; the length never goes below 0.
		primaryKeys.setLength(Math.max(primaryKeys.length() - 2, 0));
		return primaryKeys.toString();
	}

	/**
	 * In bulk-copy mode, sys.objects on getConnection() is checked for any object type with that
	 * name, after the name is formatted by MSSQLStyleOpenQueryAndCompare. Otherwise the unmodified
	 * name goes to exists.
	 */
	public boolean viewExists(String viewName) throws Exception{
		String name = viewName;
		viewName = "N'" + StringUtils.MSSQLStyleOpenQueryAndCompare(viewName) + "'";
		if (isBulkcopy()) {
 			PreparedStatement pstmt = getConnection().prepareStatement("SELECT * FROM sys.objects WHERE name = " + viewName);
 	    	ResultSet rs = pstmt.executeQuery();
 	    	boolean isExist = rs.next();
 	    	SystemOut.println(viewName + " exist in database: " + isExist + " query: SELECT * FROM sys.objects WHERE name = " + viewName);
 	    	return isExist;
 		}
 		return exists(name);
 		
	}
	@Override
	public boolean exists(String tableName) {
		
		
		try {
			String[] names = tableName.split("\\.");
			if(names.length == 2){
				return CheckTableExistsInDatabase(getConnection(), names[0], names[1]);
			}
			return CheckTableExistsInDatabase(getConnection(), collectOwner, tableName);
			}
			catch (Exception e) {
				// Any failure of the check counts as does-not-exist, so callers go on to create or
				// skip drops.
				SystemOut.println("Ignoring exception during existence check for " + tableName);
				SystemOut.printStackTrace(e, false);
				return false;
			}
		}

			@Override
			public boolean CheckTableExistsInDatabase(Connection con, String tableOwner, String tableName) throws Exception{
				DatabaseMetaData meta = con.getMetaData();
				try (ResultSet res = meta.getTables(null, tableOwner, tableName, null)) {
					return res.next();
				}
			}
	
		
		/**
		 * Creates an empty archive table shaped like the source table, using the linked server,
		 * and only if no table of that name exists yet.
		 */
		protected void createArchiveTable(String collectTable, ExtendedTable sourceTable, String archiveTableName) throws Exception {
			if (!exists(archiveTableName)) {
				DatabaseLink archiveSrcLink = this.databaseLinks.get(config.getSourceDblink());
				String linkName = archiveSrcLink.getLinkName();	
				String tablePath = StringUtils.MSSQLStyleEscapeAll(archiveSrcLink.getLinkDatabase()) + "." + 
						StringUtils.MSSQLStyleEscapeAll(sourceTable.getSchema()) + "." + StringUtils.MSSQLStyleEscapeAll(sourceTable.getName());
			
			for (Column col : sourceTable.getColumns())
				SystemOut.debugln("Table " + sourceTable.getFullName() + " has column " + col.toString());

			// Note: When our application queries a xml type column at linked server, the application still cannot get it as xml type column. 
			// Therefore, the results is returned as a string column. Send the SQL query text within a transact-sql call to get the schema, not the actual data.
			String fromXml = computeColumnsList(sourceTable, FROM_XML);
			// The inner list casts xml to nvarchar(max) for the remote read; the outer list casts
			// it back to XML, so the new table gets real xml columns.
			String toXml = computeColumnsList(sourceTable, TO_XML);
			String sql = "";
			// WHERE 1 = 0 makes the remote query return column shapes but no rows.
			String sQueryToGetSchema = "'SELECT " + fromXml + " FROM " + tablePath + " WHERE 1 = 0'";

			// Long OPENQUERY text is replaced by a four-part name (link.db.schema.table) in a
			// plain SELECT INTO; in that form the columns keep the inner nvarchar(max) cast.
			if(sQueryToGetSchema.length() >= n_OPENQUERY_LIMIT) {
				String srcTablePath = StringUtils.MSSQLStyleEscapeAll(archiveSrcLink.getLinkName()) + "." +
							StringUtils.MSSQLStyleEscapeAll(archiveSrcLink.getLinkDatabase()) + "." +
							StringUtils.MSSQLStyleEscapeAll(sourceTable.getSchema()) + "." + 
							StringUtils.MSSQLStyleEscapeAll(sourceTable.getName());
				sql = String.format("SELECT %s INTO " + archiveTableName + " FROM " + srcTablePath + " WHERE 1 = 0", fromXml);
			} else {
				sql = "SELECT " + toXml + " INTO " + archiveTableName + " FROM OPENQUERY(" + linkName + ", " + sQueryToGetSchema + ")";
			}
			SystemOut.println("Query to create archive table: " + sql);

			try {
				queryRunner.execute(sql); 	
			} catch (Exception ex) {
				// Only a has-not-been-registered error leads to a retry, and only while
				// sqlncli10Flag is still false; any other error, or a second such error, is
				// rethrown.
				if (!ex.toString().contains("has not been registered") || sqlncli10Flag) 
					throw ex;
				
				SystemOut.println("Retrying on dest with sqlncli10Flag true after catching: " + ex.toString());

				// Setting the flag first makes the rebuilt link use SQLNCLI10 and keeps the
				// recursive call below from retrying again.
				sqlncli10Flag = true;

				try {
					dropDatabaseLink(linkName);
				} catch (Exception ex2) {
					SystemOut.println("Ignoring drop database link exception: " + ex2.toString());
				}

				String user = archiveSrcLink.getUser();
				String password = archiveSrcLink.getPassword();
				String host = archiveSrcLink.getHost();
				String port = archiveSrcLink.getPort();
				String dbName = archiveSrcLink.getLinkDatabase();
				String schema = archiveSrcLink.getLinkCatalog();
				
				// The link is rebuilt with the same stored details before the whole creation is
				// run again.
				createDatabaseLink(linkName, user, password, host, port, dbName, schema);
				createArchiveTable(collectTable, sourceTable, archiveTableName);
			}
			// Reached only after a successful create, so the new table is registered for exists
			// and drop calls.
			tableList.add(archiveTableName);
		}
	}
	
	/**
	 * Prints each column of each row as name: value, each on its own line.
	 */
	private void printResultSet(ResultSet rs) throws Exception {
		while (rs.next()) {
			for (int i=1; i <= rs.getMetaData().getColumnCount(); i++) {
				if (i > 1) SystemOut.println( ", ");
				SystemOut.println(rs.getMetaData().getColumnName(i) + ": " + rs.getString(i));
			}
		}
		SystemOut.println(" ");
	}
	/**
	 * Recreates the archive table, then streams the source query's rows into it with
	 * SQLServerBulkCopy over the unwrapped connections. With staging, the result is also exported
	 * to a file. Returns 0.
	 */
	protected int bulkcopyArchiveTable(String collectTable, ExtendedTable sourceTable, String archiveTableName,
			String srcQuery) throws Exception {
		if (exists(archiveTableName)) {
			dropTable(archiveTableName);
		}
		createArchiveTable(collectTable, sourceTable, archiveTableName);
		ResultSet rs = null;
		SystemOut.println("Archive for Source Resultset: " + srcQuery);
		
		// While this file exists the job waits, so that e.g. a network issue can be fixed
		File oFile = new File("c:\\BeforeCopy.txt");
		// Waits in 30-second steps for as long as the pause file exists.
		while(oFile.exists() == true){
			Thread.sleep(30000);
		}
		
		// Both connections come from openUnwrappedConnections, keyed by instance plus database
		// name, so that must have run first.
		Connection srcConn = getUnwrappedConnection(config.getSourceInstance() + config.getDbName());
		Connection destConn = getUnwrappedConnection(config.getDestInstance() + config.getDestDbName());
		Statement stmt = srcConn.createStatement();
		// The delete batch size also sets the fetch size and the bulk copy batch size.
		stmt.setFetchSize(config.getDeleteBatchSize());
		stmt.setQueryTimeout(config.getMSSQLTimeout());
		rs = stmt.executeQuery(srcQuery);
		
	    SystemOut.println("Fetch resultset before bulk copy operation finished");
	    ResultSetMetaData rsmd = rs.getMetaData();
	    SQLServerBulkCopyOptions option = new SQLServerBulkCopyOptions();
	    // KeepIdentity copies source identity values as they are, rather than letting the
	    // destination generate new ones.
	    option.setKeepIdentity(true);
	    option.setBatchSize(config.getDeleteBatchSize());
	    option.setBulkCopyTimeout(config.getMSSQLTimeout());
	    
	    if(bulkCopy == null) {
	    	bulkCopy = new SQLServerBulkCopy(destConn);
	    }
	    
	    bulkCopy.setBulkCopyOptions(option);
	    bulkCopy.setDestinationTableName(config.getDestSchema() + "." + archiveTableName);
	    // Mappings are cleared because the bulk copy object is reused across tables.
	    bulkCopy.clearColumnMappings();
	    
	    // Map every supported column by its label
	    String colName = "";
	    // Each supported source column is mapped by position to the destination column with the
	    // same label; columns of unsupported types are skipped, so they stay null.
	    for(int i=1; i<= rsmd.getColumnCount(); i++) {
	    	String colTypeName = rsmd.getColumnTypeName(i);
	    	if (isUnsupportedColumnType(colTypeName)) {
	    		SystemOut.println("Skipping column [" + rsmd.getColumnLabel(i) + "] because column type [" + colTypeName + "] is not supported.");
	    		continue;
	    	}
	    	else {
		    	colName = rsmd.getColumnLabel(i);
		    	bulkCopy.addColumnMapping(i, colName);
	    	}
	    }
	    
	    SystemOut.println("Bulk copy operation started");
	    bulkCopy.writeToServer(rs);
	    SystemOut.println("Bulk copy operation finished");
	    rs.close();
	    stmt.close();
		
		// With staging, the archived rows are read back from the destination and written to a data
		// file by bcp.
		if (!isNoStaging()) {
		 	String bcpDestDbName = StringUtils.escapeCharBCP(config.getDestDbName());// using destDbName even for source 
		 	String bcpDestSchema = StringUtils.escapeCharBCP(config.getDestSchema());
		 	String sBCPQuery = String.format("SELECT * FROM %s.%s.%s", bcpDestDbName, bcpDestSchema, archiveTableName);
		 	stageToFile(sBCPQuery, sourceTable.getSchema() + "." + sourceTable.getName());
		}
		
		return 0;
	}
	
	/**
	 * Opens one destination and one source JDBC connection, keyed by instance name followed by
	 * database name; for example HOST\INST and Sales give HOST\INSTSales. Keys already present are
	 * kept as they are.
	 */
	protected void openUnwrappedConnections(Config config) throws Exception{
		
		if(getUnwrappedConnection(config.getDestInstance() + config.getDestDbName()) != null) {
			SystemOut.println("[WARMING] The Connection for " + config.getDestInstance() + " already exists.");
		}else {
			Properties pro = new Properties();
			Connection destConn;
			
			// Integrated security uses a connection string with integratedSecurity=true; otherwise
			// server, port, database and credentials go in a Properties object.
			if(config.isDestIntegratedSecurity()){
				String connectionString;
				if(config.getDestDefaultSQLInstancePort() != null){
					connectionString = String.format("jdbc:sqlserver://%s:%s;DatabaseName=%s;integratedSecurity=true",
							config.getDestInstance(),
							config.getDestDefaultSQLInstancePort(),
							config.getDestDbName());
				} else {
					connectionString = String.format("jdbc:sqlserver://%s;DatabaseName=%s;integratedSecurity=true",
							config.getDestInstance(),
							config.getDestDbName());
				}
				destConn = DriverManager.getConnection(connectionString);
			} else{
				if(config.getDestDefaultSQLInstancePort() != null){
					pro.put("serverName", config.getDestInstance());
					pro.put("portNumber", config.getDestDefaultSQLInstancePort());
				} else {
					pro.put("serverName", config.getDestInstance());
				}
				pro.put("DatabaseName", config.getDestDbName());
				pro.put("userName", config.getDestUser());
				pro.put("password", config.getDestPassword());
				destConn = DriverManager.getConnection("jdbc:sqlserver://;", pro);
			}
			this.dbUnwrappedConnection.put(config.getDestInstance() + config.getDestDbName(), destConn);
		}
		if(getUnwrappedConnection(config.getSourceInstance() + config.getDbName()) != null) {
			SystemOut.println("[WARMING] The Connection for " + config.getSourceInstance() + " already exists.");
		}else {
			Properties pro = new Properties();
			
			Connection srcConn;
			if(config.isIntegratedSecurity()){
				String connectionString;
				if(config.getSourceDefaultSQLInstancePort() != null){
					connectionString = String.format("jdbc:sqlserver://%s:%s;DatabaseName=%s;integratedSecurity=true",
							config.getSourceInstance(),
							config.getSourceDefaultSQLInstancePort(),
							config.getDbName());
				} else {
					connectionString = String.format("jdbc:sqlserver://%s;DatabaseName=%s;integratedSecurity=true",
							config.getSourceInstance(),
							config.getDbName());
				}
				
				srcConn = DriverManager.getConnection(connectionString);
				} 
			else{
				if(config.getSourceDefaultSQLInstancePort() != null){
					pro.put("serverName", config.getSourceInstance());
					pro.put("portNumber", config.getSourceDefaultSQLInstancePort());
					} else {
						pro.put("serverName", config.getSourceInstance());
					}
				pro.put("DatabaseName", config.getDbName());
				pro.put("userName", config.getUserName());
				pro.put("password", config.getPassword());
				srcConn = DriverManager.getConnection("jdbc:sqlserver://;", pro);
				}
			
			this.dbUnwrappedConnection.put(config.getSourceInstance() + config.getDbName(), srcConn);
			}
		
		// Logs every stored key with its connection.
		for (Map.Entry<String, Connection> e : this.dbUnwrappedConnection.entrySet())
		       SystemOut.println(String.format("(key, value): (%s, %s)", e.getKey(), e.getValue().toString()));
	}
	
	/**
	 * Registers remoteInstance as a linked server on the endpoint connection, under a unique name
	 * that replaces any earlier one.
	 */
	private void addLinkedServer(Config config, String remoteInstance, Connection endpoint) throws Exception{
		long commcellId = remoteInstance.equals(config.getSourceInstance())?config.getSourceCommcellId():config.getDestCommcellId();
		// Example: instance HOST\INST with id 2 gives Cv_HOST_INST_2; without staging and job 57
		// it becomes Cv_HOST_INST_2_57.
		this.uniLinkServerName = String.format("Cv_%s_%s", remoteInstance.replace("\\","_"), commcellId);
		// Without staging, each job gets its own linked server name
		if(this.isNoStaging()){
			this.uniLinkServerName += "_" + config.getCurrentJobId();
		}
		PreparedStatement pstmt;
		ResultSet rs;
		//1. Check the linked server have already exists. If so, drop it.
		pstmt = endpoint.prepareStatement("SELECT * FROM sys.servers WHERE name = ?");
		pstmt.setString(1, this.uniLinkServerName);
    	rs = pstmt.executeQuery();
    	boolean isLinkedServerExist = rs.next();
    	// An existing server with the same name is dropped together with its logins, so the add
    	// below does not fail on a duplicate.
    	if(isLinkedServerExist){
    		//Delete the server
    		SystemOut.println(String.format("Instance [%s] already configured as Linked Server.", this.uniLinkServerName));
			pstmt = endpoint.prepareStatement("{call master.sys.sp_dropserver(?, ?)}");
			pstmt.setString(1, this.uniLinkServerName);
			pstmt.setString(2, "droplogins");
	    	pstmt.executeUpdate();
	    	SystemOut.println("Linked Server dropped");
    	}
    	    
    	//2. Add Linked Server
    	pstmt = endpoint.prepareStatement("{call master.sys.sp_addlinkedserver(?, ?, ?, ?)}");
    	pstmt.setString(1, this.uniLinkServerName);
    	pstmt.setString(2, "SQLSERVER");
    	pstmt.setString(3, "SQLNCLI");
    	pstmt.setString(4, remoteInstance);
    	pstmt.executeUpdate();
    	
    	// Credentials of the remote side are used: the source login when the remote instance is
    	// the source, the destination login otherwise.
    	String usrName = remoteInstance.equals(config.getSourceInstance())? config.getUserName():config.getDestUser();
    	String pswd = remoteInstance.equals(config.getSourceInstance())? config.getPassword():config.getDestPassword();
    	//3. Set login for added instance
    	pstmt = endpoint.prepareStatement("{call master.sys.sp_addlinkedsrvlogin (?, ?, ?, ?, ?)}");
    	pstmt.setString(1, this.uniLinkServerName);
    	pstmt.setString(2, "true");
    	// A null local login applies the mapping to all local logins.
    	pstmt.setString(3, null);
    	pstmt.setString(4, usrName);
    	pstmt.setString(5, pswd);
    	
    	pstmt.executeUpdate();
    	
    	// Collation conflict solve
    	collationConflictHandler(endpoint);
    	
    	//4. Test Linked Server.
    	String q = String.format("select name AS LinkedServerName from sys.linked_logins as L, sys.servers as S where S.server_id = L.server_id and S.name = N'%s'", this.uniLinkServerName);
    	Statement stmt = endpoint.createStatement();
    	rs = stmt.executeQuery(q);
    	boolean isUserInResult = rs.next();
    	// The linked server is accepted only if sys.linked_logins has a mapping for it.
    	if(!isUserInResult)
    		throw new Exception("Current User does not have access to remote SQL Server");
    	SystemOut.println("Add [" + remoteInstance + "] as Link Server.");
    	}
	
	/**
	 * Adds the source instance as a linked server on the destination connection.
	 */
	public void addinDestLinkedServer(Config config) throws Exception{
		//1. Use current connection
		this.openUnwrappedConnections(config);		
		Connection destConn= this.getUnwrappedConnection(config.getDestInstance() + config.getDestDbName());
		addLinkedServer(config, config.getSourceInstance(), destConn);
	}
	
	/**
	 * Adds the destination instance as a linked server on the source connection.
	 */
	public void addinSrcLinkedServer(Config config) throws Exception{
		//1. Use current connection
		this.openUnwrappedConnections(config);
		Connection srcConn = this.getUnwrappedConnection(config.getSourceInstance() + config.getDbName());
		addLinkedServer(config, config.getDestInstance(), srcConn);
	}
	/**
	 * Exports the query result with bcp queryout to <dataFolder>\<schema.table>.tdata, in
	 * character mode and in batches of the delete batch size, using the destination login and
	 * instance.
	 */
	void stageToFile(String query, String tableName) throws Exception{
		this.mkdir();
		int nBatchSize = config.getDeleteBatchSize();
		String bcp = String.format("bcp \"%s\" queryout \"%s\\%s\" -U \"%s\" -P \"%s\" -c -S %s -b" + nBatchSize, query, 
				config.getDataFolder(), tableName + ".tdata", config.getDestUser(), config.getDestPassword(), config.getDestInstance());
		if(config.isDestIntegratedSecurity()){
			bcp += " -T ";//integrate
		}

		// Custom row and field delimiters are added only when config sets them; PerformBulkInsert
		// uses the same pair, so export and import match.
		if (config.isMSSQLDelimiterSet()) {
			bcp += String.format(" -r %s -t %s", config.getMSSQLRowDelimiter(), config.getMSSQLFieldDelimiter());
		}

	    // The password is masked in the logged command.
	    SystemOut.println("Stage to file BCP query: " + bcp.replace("-P \"" + config.getDestPassword() + "\"", "-P \"****\""));
		//Launch new process to export data from sql server through bcp command line utility
		Process p = Runtime.getRuntime().exec(bcp);
		
		// stderr and stdout each get their own thread, started before waitFor so both streams are
		// taken up while bcp runs. Both threads are joined before the exit code is checked.
		Thread errBcp = new Thread(new bcpRunner(p.getErrorStream(), System.err));
		Thread outBcp = new Thread(new bcpRunner(p.getInputStream(), System.out));
		
		errBcp.start();
		outBcp.start();
		
        int ret = p.waitFor();
        errBcp.join();
        outBcp.join();
        // Any nonzero exit code from bcp fails the step.
        if(ret != 0)
        	throw new Exception("[ERROR]: bcp queryout stage to file terminated with failures.");
        SystemOut.println("[COMPLETED]: bcp export");
	}
	
	/**
	 * Loads a character data file into tableName with BULK INSERT in batches of 1000 rows, using
	 * the configured delimiters when set.
	 */
	void PerformBulkInsert(Connection destConn, String tableName, String sFilePath) throws Exception{
		String sQuery = String.format("BULK INSERT %s FROM '%s' WITH (DATAFILETYPE = 'char', BATCHSIZE = 1000", tableName, sFilePath);
		if (config.isMSSQLDelimiterSet()) {
			sQuery += String.format(", FIELDTERMINATOR = '%s', ROWTERMINATOR = '%s'", config.getMSSQLFieldDelimiter(), config.getMSSQLRowDelimiter());
		}
		sQuery += ")";
		SystemOut.println("Bulk insert query: " + sQuery);
	    Statement stmt = destConn.createStatement();
		stmt.setFetchSize(1000);
		stmt.executeUpdate(sQuery);
		SystemOut.println("Bulk insert operation finished at " + SystemOut.getDateTime());
	    SystemOut.println("[COMPLETED]: bcp export");
	}
	
	/**
	 * Requires a data folder. A path that does not exist yet counts as a directory only if its
	 * last name part has no dot; for example D:\stage is created but D:\stage.txt is rejected. An
	 * existing path must be a directory.
	 */
	private void mkdir() throws Exception{
		String dataFolderPath = config.getDataFolder();
		if(dataFolderPath == null || dataFolderPath.isEmpty())
			throw new Exception("[ERROR] For MSSQL case, -dataFolder is mandatory when providing -bulkcopy flag.");
		File dir = new File(dataFolderPath);
		boolean isDir = !dir.exists()? dir.getName().lastIndexOf(".") == -1 : dir.isDirectory();	
		if(!isDir)
			throw new Exception("[ERROR] Values followed by -dataFolder is NOT directory.");
		if(!dir.exists() && !dir.mkdirs()){
			throw new Exception("[ERROR] Current user does not have access the directory or file:\t." + dataFolderPath);
		}
	}
	
	/**
	 * Recreates the archive table and fills it with one INSERT ... SELECT over OPENQUERY on the
	 * source link, returning the number of rows inserted.
	 */
	protected int createAndPopulateArchiveTable(String collectTable, ExtendedTable sourceTable, String archiveTableName,
			String srcQuery) throws Exception {
		if (exists(archiveTableName)) {
			dropTable(archiveTableName);
		}

		createArchiveTable(collectTable, sourceTable, archiveTableName);

		DatabaseLink archiveSrcLink = this.databaseLinks.get(config.getSourceDblink());
		String linkName = archiveSrcLink.getLinkName();
		String fullTableName = StringUtils.MSSQLStyleNormalize(sourceTable.getSchema(), sourceTable.getName());
		String tablePath = StringUtils.MSSQLStyleEscapeAll(archiveSrcLink.getLinkDatabase()) + "." + fullTableName;

		// Note: When our application queries a xml type column at linked server, the application still cannot get it as xml type column. 
		// Therefore, the results is returned as a string column.
		String toXml = computeColumnsList(sourceTable, TO_XML);
		// srcQuery is placed inside single quotes as the OPENQUERY text, and the outer select list
		// casts xml columns back to XML.
		String sql = "INSERT INTO " + archiveTableName + " SELECT " + toXml + " FROM OPENQUERY(" + linkName + ", '" + srcQuery + "')";
		SystemOut.println("Query to populate archive table: " + sql);
		// The fetch size is set on the shared JdbcTemplate, so it stays in effect for later
		// queries too.
		queryRunner.setFetchSize(1000);
		return queryRunner.update(sql);
	}

	@Override
	public void createView(String collectTable, String archiveTableName) {
		ExtendedTable tbl = getKeyByValue(collectMap, collectTable);
		String sql = null;

		DatabaseLink destLink = this.databaseLinks.get(config.getDestDblink());
		DatabaseLink srcLink = this.databaseLinks.get(config.getSourceDblink());
		String destPath = destLink.getLinkName() + "." + destLink.getLinkDatabase() + "." + destLink.getLinkCatalog() + "." + archiveTableName;
		String fullTableName = StringUtils.MSSQLStyleNormalize(tbl.getSchema(), tbl.getName());
		String srcPath = srcLink.getLinkName() + "." + StringUtils.MSSQLStyleEscapeAll(srcLink.getLinkDatabase()) + "." + fullTableName;
		String viewName = tbl.getName();
		if (!exists(viewName)) {
			// UNION removes duplicate rows that appear in both archive and source.
			sql = "CREATE VIEW " + viewName + " AS SELECT * FROM " + destPath + " UNION SELECT * FROM " + srcPath;
			SystemOut.println("View query : " + sql);
			queryRunner.execute(sql);
		}
	}

	@Override
	public void dropView(String viewName) {
		// A failed DROP, such as for a missing view, is logged and ignored, so callers can drop
		// before creating without checking first.
		viewName = StringUtils.MSSQLStyleEscapeSquareBracket(viewName);
		try {
			SystemOut.println("Dropping " + viewName);
			String sql = "DROP VIEW " + viewName;
			queryRunner.execute(sql);
		} catch (Exception ex) {
			SystemOut.println("Ignoring exception: " + ex.toString());
		}
	}
	
	/**
	 * Runs view DDL on the destination connection; failures are logged and not thrown.
	 */
	public void createDestViewNaive(String sql) throws Exception{
		try{
			Connection destConn = getUnwrappedConnection(config.getDestInstance() + config.getDestDbName());
			Statement stmt = destConn.createStatement();
			SystemOut.println("Create Dest View by SqlJDBC Connection:" + sql);
			stmt.executeUpdate(sql);
		}catch (Exception e) {
			SystemOut.println("Create Destination View error with Message: " + e.getMessage());
		}
	}
	
	/**
	 * Create a view that ties the archive to the table.
	 * 
	 */
	@Override
	public void createDestView(String srcTableFullName, String viewName, String archiveTableName, List<ArchiveMapRow> pastArchiveTables) throws Exception{
		
		// An existing view of the same name is dropped so CREATE VIEW does not clash.
		if (this.viewExists(viewName)){
			SystemOut.println("There exist " + viewName +" in database, drop it first.");
			dropView(viewName);
		}
		
		StringBuffer unionViewSql = new StringBuffer();
		StringBuffer unionAllViewSql = new StringBuffer();
		StringBuffer bulkcopySb = new StringBuffer();
		String archiveTableFullName = getTempTableOwner() + "." + archiveTableName;
		// Three versions are built side by side: UNION, UNION ALL, and a bulk-copy UNION ALL whose
		// view name goes through MSSQLStyleEscapeSquareBracket.
		unionViewSql.append("CREATE VIEW " + viewName + " AS SELECT * FROM " + archiveTableFullName);
		unionAllViewSql.append("CREATE VIEW " + viewName + " AS SELECT * FROM " + archiveTableFullName);
		bulkcopySb.append("CREATE VIEW " + StringUtils.MSSQLStyleEscapeSquareBracket(viewName) + " AS SELECT * FROM " + archiveTableFullName);
		 	if (pastArchiveTables != null) {
		 		for (ArchiveMapRow amr : pastArchiveTables) {
		 			// A past archive table is added only if it is marked archived, is not the
		 			// current table, and still exists under dbo.
		 			if (!amr.isArchivedStatus()) {
		 				continue;
		 			}
	 				if (amr.getArchiveTableName().equals(archiveTableName)) {
	 					continue;
	 				}
	 				archiveTableFullName = getTempTableOwner() + "." + amr.getArchiveTableName();
	 				if (!exists(archiveTableFullName)) {
	 					SystemOut.println("Archive table " + archiveTableFullName + " does not exist and is not included in dest view");
	 					continue;
	 				}
	 				unionViewSql.append(" UNION SELECT * FROM " + archiveTableFullName);
		            unionAllViewSql.append(" UNION ALL SELECT * FROM " + archiveTableFullName);
		            bulkcopySb.append(" UNION ALL SELECT * FROM " + archiveTableFullName);
	 			}
	 		}
			
			// When source and destination are the same, the live source table is also part of the
			// view.
			if (config.srcEqualsDest()) {
				unionViewSql.append(" UNION SELECT * FROM " + srcTableFullName);
				unionAllViewSql.append(" UNION ALL SELECT * FROM " + srcTableFullName);
				bulkcopySb.append(" UNION ALL SELECT * FROM " + srcTableFullName);
			}
	
    	try {
    		// Bulk copy creates the view on the destination connection and returns without any
    		// fallback.
    		if(isBulkcopy()){
    			//Create destination view by SqlJDBC Connection.
    			this.createDestViewNaive(bulkcopySb.toString());
    			return;
    		}
	    	queryRunner.execute(unionViewSql.toString());
	    	SystemOut.println("Dest view query : " + unionViewSql.toString());
    	} catch (Exception ex) {
        	// If the first attempt fails, the view is dropped and UNION is tried once more, then
        	// UNION ALL, whose failure propagates.
        	SystemOut.println("Dropping view and retrying after exception: " + ex.toString());
        	dropView(viewName);
        	
        	try {
		    	queryRunner.execute(unionViewSql.toString());
        	} catch (Exception ex2) {
        		SystemOut.println("Retrying with UNION ALL after exception: " + ex2.toString());
		    	queryRunner.execute(unionAllViewSql.toString());
        	}
    	}
	}
	
	//Since here Collation Conflict may happen, use JDBC connection for fixing it.
	final String COLLATION_CONFLICT = "Cannot resolve collation conflict";	
	/**
	 * Runs view DDL on the source connection. On a collation conflict it turns off remote
	 * collation on the linked server and runs again; other failures are only logged.
	 */
	public void createSourceViewNaive(String sql) throws Exception{
		Connection srcConn = this.getUnwrappedConnection(config.getSourceInstance() + config.getDbName());
		Statement stmt = srcConn.createStatement();
		SystemOut.println("Create Source View by sqljdbc Connection: " + sql);
		try{
			stmt.executeUpdate(sql);
		}catch (Exception e) {
			if (e.toString().contains(COLLATION_CONFLICT)){
				this.collationConflictHandler(srcConn);
				this.createSourceViewNaive(sql);
			}else{
				SystemOut.println("Exception occurred: " + e.toString());
				SystemOut.println("Info: We are not treating view creation failure as Error, tables are still staged to directory.");
			}
		}		
	}

	
	/**
	 * Sets use remote collation to false on uniLinkServerName, then reads sys.servers back. A
	 * value other than 0, or no row (left at -1), throws.
	 */
	private void collationConflictHandler(Connection conn) throws Exception{
		SystemOut.println("Solving Collation Confliction problem:");
		PreparedStatement pstmt = conn.prepareStatement("{call master.sys.sp_serveroption(?, ?, ?)}");
    	pstmt.setString(1, this.uniLinkServerName);
    	pstmt.setString(2, "use remote collation");
    	pstmt.setString(3, "false");
    	pstmt.executeUpdate();
    	
    	//Verify if it is in effect.
    	String q = String.format("SELECT uses_remote_collation  FROM sys.servers  WHERE name = '%s'",
    					this.uniLinkServerName);
    	Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery(q);
		int isUseRemoteCollation = -1;
		if(rs.next()){
			isUseRemoteCollation = rs.getInt("uses_remote_collation");
		}
				
		if(isUseRemoteCollation != 0){
			SystemOut.println("Change use remote collation fail");
			throw new SQLException();
		}
		SystemOut.println("Collation Confliction solved");
	}
	
	@Override
	public void createSourceView(String sourceTableFullName, String sourceViewName, String destViewName) throws UnsupportedOperationException{
		throw new UnsupportedOperationException();
	}
	/**
	 * Create a view that ties the view at the dest and source.
	 * 
	 */
	public void createSourceView(String sourceTableFullName, String sourceTableFullNameMsSqlStyle, String sourceViewName, String destViewName) throws Exception{
		// Lists every registered link, to aid diagnosis.
		for (Map.Entry<String, DatabaseLink> entry : databaseLinks.entrySet()) {
	        SystemOut.println("Link entry " + entry.getKey() + " name " + entry.getValue().getLinkName() 
	        		+ " DB " + entry.getValue().getLinkDatabase() + " catalog " + entry.getValue().getLinkCatalog());
	    }
		DatabaseLink destLink = this.databaseLinks.get(config.getDestDblink());
		
		// The destination view is reached as linkDb.dbo.destView, with each part escaped; the
		// source view is created under dbo.
		String  destOwner= getTempTableOwner(), linkDb = destLink.getLinkDatabase();
		if (this.viewExists(sourceViewName)){
			SystemOut.println("There exist " + sourceViewName +" in database, drop it first.");
			dropView(sourceViewName);
		}

		linkDb = StringUtils.MSSQLStyleEscapeAll(linkDb);
		destOwner = StringUtils.MSSQLStyleEscapeAll(destOwner);
		destViewName = StringUtils.MSSQLStyleEscapeAll(destViewName);
		sourceViewName = StringUtils.MSSQLStyleEscapeSquareBracket(sourceViewName);

		String destPath = linkDb + "." + destOwner + "."+ destViewName;
		ExtendedTable sourceTable = lookupTable(sourceTableFullName);

		// Xml columns leave the remote side as nvarchar(max) and are cast back to XML in the outer
		// select.
		String fromXml = computeColumnsList(sourceTable, FROM_XML);
		String toXml = computeColumnsList(sourceTable, TO_XML);
		String srcSchema = StringUtils.MSSQLStyleEscapeSquareBracket(sourceTable.getSchema());
		String srcTable = StringUtils.MSSQLStyleEscapeSquareBracket(sourceTable.getName());

		// sql and sql2 read through the destination link by name and differ only in UNION versus
		// UNION ALL; sqlBulkcopy reads through uniLinkServerName and lists the source table's
		// columns explicitly.
		String sql = "CREATE VIEW " + destOwner + "."+ sourceViewName + " AS SELECT " + toXml + " FROM " +
				"OPENQUERY(" + destLink.getLinkName() + ", 'SELECT " + fromXml + " FROM " + destPath + "') " +
				"UNION SELECT * FROM " + sourceTableFullNameMsSqlStyle;
		String sql2 = "CREATE VIEW " + destOwner + "."+ sourceViewName + " AS SELECT " + toXml + " FROM " +
				"OPENQUERY(" + destLink.getLinkName() + ", 'SELECT " + fromXml + " FROM " + destPath + "') " +
				"UNION ALL SELECT * FROM " + sourceTableFullNameMsSqlStyle;
		String sqlBulkcopy = "CREATE VIEW " + destOwner + "."+ sourceViewName + " AS SELECT " + toXml + " FROM " +
							 "OPENQUERY(\""+ this.uniLinkServerName + "\", 'SELECT " + fromXml + " FROM " + destPath + "') " +
							 "UNION ALL SELECT " + toXml+ " FROM " + srcSchema + "." + srcTable;
		//Avoid Openquery Limit.
		if(sqlBulkcopy.length() >= n_OPENQUERY_LIMIT){
			SystemOut.println("SQL query size is greater than 8000. Using the older method without OPENQUERY");
			sqlBulkcopy =  "CREATE VIEW " + destOwner + "." + sourceViewName + " AS SELECT " + fromXml + " FROM " +
						StringUtils.MSSQLStyleQuery(this.uniLinkServerName) + "." + destPath +
						" UNION ALL SELECT " + toXml + " FROM " + srcSchema + "."+ srcTable;
		}
		SystemOut.println("Source view query : " + sqlBulkcopy);
		try {
			if(isBulkcopy()){
				//Create source view by Sqljdbc Connection.
				createSourceViewNaive(sqlBulkcopy);
				return;
			}
			queryRunner.execute(sql);
		} catch (Exception ex) {
			// As in createArchiveTable: one retry after rebuilding the link with SQLNCLI10,
			// guarded by sqlncli10Flag.
			if (ex.toString().contains("has not been registered") && !sqlncli10Flag) {
				SystemOut.println("Retrying on source with sqlncli10Flag true after catching: " + ex.toString());
	
				sqlncli10Flag = true;

				String linkName = destLink.getLinkName();
				try {
					dropDatabaseLink(linkName);
				} catch (Exception ex2) {
					SystemOut.println("Ignoring drop database link exception: " + ex2.toString());
				}
				
				String user = destLink.getUser();
				String password = destLink.getPassword();
				String host = destLink.getHost();
				String port = destLink.getPort();
				String dbName = destLink.getLinkDatabase();
				String schema = destLink.getLinkCatalog();
				
				createDatabaseLink(linkName, user, password, host, port, dbName, schema);
				createSourceView(sourceTableFullName, sourceTableFullNameMsSqlStyle, sourceViewName, destViewName);
			}
			else {
				// For other errors: drop, retry with UNION, then try UNION ALL, whose failure
				// propagates.
				SystemOut.println("Dropping view and retrying after exception: " + ex.toString());
				dropView(sourceViewName);
				try {
					queryRunner.execute(sql);
				} catch (Exception ex2) {
					SystemOut.println("Retrying with UNION ALL after catching exception: " + ex2.toString());
					queryRunner.execute(sql2);
				}
			}
		}
		
	}

	/**
	 * Drop the views of all tables in the collect map.
	 */
	@Override
	public void dropViews() {
		// Each view is named after a source table in the collect map; exists checks that name
		// under dbo, and the DROP qualifies it with schemaName.
		for (Map.Entry<ExtendedTable,String> entry : collectMap.entrySet()) {
			String viewName =  entry.getKey().getName();
    		if(exists(viewName)){
    			SystemOut.println("Dropping " + viewName);
    			String sql = "DROP VIEW " + schemaName + "." + viewName;
    			queryRunner.execute(sql);
    			tableList.remove(viewName);
    		}
		}
	}

	/**
	 * Truncate table.
	 */
	@Override
	public int truncateTable(String tableName) {
		// Empties the table and returns the update count reported for the TRUNCATE.
		String query = "TRUNCATE TABLE " + tableName;
		return queryRunner.update(query);
	}

	/**
	 * Drop database link.
	 */
	@Override
	public void dropDatabaseLink(String linkName) {
		// droplogins removes the link's login mappings too, and the name is dropped from the
		// cached dblinks list.
		queryRunner.update("{call sp_dropserver(?, ?)}", linkName, "droplogins");
		dblinks.remove(linkName);
	}

	/**
	 * Once true, links are created with SQLNCLI10 and the has-not-been-registered retries in
	 * createArchiveTable and createSourceView are no longer taken.
	 */
	protected boolean sqlncli10Flag = false;
	
	/**
	 * Registers a linked server of product SQLSERVER through the given provider name, pointing at
	 * host.
	 */
	protected void sp_addlinkedServer(String dllName, String linkName, String host) {
		SystemOut.println("sp_addlinkedserver dll " + dllName + " linkName " + linkName + " host " + host);
		queryRunner.update("{call sp_addlinkedserver(?, ?, ?, ?)}", linkName, "SQLSERVER", dllName, host);
	}

	/**
	 * Create database link.
	 * 
	 */
	@Override
	public void createDatabaseLink(String linkName, String username, String password, String host, String port, String databaseName, String schemaName) {
		SystemOut.println("create database link named " + linkName + " host " + host + " port " + port + " DB " + databaseName + " userName " + username + " schemaName " + schemaName);
		// A port is joined to the host with a comma, for example db01 and 1433 give db01,1433.
		String hostString = (port == null) ? host : host + "," + port;
		
		
		if (sqlncli10Flag) {
			sp_addlinkedServer("SQLNCLI10", linkName, hostString);
		}
		else {
			// Tries SQLNCLI11 first; any failure sets the flag and falls back to SQLNCLI10 for
			// this and later links.
			try {
				sp_addlinkedServer("SQLNCLI11", linkName, hostString);
			}
			catch (Exception ex) {
				SystemOut.println("Retrying with SQLNCLI10 as SQLNCLI11 may be missing");

				sqlncli10Flag = true;
		
				sp_addlinkedServer("SQLNCLI10", linkName, hostString);
			}
		}
		
		if (integratedSecurity) {
			SystemOut.println("Using windows integrated security for dblink");
		}
		
		// Maps all local logins (null local login) to the given remote user, or to their own
		// credentials when integratedSecurity is on.
		queryRunner.update("{call sp_addlinkedsrvlogin (?, ?, ?, ?, ?)}", linkName, (integratedSecurity ? "True" : "False"), null, username, password);
		
		// The options have to follow sp_addlinkedserver because they refer to the server by name.
		queryRunner.update("{call sp_serveroption (?, ?, ?)}", linkName, "collation compatible", "false");
		queryRunner.update("{call sp_serveroption (?, ?, ?)}", linkName, "collation compatible", "false");
		queryRunner.update("{call sp_serveroption (?, ?, ?)}", linkName, "data access", "true");
		queryRunner.update("{call sp_serveroption (?, ?, ?)}", linkName, "dist", "false");
		queryRunner.update("{call sp_serveroption (?, ?, ?)}", linkName, "pub", "false");
		queryRunner.update("{call sp_serveroption (?, ?, ?)}", linkName, "rpc", "true");
		queryRunner.update("{call sp_serveroption (?, ?, ?)}", linkName, "rpc out", "true");
		queryRunner.update("{call sp_serveroption (?, ?, ?)}", linkName, "sub", "false");
		queryRunner.update("{call sp_serveroption (?, ?, ?)}", linkName, "connect timeout", "0");
		queryRunner.update("{call sp_serveroption (?, ?, ?)}", linkName, "collation name", null);
		queryRunner.update("{call sp_serveroption (?, ?, ?)}", linkName, "lazy schema validation", "false");
		queryRunner.update("{call sp_serveroption (?, ?, ?)}", linkName, "query timeout", "0");
		queryRunner.update("{call sp_serveroption (?, ?, ?)}", linkName, "use remote collation", "true");
		
		// The following is needed to have linked servers participate in DTC transactions
		queryRunner.update("{call sp_serveroption (?, ?, ?)}", linkName, "remote proc transaction promotion", "true");
		
		// Records the link's details so later lookups and link rebuilds can find them.
		setLinkDetails(linkName, databaseName, schemaName, port, username, password, host);
		SystemOut.println("Create database link completed");
	}
		
	/**
	 * Get a list of database links.
	 * 
	 */	
	@Override
	public void storeDBLinks() {
		// server_id 0 in sys.servers is the local server, so only linked and remote servers are
		// listed.
		String sql = "SELECT srv.name FROM sys.servers srv WHERE srv.server_id != 0";
		queryRunner.query(sql, new ResultSetExtractor<ArrayList<String>>() {
		    @Override
		    public ArrayList<String> extractData(ResultSet rs) throws SQLException,DataAccessException {
		        // Names are appended to dblinks; the extractor's return value is not used.
		        while(rs.next()) {
		        	dblinks.add(rs.getString(1));
		   		}
		       	return null;
		    }
		});
	}

	/**
	 * Get count of rows in the table whose rows the collect table holds.
	 */
	@Override
	public int getDataCount(String collectTblName) {
		// Runs on sessionCon, so createSavePoint must have been called first. The count covers the
		// source table mapped to this collect table, not the collect table itself.
		JdbcTemplate template = new JdbcTemplate(new SingleConnectionDataSource(sessionCon, false));
		Integer count = template.queryForObject("select count(1) from "+ getKeyByValue(collectMap, collectTblName), Integer.class);
		return count;
		
	}
	
	@Override
	public ArrayList<Column> replacePrimaryKeys(ExtendedTable table)
			throws Exception {
		ArrayList<Column> columnsSubset = table.getColumnsSubset();
		
		if (columnsSubset != null && columnsSubset.size() != 0) {
			return columnsSubset;
		}
		
		// Use all supported columns smaller than 1000000000 as the key
		columnsSubset = new ArrayList<Column>();
		for (Column col : table.getColumns()) {

			// Unsupported types such as timestamp cannot serve as key columns.
			if (isUnsupportedColumnType(col.getColumnType())) {
				SystemOut.println("Skipping column [" + col.getColumnName() + "] because column type [" + col.getColumnType() + "] is not supported as primary key.");
				continue;
			}
			int size = col.getColumnSize();
			// Only columns whose reported size is below this threshold are kept; for example an
			// int column of size 10 is kept.
			if (size < 1000000000) {
				columnsSubset.add(col);
			}
		}

		// The subset is stored on the table so later calls return it without recomputing.
		table.setColumnsSubset(columnsSubset);
		return columnsSubset; 	
	}
	
	/**
	 * Declared before CollectIDSequenceGen so that static initialization in textual order sees dbo
	 * when building the sequence name.
	 */
	private static String collectOwner = "dbo";
	private static String CollectIDSequenceGen = collectOwner + ".CvCollectMapSequence";
	
	private boolean isNoStaging() {
		return config.isNoStaging();
	}
	
	private boolean isSequenceSupported(){
		// Takes the text before the first dot as the major version; for example 10.50.1600 gives
		// 10, so sequences are not used, while 11.0.2100 gives 11, so they are.
		String instanceVersion = this.databaseProductVersion.split("\\.")[0];
		if(Integer.parseInt(instanceVersion) < 11)
			return false;
		return true;
	}
	
	/**
	 * Create the map table.
	 */
	@Override
	public void createCollectMapTable(String collectMapTblOwnerToIgnore, String collectMapTblName) throws Exception{
		String cr_table_sql = "CREATE TABLE " + collectOwner + "."; 
		String cr_seq_sql = "CREATE SEQUENCE ";
		
		// sequence is not supported for MSSQL Server less than 2012
		cr_seq_sql += CollectIDSequenceGen + " as bigint increment by 1 start with 1 no maxvalue";
		boolean useSequence = isSequenceSupported();
				
		if (useSequence) {
			SystemOut.println(cr_seq_sql);

			try {
				queryRunner.execute(cr_seq_sql);
			}
			catch (Exception ex) {
					throw ex;
			}
		}
		else {
			SystemOut.println(String.format("SQL Server version [%s] does not support SEQUENCEs.", this.databaseProductVersion));
		}
		
		// Example without sequence support: CollectTableID bigint NOT NULL IDENTITY PRIMARY KEY,
		// followed by the job, id, subclient, source, name and status columns.
		cr_table_sql += collectMapTblName + "( CollectTableID bigint" + (useSequence ? " NOT NULL":  " NOT NULL IDENTITY") + " PRIMARY KEY, " +
				"CvJobId bigint,CvCommcellId bigint,subclientId bigint," +
				"SourceTableFullName varchar(100),CollectTableName varchar(100),CollectTableStatus varchar(100) ) ";
		SystemOut.println(cr_table_sql);
		queryRunner.execute(cr_table_sql);
		
		tableList.add(collectMapTblName);
	}
	
	@Override
	public String  insertCollectMapRow(String mapTableFullName, String sourceTableName) throws Exception{
		
		long currentJobId = config.getCurrentJobId();
		long commcellId = this.getCommCellId();
		int subClientId = config.getSubClientId();
		
		// The full name must have two parts; the owner part is ignored and the row is written to
		// dbo.<name>.
		String[] names = mapTableFullName.split("\\.");
		String mapTableOwnerToIgnore = names[0];
		String mapTableName = names[1];
		
		long collectID = -1;
		boolean useSequence = isSequenceSupported();
		
		if(useSequence){
			try {
				collectID = queryRunner.queryForObject("SELECT NEXT VALUE FOR " + 
						CollectIDSequenceGen, Long.class);
			}
			catch (Exception ex) {
					throw ex;
			}
		}
		String status = "CREATED";
		
		String fullCollectName = collectOwner +  "." + mapTableName ;
		
		String collectTableName = "NoName";
		
		int row = -1;
		
		// With a sequence, the ID is fetched first, so the row is inserted once with its final
		// name.
		if(useSequence){
			SystemOut.cvDebug("GraphConstants.COLLECTTBL: %s", GraphConstants.COLLECTTBL);
			collectTableName = GraphConstants.COLLECTTBL + collectID;
			
			String insSql = "INSERT INTO " + fullCollectName +
				" (CollectTableID,CvJobId,CvCommcellId,subclientId,SourceTableFullName,CollectTableName,CollectTableStatus) ";
			insSql += " VALUES(?,?,?,?,?,?,?)";
			
			row = queryRunner.update(insSql, collectID,
					currentJobId,
					commcellId,
					subClientId,
					sourceTableName,
					collectTableName,
					status
			);
		}
		else{
			// Without a sequence, the row is inserted as NoName, its identity is read back as the
			// highest ID, and the name is then set with an UPDATE that must touch exactly one row.
			String insSql = "INSERT INTO " + fullCollectName +
			" (CvJobId,CvCommcellId,subclientId,SourceTableFullName,CollectTableName,CollectTableStatus) ";
			insSql += " VALUES(?,?,?,?,?,?)";
			
			row = queryRunner.update(insSql,
					currentJobId,
					commcellId,
					subClientId,
					sourceTableName,
					"NoName",
					status
			);
		
			collectID = queryRunner.queryForObject("SELECT TOP(1) CollectTableID FROM " 
					+ fullCollectName + " ORDER BY CollectTableID DESC", Long.class);
			collectTableName = GraphConstants.COLLECTTBL + collectID;
			
			String query = "update " + fullCollectName + " set collectTableName='" +
					collectTableName + "' where CollectTableID=" + collectID;
			SystemOut.println("Collect map update query: " + query);
			
			int row2 = queryRunner.update(query);
			if (row2 != 1) {
				throw new Exception("Query " + query + " returned " + row2 + " rows, expected 1");
			}
		}
				
		// Exactly one inserted row is required.
		if (row != 1) {
			throw new Exception("insertCollectMapRow: inserted " + row + " rows for " + sourceTableName + " with id " + collectID);
		}
		SystemOut.println("insertCollectMapRow: inserted row for " + sourceTableName + " with id " + collectID);
		
		// The new ID and name go into the restart map.
		addToRestartMap(collectID, collectTableName, sourceTableName);
		return collectTableName;
	}

	@Override
	public void createCollectTables() throws SQLException, Exception {
		for (Map.Entry<ExtendedTable,String> entry : collectMap.entrySet()) { 
			String collectTblName = entry.getValue();
			if(!CheckTableExistsInDatabase(getConnection(), collectOwner, collectTblName)){
				createCollectTable(collectTblName, entry.getKey(), controller.isCreateIndexImmediately());
			}
		}
		if(!CheckTableExistsInDatabase(getConnection(), collectOwner, config.getArchiveDriver()))
			createCollectTable(config.getArchiveDriver(), controller.getDrivingTableInGraph(), false);
	}

	@Override
	public void dropCollectTables(boolean deleteFromMap, boolean cleanupTempTablesOnly) throws Exception {
		for (Map.Entry<ExtendedTable,String> entry : collectMap.entrySet()) { 
			String collectTblName = entry.getValue();

			if (cleanupTempTablesOnly && collectTblName.startsWith(GraphConstants.COLLECTTBL)) {
				continue;
			}
			
			if(!CheckTableExistsInDatabase(getConnection(), collectOwner, collectTblName)) {
				continue;
			}
			
			SystemOut.println("Dropping " + collectTblName);
			if(clidxTbl.contains("idx_"+collectTblName)){
				dropCollectIndex(collectTblName);
			}
			dropTable(collectTblName);
			if(deleteFromMap){
				deleteCollectTableFromMap(collectTblName);
			}

		}
		// The archive driver table is dropped last, with its index if one was recorded.
		String collectTblName = config.getArchiveDriver();    			
		if (exists(collectTblName)) {
			SystemOut.println("Dropping " + collectTblName);
			if(clidxTbl.contains("idx_"+collectTblName)){
				SystemOut.println("Dropping index");
				dropCollectIndex(collectTblName);
			}
			dropTable(collectTblName);
		}
			
	}
	
	@Override
	protected String schemaVersionType() {
		// SQL Server type used for the schema version column.
		return "int";
	}
	
	@Override
	public void createArchiveMapTable(String archiveMapTblOwnerToIgnore,
			String archiveMapTblName) throws Exception{
		StringBuffer sb = new StringBuffer();
		
		sb.append("CREATE TABLE ");
		sb.append(collectOwner + ".");
		sb.append(archiveMapTblName + " ( ArchiveTableId bigint,CvJobId bigint,CvCommcellId bigint,subclientId bigint," +
				 "numRowsArchived bigint,SourceTableFullName nvarchar(128),ArchiveTableName nvarchar(128),ArchiveTableStatus nvarchar(128),"+
				 "SourceViewName nvarchar(128),DestViewName nvarchar(128),CompletionTime bigint,SchemaVersion int )");
		String sql = sb.toString();
		SystemOut.println(sql);
		
		queryRunner.execute(sql);
		
		tableList.add(archiveMapTblName);
		
	}

	@Override
	public void createCommCellMapTable(String commcellMapTblOwnerToIgnore,
			String commcellMapTblName) throws Exception {
		StringBuffer sb = new StringBuffer();
		 
		sb.append("CREATE TABLE ");
		sb.append(collectOwner + ".");
		sb.append(commcellMapTblName + " ( CvCommcellGuid varchar(100),CvCommcellId bigint )");
		String sql = sb.toString();
		SystemOut.println(sql);
		queryRunner.execute(sql);
		
		tableList.add(commcellMapTblName);
		
	}
	
	/**
	 * Only the sys schema is excluded from table discovery.
	 */
	private List<String> System_Schemas_To_Exclude = Arrays.asList("sys");
	@Override
	public List<String> getSystemSchemasToExclude() throws Exception {
		return System_Schemas_To_Exclude;
	}

	@Override
	public String getTempTableOwner(String schema, String name) {
		return collectOwner;
	}
	
	/**
	 * FUNCTION - create a merged archive table. In case there is not
	 * archived destination table, create a new one, otherwise insert rows
	 * into existing table.
	 * 
	 * @param mergedTableName   - the name of archive merged destination table
	 * @param archiveTableName  - temporary archive table, which will be appended into final destination table
	 * @param sourceTableFullName   - source table, whose primary key is used to skip rows already merged
	 * @throws Exception 
	 */
	@Override
	public void mergeIntoSingleDestTable(String mergedTableName, String archiveTableName, String sourceTableFullName) throws Exception{
		// If the merged table is missing under dbo, it is created with SELECT INTO from the
		// archive table. Otherwise only archive rows whose primary key is not yet in the merged
		// table are appended, so running the merge again adds no duplicates.
		StringBuffer sb = new StringBuffer();
		if(!CheckTableExistsInDatabase(getConnection(), collectOwner, mergedTableName)){
			sb.append("SELECT * INTO "+ mergedTableName +  " FROM " + archiveTableName);
		}else{
			// A is the archive table's alias and the merged table's own name serves as the other
			// side of the key comparison.
			String joinCriteria = andSeparatedPrimaryKeys(sourceTableFullName, "A", mergedTableName);
			sb.append( "INSERT /*+ append */ INTO " + mergedTableName + " SELECT * FROM " + archiveTableName);
			sb.append( " A WHERE NOT EXISTS (SELECT 1 FROM " + mergedTableName + " WHERE ");
			sb.append( joinCriteria + ")");
		}
		SystemOut.println("Dest Merged Table create query: " + sb.toString() +
				"; connect user:" + config.getDestUser() +
				"; source: " + sourceTableFullName);
		queryRunner.execute(sb.toString());
	}
	
    /**
     * Drops a table through an unwrapped connection. A side of Dest, in any case, selects the
     * destination; anything else selects the source. For example, Dest and T1 run drop table
     * [destDb].T1.
     */
    public void dropTable(String instanceSide, String tableName) throws Exception{
		String instance ="";
		String dbName ="";
		if(instanceSide.compareToIgnoreCase("Dest") == 0){
			instance = config.getDestInstance();
			dbName = config.getDestDbName();
		}else{
			instance = config.getSourceInstance();
			dbName = config.getDbName();
		}
		
    	SystemOut.println(String.format("drop table [%s] on instance: [%s]", dbName + "." + tableName,  instance));
    	Connection conn = this.getUnwrappedConnection(instance + dbName);
    	PreparedStatement pstmt = conn.prepareStatement("drop table [" + dbName + "]." + tableName);
    	pstmt.executeUpdate();
    	return;
    }
    
    /**
     * Drops the collect ID sequence on the source connection; this does nothing when sequences are
     * not supported. An Unknown object type error is logged and ignored.
     */
    public void dropSequence() throws Exception{
    	
		boolean useSequence = isSequenceSupported();
    	
		if(!useSequence) return;
    	
    	Connection conn = this.getUnwrappedConnection(config.getSourceInstance() + config.getDbName());
    	PreparedStatement pstmt = conn.prepareStatement("drop sequence " 
    						+ CollectIDSequenceGen);
    	try {
			pstmt.executeUpdate();
		} catch (Exception ex) {
			if (ex.toString().contains("Unknown object type")) {
				SystemOut.cvDebug("This version of SQL Server does not support SEQUENCEs.");
			}
			else {
				throw ex;
			}
		}
    	
    }
    
    /**
     * Drops uniLinkServerName and its logins on the endpoint if it exists; otherwise does nothing.
     */
    public void dropLinkedServer(Connection endpoint) throws Exception{
    	
    	PreparedStatement pstmt = endpoint.prepareStatement("SELECT * FROM sys.servers WHERE name = ?");
		pstmt.setString(1, this.uniLinkServerName);
    	ResultSet rs = pstmt.executeQuery();
    	boolean isLinkedServerExist = rs.next();
    	if(isLinkedServerExist){
    		//Delete the server
    		pstmt = endpoint.prepareStatement("{call master.sys.sp_dropserver(?, ?)}");
			pstmt.setString(1, this.uniLinkServerName);
			pstmt.setString(2, "droplogins");
	    	pstmt.executeUpdate();
	    	SystemOut.println("Linked Server" + this.uniLinkServerName + " dropped");
    	} 		
    }
    
    /**
     * Replaces targetTableName with archiveName on the destination. An existing target is first
     * renamed to <target>_rollback, for example orders to orders_rollback. If the main rename
     * fails, that rename is undone and the error is rethrown; on success the old copy is dropped.
     */
    public void renameArchiveTable(String archiveName, String targetTableName) throws Exception{
    	String targetTableNameRollback = targetTableName+"_rollback";
    	Connection conn = this.getUnwrappedConnection(config.getDestInstance() + config.getDestDbName());
    	boolean isExist;
    	PreparedStatement pstmt = conn.prepareStatement("SELECT * FROM sys.objects WHERE name = ?");
		pstmt.setString(1, targetTableName);
    	ResultSet rs = pstmt.executeQuery();
    	isExist = rs.next();
    	if(isExist){
    		SystemOut.println(String.format("Found table [%s] already exist, rename as [%s]", targetTableName, targetTableNameRollback));
			pstmt = conn.prepareStatement("{call [" + config.getDestDbName() + "].sys.sp_rename(?, ?)}");
			pstmt.setString(1, StringUtils.MSSQLStyleEscapeSquareBracket(targetTableName));
			pstmt.setString(2, targetTableNameRollback);
	    	pstmt.execute();
    	}
    	
    	try{
	    	SystemOut.println(String.format("Rename [%s] to [%s]", archiveName, targetTableName));
			pstmt = conn.prepareStatement("{call [" + config.getDestDbName() + "].sys.sp_rename(?, ?)}");
			pstmt.setString(1, archiveName);
			pstmt.setString(2, targetTableName);
	    	pstmt.execute();
    	} catch(Exception e){
    		if(isExist){
    			SystemOut.println(String.format("rollback rename [%s] to [%s]", targetTableNameRollback, targetTableName));
    			pstmt = conn.prepareStatement("{call [" + config.getDestDbName() + "].sys.sp_rename(?, ?)}");
    			pstmt.setString(1, StringUtils.MSSQLStyleEscapeSquareBracket(targetTableNameRollback));
    			pstmt.setString(2, targetTableName);
    	    	pstmt.execute();
    		}
    		throw e;
    	}
    	if(isExist){
    		SystemOut.println(String.format("drop table [%s]", targetTableNameRollback));
    		pstmt = conn.prepareStatement("drop table [" + targetTableNameRollback + "]");
        	pstmt.execute();
    	}
    	
    	return;
    }
    
	/**
	 * Brackets each dot-separated part unless the whole name is already bracketed. Examples:
	 * dbo.orders becomes [dbo].[orders], orders becomes [orders], [x] is returned as it is.
	 */
	protected String safeName(String name) {
		if (name.startsWith("[") && name.endsWith("]")) {
			return name;
		}
		if (!name.contains(".")) {
			return "[" + name + "]";
		}
		String[] tblStr = name.split("\\.");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < tblStr.length; i++) {
			if (i > 0) {
				sb.append(".");
			}
			sb.append("[" + tblStr[i] + "]");
		}
		return sb.toString();
	}


	
	/**
	 * Adds an identity column as a new primary key and returns the SQL that removes both again.
	 * The column gets the first unused name among CV_PK_Col_1 to CV_PK_Col_1000.
	 */
	@Override
	public String addPrimaryKey(org.apache.ddlutils.model.Table table) throws Exception {
		String colName = null;
		
		for (int i=1; i<=1000; i++) {
			colName = "CV_PK_Col_" + i;
			if (table.findColumn(colName) == null) {
				break;
			}
		}

		if (colName == null) {
			throw new Exception("Unable to name PK column for table " + table.getLongName());
		}
				
		// Example: schema sales and table orders give constraint PK_CV_sales_orders.
		String pkConstraintName = "PK_CV_" + table.getSchema() + "_" + table.getShortName();
		String tableLongName = table.getLongName();
		
		String sql = "ALTER TABLE " + tableLongName + " ADD [" + colName +"] int identity(1,1) not null";
		SystemOut.println("Running: " + sql);
		queryRunner.execute(sql);

		sql = "ALTER TABLE " + tableLongName + " ADD CONSTRAINT [" + pkConstraintName + "] PRIMARY KEY( [" + colName + "] )";
		SystemOut.println("Running: " + sql);
		queryRunner.execute(sql);
		
		// The undo script drops the constraint before the column, since a column used by a
		// constraint cannot be dropped.
		sql = "ALTER TABLE " + tableLongName + " DROP CONSTRAINT [" + pkConstraintName + "];\n";
		sql += "ALTER TABLE " + tableLongName + " DROP COLUMN [" + colName + "];";
		
		return sql;
	}

	@Override
	public boolean dataMaskingDropsConstraints() throws Exception {
		return true;
	}
	
	@Override
	public void alterFKConstraint(TableRelation relation, boolean enableFlag) throws Exception {
		SystemOut.println("AlterFKConstraint " + relation + " to " + (enableFlag ? "enable" : "disable"));
		String tableName = relation.getFkFullTableName();
		
		// WITH CHECK CHECK turns the constraint back on and validates existing rows; NOCHECK turns
		// it off.
		String action = enableFlag ? "WITH CHECK CHECK" : "NOCHECK";
		
		String constraintName = relation.getName();
		
		String sql = "ALTER TABLE " + safeName(tableName) + " " + action + " CONSTRAINT [" + constraintName + "]";
		SystemOut.println("Running SQL for FK: " + sql);
		queryRunner.execute(sql);
		
		SystemOut.println("Alter table has completed");
	}

	@Override
	public String alterPKConstraint(String fullName, String pkName, boolean enableFlag) throws Exception {
		throw new Exception("Not supported");	
	}
	
	@Override
	public String dropPKConstraint(org.apache.ddlutils.model.Table table, String pkName) throws Exception {
		String fullName = table.getLongName();
		SystemOut.println("dropPK table " + fullName + " named " + pkName);
		
		String sql = null;
		String names[] = Table.splitLongName(fullName);
		SqlRowSet rows = null;
		
		// With no name given, it is looked up in INFORMATION_SCHEMA using the first two parts of
		// the long name as schema and table.
		if (pkName == null) {
			sql =
					"SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS " +
					"WHERE CONSTRAINT_SCHEMA = '" + names[0] + "' AND TABLE_NAME = '" + names[1] + "' AND CONSTRAINT_TYPE = 'PRIMARY KEY'";
			SystemOut.println("Running SQL to determine PK name: " + sql);
			try {
				rows = queryRunner.queryForRowSet(sql);
			}
			catch (Throwable t) {
				SystemOut.println("Exception finding PK name: " + t);
				throw t;
			}
			if (!rows.first()) {
				throw new Exception("Could not find PK name for " + fullName);
			}
			
			pkName = rows.getString(1);
			SystemOut.println("PK name: " + pkName);
		}
		
		boolean isClustered = true;

		// type_desc tells whether the key is clustered; that choice must be captured before the
		// drop.
		sql = "SELECT type_desc FROM sys.indexes WHERE object_id = OBJECT_ID('" + fullName + "') AND is_primary_key = 1";
		SystemOut.println("Running SQL to determine PK type: " + sql);
		try {
			rows = queryRunner.queryForRowSet(sql);
		}
		catch (Throwable t) {
			SystemOut.println("Exception finding PK type: " + t);
			throw t;
		}
		if (!rows.first()) {
			throw new Exception("Could not find PK type for " + fullName);
		}
		
		String pkType = rows.getString(1);
		SystemOut.println("PK type: " + pkType);
		isClustered = pkType.equalsIgnoreCase("clustered");
		
		sql = "ALTER TABLE " + safeName(fullName) + " DROP CONSTRAINT [" + pkName + "]";
		SystemOut.println("Running SQL to drop PK: " + sql);
		queryRunner.execute(sql);
		
		SystemOut.println("Alter table has completed");
		
		StringBuffer sb = new StringBuffer();
		org.apache.ddlutils.model.Column[] pkColumns = table.getPrimaryKeyColumns();
		for (int i = 0; i < pkColumns.length; i++) {
			org.apache.ddlutils.model.Column col = pkColumns[i];
			if (i > 0) {
				sb.append(", ");
			}
			sb.append("[" + col.getName() + "]");
		}
		
		// ADD CONSTRAINT [PK_CV_xxxxx] PRIMARY KEY CLUSTERED (xxxxx)
		sql = "ALTER TABLE " + safeName(fullName) + " ADD CONSTRAINT [" + pkName + "] PRIMARY KEY " + (isClustered ? "CLUSTERED " : "NONCLUSTERED ") + "(" + sb + ")";
		
		SystemOut.println("SQL to recreate PK: " + sql);
		
		return sql;
	}

	@Override
	public String dropFKConstraint(TableRelation tableRelation) throws Exception {
		SystemOut.println("dropFKConstraint " + tableRelation);
		String tableName = tableRelation.getFkFullTableName();
		
		String constraintName = tableRelation.getName();
		
		String sql = "ALTER TABLE " + safeName(tableName) + " DROP CONSTRAINT [" + constraintName + "]";
		SystemOut.println("Running SQL to drop FK: " + sql);
		queryRunner.execute(sql);
		
		SystemOut.println("Alter table has completed");
		
		StringBuffer sbChild = new StringBuffer();
		StringBuffer sbParent = new StringBuffer();

		// Ref-list keys are child columns and values are parent columns; for example cust_id to id
		// gives FOREIGN KEY ([cust_id]) REFERENCES parent ([id]).
		for (int i = 0; i < tableRelation.getRefList().size(); i++) {
			Map.Entry<String,String> kd = tableRelation.getRefList().get(i);
			String childColumn = kd.getKey();
			String parentColumn = kd.getValue();			
			if (i > 0) {
				sbParent.append(", ");
				sbChild.append(", ");
			}
			sbParent.append("[" + parentColumn + "]");
			sbChild.append("[" + childColumn + "]");
		}
		
		// ALTER TABLE child WITH CHECK ADD CONSTRAINT [fk] FOREIGN KEY (childCols) REFERENCES parent (parentCols)
		sql = "ALTER TABLE " + safeName(tableName) + " WITH CHECK ADD CONSTRAINT [" + constraintName + "] FOREIGN KEY (" + sbChild + ") REFERENCES " + safeName(tableRelation.getPkFullTableName()) + " (" + sbParent + ")";
		
		SystemOut.println("SQL to recreate FK: " + sql);
		
		return sql;
	}

	@Override
	public String computeCreateIndex(org.apache.ddlutils.model.Table table, Index index) throws Exception {
		String sql = "SELECT type_desc FROM sys.indexes WHERE object_id = OBJECT_ID('" + table.getLongName() + "') AND name = '" + index.getName() + "'";
		SqlRowSet rows = null;
		SystemOut.println("Running SQL to determine index type: " + sql);
		try {
			rows = queryRunner.queryForRowSet(sql);
		}
		catch (Throwable t) {
			SystemOut.println("Exception finding index type: " + t);
			throw t;
		}
		if (!rows.first()) {
			throw new Exception("Could not find index type for " + table.getLongName() + " index " + index.getName());
		}
		
		String indexType = rows.getString(1);
		SystemOut.println("Index type: " + indexType);
		
		StringBuffer sb = new StringBuffer();

		// CREATE [ UNIQUE ] [ CLUSTERED | NONCLUSTERED ] INDEX index_name
	    // ON <object> ( column [ ,...n ] )
		String uniquePrefix = (index.isUnique() ? "UNIQUE " : "");
	    // Example: a unique NONCLUSTERED index ix on [a], [b] gives CREATE UNIQUE NONCLUSTERED
	    // INDEX [ix] ON [dbo].[t]([a], [b]).
	    sb.append("CREATE " + uniquePrefix + indexType + " INDEX [" + index.getName() + "] ON " + safeName(table.getLongName()) + "(");
		for (int i = 0; i < index.getColumnCount(); i++) {
			IndexColumn col = index.getColumn(i);
			if (i > 0) {
				sb.append(", ");
			}
			sb.append("[" + col.getName() + "]");
		}

		sb.append(")");
		
		String ddl = sb.toString();
		
		SystemOut.println("DDL for Index: " + ddl);
		
		return ddl;
	}
	
	@Override
    public void alterAllTriggers(String fullName, boolean enableFlag) throws Exception {
		if (!enableFlag && this.m_triggersDisabled.contains(fullName)) {
			SystemOut.println("Trigger(s) already disabled for the table: " + fullName);
			return;
		}
		
		if (enableFlag && !this.m_triggersDisabled.contains(fullName)) {
			SystemOut.println("Trigger(s) already enabled for the table: " + fullName);
			return;
		}
		
		String action = enableFlag ? "ENABLE" : "DISABLE";
		String sql = action + " TRIGGER ALL ON " + safeName(fullName);
		SystemOut.println("Running SQL: " + sql);	
    	queryRunner.execute(sql);
    	
    	if (!enableFlag) {
    		this.m_triggersDisabled.add(fullName);
    	} else { 
    		this.m_triggersDisabled.remove(fullName);
    	}
    }
	
	/**
	 * Column types that are left out of select lists, bulk copy mappings and key choices. The
	 * match is exact and case-sensitive, so TIMESTAMP would not match.
	 */
	private static final Set<String> unsupportedColumnTypeSet = new HashSet<String>() {{
		add("timestamp");
		add("geography");
		add("geometry");
	}};
	
	private boolean isUnsupportedColumnType(String columnTypeName) {
		return unsupportedColumnTypeSet.contains(columnTypeName);
	}

	@Override
	public void upgradeArchiveMapTable(String archiveMapTblOwnerToIgnore, String archiveMapTblName) throws Exception {
		String initialFullName = archiveMapTblOwnerToIgnore + "." + archiveMapTblName;
		String actualMapTableFullName = getTempTableFullName(initialFullName);

		super.upgradeArchiveMapTable(archiveMapTblOwnerToIgnore, archiveMapTblName);

		// The type is looked up by table name and column name only.
		String sql = "SELECT data_type from INFORMATION_SCHEMA.COLUMNS where table_name = N'" + archiveMapTblName + "' AND column_name = N'" + "SourceTableFullName" + "'";
		try {
			String dataType = queryRunner.queryForObject(sql, new Object[]{}, String.class);
			if(dataType != null && dataType.equalsIgnoreCase("varchar")){
				int sourceTableFullNameLen = 128;
				int destViewNameLen = 128;
				int archiveTableNameLen = 128;
				int archiveTableStatusLen = 128;
				int sourceViewNameLen = 128;
				sql = "ALTER TABLE " + actualMapTableFullName + " ALTER COLUMN ArchiveTableName nvarchar(" + archiveTableNameLen + ")";
				queryRunner.execute(sql);
				SystemOut.println("Changing ArchiveTableName column's data type. SQL query used: "+ sql);

				sql = "ALTER TABLE " + actualMapTableFullName + " ALTER COLUMN ArchiveTableStatus nvarchar(" + archiveTableStatusLen + ")"; 
				queryRunner.execute(sql);
				SystemOut.println("Changing ArchiveTableStatus column's data type. SQL query used: "+ sql);
				
				sql = "ALTER TABLE " + actualMapTableFullName + " ALTER COLUMN SourceViewName nvarchar(" + sourceViewNameLen + ")"; 
				queryRunner.execute(sql);
				SystemOut.println("Changing SourceViewName column's data type. SQL query used: "+ sql);

				sql = "ALTER TABLE " + actualMapTableFullName + " ALTER COLUMN DestViewName nvarchar(" + destViewNameLen + ")";
				queryRunner.execute(sql);
				SystemOut.println("Changing DestViewName column's data type. SQL query used: "+ sql);
				
				sql = "ALTER TABLE " + actualMapTableFullName + " ALTER COLUMN SourceTableFullName nvarchar(" + sourceTableFullNameLen + ")";
				queryRunner.execute(sql);
				SystemOut.println("Changing SourceTableFullName column's data type. SQL query used: "+ sql);
			}
		}
		catch(Exception ex) {
			SystemOut.println("Query " + sql + " failed with " + ex.toString());
		}
	}
	
	@Override
	public void cleanupArchive(long jobId) throws Exception {
		String mapTableFullName = this.config.getArchiveTableMapFullName();
		
		List<ArchiveMapRow> archiveRows = lookupArchiveMapRows(mapTableFullName, null, jobId, -1);
		if(archiveRows.size() == 0) {
			SystemOut.println("cleanupArchive() - Cannot find any rows in the archive map table ["+mapTableFullName+"] for the jobid ["+jobId+"]");			
		}
		else {
			SystemOut.println("cleanupArchive() - Found " + archiveRows.size() + " row(s) in the archive map table [" + mapTableFullName + "] for the job id ["+jobId+"]");
			for(ArchiveMapRow amapRow : archiveRows) {
				SystemOut.println("cleanupArchive() -     Dropping the archive table ["+amapRow.getArchiveTableName()+"] for the job id ["+jobId+"]");
				dropTable(amapRow.getArchiveTableName());
			}
		}
		
		return;
	}
	
	@Override	
	public int executeStatement(String sql, int seqNo) {
		// The length check keeps substring(0, 8) from going past the end of a short statement.
		if( sql.length() > 7 && sql.toLowerCase().substring(0,8).equals("cvselect")) {
			sql = "SELECT" + sql.substring(8,sql.length());
			return this.queryRunner.queryForObject(sql, int.class);
		}
		return super.executeStatement(sql, seqNo);
	}
}
