/*
 * Stand-in for the DdlUtils model Column (see Table): the called members only.
 */
package org.apache.ddlutils.model;

public class Column
{
    private final String name;
    private final boolean primaryKey;

    public Column(String name, boolean primaryKey)
    {
        this.name = name;
        this.primaryKey = primaryKey;
    }

    public String getName()
    {
        return name;
    }

    public boolean isPrimaryKey()
    {
        return primaryKey;
    }
}
