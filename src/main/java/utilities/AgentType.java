/*
 * Keeps one process-wide database agent type in static state; setType changes it, and each is*
 * check compares it with a single enum constant.
 */
package utilities;

public class AgentType {
    public enum AGENT_TYPE {
        INVALID, ORACLE, MSSQL, DB2, POSTGRESQL
    };

    /**
     * Starts as INVALID, so every is* check returns false until setType runs.
     */
    public static AGENT_TYPE m_agentType = AGENT_TYPE.INVALID;

    public static void setType(AGENT_TYPE type) {
        m_agentType = type;
    }

    public static AGENT_TYPE getType() {
        return m_agentType;
    }

    public static boolean isOracle() {
        return m_agentType == AGENT_TYPE.ORACLE;
    }

    public static boolean isMSSQL() {
        return m_agentType == AGENT_TYPE.MSSQL;
    }

    public static boolean isDB2() {
        return m_agentType == AGENT_TYPE.DB2;
    }

    public static boolean isPostgresSQL() {
        return m_agentType == AGENT_TYPE.POSTGRESQL;
    }
}
