/*
 * A foreign key relation that adds full-name helpers for its child (FK) and parent (PK) tables,
 * taken from Table's full-name format.
 */
package graphtraversal;

import databasemodel.ForeignKey;
import databasemodel.Table;

/**
 * A foreign key relation between two tables of the graph, with the tables' full names.
 */
public class TableRelation extends ForeignKey
{
    public TableRelation(String name, String fkTableSchema, String fkTableName, String pkTableSchema, String pkTableName)
    {
        super(name, fkTableSchema, fkTableName, pkTableSchema, pkTableName);
    }

    public String getFkFullTableName()
    {
        // Builds a throwaway Table on each call just to format the name; nothing is cached.
        return new Table(getFkTableSchema(), getFkTableName()).getFullName();
    }

    public String getPkFullTableName()
    {
        return new Table(getPkTableSchema(), getPkTableName()).getFullName();
    }

    @Override
    public String toString()
    {
        // Gives the constraint name, then the child table pointing to the parent table, the
        // direction the key refers.
        return getName() + " (" + getFkFullTableName() + " -> " + getPkFullTableName() + ")";
    }
}
