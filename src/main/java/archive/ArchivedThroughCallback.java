package archive;

/**
 * Handed in by the caller of archiveRows and deleteRows: records how far (the highest collect ID)
 * a table has been archived or pruned, so that a restarted job resumes after it.
 */
public interface ArchivedThroughCallback {

    void callback(long archivedThrough) throws Exception;

    long getStartingArchivedThrough();
}
