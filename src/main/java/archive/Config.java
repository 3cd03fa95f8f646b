/*
 * Reads job settings from a Properties object held by reference, so setTableSpaceName changes what
 * every later getter, and any other holder of those Properties, sees. Text getters return null
 * when a key is absent. Numeric getters trim and parse the text, using their default only when the
 * key is absent. Boolean getters are true only for the text true in any case. srcEqualsDest and
 * getWorkingFolder derive their values from several keys or from the system.
 */
package archive;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Properties;

/**
 * The settings of one job. Each getter reads the key of its own name (getDestHost reads destHost),
 * with a plain default when the key is missing.
 */
public class Config {

    /**
     * getOpMode looks these up by exact name, so opMode must read ARCHIVE or RUN_PRUNE in
     * capitals.
     */
    public enum OpMode { ARCHIVE, RUN_PRUNE }

    public enum BackupMode { FULL, INCREMENTAL, LOGS }

    public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

    private final Properties props;

    public Config(Properties props) {
        this.props = props;
    }

    private String str(String key) {
        return props.getProperty(key);
    }

    private int integer(String key, int dflt) {
        String v = str(key);
        // A present but malformed value throws NumberFormatException rather than falling back: "
        // 25 " gives 25, while "" and "ten" throw.
        return v == null ? dflt : Integer.parseInt(v.trim());
    }

    private long lng(String key, long dflt) {
        String v = str(key);
        return v == null ? dflt : Long.parseLong(v.trim());
    }

    private boolean bool(String key) {
        // Boolean.parseBoolean accepts null, so a missing key gives false, as do yes and 1, while
        // TRUE gives true.
        return Boolean.parseBoolean(str(key));
    }

    // what the Controller needs to create the source model
    public String getAgentType() { return props.getProperty("agentType", "ORACLE"); }
    public String getSourceUrl() { return str("sourceUrl"); }
    public String getUserName() { return str("userName"); }
    public String getPassword() { return str("password"); }
    public String getSchema() { return str("schema"); }
    public String getDrivingTable() { return str("drivingTable"); }
    public String getArchivePrefix() { return props.getProperty("archivePrefix", "ARCH_"); }
    public String getCollectTableMapFullName() { return str("collectTableMapFullName"); }

    // the job
    public OpMode getOpMode() { return OpMode.valueOf(props.getProperty("opMode", "ARCHIVE")); }
    /**
     * Without currentJobId the id is 0, which is then also what WrappedConnection.setOracle puts
     * in the session's action.
     */
    public long getCurrentJobId() { return lng("currentJobId", 0); }
    public long getJobIdToPrune() { return lng("jobIdToPrune", 0); }
    public long getInstanceId() { return lng("instanceId", 0); }
    public int getSubClientId() { return integer("subClientId", 0); }
    public long getSourceCommcellId() { return lng("sourceCommcellId", 0); }
    public long getDestCommcellId() { return lng("destCommcellId", 0); }
    public String getArchiveDriver() { return props.getProperty("archiveDriver", "ARCHDRIVER"); }
    public String getArchiveTableMapFullName() { return str("archiveTableMapFullName"); }
    /**
     * Batch sizes default to 100000 rows for archiving and 10000 for deleting.
     */
    public int getArchiveBatchSize() { return integer("archiveBatchSize", 100000); }
    public int getDeleteBatchSize() { return integer("deleteBatchSize", 10000); }
    public int getNumStreams() { return integer("numStreams", 1); }
    public int getParallelism() { return integer("parallelism", 1); }
    public String getPruneScriptPath() { return str("pruneScriptPath"); }
    public String getDataMaskingConfig() { return str("dataMaskingConfig"); }
    public boolean isPrediction() { return bool("prediction"); }
    public boolean isNoStaging() { return bool("noStaging"); }
    public boolean isCheckForUpdateBeforePruning() { return bool("checkForUpdateBeforePruning"); }
    public boolean isWithNolock() { return bool("withNolock"); }
    public boolean isBulkcopy() { return bool("bulkcopy"); }
    public boolean isNoPostArchive() { return bool("noPostArchive"); }
    public boolean isCreateIndexImmediately() { return bool("createIndexImmediately"); }

    // Oracle storage
    public String getDataFolder() { return str("dataFolder"); }
    public String getFileSize() { return str("fileSize"); }
    public String getTableSpaceName() { return str("tableSpaceName"); }

    /**
     * Writes into the shared Properties, so the value is seen by getTableSpaceName on this and on
     * any Config built on the same object.
     */
    public void setTableSpaceName(String tableSpaceName) {
        props.setProperty("tableSpaceName", tableSpaceName);
    }

    // source and destination databases
    public String getSourceInstance() { return str("sourceInstance"); }
    public String getDbName() { return str("dbName"); }
    public String getSourceDblink() { return str("sourceDblink"); }
    public String getSourceDefaultSQLInstancePort() { return str("sourceDefaultSQLInstancePort"); }
    public boolean isIntegratedSecurity() { return bool("integratedSecurity"); }
    public String getDestInstance() { return str("destInstance"); }
    public String getDestHost() { return str("destHost"); }
    public String getDestPort() { return str("destPort"); }
    public int getDestTLSPort() { return integer("destTLSPort", 0); }
    public String getDestDbName() { return str("destDbName"); }
    public String getDestSchema() { return str("destSchema"); }
    public String getDestUser() { return str("destUser"); }
    public String getDestPassword() { return str("destPassword"); }
    public String getDestDblink() { return str("destDblink"); }
    public String getDestDefaultSQLInstancePort() { return str("destDefaultSQLInstancePort"); }
    public boolean isDestIntegratedSecurity() { return bool("destIntegratedSecurity"); }

    /**
     * Whether the archive tables are made in the source database itself.
     */
    public boolean srcEqualsDest() {
        // Objects.equals treats two nulls as equal, so with none of sourceInstance, destInstance,
        // dbName and destDbName set this returns true; sourceInstance A and destInstance B give
        // false whatever the database names.
        return Objects.equals(getSourceInstance(), getDestInstance()) && Objects.equals(getDbName(), getDestDbName());
    }

    // SQL Server
    public int getMSSQLTimeout() { return integer("MSSQLTimeout", 0); }
    public String getMSSQLRowDelimiter() { return str("MSSQLRowDelimiter"); }
    public String getMSSQLFieldDelimiter() { return str("MSSQLFieldDelimiter"); }

    /**
     * Both delimiters must be set; one alone counts as unset.
     */
    public boolean isMSSQLDelimiterSet() {
        return getMSSQLRowDelimiter() != null && getMSSQLFieldDelimiter() != null;
    }

    // Data Pump and RMAN
    public boolean isForceDataPumpError() { return bool("forceDataPumpError"); }
    public boolean isForceDataPumpCWE() { return bool("forceDataPumpCWE"); }
    public String getS3Bucket() { return str("s3Bucket"); }
    public String getS3Folder() { return str("s3Folder"); }
    public String getTestFile() { return str("testFile"); }
    public int getArchiveLogRetentionHours() { return integer("archiveLogRetentionHours", 24); }
    public boolean isRMANBackupCompressionEnabled() { return bool("RMANBackupCompressionEnabled"); }

    /**
     * The folder for the job's own files, ending with a separator.
     */
    public String getWorkingFolder() {
        // Falls back to the JVM's temporary folder when workingFolder is absent.
        String folder = props.getProperty("workingFolder", System.getProperty("java.io.tmpdir"));
        // Appends the platform separator unless / or that separator already ends the text: on
        // Windows C:\work becomes C:\work\, while C:/work/ is kept as it is.
        return folder.endsWith("/") || folder.endsWith(File.separator) ? folder : folder + File.separator;
    }
}
