package databasemodel;

import graphtraversal.ExtendedTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import utilities.AgentType;
import utilities.SystemOut;

/**
 * The representation of a table, as a schema and a name. This object is 'comparable', which will give a deterministic "arbitrary" ordering to tables.
 *
 */
public class Table implements Comparable
{

    /**
     * fullName is computed only in the constructor and in setDatabase; setSchema and setName alone
     * leave it unchanged. hashCode, equals and compareTo all read fullName.
     */
    private String schema;
    private String name;
    private String database;
    protected String fullName;

    public String getDatabase()
    {
        return database;
    }

    public void setDatabase(String database)
    {
        this.database = database;
        setFullName(database, schema, name);
    }

    private ArrayList<Column> columns = new ArrayList<Column>();
    private ArrayList<Column> keyColumns = new ArrayList<Column>();
    /**
     * Null until set, and reset to null by clearColumns.
     */
    private ArrayList<Column> columnsSubset = null; // there may be columns not mapped to destination tables

    /**
     * Clear the cache of column data
     */
    public void clearColumns()
    {
        // Resets the cached key list as well, so getKeyColumns rebuilds it from the new columns.
        columns.clear();
        keyColumns.clear();
        columnsMap.clear();
        pkColumns = null;
        columnsSubset = null; // there may be columns not mapped to destination tables
    }

    /**
     * Routine to parse a long table name: a string in the format of either "[ownerName].[tableName]" or "ownerName.tableName".
     * 
     * @param longName
     * @return The names of the owner and the table, in an array.
     */
    public static String[] splitLongName(String longName) throws Exception
    {
        // Bracketed form: "[dbo].[Orders]" gives {"dbo", "Orders"}. A name that contains a dot
        // must use brackets, because "[a.b].[c]" splits only on "].[". Anything other than exactly
        // two parts throws.
        if (longName.startsWith("[") && longName.endsWith("]"))
        {
            String[] names = longName.split("\\]\\.\\[");
            if (names.length != 2)
            {
                throw new Exception("Long name " + longName + " is not properly formed");
            }
            String[] retNames = new String[2];
            retNames[0] = names[0].substring(1);
            retNames[1] = names[1].substring(0, names[1].length() - 1);

            return retNames;
        }
        // Dotted form: "dbo.Orders" gives {"dbo", "Orders"}, while "a.b.c" gives three parts and
        // throws.
        String[] names = longName.split("\\.");
        if (names.length != 2)
        {
            throw new Exception("Long name " + longName + " is not properly formed");
        }

        return names;
    }

    /**
     * Routine for splitting the full table name, but also returns the database name, as an array of three strings.
     * 
     * @param longName
     * @return [0] = database name, [1] = owner, [2] = table name.
     * @throws Exception
     */
    public static String[] splitLongNameWithDB(String longName) throws Exception
    {
        // "[db].[dbo].[T]" gives {"db", "dbo", "T"}; the middle part keeps no brackets because the
        // split consumed them.
        if (longName.startsWith("[") && longName.endsWith("]"))
        {
            String[] names = longName.split("\\]\\.\\[");
            if (names.length != 3)
            {
                throw new Exception("Long name " + longName + " is not properly formed");
            }
            String[] retNames = new String[3];
            retNames[0] = names[0].substring(1);
            retNames[1] = names[1];

            retNames[2] = names[2].substring(0, names[2].length() - 1);

            return retNames;
        }
        String[] names = longName.split("\\.");
        if (names.length != 3)
        {
            throw new Exception("Long name " + longName + " is not properly formed");
        }

        return names;
    }

    /**
     * @return the columnsSubset
     */
    public ArrayList<Column> getColumnsSubset()
    {
        return columnsSubset;
    }

    /**
     * @param columnsSubset the columnsSubset to set
     */
    public void setColumnsSubset(ArrayList<Column> columnsSubset)
    {
        this.columnsSubset = columnsSubset;
    }

    /**
     * Only constructor.
     * 
     * @param tableOwner
     * @param name
     */
    public Table(String tableOwner, String name)
    {
        // No database is known yet, so fullName starts as a two-part name.
        setSchema(tableOwner);
        setName(name);
        setFullName(null, tableOwner, name);
    }

    public final String getSchema()
    {
        return schema;
    }

    public final void setSchema(String schema)
    {
        this.schema = schema;
    }

    /**
     * @return the name
     */
    public final String getName()
    {
        return name;
    }

    /**
     * @param name the name to set
     */
    public final void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return the fullName
     */
    public final String getFullName()
    {
        return fullName;
    }

    /**
     * @param database the database, may be null
     * @param schema the schema
     * @param name the table name
     */
    private final void setFullName(String database, String schema, String name)
    {
        // With a null schema or name, fullName keeps its old value, which is null after the
        // constructor. compareTo then throws NullPointerException for such a table.
        if (schema == null)
        {
            // cannot do this without schema
            return;
        }
        if (name == null)
        {
            // cannot do this without name
            return;
        }
        // SQL Server names are always bracketed, whether or not they contain dots.
        if (AgentType.isMSSQL())
        {
            setFullNameForMSSQL(database, schema, name);
            return;
        }
        // If any part contains a dot, every part is bracketed, so splitLongName can parse the name
        // back. For example, schema "a.b" and name "c" give "[a.b].[c]".
        boolean nameContainsDot = false;
        if (schema.contains(".") || name.contains("."))
        {
            nameContainsDot = true;
        }
        if (database != null)
        {
            if (database.contains("."))
            {
                nameContainsDot = true;
            }
            if (nameContainsDot)
            {
                fullName = "[" + database + "].[" + schema + "].[" + name + "]";
            }
            else
            {
                fullName = database + "." + schema + "." + name;
            }
        }
        else
            if (nameContainsDot)
            {
                fullName = "[" + schema + "].[" + name + "]";
            }
            else
            {
                fullName = schema + "." + name;
            }
    }

    /**
     * @param database the database, may be null
     * @param schema the schema
     * @param name the table name
     */
    private final void setFullNameForMSSQL(String database, String schema, String name)
    {
        if (schema == null)
        {
            // cannot do this without schema
            return;
        }
        if (name == null)
        {
            // cannot do this without name
            return;
        }

        if (database != null)
        {
            // Strips one leading "[" and one trailing "]" so that bracketed input is not bracketed
            // twice. "[dbo]" becomes "dbo", and the result is "[db].[dbo].[T]".
            database = database.replaceAll("^\\[|\\]$", "");    // Remove []
        }
        schema = schema.replaceAll("^\\[|\\]$", "");            // Remove []
        name = name.replaceAll("^\\[|\\]$", "");                // Remove []

        if (database != null)
        {
            fullName = "[" + database + "].[" + schema + "].[" + name + "]";
        }
        else
        {
            fullName = "[" + schema + "].[" + name + "]";
        }

    }

    @Override
    public int hashCode()
    {
        // Hashes fullName alone, matching equals, which compares fullName through compareTo.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((fullName == null) ? 0 : fullName.hashCode());
        return result;
    }

    public ArrayList<Column> getColumns()
    {
        return columns;
    }

    /**
     * Keyed by column name; a repeated name replaces the earlier map entry, while the columns list
     * keeps both.
     */
    private Map<String, Column> columnsMap = new TreeMap<String, Column>();

    public void addColumn(Column column)
    {
        // Invalidates the cached key list because a typed column may now match a key column.
        pkColumns = null;
        columns.add(column);
        columnsMap.put(column.getColumnName(), column);
    }

    private ArrayList<Column> pkColumns = null;

    /*
     * Registers this package with SystemOut.
     */
    static
    {
        // Built only to reach the package. This also runs setFullName, and so AgentType.isMSSQL(),
        // during class initialisation.
        Table t = new Table("a", "b");
        SystemOut.registerPackage(t.getClass().getPackage());
    }

    /**
     * @return the keyColumns, with data types. Computed merging the columns object.
     */
    public ArrayList<Column> getKeyColumns()
    {
        // Returns the cached list itself; callers that modify it change the cache until the next
        // addColumn, addKeyColumn or clearColumns.
        if (pkColumns != null)
        {
            return pkColumns;
        }
        pkColumns = new ArrayList<Column>();
        // test - if key columns are all treated as columns with unknown data types, there can be no harm here.
        if (columns.size() < keyColumns.size())
        {
            SystemOut.println("Table " + getFullName() + " has " + keyColumns.size() + " key columns, but only " + columns.size() + " columns, which is inconsistent.  Emptying key columns.");

            return pkColumns;
        }
        for (Column column : keyColumns)
        {
            // A key column is replaced by the same-named entry from columns, which carries the
            // data type; otherwise it is kept as added.
            Column colWithType = columnsMap.get(column.getColumnName());
            if (colWithType == null)
            {
                pkColumns.add(column);
            }
            else
            {
                pkColumns.add(colWithType);
            }
        }

        return pkColumns;
    }

    /**
     * @param keyColumn the key column to add
     */
    public void addKeyColumn(Column keyColumn)
    {
        pkColumns = null;
        keyColumns.add(keyColumn);
    }

    @Override
    public int compareTo(Object other)
    {
        // Any non-Table argument throws ClassCastException. The order is a case-sensitive String
        // comparison of fullName.
        Table otherTable = (Table) other;
        return getFullName().compareTo(otherTable.getFullName());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Objects of different classes are never equal, even when compareTo would return 0 for
        // them.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        Table other = (Table) obj;

        return this.compareTo(other) == 0;
    }

    /**
     * Compares two tables by full name, then by columns and key columns.
     * 
     * @param other
     * @return
     */
    public int deepCompareTo(Object other)
    {
        Table otherTable = (Table) other;
        int nameCmp = getFullName().compareTo(otherTable.getFullName());
        if (nameCmp != 0)
        {
            return nameCmp;
        }
        // Both comparisons always run; a column difference takes priority over a key difference.
        // getKeyColumns may rebuild its cache here.
        int columnCmp = Column.compareLists(this.getColumns(), otherTable.getColumns());
        int keyCmp = Column.compareLists(this.getKeyColumns(), otherTable.getKeyColumns());
        if (columnCmp == 0 && keyCmp == 0)
        {
            return 0;
        }
        else
        {
            return columnCmp != 0 ? columnCmp : keyCmp;
        }
    }

    /**
     * Same as above, but with Java equality semantics.
     * 
     * @param obj
     * @return
     */
    public boolean deepEquals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        Table other = (Table) obj;
        return this.deepCompareTo(other) == 0;
    }

    /**
     * Prints the columns and key columns of two tables.
     * 
     * @param t1
     * @param t2
     */
    private static void showTables(ExtendedTable t1, ExtendedTable t2)
    {
        ArrayList<Column> columns1 = new ArrayList<Column>(t1.getColumns());
        ArrayList<Column> columns2 = new ArrayList<Column>(t2.getColumns());
        Collections.sort(columns1);
        Collections.sort(columns2);

        SystemOut.println("Table " + t1.getFullName() + " in first graph has " + columns1.size() + " columns:");
        for (Column c : columns1)
        {
            SystemOut.println(c.toString());
        }

        SystemOut.println("Table " + t2.getFullName() + " in second graph has " + columns2.size() + " columns:");
        for (Column c : columns2)
        {
            SystemOut.println(c.toString());
        }

        ArrayList<Column> keyColumns1 = new ArrayList<Column>(t1.getKeyColumns());
        ArrayList<Column> keyColumns2 = new ArrayList<Column>(t2.getKeyColumns());
        Collections.sort(keyColumns1);
        Collections.sort(keyColumns2);

        SystemOut.println("Table " + t1.getFullName() + " in first graph has " + keyColumns1.size() + " key columns:");
        for (Column c : keyColumns1)
        {
            SystemOut.println(c.toString());
        }

        SystemOut.println("Table " + t2.getFullName() + " in second graph has " + keyColumns2.size() + " key columns:");
        for (Column c : keyColumns2)
        {
            SystemOut.println(c.toString());
        }
    }

    /**
     * Same as above, now for set of tables.
     * 
     * @param t1
     * @param t2
     */
    private static void showTables(ArrayList<ExtendedTable> t1, ArrayList<ExtendedTable> t2)
    {
        SystemOut.println("First graph has the following " + t1.size() + " table(s): ");
        for (ExtendedTable table : t1)
        {
            SystemOut.println(table.getFullName());
        }
        SystemOut.println("Second graph has the following " + t2.size() + " table(s): ");
        for (ExtendedTable table : t2)
        {
            SystemOut.println(table.getFullName());
        }
    }

    /**
     * Returns whether two collections of tables are identical, including their columns and key columns. Makes copies and sorts these.
     * 
     * @param tables1
     * @param tables2
     * @return
     */
    public static boolean compareLists(Collection<ExtendedTable> tables1, Collection<ExtendedTable> tables2)
    {
        // Sorted copies make the result independent of input order; the sort relies on
        // ExtendedTable being comparable. Sorting happens before the size check so that showTables
        // prints sorted lists.
        ArrayList<ExtendedTable> sorted1 = new ArrayList<ExtendedTable>(tables1);
        ArrayList<ExtendedTable> sorted2 = new ArrayList<ExtendedTable>(tables2);
        Collections.sort(sorted1);
        Collections.sort(sorted2);

        if (tables1.size() != tables2.size())
        {
            SystemOut.println("Tables lists differ in the number of tables, " + tables1.size() + " and " + tables2.size());
            showTables(sorted1, sorted2);
            return false;
        }
        // Pairs the sorted tables by position. Two empty collections compare as equal.
        for (int i = 0; i < tables1.size(); i++)
        {
            ExtendedTable t1 = sorted1.get(i);
            ExtendedTable t2 = sorted2.get(i);
            // After sorting, a name mismatch at any position means the two sets of names differ.
            if (!t1.equals(t2))
            {
                SystemOut.println("Table " + (i + 1) + " of " + tables1.size() + " have different full names");
                showTables(sorted1, sorted2);
                return false;
            }
            if (!t1.deepEquals(t2))
            {
                SystemOut.println("Table " + (i + 1) + " of " + tables1.size() + ", both named " + t1.getFullName() + ", have different schemas");
                showTables(t1, t2);
                return false;
            }
        }
        return true;
    }
}
