/*
 * Holds one table column (name, type name and size) and orders columns by name, then type, then
 * size. compareLists uses that order to compare two column lists as unordered collections: it
 * sorts copies of both and compares them element by element.
 */
package databasemodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A column of a table: its name, type name and size. Columns order by name, then type, then size.
 */
public class Column implements Comparable<Column>
{
    private String columnName;
    private String columnType;
    private int columnSize;

    public Column(String columnName, String columnType, int columnSize)
    {
        this.columnName = columnName;
        this.columnType = columnType;
        this.columnSize = columnSize;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public String getColumnType()
    {
        return columnType;
    }

    public int getColumnSize()
    {
        return columnSize;
    }

    @Override
    public String toString()
    {
        return columnName + " " + columnType + "(" + columnSize + ")";
    }

    /**
     * Orders a null string before any non-null one, and two nulls as equal. For example, a=null
     * and b="X" gives 0-1 = -1. Otherwise it uses String.compareTo, which is case-sensitive.
     */
    private static int compareStrings(String a, String b)
    {
        if (a == null || b == null)
        {
            return (a == null ? 0 : 1) - (b == null ? 0 : 1);
        }
        return a.compareTo(b);
    }

    @Override
    public int compareTo(Column other)
    {
        // Each later field is only consulted on a tie, so "A VARCHAR(5)" sorts before "B CHAR(1)".
        int cmp = compareStrings(columnName, other.columnName);
        if (cmp == 0)
        {
            cmp = compareStrings(columnType, other.columnType);
        }
        if (cmp == 0)
        {
            cmp = Integer.compare(columnSize, other.columnSize);
        }
        return cmp;
    }

    /**
     * Compares two lists of columns whatever their order: 0 when they hold the same columns.
     */
    public static int compareLists(List<Column> list1, List<Column> list2)
    {
        // Sorting copies leaves the callers' lists in their own order.
        List<Column> sorted1 = new ArrayList<Column>(list1);
        List<Column> sorted2 = new ArrayList<Column>(list2);
        Collections.sort(sorted1);
        Collections.sort(sorted2);
        // Compares pairwise up to the shorter length. [B,A] against [A,B,C] sorts to A,B and
        // A,B,C, ties on both pairs, and then the size check gives -1.
        for (int i = 0; i < Math.min(sorted1.size(), sorted2.size()); i++)
        {
            int cmp = sorted1.get(i).compareTo(sorted2.get(i));
            if (cmp != 0)
            {
                return cmp;
            }
        }
        // Duplicates count here: [A,A] and [A] are not equal.
        return Integer.compare(sorted1.size(), sorted2.size());
    }
}
