package utilities;

public class GraphConstants {
    /**
     * Prefix of collect table names: COLLECTTBL + collect ID.
     */
    public static final String COLLECTTBL = "CVCOLLECT";
}
