/*
 * Builds and takes apart bracket-quoted SQL Server style identifiers, and pads text to a fixed
 * width. The escaping helpers compose: single quotes are doubled, closing brackets are doubled,
 * and the result is wrapped in brackets. GetFullTableName and SplitIntoSchemaAndTable strip one
 * leading and one trailing bracket from each part.
 */
package utilities;

public class StringUtils {
    public static String center( String s, int size )
    {
        return center( s, size, " " );
    }

    public static String center( String s, int size, String pad )
    {
        if (pad == null)
            throw new NullPointerException("pad cannot be null");
        if (pad.length() <= 0)
            throw new IllegalArgumentException("pad cannot be empty");
        // Null input, or text already at least size long, comes back unchanged and is never
        // truncated.
        if (s == null || size <= s.length())
            return s;

        StringBuilder sb = new StringBuilder();
        // The left side gets half the shortfall, rounded down, counted in pad appends; for
        // example, center("ab", 7) appends 2 spaces, then "ab", then 3 more.
        for (int i = 0; i < (size - s.length()) / 2; i++) {
            sb.append(pad);
        }
        sb.append(s);
        // The rest of the shortfall goes on the right, so an odd shortfall puts the extra pad
        // there.
        while (sb.length() < size) {
            sb.append(pad);
        }
        return sb.toString();
    }

    public static String MSSQLStyleSingleQuote(String s) {
        return s.replace("'", "''");
    }

    public static String MSSQLStyleSquareBracket(String s) {
        return s.replace("]", "]]");
    }

    public static String MSSQLStyleOpenQueryAndCompare(String s) {
        s = StringUtils.MSSQLStyleSingleQuote(s);
        s = StringUtils.MSSQLStyleSquareBracket(s);
        return s;
    }

    public static String MSSQLStyleQuery(String s) {
        return "[" + s + "]";
    }

    public static String MSSQLStyleEscapeSquareBracket(String s) {
        s = StringUtils.MSSQLStyleSquareBracket(s);
        s = StringUtils.MSSQLStyleQuery(s);
        return s;
    }

    public static String MSSQLStyleEscapeAll(String s) {
        s = StringUtils.MSSQLStyleOpenQueryAndCompare(s);
        s = StringUtils.MSSQLStyleQuery(s);
        return s;
    }

    public static String escapeCharBCP(String s){
        // Each double quote becomes backslash, quote, quote before the value is wrapped in
        // brackets; closing brackets are left as they are.
        s = s.replace("\"", "\\\"\"");
        return "[" + s + "]";
    }

    public static String MSSQLStyleNormalize(String schema, String table) {
        StringBuilder s = new StringBuilder();
        s.append(MSSQLStyleEscapeSquareBracket(schema));
        s.append(".");
        s.append(MSSQLStyleEscapeSquareBracket(table));
        return s.toString();
    }

    public static String GetFullTableName(String schema, String name) {
        String fullName = "";
        if(schema == null || name == null) return fullName;


        // Only a bracket at the very start or very end is removed, so inner brackets stay; for
        // example, "[dbo]" becomes "dbo".
        schema = schema.replaceAll("^\\[|\\]$", "");
        name = name.replaceAll("^\\[|\\]$", "");
        fullName = "[" + schema + "].[" + name + "]";
        return fullName;
    }

    public static String[] SplitIntoSchemaAndTable(String name){
        String schemaName = "";
        String tableName = "";
        // The last "].[" is used as the separator, so the schema keeps its closing bracket and the
        // table its opening one until the stripping below.
        int lastIndex = name.lastIndexOf("].[");
        if(lastIndex != -1) {
            schemaName = name.substring(0, lastIndex+1);
            tableName = name.substring(lastIndex+2);
        }
        else {
            // no bracketed form: fall back to a plain schema.table split
            String tblStr[] = name.split("\\.");
            if(tblStr.length == 2){
                schemaName = tblStr[0];
                tableName = tblStr[1];
            }
            else if (tblStr.length == 1){
                // no schema given: default to dbo
                schemaName = "dbo";
                tableName = tblStr[0];
            }
            else{
                System.out.println("Error: Name is not in the schema.tableName format. Name= "+name );
            }

        }

        schemaName = schemaName.replaceAll("^\\[|\\]$", "");
        tableName = tableName.replaceAll("^\\[|\\]$", "");

        String result[] = new String[2];
        // If either part ends up empty, both array slots stay null, which callers must check.
        if(!schemaName.isEmpty() && !tableName.isEmpty()){
            result[0] = schemaName;
            result[1] = tableName;
        }


        return result;
    }
}
