package databasemodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A foreign key from the FK (child) table to the PK (parent) table. Each entry of the reference
 * list pairs a child column (key) with the parent column it refers to (value).
 */
public class ForeignKey
{
    private String name;
    private String fkTableSchema;
    private String fkTableName;
    private String pkTableSchema;
    private String pkTableName;
    private List<Map.Entry<String, String>> refList = new ArrayList<Map.Entry<String, String>>();

    public ForeignKey(String name, String fkTableSchema, String fkTableName, String pkTableSchema, String pkTableName)
    {
        this.name = name;
        this.fkTableSchema = fkTableSchema;
        this.fkTableName = fkTableName;
        this.pkTableSchema = pkTableSchema;
        this.pkTableName = pkTableName;
    }

    public String getName()
    {
        return name;
    }

    public String getFkTableSchema()
    {
        return fkTableSchema;
    }

    public String getFkTableName()
    {
        return fkTableName;
    }

    public String getPkTableSchema()
    {
        return pkTableSchema;
    }

    public String getPkTableName()
    {
        return pkTableName;
    }

    public List<Map.Entry<String, String>> getRefList()
    {
        return refList;
    }

    public void setRefList(List<Map.Entry<String, String>> refList)
    {
        this.refList = refList;
    }
}
