/*
 * Checks StringUtils against expected outputs: centring with space or multi-character padding, SQL
 * Server bracket and quote escaping, schema-qualified table names, and splitting a name into
 * schema and table.
 */
package utilities;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StringUtilsTest {

    @Test
    void centres() {
        // Five spaces of padding split as two on the left and three on the right.
        assertEquals("  ab   ", StringUtils.center("ab", 7));
        // A two-character pad expects eight characters, four of them on the left, so the result
        // can exceed the width.
        assertEquals("----ab--", StringUtils.center("ab", 7, "--"));
        assertEquals("abcdef", StringUtils.center("abcdef", 3));
        assertThrows(IllegalArgumentException.class, () -> StringUtils.center("ab", 7, ""));
    }

    @Test
    void quotesForSqlServer() {
        assertEquals("[a]]b]", StringUtils.MSSQLStyleEscapeSquareBracket("a]b"));
        assertEquals("[o''k]]]", StringUtils.MSSQLStyleEscapeAll("o'k]"));
        assertEquals("[d]]b].[t]]x]", StringUtils.MSSQLStyleNormalize("d]b", "t]x"));
        assertEquals("[\\\"\"x]", StringUtils.escapeCharBCP("\"x"));
        assertEquals("[dbo].[T]", StringUtils.GetFullTableName("[dbo]", "T"));
        assertEquals("", StringUtils.GetFullTableName(null, "T"));
    }

    @Test
    void splitsIntoSchemaAndTable() {
        assertArrayEquals(new String[] { "a.b", "c" }, StringUtils.SplitIntoSchemaAndTable("[a.b].[c]"));
        assertArrayEquals(new String[] { "s", "t" }, StringUtils.SplitIntoSchemaAndTable("s.t"));
        // A single part takes schema dbo; the three parts below give two nulls.
        assertArrayEquals(new String[] { "dbo", "t" }, StringUtils.SplitIntoSchemaAndTable("t"));
        assertArrayEquals(new String[] { null, null }, StringUtils.SplitIntoSchemaAndTable("a.b.c"));
    }
}
