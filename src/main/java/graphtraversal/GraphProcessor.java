/*
 * Keeps the table the graph starts from and the prefix of its archive tables. Both are plain
 * settable fields: nothing here checks or derives them, and a null passed in is returned as is.
 */
package graphtraversal;

/**
 * Holds the driving table of the graph and the prefix of its archive tables.
 */
public class GraphProcessor
{
    private ExtendedTable drivingTable;
    private String archivePrefix;

    public GraphProcessor(ExtendedTable drivingTable, String archivePrefix)
    {
        this.drivingTable = drivingTable;
        this.archivePrefix = archivePrefix;
    }

    public ExtendedTable getDrivingTable()
    {
        return drivingTable;
    }

    public void setDrivingTable(ExtendedTable drivingTable)
    {
        this.drivingTable = drivingTable;
    }

    public String getArchivePrefix()
    {
        return archivePrefix;
    }

    public void setArchivePrefix(String archivePrefix)
    {
        this.archivePrefix = archivePrefix;
    }
}
