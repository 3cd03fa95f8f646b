/*
 * Holds one collect map row read from a result set; the status can be changed on this object, but
 * setStatus writes nothing back to the table.
 */
package archive;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A row of a collect map table: one collect table made for a source table by a job.
 */
public class CollectMapRow {

    private long collectTableId;
    private long cvJobId;
    private long cvCommcellId;
    private long subclientId;
    private String sourceTableFullName;
    private String collectTableName;
    private String status;

    /**
     * Reads the current row by column label, so the cursor must already be on a row; SQL NULL
     * gives 0 for the ids and null for the names and the status.
     */
    public CollectMapRow(ResultSet rs) throws SQLException {
        collectTableId = rs.getLong("CollectTableID");
        cvJobId = rs.getLong("CvJobId");
        cvCommcellId = rs.getLong("CvCommcellId");
        subclientId = rs.getLong("subclientId");
        sourceTableFullName = rs.getString("SourceTableFullName");
        collectTableName = rs.getString("CollectTableName");
        status = rs.getString("CollectTableStatus");
    }

    public long getCollectTableId() {
        return collectTableId;
    }

    public String getSourceTableFullName() {
        return sourceTableFullName;
    }

    public String getCollectTableName() {
        return collectTableName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
