package impl;

/**
 * One queued pruning step: either a delete of the rows of a source table that a collect table holds
 * for one sequence number, or a statement (sql set).
 */
public class PruningInfo {

    private String srcName;
    private String collectName;
    private int executionSeqNum;
    private int batchSize;
    private String sql;
    private boolean ignoreErrors;

    public PruningInfo(String srcName, String collectName, int executionSeqNum, int batchSize) {
        this.srcName = srcName;
        this.collectName = collectName;
        this.executionSeqNum = executionSeqNum;
        this.batchSize = batchSize;
    }

    public PruningInfo(String sql, boolean ignoreErrors) {
        this.sql = sql;
        this.ignoreErrors = ignoreErrors;
    }

    public String getSrcName() {
        return srcName;
    }

    public String getCollectName() {
        return collectName;
    }

    public int getExecutionSeqNum() {
        return executionSeqNum;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public String getSql() {
        return sql;
    }

    public boolean isIgnoreErrors() {
        return ignoreErrors;
    }
}
