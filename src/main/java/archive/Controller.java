/*
 * Ties one job's settings to its source database model and to a line-based channel with the parent
 * job manager. The constructor sets the process-wide AgentType from agentType, and that type
 * decides which model getSrcDB builds on its first call. That first call also sets the driving
 * table, so getDrivingTableInGraph returns null until then. pollParent drains pending input and
 * turns an INTERRUPT line or a thread interrupt into a lasting interrupted state. The messages to
 * the parent all funnel through one synchronized writer that logs each one and sends it when a
 * parent is attached.
 */
package archive;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.jdbc.datasource.SingleConnectionDataSource;

import databasemodel.Column;
import databasemodel.Table;
import graphtraversal.ExtendedTable;
import graphtraversal.GraphProcessor;
import impl.DB2DBImpl;
import impl.DBImplBase;
import impl.MSSQLDBImpl;
import impl.OracleDBImpl;
import utilities.AgentType;
import utilities.SystemOut;

/**
 * Joins a job together: its settings, the source database model and the channel to the parent (the
 * job manager that launched the job). Messages to the parent are lines of tab-separated values,
 * the message kind first; the parent sends INTERRUPT to stop the job.
 */
public class Controller {

    public static final String INTERRUPT = "INTERRUPT";

    private final Config config;
    private final BufferedReader fromParent;
    private final PrintWriter toParent;
    private boolean forcedInterruption = false;
    private DBImplBase srcDB;
    private ExtendedTable drivingTable;

    public Controller(Config config) {
        this(config, null, null);
    }

    public Controller(Config config, BufferedReader fromParent, PrintWriter toParent) {
        this.config = config;
        this.fromParent = fromParent;
        this.toParent = toParent;
        // Enum valueOf needs the exact constant name, so an unknown agentType fails here with
        // IllegalArgumentException before getSrcDB is ever reached.
        AgentType.setType(AgentType.AGENT_TYPE.valueOf(config.getAgentType()));
    }

    public Config getConfig() {
        return config;
    }

    /**
     * The source database model, created on first use.
     */
    public synchronized DBImplBase getSrcDB() throws Exception {
        // The method is synchronized, so threads calling at once share one model; srcDB is
        // assigned only after initialize succeeds, so a failed build is retried on the next call.
        if (srcDB == null) {
            WrappedDataSource ds = new WrappedDataSource("source", this);
            ds.setUrl(config.getSourceUrl());
            ds.setUsername(config.getUserName());
            ds.setPassword(config.getPassword());
            // the models do not always return their connections
            ds.setMaxTotal(-1);
            if (config.isPrediction()) {
                // prediction-mode collect tables are private to a session, so the model uses one
                ds.setDataSource(new SingleConnectionDataSource(config.getSourceUrl(), config.getUserName(), config.getPassword(), true));
            }
            DBImplBase db;
            if (AgentType.isOracle()) {
                ds.setOracle(true);
                db = new OracleDBImpl(this, "source");
            } else if (AgentType.isMSSQL()) {
                db = new MSSQLDBImpl(this);
            } else if (AgentType.isDB2()) {
                db = new DB2DBImpl(this);
            } else {
                throw new Exception("No database model for agent type " + AgentType.getType());
            }
            db.setDataSource(ds);
            // The driving table's long name is split into the two parts ExtendedTable takes, and
            // the same object is given to GraphProcessor and returned by getDrivingTableInGraph.
            String[] names = Table.splitLongName(config.getDrivingTable());
            drivingTable = new ExtendedTable(names[0], names[1]);
            db.initialize(config.getSchema(), new GraphProcessor(drivingTable, config.getArchivePrefix()));
            srcDB = db;
        }
        return srcDB;
    }

    public ExtendedTable getDrivingTableInGraph() {
        return drivingTable;
    }

    /**
     * The key columns of a source table, or the columns standing in for them when it has none.
     */
    public ArrayList<Column> lookupPrimaryKeys(String fullName) throws Exception {
        ExtendedTable table = getSrcDB().lookupTable(fullName);
        // A table with no key columns gets the columns from replacePrimaryKeys instead of an empty
        // list.
        if (table.getKeyColumns().isEmpty()) {
            return getSrcDB().replacePrimaryKeys(table);
        }
        return table.getKeyColumns();
    }

    public boolean isCreateIndexImmediately() {
        return config.isCreateIndexImmediately();
    }

    public boolean connectedToParent() {
        return toParent != null;
    }

    /**
     * Reads what the parent sent, without blocking; throws when it asked to interrupt the job, or
     * when this thread was interrupted.
     */
    public void pollParent() throws InterruptedException {
        try {
            // ready() keeps the read from blocking when nothing is pending, and the loop drains
            // every queued line; only a line exactly equal to INTERRUPT sets the flag, others are
            // just logged.
            while (fromParent != null && fromParent.ready()) {
                String line = fromParent.readLine();
                SystemOut.println("From parent: " + line);
                if (INTERRUPT.equals(line)) {
                    forcedInterruption = true;
                }
            }
        } catch (IOException ex) {
            // A read failure is logged and dropped, so the interrupt checks below still run.
            SystemOut.println("Ignoring exception while reading from parent: " + ex);
        }
        // Thread.interrupted clears the thread's own flag, so it is copied into forcedInterruption
        // to keep it.
        if (Thread.interrupted()) {
            forcedInterruption = true;
        }
        // The flag is never reset, so after one interrupt every later poll throws.
        if (forcedInterruption) {
            throw new InterruptedException("Interrupted by the parent");
        }
    }

    public boolean isForcedInterruption() {
        return forcedInterruption;
    }

    private synchronized void toParent(String kind, List<String> values, boolean logValues) {
        // Values follow the kind, all joined by tabs: kind PERCENT with value 40 gives
        // PERCENT\t40, and no values gives the kind alone.
        String line = kind + (values.isEmpty() ? "" : "\t" + String.join("\t", values));
        // With logValues false only the kind reaches the log, while the parent still gets the full
        // line.
        SystemOut.println("To parent: " + (logValues ? line : kind));
        if (toParent != null) {
            // Flushed at once so the parent sees each message without waiting for the buffer to
            // fill.
            toParent.println(line);
            toParent.flush();
        }
    }

    public void opToParent(String op, String value) {
        toParent("OP", Arrays.asList(op, value), true);
    }

    public void opToParent(String op, String value, boolean logValues) {
        toParent("OP", Arrays.asList(op, value), logValues);
    }

    /**
     * The op name leads its values: op X with values a and b sends OP, X, a and b separated by
     * tabs.
     */
    public void opToParent(String op, List<String> values, boolean logValues) {
        List<String> all = new ArrayList<>();
        all.add(op);
        all.addAll(values);
        toParent("OP", all, logValues);
    }

    public void warningToParent(String function, String message) {
        toParent("WARNING", Arrays.asList(function, message), true);
    }

    public void percentProgressToParent(int percent) {
        toParent("PERCENT", Arrays.asList(Integer.toString(percent)), true);
    }

    public void dataPumpProgressToParent(int sofar, int totalwork) {
        toParent("DATAPUMP_PROGRESS", Arrays.asList(Integer.toString(sofar), Integer.toString(totalwork)), true);
    }

    public void pruningToParent(int rowsDeleted) {
        toParent("PRUNING", Arrays.asList(Integer.toString(rowsDeleted)), true);
    }

    public void pruningDoneToParent(String tableFullName, long totalRows) {
        toParent("PRUNING_DONE", Arrays.asList(tableFullName, Long.toString(totalRows)), true);
    }

    public void dbStatusToParent(int status) {
        toParent("DB_STATUS", Arrays.asList(Integer.toString(status)), true);
    }

    public void orphanJobToParent(long jobId) {
        toParent("ORPHAN_JOB", Arrays.asList(Long.toString(jobId)), true);
    }

    public void jobResultsToParent(String line) {
        toParent("JOB_RESULTS", Arrays.asList(line), true);
    }
}
