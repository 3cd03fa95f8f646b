/*
 * Stand-in for the DdlUtils model IndexColumn (see Table): the called members only.
 */
package org.apache.ddlutils.model;

public class IndexColumn
{
    private final String name;

    public IndexColumn(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
