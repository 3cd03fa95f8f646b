package graphtraversal;

import java.util.HashMap;
import java.util.Map;

import databasemodel.Table;

/**
 * A table of the graph, with the collations of its columns as they are looked up.
 */
public class ExtendedTable extends Table
{
    /**
     * Whether the rows collected for this table are pruned from the source; the archived tables'
     * rows are.
     */
    protected boolean deleteRows = true;

    private Map<String, String> columnCollations = new HashMap<String, String>();

    public ExtendedTable(String schema, String name)
    {
        super(schema, name);
    }

    public boolean isDeleteRows()
    {
        return deleteRows;
    }

    public boolean isContainColumnCollation(String columnName)
    {
        return columnCollations.containsKey(columnName);
    }

    public String getColumnCollation(String columnName)
    {
        return columnCollations.get(columnName);
    }

    public void setColumnCollation(String columnName, String collation)
    {
        columnCollations.put(columnName, collation);
    }

    /**
     * The full name, as the SQL the models build expects.
     */
    @Override
    public String toString()
    {
        return getFullName();
    }
}
