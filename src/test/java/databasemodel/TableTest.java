/*
 * Tests the Table helpers that split long names, build full names for the current agent type, and
 * compare lists of tables by name, columns and key columns regardless of list order.
 */
package databasemodel;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import graphtraversal.ExtendedTable;
import utilities.AgentType;

class TableTest {

    @Test
    void splitsLongNames() throws Exception {
        // Brackets keep a dot inside one part, so "[a.b].[c]" yields two parts. The two-part split
        // rejects three parts, and the three-part split rejects two.
        assertArrayEquals(new String[] { "a.b", "c" }, Table.splitLongName("[a.b].[c]"));
        assertArrayEquals(new String[] { "dbo", "Orders" }, Table.splitLongName("dbo.Orders"));
        assertArrayEquals(new String[] { "db", "dbo", "T" }, Table.splitLongNameWithDB("[db].[dbo].[T]"));
        assertArrayEquals(new String[] { "db", "dbo", "T" }, Table.splitLongNameWithDB("db.dbo.T"));
        assertThrows(Exception.class, () -> Table.splitLongName("a.b.c"));
        assertThrows(Exception.class, () -> Table.splitLongName("[a].[b].[c]"));
        assertThrows(Exception.class, () -> Table.splitLongNameWithDB("a.b"));
    }

    @Test
    void buildsFullNamesByDatabaseType() {
        // The agent type is global; this test ends by setting ORACLE again so that later code sees
        // the same type.
        AgentType.setType(AgentType.AGENT_TYPE.ORACLE);
        assertEquals("S.T", new Table("S", "T").getFullName());
        // Even under ORACLE a part with a dot is bracketed, and setting a database brackets all
        // three parts.
        assertEquals("[a.b].[c]", new Table("a.b", "c").getFullName());
        Table t = new Table("S", "T");
        t.setDatabase("D.X");
        assertEquals("[D.X].[S].[T]", t.getFullName());
        AgentType.setType(AgentType.AGENT_TYPE.MSSQL);
        // Under MSSQL an already bracketed schema is not bracketed a second time.
        assertEquals("[dbo].[T]", new Table("[dbo]", "T").getFullName());
        t = new Table("dbo", "T");
        t.setDatabase("db");
        assertEquals("[db].[dbo].[T]", t.getFullName());
        AgentType.setType(AgentType.AGENT_TYPE.ORACLE);
    }

    private static ExtendedTable table(String name, String keyType, String... columns) {
        ExtendedTable t = new ExtendedTable("S", name);
        for (String c : columns) {
            t.addColumn(new Column(c, "NUMBER", 10));
        }
        // The key column reuses the first column's name, with the given type.
        t.addKeyColumn(new Column(columns[0], keyType, 10));
        return t;
    }

    @Test
    void comparesTableLists() {
        AgentType.setType(AgentType.AGENT_TYPE.ORACLE);
        List<ExtendedTable> first = List.of(table("A", "NUMBER", "ID", "X"), table("B", "NUMBER", "ID"));
        assertTrue(Table.compareLists(first, List.of(table("B", "NUMBER", "ID"), table("A", "NUMBER", "ID", "X"))));
        assertFalse(Table.compareLists(first, List.of(table("A", "NUMBER", "ID", "Y"), table("B", "NUMBER", "ID"))));
        ExtendedTable otherKey = table("B", "NUMBER", "ID", "Z");
        // otherKey keeps B's name and its single column ID but makes Z the key, so the two lists
        // differ only in a key column.
        otherKey.clearColumns();
        otherKey.addColumn(new Column("ID", "NUMBER", 10));
        otherKey.addKeyColumn(new Column("Z", "NUMBER", 10));
        assertFalse(Table.compareLists(first, List.of(table("A", "NUMBER", "ID", "X"), otherKey)));
        // A list that lacks table B compares unequal.
        assertFalse(Table.compareLists(first, List.of(table("A", "NUMBER", "ID", "X"))));
    }
}
