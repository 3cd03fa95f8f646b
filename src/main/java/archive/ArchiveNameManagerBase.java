package archive;

import dao.DBModelInterface;
import graphtraversal.ExtendedTable;

/**
 * Names the archive tables: the archive prefix and the source table's name, made legal for the
 * destination database.
 */
public class ArchiveNameManagerBase {

    protected String archivePrefix;
    protected DBModelInterface destModel;

    public ArchiveNameManagerBase(String archivePrefix, DBModelInterface destModel) {
        this.archivePrefix = archivePrefix;
        this.destModel = destModel;
    }

    public String getArchiveTableName(ExtendedTable table) {
        return destModel.transformName(archivePrefix + table.getName());
    }
}
