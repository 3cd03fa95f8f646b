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
     * Reads the names of the schema's tables from the database metadata.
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
    JdbcTemplate getQueryRunner();

    /**
     * Creates an index on the source tables for faster collection.
     * 
     * @param collectTable
     * @throws Exception
     */
    void createIndex(String collectTable, ExtendedTable sourceTable) throws Exception;

    /**
     * Fills in one collect table.
     * 
     * @param collectTblName
     * @param sourceTable
     * @throws Exception
     */
    void createCollectTable(String collectTblName, ExtendedTable sourceTable, boolean createIndex) throws Exception;

    /**
     * Each create method takes the owner and name of the table it produces.
     */
    void createCollectMapTable(String owner, String tableName) throws Exception;

    void upgradeArchiveMapTable(String owner, String tableName) throws Exception;

    void createArchiveMapTable(String owner, String tableName) throws Exception;

    void createCommCellMapTable(String owner, String tableName) throws Exception;

    void dropCollectTables(boolean deleteFromMap, boolean cleanupTempTablesOnly) throws Exception;

    void dropTable(String tableName) throws Exception;

    void dropCollectIndex(String collectTable);

    void dropIndex(String indexName, String tableName);

    String computeCreateIndex(Table srcTable, Index index) throws Exception;

    boolean dataMaskingDropsConstraints() throws Exception;

    ArrayList<Integer> getCollectRowCounts(String tableName);

    int runDriverQuery(ExtendedTable drivingTable, String whereCondition) throws Exception;

    int executeStatement(String sql, int seqNo);

    boolean exists(String name);

    /**
     * Takes its own connection and schema instead of using the model's data source.
     */
    public boolean CheckTableExistsInDatabase(Connection connection, String owner, String tableName)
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
     * @param drivingTable
     * @return
     * @throws Exception
     */
    int archiveDriver(ExtendedTable drivingTable) throws Exception;

    /**
     * Returns an int row count; archiveRows below returns a long.
     */
    int deleteRows(String collectTable, ExtendedTable sourceTable, int seqNo, long rowThrough, ArchivedThroughCallback callback) throws Exception;

    /**
     * Copies rows from srcDB, the source model, into the archive table and reports progress through the callback.
     */
    long archiveRows(String collectTable, ArchiveNameManagerBase archiveManager, DBModelInterface srcDB, StringBuffer archiveTableName,
            ArchivedThroughCallback callback) throws Exception;

    /**
     * createSavePoint, rollBack and commit act on the model's current work.
     */
    void createSavePoint(String saveState);

    void rollBack();

    String getCollectTable(ExtendedTable t);

    void commit();

    void dropViews();

    void createView(String collectTable, String archiveTableName);

    void dropView(String viewName);

    void createDestView(String srcTableFullName, String viewName, String archiveTableName, List<ArchiveMapRow> pastArchiveTables) throws Exception;

    void createSourceView(String sourceTableFullName, String sourceViewName, String destViewName) throws Exception;

    void setTimer(Timer timer);

    int pushInitialRows(String sql, ExtendedTable t, int seqNo);

    int truncateTable(String tableName);

    void dropDatabaseLink(String linkName);

    /**
     * Takes seven string arguments, as does createDestinationDatabaseLink below.
     */
    void createDatabaseLink(String linkName, String username, String password, String host, String port, String databaseName, String schemaName);

    void storeDBLinks();

    boolean linkEstablished(String linkName);

    int getDataCount(String collectTblName);

    /**
     * Accepts a WrappedDataSource, while getDataSource returns a plain DataSource.
     */
    void setDataSource(WrappedDataSource dataSource);

    void setDatabase(String value);

    String getDatabase();

    void createDestinationDatabaseLink(String linkName, String username, String password, String host, String port, String databaseName, String schemaName);

    String getArchiveSelectStatement(String collectTable, ExtendedTable sourceTable, ArchiveNameManagerBase archiveManager, DBModelInterface srcDB,
            long startingRow, int batchSize) throws Exception;

    ExtendedTable mapCollectToSourceTable(String collectTable);

    public Connection getConnection() throws SQLException;

    double getAverageRowSize(String schema, String tableName) throws Exception;

    public String getCollectTableNameFor(String sourceTableFullName) throws Exception;

    /**
     * Returns the name of the collect table recorded for sourceTableName.
     */
    public String insertCollectMapRow(String mapTableFullName, String sourceTableName) throws Exception;

    public void deleteCollectTableFromMap(String collectTableName) throws Exception;

    
    /**
     * Deletes all map rows for the specified table and archive job ID.
     * @param collectTableName
     * @param jobId 
     * @throws Exception
     */
    public void deleteCollectTableFromMap(String collectTableName, long jobId) throws Exception;

    /**
     * Records one archive map row for the current job.
     */
    public void insertArchiveMapRow(String mapTable, String sourceTableFullName, int archiveTableId, String archiveTableName, long numRowsArchived,
            String status, String sourceViewName, String destViewName) throws Exception;

    public void cleanupArchiveMapRows(String mapTable) throws Exception;
    
    /**
     * Overload with an extra long, paired like the two deleteCollectTableFromMap overloads.
     */
    public void cleanupArchiveMapRows(String mapTable, long jobId) throws Exception;

    /**
     * The int parameter selects how many rows to return.
     */
    public List<ArchiveMapRow> lookupArchiveMapRows(String mapTable, String sourceTableFullName, long jobId, int maxRows) throws Exception;

    public List<ArchiveMapRow> lookupArchiveMapRowsByTime(String sourceTableFullName, long mostRecentlyFinishedJobID) throws Exception;

    public List<ArchiveMapRow> lookupArchiveMapRowsByStatus(String sourceTableFullName, String status) throws Exception;

    int lookupCurrentSchemaVersion() throws Exception;

    /**
     * Looks up by schema and host name and returns a long ID; lookupCommCellGuid goes the other
     * way from an int ID.
     */
    public long lookupCommCellId(String mapTable, String schema, String hostName) throws Exception;
    
    public String lookupCommCellGuid(String mapTable, String schema, int commcellID) throws Exception;

    public void insertCommCellId(String mapTable, String commcellGuid, long commcellID) throws Exception;
    
    public void setCommCellId(long commcellId);
    
    public long getCommCellId() throws Exception;
    
    public void readCollectMapForArchiveJob(long jobId, boolean exceptionFlag) throws Exception;

    List<CollectMapRow> readCollectInfoForCurrentJob(String mapTable) throws Exception;

    List<CollectMapRow> readCollectInfoForCurrentSubclient(String mapTable) throws Exception;

    int modifyCollectRow(String mapTable, CollectMapRow row) throws Exception;

    int modifyArchiveRow(String mapTable, ArchiveMapRow row) throws Exception;

    String getTempTableOwner(String tableName, String hostName);

    String getTempTableFullName(String tempTableName);

    void shrinkTable(String sourceTableFullName);

    /**
     * preArchive, cleanupArchive, postArchive and postPruning are the phase hooks around an
     * archive run.
     */
    void preArchive() throws Exception;

    void cleanupArchive(long jobId) throws Exception;

    void mergeIntoSingleDestTable(String mergedTableName, String archiveTableName, String sourceTableFullName) throws Exception;

    void cleanupDestination() throws Exception;

    String commaSeparatedPrimaryKeys(String tableName) throws Exception;
    
    /**
     * Overload that takes a limit on the keys it lists.
     */
    String commaSeparatedPrimaryKeys(String tableName, int limit) throws Exception;

    String seqColName();

    String andSeparatedPrimaryKeys(String tableName, String alias1, String alias2) throws Exception;

    void setColumns(ArrayList<ExtendedTable> tables) throws Exception;

    ArrayList<Column> replacePrimaryKeys(ExtendedTable table) throws Exception;

    void upgradeCollectTablesIfNeeded() throws Exception;

    /**
     * Receives both source and destination models, so one implementation can act across the two
     * databases.
     */
    void postArchive(GraphProcessor model, DBModelInterface srcData, DBModelInterface destData, ArchiveNameManagerBase archiveManager, boolean trialOnly) throws Exception;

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
    long computeMaxID(String collectTable);

    /**
     * @param t
     * @param enableFlag
     */
    void alterFKConstraint(TableRelation t, boolean enableFlag) throws Exception;

    /**
     * @throws Exception
     */
    String alterPKConstraint(String fullName, String pkName, boolean enable) throws Exception;

    /**
     * @param pkName
     * @param table
     */
    String dropPKConstraint(Table table, String pkName) throws Exception;

    /**
     * @param relation
     */
    String dropFKConstraint(TableRelation relation) throws Exception;

    /**
     * @param table
     */
    String addPrimaryKey(Table table) throws Exception;

    /**
     * A single flag both enables and disables every trigger on the table.
     */
    void alterAllTriggers(String table, boolean enable) throws Exception;

    void runDBStatus() throws Exception;
    
}
