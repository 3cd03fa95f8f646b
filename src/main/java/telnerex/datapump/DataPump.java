/*
 * Runs Oracle Data Pump and related administration over JDBC: export and import jobs, stopping and
 * restarting jobs, directory objects, RDS file utilities, database links and cleanup of orphaned
 * jobs. Most statements come from SQL resources loaded from the classpath; the rest are built
 * inline, and values are bound as parameters. Long statements go through execute(), which runs
 * them on a worker thread and joins it in 30-second slices, polling the controller each time and
 * calling this object's run() to report progress. run() reads the jobName and extraConnection
 * fields that expdp, impdp and restartJob set just before. parseExpdpLog reads an export log into
 * two parallel lists of table names and row counts, counts reported errors and throws on fatal
 * lines.
 */
package telnerex.datapump;

import archive.Controller;

import impl.OracleDBImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.text.StrTokenizer;

import utilities.SystemOut;

/**
 * Implements Runnable so that the instance itself can be passed to execute() as the periodic task,
 * which makes its run() report job progress on every poll.
 */
public class DataPump implements Runnable {

    /**
     * execute() and restartJob() check this for null before polling; the log parser, orphan
     * reporting, warnings, progress reports and link creation all reach the parent and its
     * configuration through it.
     */
    protected Controller controller;
    
    /**
     * test() passes this as numSecondsToRetry. With the one-second sleep in restartJob, 360 allows
     * up to 361 restart attempts, about six minutes plus the time each attempt takes.
     */
    public static final int NUM_SECONDS_WAIT_FOR_RESTART = 360;
    
    /**
     * Creating the lists here means the getters return empty lists, not null, before any log has
     * been parsed.
     */
    public DataPump( Controller controller ) {
        this.controller = controller;
        initParsing();
    }
    
    /**
     * Binds the cleaned path and then the object name into CreateDirectory.sql. The statement runs
     * on the calling thread without polling and is closed afterwards.
     */
    public void createDirectory( Connection connection, String directoryPath, String directoryObjectName ) throws Exception {
        String sql = getResourceFileContents( "CreateDirectory.sql" );
        int len = directoryPath.length();
        // Strips one trailing separator, but only when the path is longer than one character.
        // "c:/dumpdir/" becomes "c:/dumpdir", while "/" stays "/". "dir//" loses only its last
        // slash.
        if( len > 1 &&
            (directoryPath.endsWith( "/" ) || directoryPath.endsWith( "\\" ))
          ) {
            directoryPath = directoryPath.substring( 0, len-1 );
        }
        
        PreparedStatement pStmt = connection.prepareStatement( sql );
        pStmt.setString( 1, directoryPath );
        pStmt.setString( 2, directoryObjectName );
        
        // With pollParent false, execute() always takes its direct path, so any SQLException
        // reaches the caller right away.
        execute( pStmt, false, true, false, null );
    }

    /**
     * Calls the rdsadmin create_directory procedure in an anonymous block and binds only the name,
     * with no path. It runs outside execute(), so no server output is captured and the parent is
     * not polled.
     */
    public void createRDSDirectory( Connection connection, String directoryObjectName ) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append( "BEGIN\n" );
        sb.append( "rdsadmin.rdsadmin_util.create_directory(p_directory_name => ?);\n" );
        sb.append( "END;\n" );
        
        String sql = sb.toString();
        
        SystemOut.println( "Executing script with directory '" + directoryObjectName + "':\n" + sql );

        try(PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString( 1, directoryObjectName );
            stmt.execute();
        }
    }
    
    /**
     * Mirrors createDirectory: the name alone is bound into DropDirectory.sql, and the statement
     * runs directly and is closed.
     */
    public void dropDirectory( Connection connection, String directoryObjectName ) throws Exception {
        String sql = getResourceFileContents( "DropDirectory.sql" );
        
        PreparedStatement pStmt = connection.prepareStatement( sql );
        pStmt.setString( 1, directoryObjectName );
        
        execute( pStmt, false, true, false, null );
    }
    
    /**
     * Counterpart of createRDSDirectory, with the same direct execution and try-with-resources
     * closing.
     */
    public void dropRDSDirectory( Connection connection, String directoryObjectName ) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append( "BEGIN\n" );
        sb.append( "rdsadmin.rdsadmin_util.drop_directory(p_directory_name => ?);\n" );
        sb.append( "END;\n" );
        
        String sql = sb.toString();
        
        SystemOut.println( "Executing script with directory '" + directoryObjectName + "':\n" + sql );
        
        try(PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString( 1, directoryObjectName );
            stmt.execute();
        }
    }
    
    /**
     * Exercises the whole lifecycle in order. It parses a log from the dump directory, creates the
     * directory object, starts an export without waiting, stops it for restart and restarts it,
     * then drops the directory. The parse comes first and throws if the log file cannot be opened,
     * so the remaining steps run only when that file already exists.
     */
    public static void test( DataPump dp, List<String> schemas, DataSource sourceDataSource ) throws Exception {
        String logFileName = "MYDUMP.log";
        String dumpDir = "c:/dumpdir";
        String exportJobName = "My export job";
        String dirName = "MYDUMPDIR";
        
        Connection conn = sourceDataSource.getConnection();
        dp.parseExpdpLog( dumpDir, logFileName, conn );

        dp.createDirectory( conn, dumpDir, dirName );
        
        // "%U" is Data Pump's substitution for numbered dump files, and "1T" limits each file's
        // size. Parallelism is 2, the job is not waited on, and there is no remote link, no
        // flashback and no extra connection, so run() reports no progress.
        dp.expdp( 
            conn, 
            schemas, 
            "MYDUMP%U.dmp", 
            "1T", 
            logFileName, 
            dirName, 
            exportJobName,
            2,
            false,
            null, false, null    );
                                
        // The ten-second pause gives the export time to start before it is stopped.
        Thread.sleep( 10000 );

        // Stop and restart each use a fresh connection that is closed right after, separate from
        // the connection that ran the export.
        Connection stopConnection = sourceDataSource.getConnection();
        dp.stopJob( stopConnection, exportJobName, null, true, false );
        stopConnection.close();
        
        Connection restartConnection = sourceDataSource.getConnection();
        dp.restartJob( restartConnection, exportJobName, null, NUM_SECONDS_WAIT_FOR_RESTART, true, null );
        restartConnection.close();
     
        dp.dropDirectory( conn, dirName );
        conn.close();
    }

    /**
     * Binds the job name, an owner and a restart marker into StopJob.sql. Parameter 3 is "restart"
     * when forRestart is true, otherwise empty. pollParent decides whether execute() runs the stop
     * on a worker thread and polls.
     */
    public void stopJob( Connection connection, String jobName, String userName, boolean forRestart, boolean pollParent ) throws Exception {
        String sql = getResourceFileContents( "StopJob.sql" );
        PreparedStatement pStmt = connection.prepareStatement( sql );
        pStmt.setString( 1, jobName );
        // Only the first space-separated word of the upper-cased user is used, so "scott admin"
        // becomes "SCOTT". Null or empty gives "".
        if( userName != null && !userName.isEmpty() ) {
            String userString = userName.toUpperCase();
            String[] userWords = userString.split( " " );
            pStmt.setString( 2, userWords[0] );
        } else {
            pStmt.setString( 2, "" );
        }
        pStmt.setString( 3, (forRestart ? "restart" : "") );
        
        execute( pStmt, pollParent, true, false, null );
    }

    /**
     * Set by expdp, impdp and restartJob right before their execute() calls, and read by run() on
     * every poll. They keep their values after the call returns.
     */
    protected String jobName = null;
    protected Connection extraConnection = null;

    /**
     * Restart the datapump job specified with jobName. While the restart fails with
     * ORA-31626, it is retried once a second, up to numSecondsToRetry times.
     */
    public void restartJob( Connection connection, String jobName, String userName, int numSecondsToRetry, boolean waitForJob, Connection extraConnection ) throws Exception {
        // The SQL text is loaded once and reused for every attempt. The binding of user and wait
        // flag follows the same rules as stopJob, with "wait" in place of "restart".
        String sql = getResourceFileContents( "RestartJob.sql" );

        SQLException saveException = null;
        
        // The loop has no bound of its own. It ends by break on success or by a throw. Because
        // retryCount starts at 0, numSecondsToRetry 0 gives one attempt and 360 gives 361.
        for(int retryCount=0; ; ++retryCount) {
            // execute() closes the statement, so each attempt prepares its own.
            PreparedStatement pStmt = connection.prepareStatement( sql );
            pStmt.setString( 1, jobName );
            if( userName != null && !userName.isEmpty() ) {
                String userString = userName.toUpperCase();
                String[] userWords = userString.split( " " );
                pStmt.setString( 2, userWords[0] );
            } else {
                pStmt.setString( 2, "" );
            }
            pStmt.setString( 3, (waitForJob ? "wait" : "") );
            try {
                // The fields are set before every attempt, so run() can report progress for this
                // job while execute() polls.
                this.extraConnection = extraConnection;
                this.jobName = jobName;

                // Uses polling, finish tracking and this as the progress task. The five-argument
                // overload passes cancelStatement false, so an interrupt does not cancel the
                // running statement. Exceptions other than SQLException, such as
                // InterruptedException, skip the catch below and end the loop at once.
                execute( pStmt, true, true, true, this );
                saveException = null;
                break;
            }
            catch( SQLException ex ) {
                saveException = ex;
                // The loop gives up when the retry budget is spent or when the error is anything
                // other than ORA-31626. The loop only waits and retries when ORA-31626 is reported
                // and retries remain.
                if( retryCount >= numSecondsToRetry
                    ||
                    !ex.toString().contains( "ORA-31626:" )
                  ) {
                    SystemOut.println( "Failing with exception after " + retryCount + " tries: " + ex );
                    SystemOut.printStackTrace( ex, false );
                    throw ex;
                }
            }

            // Check for interrupt status, then sleep for a second before trying
            // to restart the job once again.
            if( controller != null ) {
                try {
                    controller.pollParent();
                }
                catch( InterruptedException iex ) {
                    SystemOut.println( "restart attempt has been interrupted at retry " + retryCount );
                    throw iex;
                }
            }
            // saveException still holds the ORA-31626 error here, because a successful attempt
            // leaves the loop through break before reaching this point.
            SystemOut.println( "Sleep 1 sec and retry #" + (retryCount+1) + " after exception " + saveException );
            Thread.sleep( 1000 );
        }
    }
                
    /**
     * Starts a schema-mode export through Export.sql with ten bound parameters, after reporting
     * stale jobs to the parent. It runs through the polling path with progress reporting, so it
     * returns when the job statement finishes or throws when the parent interrupts.
     */
    public void expdp( 
            Connection connection, 
            List<String> schemas, 
            String dumpFileName,
            String fileSize,
            String logFileName,
            String dumpDirectoryVariable,
            String jobName,  
            int parallelism,
            boolean waitForJob,
            String remoteLink,
            boolean flashback,
            Connection extraConnection 
            ) throws Exception {

        try {
            // Jobs that are not running, except the one about to start, are handed to the
            // controller by numeric id. Any failure here, including from the controller, is logged
            // and ignored, so the export still starts.
            List<Long> orphans = getOrphanedJobs( connection, jobName, true );
            for( long jobId : orphans ) {
                controller.orphanJobToParent( jobId );
            }
        }
        catch( Throwable t ) {
            SystemOut.println( "Ignoring " + t + " while looking for orphaned export jobs" );
        }

        String sql = getResourceFileContents( "Export.sql" );
        PreparedStatement pStmt = connection.prepareStatement( sql );
        // This only logs. The flashback request itself reaches the SQL as "yes" in parameter 10.
        if( flashback ) {
            SystemOut.println( "Flashback time will be set to the current timestamp" );
        }
        // Schemas are bound as one quoted list, for example ["hr","sales"] becomes "'HR','SALES'".
        pStmt.setString( 1, prepareItems( schemas, "schema" ) );
        pStmt.setString( 2, dumpFileName );
        // Null file size and null remote link are bound as empty strings, which is how the script
        // receives "not given".
        pStmt.setString( 3, (fileSize == null ? "" : fileSize) );
        pStmt.setString( 4, logFileName );
        pStmt.setString( 5, dumpDirectoryVariable );
        pStmt.setString( 6, jobName );
        pStmt.setInt(    7, parallelism );
        pStmt.setString( 8, (waitForJob ? "wait" : "") );
        pStmt.setString( 9, (remoteLink == null ? "" : remoteLink) );
        
        pStmt.setString( 10, (flashback ? "yes" : "") );

        this.jobName = jobName;
        this.extraConnection = extraConnection;

        execute( pStmt, true, true, true, this );
    }

    /**
     * Wraps the input in single quotes exactly as given: "x" becomes "'x'". A null input becomes
     * "'null'" because StringBuilder appends null as that text.
     */
    public static String quote( String input ) {
        StringBuilder sb = new StringBuilder();
        sb.append( "'" );
        sb.append( input );
        sb.append( "'" );
        return sb.toString();
    }
    
    // ---------------------------------------------------------------------------
    // Parse the Data Pump log file to obtain table sizing values ...
    // ---------------------------------------------------------------------------
        
    protected ArrayList<String> tableLongNames;
    /**
     * Parallel to tableLongNames. An entry is added to both lists only after the row count parses,
     * so index i in each list refers to the same log line.
     */
    protected ArrayList<Long>   rowsCounts;
    
    /**
     * Returns the live list. Each parse replaces it with a new list, so a reference obtained
     * earlier keeps the older contents.
     */
    public ArrayList<String> getTableLongNames() {
        return tableLongNames;
    }
    
    public ArrayList<Long> getRowsCounts() {
        return rowsCounts;
    }
    
    /**
     * Replaces both lists instead of clearing them, so lists handed out earlier are not emptied.
     */
    protected void initParsing() {
        tableLongNames = new ArrayList<>();
        rowsCounts = new ArrayList<>();
    }
    
    /**
     * Joins a quoted long name and its tablespace in tableLongNames entries, for example
     * "HR"."EMP"'.'.'USERS.
     */
    public final String TABLESPACE_SEPARATOR = "'.'.'";
    
    /**
     * Reads the export log from the local file system and echoes every line. It records each table
     * line's name, tablespace and row count, and tracks the latest positive "completed with N
     * error(s)" count. It throws with the last fatal message if any fatal line was seen, or if a
     * fatal error is simulated, and otherwise returns the error count. That count is 0 when no
     * such line appears.
     */
    public int parseExpdpLog( String directoryPath, 
                              String logFileName,
                              Connection connection     ) throws Exception {
        // Initialize -----
        initParsing();
        
        File logFile = new File( directoryPath, logFileName );

        FileReader fileReader = new FileReader( logFile );

        BufferedReader bufferedReader = new BufferedReader( fileReader );
        String line;
        
        int fatalErrorsFound = 0;
        String lastFatalError = null;
        
        int numErrors = 0;
        
        while( (line = bufferedReader.readLine()) != null ) {

            SystemOut.println( line );
            
            // Only a positive count replaces numErrors. Lines without the marker give 0, and an
            // unparsable count gives -1; both leave the earlier value, so the last positive count
            // wins.
            int errorCheck = lineContainsErrors( line );
            if( errorCheck > 0 ) {
                numErrors = errorCheck;
            }
            
            // StrTokenizer splits on spaces and treats double quotes as quote characters, and by
            // default it drops empty tokens from runs of spaces. For the sample line below, the
            // last two tokens are "100194" and "rows".
            StrTokenizer st = new StrTokenizer( line, ' ', '"' );
            
            // Example of a table line:
            // . . "SCHEMA"."TABLE_NAME"                                5 MB  100194 rows

            String [] tokens = st.getTokenArray();
            
            // A table line needs at least six tokens, the literal quote-dot-quote sequence and a
            // last token of "rows". Any other line is only checked for row counts and fatal
            // markers.
            if( tokens.length >= 6 && line.contains( "\".\"" ) && tokens[tokens.length-1].equals( "rows" ) ) {
                // Table lines contain a quoted long name and at least six tokens, the last "rows"
                int firstDblQuote = line.indexOf( '\"' );
                int lastDblQuote = line.lastIndexOf( '\"' );
                // With a single double quote on the line, no name can be cut out. The line counts
                // as fatal, and continue also skips the fatal-marker check below for it.
                if( firstDblQuote == lastDblQuote ||
                    firstDblQuote < 0                 ||
                    lastDblQuote < 0                      ) {
                    lastFatalError = "Last name not found in log line: " + line;
                    SystemOut.println( "INTERNAL ERROR: last name was not found in this log line" );
                    ++fatalErrorsFound;
                    continue;
                }
                // Takes the raw text from the first to the last double quote inclusive, for
                // example "SCHEMA"."TABLE_NAME" with its quotes. This text is what getTablespace
                // splits.
                String longName = line.substring( firstDblQuote, lastDblQuote+1 );
                // One dba_tables query runs for each table line, and a database error here ends
                // the parse with that exception.
                String tablespace = getTablespace( connection, longName );

                StringBuilder sb = new StringBuilder();
                sb.append( longName );
                sb.append( TABLESPACE_SEPARATOR );
                sb.append( tablespace );

                // If the token before "rows" is not a number, the line is skipped entirely.
                // Neither list changes, and the fatal-marker check is also skipped.
                String nextToLastField = tokens[tokens.length-2];
                try {
                    Long numRows = Long.parseLong( nextToLastField );
                    rowsCounts.add( numRows );
                    tableLongNames.add( sb.toString() );
                }
                catch( NumberFormatException ne ) {
                    continue;
                }
            }
            // Any of these markers counts as fatal, and the most recent matching line becomes the
            // exception message.
            if( line.contains( "ORA-19502:" ) || 
                line.contains( "ORA-27072:" ) ||
                line.contains( "stopped due to fatal error" ) ) {
                SystemOut.println( "FATAL ERROR found in: " + line );
                lastFatalError = line;
                ++fatalErrorsFound;
            }
        }
        
        // Closing the FileReader releases the file handle the BufferedReader reads from.
        fileReader.close();
        
        // The forced error applies only when no real fatal line was found, so a real message
        // always takes precedence.
        if( controller.getConfig().isForceDataPumpError() &&
            lastFatalError == null ) {
            fatalErrorsFound = 1;
            lastFatalError = "Fatal error simulated by registry key";
        }
        
        if( lastFatalError != null ) {
            SystemOut.println( "" + fatalErrorsFound + " fatal errors were found" );
            // Throws after the lists have been filled, so callers catching this can still read the
            // sizing data collected before the failure.
            throw new Exception( lastFatalError );
        }
        
        // Feeds a built-in "completed with errors" line through lineContainsErrors. It parses to
        // six errors, replacing the count and also sending the warning to the parent.
        if( controller.getConfig().isForceDataPumpCWE() ) {
            SystemOut.println( "Simulating CWE" );
            String simulatedLine = "Job \"CVORACLE\".\"CVEX1186055\" completed with 6 error(s) at Sat Nov 27 18:22:03 2021 elapsed 0 00:04:42";
            int errorCheck = lineContainsErrors( simulatedLine );
            if( errorCheck > 0 ) {
                numErrors = errorCheck;
            }
        }

        return numErrors;
    }
    
    /**
     * Returns the count between " completed with " and " error(s) at ". For "... completed with 9
     * error(s) at ..." it returns 9. It returns 0 when either marker is missing and -1 when the
     * text between them is not an integer. Only a positive count sends a warning to the parent,
     * and a failure to send it is logged and ignored.
     */
    public int lineContainsErrors( String line ) {
        // Example:
        // Job \"CVORACLE\".\"CVEX0286262\" completed with 9 error(s) at Tue Mar 31 14:09:12 2020 elapsed 0 00:00:26

        final String completedWithMarker = " completed with ";
        final String errorsAtMarker = " error(s) at ";

        int completedWithIdx = line.indexOf( completedWithMarker );
        int errorsAtIdx = line.indexOf( errorsAtMarker );
            
        // Requiring the second marker to come after the first keeps the substring range valid.
        // indexOf finds first occurrences, so an earlier " error(s) at " makes the line count as
        // having no errors.
        if( completedWithIdx >= 0 && errorsAtIdx > completedWithIdx ) {
            SystemOut.println( "This log line indicates errors: " + line );
            String numString = line.substring( completedWithIdx+completedWithMarker.length(), errorsAtIdx );
            int numErrors = -1;
            try {
                numErrors = Integer.parseInt( numString );
            }
            catch( NumberFormatException ex ) {
                SystemOut.println( "Failed to parse number string: " + numString );
            }

            SystemOut.println( "Completed with " + numErrors + " errors" );

            // Report the errors to the parent
            if( numErrors > 0 ) {
                try {
                    controller.warningToParent( "Errors Detected:", line );
                }
                catch( Exception e ) {
                    SystemOut.println( "Ignoring exception sending warning: " + e );
                    SystemOut.printStackTrace( e, false );
                }
            }

            return numErrors;
        }
        return 0;
    }

    /**
     * Returned whenever no tablespace can be found: a malformed name, no matching row in
     * dba_tables, or a null tablespace_name.
     */
    public final String NO_TABLESPACE = "*NONE*";
    
    /**
     * Splits at the quote-dot-quote sequence: "\"BIG\".\"MEDIUM_TEST_TABLE\"" gives "\"BIG" and
     * "MEDIUM_TEST_TABLE\"". The leading quote is stripped from the schema and the trailing quote,
     * if present, from the table. A name with more parts is logged and only its first two parts
     * are used.
     */
    public String getTablespace( Connection connection, String longName ) throws Exception {
        // "BIG"."MEDIUM_TEST_TABLE"        
        // takes qualified name as parameter and returns tablespace

        String [] names = longName.split( "\".\"" );
        if( names.length < 2 ) {
            SystemOut.println( "Invalid table long name " + longName );
            return NO_TABLESPACE;
        }
        if( names.length != 2 ) {
            SystemOut.println( "Long name with extra fields " + longName );
        }
        String quotedSchema = names[0];
        String quotedTable = names[1];
        // The schema part must start with a quote. Otherwise the method returns NO_TABLESPACE
        // without querying, because it cannot tell where the schema name begins.
        if( !quotedSchema.startsWith( "\"" ) ) {
            SystemOut.println( "Table long name missing leading double quote " + longName );
            return NO_TABLESPACE;
        }
        String schema = quotedSchema.substring( 1 );
        String tableName = (quotedTable.endsWith("\"") ? quotedTable.substring( 0, quotedTable.length()-1 ) : quotedTable);

        String sql = "select tablespace_name from dba_tables where owner=? and table_name=?";
        SystemOut.println( "Running " + sql + " with owner '" + schema + "' and table_name '" + tableName + "'" );

        String tablespace = null;
        // Only the first row is read. Closing the statement also closes its ResultSet under JDBC
        // rules.
        try(PreparedStatement ps = connection.prepareStatement( sql )) {
            ps.setString( 1, schema );
            ps.setString( 2, tableName );
            ResultSet rs = ps.executeQuery();
            if( rs.next() ) {
                tablespace = rs.getString( 1 );
            }
        }
        if( tablespace == null ) {
            return NO_TABLESPACE;
        }
        return tablespace;
    }
    
    // ---------------------------------------------------------------------------
    // Import data from a dump file stored in a dump directory
    // ---------------------------------------------------------------------------

    protected String prepareItems( List<String> items, String itemName ) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for( String item : items ) {
            if( count > 0 ) {
                sb.append( "," );
            }
            sb.append( "'" );
            SystemOut.println( "Data Pump job processes " + itemName + " " + item );
            sb.append( item );
            sb.append( "'" );
            ++count;
        }
        return sb.toString().toUpperCase();
    }
    
    /**
     * Runs Import.sql with ten bound parameters after optionally splicing tablespace remaps into
     * its text, then executes through the polling path with progress reporting, like expdp. Both
     * lists and the map are iterated or queried, so none of them may be null.
     */
    public void impdp( 
            Connection connection, 
            List<String> schemas, 
            List<String> tables,
            String dumpFileName,
            String logFileName,
            String oracleDirectoryObjectName,
            String jobName,  
            int parallelism, 
            boolean waitForJob,
            boolean overwriteTables,   
            String remoteLink,
            Connection extraConnection,
            Map<String,String> remapTablespaces
            ) throws Exception {

        String sql = getResourceFileContents( "Import.sql" );

        // An empty map leaves the script text unchanged, including the tag.
        if( !remapTablespaces.isEmpty() ) {
            
            // Insert the tablespace remaps at the tag in Import.sql
            String[] sqlSplit = sql.split( "java_add_code_here" );
            
            // Exactly one tag, with text after it, gives two parts. A missing tag gives one part,
            // and so does a tag at the very end, because split drops trailing empty strings. Any
            // of these cases fails here.
            if( sqlSplit.length != 2 ) {
                throw new Exception( "Import.sql contains no tag for splitting" );
            }
            
            StringBuffer sb = new StringBuffer();
            
            // Each entry becomes a line such as
            // DBMS_DATAPUMP.METADATA_REMAP(handle,'REMAP_TABLESPACE','USERS','DATA'); with quotes
            // doubled. The spliced text refers to a variable named handle, which must be in scope
            // at the tag.
            final String  remapCallStart = "DBMS_DATAPUMP.METADATA_REMAP(handle,'REMAP_TABLESPACE','";
            final String  remapCallEnd = "');\n";

            sb.append( sqlSplit[0] );
            sb.append( "\n" );
            
            // The calls appear in the iteration order of the map passed in.
            for(   Map.Entry<String, String> entry : remapTablespaces.entrySet()   ) {
                String tablespaceFrom = entry.getKey();
                String tablespaceTo = entry.getValue();
                SystemOut.println( "Remap from tablespace '" + tablespaceFrom + "' to '" + tablespaceTo + "'" );
                sb.append( remapCallStart );
                sb.append( sqlLiteralText( tablespaceFrom ) );
                sb.append( "','" );
                sb.append( sqlLiteralText( tablespaceTo ) );
                sb.append( remapCallEnd );
            }
            
            sb.append( sqlSplit[1] );
            
            sql = sb.toString();
        }
        
        PreparedStatement pStmt = connection.prepareStatement( sql );
        pStmt.setString( 1, prepareItems( schemas, "schema" ) );
        pStmt.setString( 2, prepareItems( tables, "table" ) );
        pStmt.setString( 3, dumpFileName );
        pStmt.setString( 4, logFileName );
        pStmt.setString( 5, oracleDirectoryObjectName );
        pStmt.setString( 6, jobName );
        pStmt.setInt(    7, parallelism );
        pStmt.setString( 8, (waitForJob ? "wait" : "") );
        // "overwrite" tells the script to replace existing tables; otherwise an empty string is
        // bound.
        pStmt.setString( 9, (overwriteTables ? "overwrite" : "") );
        pStmt.setString( 10, (remoteLink == null ? "" : remoteLink) );
        
        this.jobName = jobName;
        this.extraConnection = extraConnection;

        execute( pStmt, true, true, true, this );
    }
    
    // ----------------------------------------------------------------------------- 
    // RDS File Manipulation
    // -----------------------------------------------------------------------------

    public List<String> readRDSFile( Connection connection, String directory, String basename ) throws Exception {
        // Logs the query, since quiet mode is off.
        return readRDSFile( connection, directory, basename, false );
    }
    
    /**
     * Returns the file's lines in row order. A SQL NULL row becomes "", so blank lines are kept as
     * empty strings instead of nulls.
     */
    public List<String> readRDSFile( Connection connection, String directory, String basename, boolean quietFlag ) throws Exception {
        List<String> ret = new ArrayList<>();
        
        String sql = "select * from table(RDSADMIN.RDS_FILE_UTIL.READ_TEXT_FILE(?,?))";

        if( !quietFlag ) {
            SystemOut.println( "Running " + sql + " with directory '" + directory + "' and file '" + basename + "'" );
        }

        try( PreparedStatement stmt = connection.prepareStatement( sql ) ) {
            stmt.setString( 1, directory );
            stmt.setString( 2, basename );
            ResultSet rs = stmt.executeQuery();

            while( rs.next() ) {
                String line = rs.getString( 1 );
                if( line == null ) {
                    ret.add("");
                }
                else {
                    ret.add( line );
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Keeps only rows whose second column is "file" and whose first column is not null, and
     * returns their names. When allSizes is given, each kept file's size from column 3 is appended
     * to it in the same order as the names. whereClause is appended to the query text as it
     * stands, after a space.
     */
    public List<String> listRDSFiles( Connection connection, String directory, String whereClause, List<Long> allSizes, boolean quietFlag ) throws Exception {
        List<String> ret = new ArrayList<>();
        
        String sql = listRDSFilesSQL( directory, whereClause );

        if( !quietFlag ) {
            SystemOut.println( "Running " + sql );
        }

        try( PreparedStatement stmt = connection.prepareStatement( sql ) ) {
            ResultSet rs = stmt.executeQuery();

            while( rs.next() ) {
                String type = rs.getString( 2 );
                if( type != null && type.equals( "file" ) ) {
                    String fileName = rs.getString( 1 );
                    if( fileName != null ) {
                        ret.add( fileName );
                        
                        if( allSizes != null ) {
                            // A null or non-numeric size makes Long.parseLong throw, which ends
                            // the whole listing with that exception.
                            allSizes.add( Long.parseLong( rs.getString( 3 ) ) );
                        }
                    }
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Lists every file with logging on and without collecting sizes.
     */
    public List<String> listRDSFiles( Connection connection, String directory ) throws Exception {
        return listRDSFiles( connection, directory, null, null, false );
    }
    
    /**
     * Writes contents to a file through UTL_FILE in 'w' mode, which replaces an existing file.
     * putf treats %s and \n in the contents as format items, so such text is not written
     * literally.
     */
    public void createTestFile( Connection connection, String directoryObjectName, String fileName, String contents ) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append( "DECLARE\n" );
        sb.append( "l_file      utl_file.file_type;\n" );
        sb.append( "BEGIN\n" );
        sb.append( "l_file := utl_file.fopen(?, ?, 'w');\n" );
        sb.append( "utl_file.putf(l_file, ?);\n" );
        sb.append( "utl_file.fclose(l_file);\n" );
        sb.append( "END;\n" );
        
        String sql = sb.toString();
        
        SystemOut.println( "Executing script with directory '" + directoryObjectName + "', file '" + fileName + "' and contents '" + contents + "':\n" + sql );
        
        try(PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString( 1, directoryObjectName );
            stmt.setString( 2, fileName );
            stmt.setString( 3, contents );
            stmt.execute();
        }
    }
    
    /**
     * Puts the directory into a quoted literal with its quotes doubled, for example DATA_PUMP_DIR
     * gives listdir(p_directory => 'DATA_PUMP_DIR'). Any whereClause is added after a space.
     */
    protected String listRDSFilesSQL( String directory, String whereClause ) {
        StringBuilder sb = new StringBuilder();
        sb.append( "select * from TABLE(rdsadmin.rds_file_util.listdir(p_directory => '" );
        sb.append( sqlLiteralText( directory ) );
        sb.append( "'))" );
        if( whereClause != null ) {
            sb.append( " " );
            sb.append( whereClause );
        }
        return sb.toString();
    }
    
    /**
     * Doubles each single quote so the value can sit inside a '...' literal: O'X becomes O''X.
     */
    private static String sqlLiteralText( String value ) {
        return value.replace( "'", "''" );
    }
    
    /**
     * Accepts a quoted name longer than two characters with no quote inside it, or an unquoted
     * name that starts with a letter followed by letters, digits, _, $ or #. SCOTT passes, 1ABC
     * and A-B fail, and an empty string fails. Character.isLetter also accepts non-ASCII letters.
     */
    private static boolean isSqlName( String name ) {
        int len = name.length();
        if( len > 2 && name.startsWith( "\"" ) && name.endsWith( "\"" ) ) {
            // The first quote after position 0 must be the closing one, so a name such as
            // "\"a\"b\"" is rejected.
            return name.indexOf( '"', 1 ) == len - 1;
        }
        // A bare "\"\"" of length 2 falls through to here and fails, because a quote is not a
        // letter.
        if( len == 0 || !Character.isLetter( name.charAt( 0 ) ) ) {
            return false;
        }
        for( int i = 1; i < len; ++i ) {
            char c = name.charAt( i );
            if( !Character.isLetterOrDigit( c ) && c != '_' && c != '$' && c != '#' ) {
                return false;
            }
        }
        return true;
    }
    
    // -------------------------------------------------------------------------------------
    // Externals
    // -------------------------------------------------------------------------------------
    protected String getResourceFileContents( String fileName ) throws IOException {
        // Without a leading slash, the name resolves against DataPump's own package under
        // Class.getResourceAsStream rules. The text is decoded as UTF-8.
        try( InputStream in = DataPump.class.getResourceAsStream( fileName ) ) {
            return  IOUtils.toString( in, "UTF-8" );
        }
    }
    
    /**
     * Written by the worker thread and read after join(). The join makes the worker's write
     * visible to the caller under the Java memory model.
     */
    protected Exception caughtException = null;
    /**
     * Reset to false when a tracked execution starts and set to true only after it ends without an
     * exception, so false after a call means the statement failed or is still running.
     */
    protected boolean executeFinished = false;
    
    public boolean didLastExecuteFinish() {
        return executeFinished;
    }
    
    /**
     * Executes the statement and reads through any further results until getMoreResults returns
     * false, which happens at the first result that is not a ResultSet. The statement is closed in
     * finally even on failure. When trackFinished is set, the flag becomes true only if nothing
     * threw.
     */
    protected void executeAndClose( PreparedStatement pStmt, boolean trackFinished ) throws SQLException {
        if( trackFinished ) {
            executeFinished = false;
        }

        try {
            pStmt.execute();
            while( pStmt.getMoreResults() ) {
                pStmt.getResultSet();
            }
        }
        finally {
            pStmt.close();
        }
        if( trackFinished ) {
            executeFinished = true;
        }
    }
    
    /**
     * Reset to "" at the start of each execute(). It stays "" when the statement fails before its
     * output is read.
     */
    protected String scriptOutput = "";
    
    /**
     * The join slice in execute(). A statement that runs 95 seconds triggers three progress runs
     * and three polls, at about 30, 60 and 90 seconds.
     */
    public final int NUM_MILLISECONDS_BETWEEN_POLLS = 30_000;
    
    /**
     * Versions of execute() call with varying degrees of complexity.
     */
    protected String execute( PreparedStatement pStmt, boolean pollParent, boolean closeFlag, boolean trackFinished, Runnable periodicRun ) throws Exception {
        return execute( pStmt, pollParent, closeFlag, trackFinished, periodicRun, false );
    }
    
    /**
     * Returns the server output that OracleScriptOutput captured. It runs the statement directly
     * when there is no connected controller or polling is off, and otherwise runs it on a worker
     * thread. With closeFlag false the statement stays open for the caller.
     */
    protected String execute( PreparedStatement pStmt, boolean pollParent, boolean closeFlag, boolean trackFinished, Runnable periodicRun, boolean cancelStatement ) throws Exception {
        scriptOutput = "";
        final int OUTPUT_SIZE_LIMIT = 0;
        
        // If we don't have a controller, are not connected to a controller or were
        // asked not to poll, run the statement directly.
        if( controller == null ||
            !controller.connectedToParent() ||
            !pollParent    ) {

            // On this path any SQLException propagates straight to the caller, and
            // try-with-resources closes the output helper either way.
            try( OracleScriptOutput oso = new OracleScriptOutput( pStmt.getConnection() ) ) {

                oso.enable( OUTPUT_SIZE_LIMIT );
                if( closeFlag ) {
                    executeAndClose( pStmt, trackFinished );
                }
                else {
                    pStmt.execute();
                }
                // The output is read after execution and before disable.
                scriptOutput = oso.show( false );
                oso.disable();
                return scriptOutput;
            }
        }

        // ................................................................................
        // Execute the statement inside a new thread which we can join with a time limit
        // to allow polling of the parent.
        // If we get an exception while executing, we store it in an instance variable
        // and handle it after the join.
        // ................................................................................

        caughtException = null;
        // A local class that captures the effectively final parameters. Only SQLException is
        // stored for the caller; any other exception ends the worker without setting
        // caughtException, so execute() then returns the current scriptOutput.
        class StatementRunner extends Thread {
            // Run the statement we're given; the caller polls the parent while it is running.
            @Override
            public void run() {
                try {
                    try( OracleScriptOutput oso = new OracleScriptOutput( pStmt.getConnection() ) ) {
                        oso.enable( OUTPUT_SIZE_LIMIT );
                        if( closeFlag ) {
                            executeAndClose( pStmt, trackFinished );
                        }
                        else {
                            pStmt.execute();
                        }
                        scriptOutput = oso.show( false );
                        oso.disable();
                    }
                }
                catch( SQLException e ) {
                    SystemOut.println( "Caught exception while executing Oracle statement: " + e );
                    e.printStackTrace();
                    caughtException = e;
                }
            }
        }
        
        Thread worker = new StatementRunner();
        worker.start();

        // Each pass waits up to one poll interval. When the worker is still alive, the progress
        // task runs first and then the parent is polled. If the worker ends during the join, the
        // loop exits without a final progress run.
        while( true ) {
            worker.join( NUM_MILLISECONDS_BETWEEN_POLLS );
            if( !worker.isAlive() ) {
                break;
            }
            if( periodicRun != null ) {
                periodicRun.run();
            }
            try {
                controller.pollParent();
            }
            catch( InterruptedException ie ) {
                // Cancel failures are only logged, so the InterruptedException still reaches the
                // caller either way.
                if( cancelStatement ) {
                    try {
                        pStmt.cancel();
                    }
                    catch( Exception ex ) {
                        SystemOut.println( "Ignoring exception during interruption cancel: " + ex.toString() );
                    }
                }
                throw ie;
            }
        }

        // Rethrows the worker's SQLException on the caller's thread, so failures look the same on
        // both paths.
        if( caughtException != null ) {
            throw caughtException;
        }
        return scriptOutput;    
    }
    
    /**
     * Binds source and destination directories and file names plus the link into PutFile.sql, and
     * runs it directly.
     */
    public void putFile( Connection connection, String sourceDirectory, String sourceFileName, String destDirectory, String destFileName, String remoteLink ) throws Exception {
        String sql = getResourceFileContents( "PutFile.sql" );
        PreparedStatement pStmt = connection.prepareStatement( sql );
        pStmt.setString( 1, sourceDirectory );
        pStmt.setString( 2, sourceFileName );
        pStmt.setString( 3, destDirectory );
        pStmt.setString( 4, destFileName );
        pStmt.setString( 5, remoteLink );
        execute( pStmt, false, true, false, null );
    }
    
    /**
     * destDirectoryPath is used only on this machine to delete an existing destination file first.
     * The database side is told the destination through destDirectoryObject.
     */
    public void getFile( Connection connection, String sourceDirectoryObject, String sourceFileName, String destDirectoryPath, String destDirectoryObject, String destFileName, String remoteLink ) throws Exception {
        String sql = getResourceFileContents( "GetFile.sql" );
        PreparedStatement pStmt = connection.prepareStatement( sql );
        File destFile = new File( destDirectoryPath, destFileName );
        if( destFile.exists() ) {
            SystemOut.println( "Removing " + destFile.getCanonicalPath() + " which already exists" );
            destFile.delete();
        }
        pStmt.setString( 1, sourceDirectoryObject );
        pStmt.setString( 2, sourceFileName );
        pStmt.setString( 3, destDirectoryObject );
        pStmt.setString( 4, destFileName );
        pStmt.setString( 5, remoteLink );
        execute( pStmt, false, true, false, null );
    }
    
    // ////////////////////////////////////////////////////////
    // Database Link Management
    //////////////////////////////////////////////////////////

    public void dropDatabaseLink( Connection connection, String linkName, boolean ignoreErrors ) throws SQLException {
        dropDatabaseLink( connection, linkName, ignoreErrors, false );
    }
    
    /**
     * The link name becomes part of the DDL text, because identifiers cannot be bound. With
     * ignoreErrors, a failing drop, for example of a link that does not exist, is logged and the
     * method returns normally.
     */
    public void dropDatabaseLink( Connection connection, String linkName, boolean ignoreErrors, boolean publicFlag ) throws SQLException {
        String dropString = " DROP " + (publicFlag ? "PUBLIC " : "") + "DATABASE LINK ";
        String sql = dropString + linkName;
        try( PreparedStatement stmt = connection.prepareStatement( sql ) ) {
            SystemOut.println( "Running " + sql );
            if( ignoreErrors ) {
                try {
                    stmt.execute();
                }
                catch( SQLException ex ) {
                    SystemOut.println( "Ignoring " + ex );
                }
            }
            else {
                stmt.execute();
            }
        }
    }
    
    /**
     * Binds directory and file into RemoveRDSFile.sql. With ignoreErrors, a SQLException only
     * prints its stack trace.
     */
    public void removeRDSFile( Connection connection, String directoryName, String fileBasename, boolean ignoreErrors ) throws Exception {
        String sql = getResourceFileContents( "RemoveRDSFile.sql" );
        
        try(PreparedStatement pStmt = connection.prepareStatement( sql )) {

            pStmt.setString( 1, directoryName );
            pStmt.setString( 2, fileBasename );
            SystemOut.println( "Removing " + fileBasename + " from RDS directory " + directoryName );

            if( ignoreErrors ) {
                try {
                    pStmt.execute();
                }
                catch( SQLException ex ) {
                    SystemOut.printStackTrace( ex, false );
                }
            }
            else {
                pStmt.execute();
            }
        }
    }
    
    
    /**
     * Creates a private link.
     */
    public void createDatabaseLink( Connection connection, String linkName, String user, String password, String hostname, int port, String sid ) throws Exception {
        createDatabaseLink( connection, linkName, user, password, hostname, port, sid, false );
    }
    
    /**
     * The user must be a valid SQL name without spaces. This rejects a quoted "\"A B\"" that
     * isSqlName alone would allow. The password goes inside double quotes in IDENTIFIED BY, so it
     * may not contain one. Two copies of the statement are built in step: the executed one and a
     * logged one where the password is replaced.
     */
    public void createDatabaseLink( Connection connection, String linkName, String user, String password, String hostname, int port, String sid, boolean publicFlag ) throws Exception {
        if( user.isEmpty() ) {
            throw new Exception( "User is empty" );
        }
        if( user.contains( " " ) || !isSqlName( user ) ) {
            throw new Exception( "Invalid user: " + user );
        }
        if( password.isEmpty() ) {
            throw new Exception( "Password is empty" );
        }
        if( password.contains( "\"" ) ) {
            throw new Exception( "Invalid password" );
        }
        // A TLS port of 0 selects the TCP connect string with the given port. Any other value
        // selects the SSL string, and the TLS port replaces the port argument.
        int destTLSPort = controller.getConfig().getDestTLSPort();
        
        String descriptionString = (destTLSPort == 0
                                    ? OracleDBImpl.computeTCPConnectStringForOracleRDS( hostname, port, sid )
                                    : OracleDBImpl.computeSSLConnectStringForOracleRDS( hostname, destTLSPort, sid ));
        
        StringBuilder sb = new StringBuilder();
        StringBuilder sbHidden = new StringBuilder();
        
        final String createSection = (publicFlag 
                                        ? "CREATE PUBLIC DATABASE LINK " 
                                        : "CREATE DATABASE LINK "
                                     );
               sb.append( createSection );
        sbHidden.append( createSection );
        
               sb.append( linkName );
        sbHidden.append( linkName );
        
               sb.append(       " CONNECT TO " );
        sbHidden.append(        " CONNECT TO " );
        
               sb.append( user );
        sbHidden.append( user );
        
               sb.append(       " IDENTIFIED BY \"" );	
        sbHidden.append(        " IDENTIFIED BY \"" );
        
               sb.append(       password );
        sbHidden.append(        "**PasswordHidden**" );
        
               sb.append(       "\" USING '" );
        sbHidden.append(        "\" USING '" );
        
               // The connect string goes inside a single-quoted USING literal, so its quotes are
               // doubled.
               sb.append( sqlLiteralText( descriptionString ) );
        sbHidden.append( sqlLiteralText( descriptionString ) );
        
               sb.append(       "'" );
        sbHidden.append(        "'" );

        SystemOut.println( "Running statement for DB link:" );
        SystemOut.println( sbHidden.toString() );
        
        String sql = sb.toString();
        // Executed without bind parameters, because the whole statement is in the SQL text.
        try( PreparedStatement pStmt = connection.prepareStatement( sql ) ) {
            pStmt.execute();
        }
    }
    
    // Called by the periodic run of execute().
    // Writes progress to the parent if there is one.
    // This function is only called while a statement runs longer than the poll interval,
    // and it is called once for every poll to the parent.
    @Override
    public void run() {
        if( jobName != null && extraConnection != null ) {
            
            // View v$session_longops
            // 1. Sofar: Amount of work done so far
            // 2. Totalwork: Total amount of work that needs to be done for the operation
            
            String sql = "select sofar, totalwork from V$SESSION_LONGOPS where opname=?";
            try( PreparedStatement ps = extraConnection.prepareStatement( sql ) ) {
                ps.setString( 1, jobName );
                ResultSet rs = ps.executeQuery();
                if( rs.next() ) {
                    int sofar = rs.getInt( 1 );
                    int totalwork = rs.getInt( 2 );
                    int percent = (totalwork == 0 ? 100 : (int)(100.0 * sofar / totalwork + 0.5));
                    SystemOut.println( "Job progress: " + sofar + " MB out of " + totalwork + " MB, " + percent + " percent" );
                    controller.dataPumpProgressToParent( sofar, totalwork );
                }
            }
            catch( Exception e ) {
                SystemOut.println( "Ignoring exception from " + sql );
                SystemOut.printStackTrace( e, false );
            }
        }
    }
    
    /**
     * Find all CVEX or CVIM Data Pump jobs that are not running and return their job ids.
     * @param connection connection to Oracle
     * @param exceptJobName name of a job to leave out, or null
     * @param quietFlag true to suppress logging
     * @return ids of the jobs that are not running
     * @throws Exception on database errors
     */
    public List<Long> getOrphanedJobs( Connection connection, String exceptJobName, boolean quietFlag ) throws Exception {
        ArrayList<Long> ret = new ArrayList<>();
        String sql = "select job_name from dba_datapump_jobs where (job_name like 'CVEX%' or job_name like 'CVIM%') and state = 'NOT RUNNING'";
        if( !quietFlag ) {
            SystemOut.println( "Running: " + sql );
        }
        try( PreparedStatement stmt = connection.prepareStatement( sql ) ) {
            ResultSet rs = stmt.executeQuery();
            while( rs.next() ) {
                String jobName = rs.getString( 1 );
                if( exceptJobName != null ) {
                    if( exceptJobName.equals( jobName ) ) {
                        continue;
                    }
                }
                if( !quietFlag ) {
                    SystemOut.println( "Job '" + jobName + "' is not running" );
                }
                String jobString = jobName.substring( "CVEX".length() );
                try {
                    ret.add( Long.parseLong( jobString ) );
                }
                catch( NumberFormatException ex ) {
                    SystemOut.println( "Ignoring job '" + jobName + "'" );
                }
            }
        }
        
        return( ret );
    }

    /**
     * Look up the owner of the Data Pump job identified by name.
     * @param connection connection to Oracle
     * @param jobName name of potential orphaned job
     * @return null: job not found - or else the owner that is to be used with a stop
     * @throws Exception on connection exception
     */
    protected String getOrphanedOwner( Connection connection, String jobName ) throws Exception {
        // Returns the first matching owner, or null when no job has that name.
        String ret = null;
        
        String sql = "select owner_name from dba_datapump_jobs where job_name=?";
        try( PreparedStatement stmt = connection.prepareStatement( sql ) ) {
            stmt.setString( 1, jobName );
            ResultSet rs = stmt.executeQuery();
            if( rs.next() ) {
                ret = rs.getString( 1 );
            }
        }

        return( ret );
    }
    
    /**
     * Runs data pump orphan cleanup against the list of jobs passed as a parameter.
     * Each item in the list is in the format "CVEX123456".
     * @param connection a Connection to a database
     * @param jobNames CVEX jobs to stop; if a CVEX job is not found, its CVIM counterpart is stopped
     * @throws Exception
     */
    public void runOrphanCleanup( Connection connection, List<String> jobNames ) throws Exception {

        for( String jobName : jobNames ) {
            try {
                String ownerName = getOrphanedOwner( connection, jobName );
                if( ownerName == null ) {
                    SystemOut.println( "Job " + jobName + " not found" );
                    // This implies that there is probably still a CVIM job running for this orphaned
                    // export job. 
                    String jobIdStr = jobName.substring( "CVEX".length() );
                    String importJobName = "CVIM" + jobIdStr;
                    ownerName = getOrphanedOwner( connection, importJobName );
                    if( ownerName == null ) {
                        SystemOut.println( "Job " + importJobName + " not found" );
                        continue;
                    }
                    SystemOut.println( "Stopping job " + importJobName + " owned by " + ownerName );
                    stopJob( connection, importJobName, ownerName, false, false );
                    continue;
                }
                SystemOut.println( "Stopping job " + jobName + " owned by " + ownerName );
                stopJob( connection, jobName, ownerName, false, false );
            }
            catch( Exception ex ) {
                // Keep going and try for the best possible result
                SystemOut.println( "An error was encountered while trying to stop " + jobName );
                SystemOut.println( ex.toString() );
            }
        }
    }
}
