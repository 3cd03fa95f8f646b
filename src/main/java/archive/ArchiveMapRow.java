/*
 * Holds one archive map row read from a result set, of which only the job id, archive table name
 * and status are exposed; the status alone can be changed, and only on this object.
 */
package archive;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A row of an archive map table: one archive table made for a source table by an archive job.
 */
public class ArchiveMapRow {

    public static final String ARCHIVED = "ARCHIVED";

    private long archiveTableId;
    private long cvJobId;
    private long cvCommcellId;
    private long subclientId;
    private String sourceTableFullName;
    private String archiveTableName;
    private String archiveTableStatus;
    private String sourceViewName;
    private String destViewName;
    private long completionTime;
    private int schemaVersion;

    /**
     * Reads the result set's current row by column label, so the caller must already have moved to
     * a row; a missing column throws SQLException, and SQL NULL becomes 0 in the numeric fields
     * and null in the text ones.
     */
    public ArchiveMapRow(ResultSet rs) throws SQLException {
        archiveTableId = rs.getLong("ArchiveTableId");
        cvJobId = rs.getLong("CvJobId");
        cvCommcellId = rs.getLong("CvCommcellId");
        subclientId = rs.getLong("subclientId");
        sourceTableFullName = rs.getString("SourceTableFullName");
        archiveTableName = rs.getString("ArchiveTableName");
        archiveTableStatus = rs.getString("ArchiveTableStatus");
        sourceViewName = rs.getString("SourceViewName");
        destViewName = rs.getString("DestViewName");
        completionTime = rs.getLong("CompletionTime");
        schemaVersion = rs.getInt("SchemaVersion");
    }

    public long getCvJobId() {
        return cvJobId;
    }

    public String getArchiveTableName() {
        return archiveTableName;
    }

    public String getArchiveTableStatus() {
        return archiveTableStatus;
    }

    public void setArchiveTableStatus(String archiveTableStatus) {
        this.archiveTableStatus = archiveTableStatus;
    }

    /**
     * Compares ignoring case, so archived matches too; a null status gives false.
     */
    public boolean isArchivedStatus() {
        return ARCHIVED.equalsIgnoreCase(archiveTableStatus);
    }
}
