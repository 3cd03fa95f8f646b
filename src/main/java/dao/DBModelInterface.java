package dao;

import archive.ArchiveMapRow;
import archive.ArchiveNameManagerBase;
import archive.ArchivedThroughCallback;
import archive.CollectMapRow;
import archive.WrappedDataSource;

import databasemodel.Column;

import graphtraversal.ExtendedTable;
import graphtraversal.GraphProcessor;
import graphtraversal.TableRelation;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.Table;
import org.springframework.jdbc.core.JdbcTemplate;

import utilities.Timer;

/**
 * Database specific queries for SQL server and Oracle.
 *
 */
public interface DBModelInterface
{

    /**
     * Initializes the interface
     * 
     * @param owner
     */
    void initialize(String owner, GraphProcessor graph);

    /**
     * Database-specific operations behind one interface, as the type comment states for SQL Server
     * and Oracle.
     */
    void storeTableList();

    DataSource getDataSource();

    /**
     * Returns the database product (SQLServer, Oracle)
     * 
     * @return
     */
    String getDatabaseProduct();

    /**
     * Returns the database name
     * 
     * @return
     */
    String getDatabaseName();

    /**
     * Returns the schema name
     * 
     * @return
     */
    String getSchemaName();

    /**
     * Returns the foreign key relations from the specified schema
     * 
     * @throws Exception
     */
    ArrayList<TableRelation> readAllForeignKeys(String owner) throws Exception;

    /**
     * Method to populate names of the tables returned.
     *
     */
    ArrayList<ExtendedTable> setKnownTables(ArrayList<TableRelation> tableRelation, ExtendedTable rootTable);

    /**
     * Create tables for doing the data collection
     * 
     * @throws Exception
     * @throws SQLException
     */
    void createCollectTables() throws SQLException, Exception;

    /**
     * Accessor for the query runner.
     * 
     * @return
     */
    org.springframework.jdbc.core.JdbcTemplate getQueryRunner();

    /**
     * Creates an index on the source tables for faster collection.
     * 
     * @param sql
     * @throws Exception
     */
    void createIndex(String sql, ExtendedTable table) throws Exception;

    /**
     * Fills in one collect table.
     * 
     * @param sql
     * @param table
     * @throws Exception
     */
    void createCollectTable(String sql, ExtendedTable table, boolean append) throws Exception;

    /**
     * Each create method takes the SQL to run and the name of the table it produces.
     */
    void createCollectMapTable(String sql, String tableName) throws Exception;;

    void upgradeArchiveMapTable(String value, String tableName) throws Exception;

    void createArchiveMapTable(String sql, String tableName) throws Exception;

    void createCommCellMapTable(String sql, String tableName) throws Exception;

    void dropCollectTables(boolean rubyFlag, boolean sqlFlag) throws Exception;

    void dropTable(String tableName) throws Exception;

    void dropCollectIndex(String indexName);

    void dropIndex(String value, String sql);

    String computeCreateIndex(Table srcTable, Index index) throws Exception;

    boolean dataMaskingDropsConstraints() throws Exception;

    ArrayList<Integer> getCollectRowCounts(String tableName);

    int runDriverQuery(ExtendedTable t, String sql) throws Exception;

    int executeStatement(String sql, int timeout);

    boolean exists(String arg0);

    /**
     * Takes its own connection and schema instead of using the model's data source.
     */
    public boolean CheckTableExistsInDatabase(Connection connection, String tableName, String shcemaName)
            throws Exception;

    public List<String> getClidxTbl();

    /**
     * Returns the tables that are going to be used for driving the collection.
     * 
     * @return
     */

    public Map<ExtendedTable, String> getCollectMap();

    /**
     * Keyed by table name, unlike getCollectMap, which is keyed by ExtendedTable.
     */
    public Map<String, Boolean> gettempCollectMap();

    /**
     * Sets the tables for driving the collection.
     * 
     * @param map
     */
    void setCollectMap(Map<ExtendedTable, String> map);

    /**
     * Computes driver for top-down approach
     * 
     * @param tr
     * 
     * @throws Exception
     */
    String getPusherParentToChild(TableRelation tr) throws Exception;

    /**
     * Returns the SQL statement to be executed for pusher table to
     * compute the child collect table from the parent collect table.
     * 
     * @throws Exception
     */
    String getPusherChildToParent(TableRelation tr) throws Exception;

    /**
     * Method to fetch Archive Driver
     * 
     * @param tr
     * @return
     * @throws Exception
     */
    String getArchivePusher(TableRelation tr) throws Exception;

    /**
     * 
     * @param t
     * @return
     * @throws Exception
     */
    int archiveDriver(ExtendedTable t) throws Exception;

    /**
     * Returns an int row count; archiveRows below returns a long.
     */
    int deleteRows(String sql, ExtendedTable table, int driver, long blockDriver, ArchivedThroughCallback callback) throws Exception;

    /**
     * Copies rows into destData, the destination model, and reports progress through the callback.
     */
    long archiveRows(String archiveRows, ArchiveNameManagerBase archiveName, DBModelInterface destData, StringBuffer driver,
            ArchivedThroughCallback atc) throws Exception;

    /**
     * createSavePoint, rollBack and commit act on the model's current work.
     */
    void createSavePoint(String sql);

    void rollBack();

    String getCollectTable(ExtendedTable t);

    void commit();

    void dropViews();

    void createView(String value, String sql);

    void dropView(String value);

    void createDestView(String viewName, String sql, String sql2, List<ArchiveMapRow> value) throws Exception;

    void createSourceView(String viewName, String sql, String sql2) throws Exception;

    void setTimer(Timer timer);

    int pushInitialRows(String sql, ExtendedTable t, int jobId);

    int truncateTable(String value);

    void dropDatabaseLink(String value1);

    /**
     * Takes seven string arguments, as does createDestinationDatabaseLink below.
     */
    void createDatabaseLink(String value1, String sql, String value2, String value3, String value4, String sql2, String sql3);

    void storeDBLinks();

    boolean linkEstablished(String value);

    int getDataCount(String sql);

    /**
     * Accepts a WrappedDataSource, while getDataSource returns a plain DataSource.
     */
    void setDataSource(WrappedDataSource destinationDS);

    void setDatabase(String value);

    String getDatabase();

    void createDestinationDatabaseLink(String value1, String sql, String value2, String value3, String value4, String sql2, String sql3);

    String getArchiveSelectStatement(String value, ExtendedTable t, ArchiveNameManagerBase ArchiveNameManager, DBModelInterface destModel,
            long blockDriver, int JobId) throws Exception;

    ExtendedTable mapCollectToSourceTable(String name);

    public Connection getConnection() throws SQLException;

    double getAverageRowSize(String sql1, String tableName) throws Exception;

    public String getCollectTableNameFor(String value) throws Exception;

    /**
     * Returns a String built from the source and temp table names.
     */
    public String insertCollectMapRow(String srcTableName, String tempTableName) throws Exception;

    public void deleteCollectTableFromMap(String value) throws Exception;

    
    /**
     * Deletes all map rows for the specified table and archive job ID.
     * @param value
     * @param value2 
     * @throws Exception
     */
    public void deleteCollectTableFromMap(String value, long value2) throws Exception;

    /**
     * Records one archive map row, combining source and destination names with the job ID and the
     * archived-through column ID.
     */
    public void insertArchiveMapRow(String srcTableName, String destTableName, int archiveJobID, String srcTableAlias, long archivedThroughColumnID,
            String substitutedSQL, String orderByClause, String detail) throws Exception;

    public void cleanupArchiveMapRows(String value) throws Exception;
    
    /**
     * Overload with an extra long, paired like the two deleteCollectTableFromMap overloads.
     */
    public void cleanupArchiveMapRows(String value, long value2) throws Exception;

    /**
     * The int parameter selects how many rows to return; it is named ALL_ROWS.
     */
    public List<ArchiveMapRow> lookupArchiveMapRows(String tableName, String value, long l, int ALL_ROWS) throws Exception;

    public List<ArchiveMapRow> lookupArchiveMapRowsByTime(String value, long mostRecentlyFinishedJobID) throws Exception;

    public List<ArchiveMapRow> lookupArchiveMapRowsByStatus(String value, String archiving) throws Exception;

    int lookupCurrentSchemaVersion() throws Exception;

    /**
     * Looks up by schema and host name and returns a long ID; lookupCommCellGuid goes the other
     * way from an int ID.
     */
    public long lookupCommCellId(String destTableName, String schema, String hostName) throws Exception;
    
    public String lookupCommCellGuid(String destTableName, String schema, int commcellID) throws Exception;

    public void insertCommCellId(String destTableName, String commcellGuid, long commcellID) throws Exception;
    
    public void setCommCellId(long commcellId);
    
    public long getCommCellId() throws Exception;
    
    public void readCollectMapForArchiveJob(long currentJobID, boolean exceptionFlag) throws Exception;

    List<CollectMapRow> readCollectInfoForCurrentJob(String tempTableName) throws Exception;

    List<CollectMapRow> readCollectInfoForCurrentSubclient(String destTableName) throws Exception;

    int modifyCollectRow(String destTableName, CollectMapRow c) throws Exception;

    int modifyArchiveRow(String destTableName, ArchiveMapRow arch) throws Exception;

    String getTempTableOwner(String destTableName, String host_name);

    String getTempTableFullName(String tempTableName);

    void shrinkTable(String schema3);

    /**
     * preArchive, cleanupArchive, postArchive and postPruning are the phase hooks around an
     * archive run.
     */
    void preArchive() throws Exception;

    void cleanupArchive(long currentJobID) throws Exception;

    void mergeIntoSingleDestTable(String schema, String host_name, String tempTableName) throws Exception;

    void cleanupDestination() throws Exception;

    String commaSeparatedPrimaryKeys(String tableName) throws Exception;
    
    /**
     * Overload that takes a limit on the keys it lists.
     */
    String commaSeparatedPrimaryKeys(String tableName, int limit) throws Exception;

    String seqColName();

    String andSeparatedPrimaryKeys(String srcTableAliasName, String value1, String archivedThroughColumnName) throws Exception;

    void setColumns(ArrayList<ExtendedTable> tables) throws Exception;

    ArrayList<Column> replacePrimaryKeys(ExtendedTable table) throws Exception;

    void upgradeCollectTablesIfNeeded() throws Exception;

    /**
     * Receives both source and destination models, so one implementation can act across the two
     * databases.
     */
    void postArchive(GraphProcessor model, DBModelInterface srcData, DBModelInterface destData, ArchiveNameManagerBase an, boolean aflag) throws Exception;

    List<String> getSystemSchemasToExclude() throws Exception;

    void setIntegratedSecurity(boolean value);

    void postPruning() throws Exception;

    /**
     * Given a table or column name, modify it so that the returned value is legal to use with the database,
     * even if slightly different from the source.
     * 
     * @param value
     * @return
     */
    String transformName(String value);

    /**
     * Returns a long, so the ID may exceed the int range.
     */
    long computeMaxID(String sql);

    /**
     * @param t
     * @param enableFlag
     */
    void alterFKConstraint(TableRelation t, boolean enableFlag) throws Exception;

    /**
     * @throws Exception
     */
    String alterPKConstraint(String value, String sql, boolean enable) throws Exception;

    /**
     * @param archivedThroughColumnName
     * @param tableName
     */
    String dropPKConstraint(Table tableName, String archivedThroughColumnName) throws Exception;

    /**
     * @param dropSQL
     */
    String dropFKConstraint(TableRelation dropSQL) throws Exception;

    /**
     * @param columns
     */
    String addPrimaryKey(Table columns) throws Exception;

    /**
     * A single flag both enables and disables every trigger on the table.
     */
    void alterAllTriggers(String table, boolean enable) throws Exception;

    void runDBStatus() throws Exception;
    
}
