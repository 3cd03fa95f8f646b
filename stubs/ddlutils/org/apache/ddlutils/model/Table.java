/*
 * Stand-in for the DdlUtils model Table: the only published DdlUtils has no getShortName or
 * getLongName, which the impl package calls. Holds the called members only.
 */
package org.apache.ddlutils.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Table
{
    private final String schema;
    private final String name;
    private final List<Column> columns;

    public Table(String schema, String name, Column... columns)
    {
        this.schema = schema;
        this.name = name;
        this.columns = new ArrayList<Column>(Arrays.asList(columns));
    }

    public String getSchema()
    {
        return schema;
    }

    public String getShortName()
    {
        return name;
    }

    /**
     * The schema-qualified name, "schema.name".
     */
    public String getLongName()
    {
        return schema == null ? name : schema + "." + name;
    }

    public Column findColumn(String columnName)
    {
        for (Column column : columns)
        {
            if (column.getName().equalsIgnoreCase(columnName))
            {
                return column;
            }
        }
        return null;
    }

    public Column[] getPrimaryKeyColumns()
    {
        List<Column> keys = new ArrayList<Column>();
        for (Column column : columns)
        {
            if (column.isPrimaryKey())
            {
                keys.add(column);
            }
        }
        return keys.toArray(new Column[0]);
    }
}
