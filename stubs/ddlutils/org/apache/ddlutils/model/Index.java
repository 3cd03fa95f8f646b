/*
 * Stand-in for the DdlUtils model Index (see Table): the called members only.
 */
package org.apache.ddlutils.model;

/**
 * In DdlUtils, Index is an interface with UniqueIndex and NonUniqueIndex; here it is a class with
 * a uniqueness flag.
 */
public class Index
{
    private final String name;
    private final boolean unique;
    private final IndexColumn[] columns;

    public Index(String name, boolean unique, IndexColumn... columns)
    {
        this.name = name;
        this.unique = unique;
        this.columns = columns;
    }

    public String getName()
    {
        return name;
    }

    public boolean isUnique()
    {
        return unique;
    }

    public int getColumnCount()
    {
        return columns.length;
    }

    public IndexColumn getColumn(int idx)
    {
        return columns[idx];
    }
}
