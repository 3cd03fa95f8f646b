package telnerex.datapump;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import utilities.SystemOut;

public class OracleScriptOutput implements AutoCloseable
{
    private Connection conn;
    private String show_sql;

    public OracleScriptOutput(Connection conn) throws SQLException
    {
        this.conn = conn;

        // Drains DBMS_OUTPUT into one buffer; binds are bound by position: 1 = maxbytes, 2 = done,
        // 3 = buffer. A line takes up to 32767 characters, as many as DBMS_OUTPUT allows, and the
        // buffer is a CLOB, so a line always fits after the room check. With 32000, reading stops
        // once the buffer passes 31745.
        show_sql = "declare  l_line varchar2(32767);  l_done number;  l_buffer clob; begin"
                + "  loop  exit when length(l_buffer)+255 > :maxbytes OR l_done = 1;"
                + "  dbms_output.get_line( l_line, l_done );  l_buffer := l_buffer || l_line || chr(10);  end loop;"
                + "  :done := l_done;  :buffer := l_buffer; end;";
    }

    public void enable(int size) throws SQLException
    {
        // A positive size sets the buffer limit; otherwise a NULL buffer_size is passed, which
        // Oracle treats as unlimited.
        if (size > 0)
        {
            try (CallableStatement enable_stmt = conn.prepareCall("begin dbms_output.enable(:1); end;"))
            {
                enable_stmt.setInt(1, size);
                enable_stmt.executeUpdate();
            }
        }
        else
        {
            try (PreparedStatement enable_stmt = conn
                    .prepareStatement("begin DBMS_OUTPUT.ENABLE(buffer_size => NULL); end;"))
            {
                enable_stmt.execute();
            }
        }
    }

    public void disable() throws SQLException
    {
        try (CallableStatement disable_stmt = conn.prepareCall("begin dbms_output.disable; end;");)
        {
            disable_stmt.executeUpdate();
        }
    }

    public String show(boolean logFlag) throws SQLException
    {

        try (CallableStatement show_stmt = conn.prepareCall(show_sql))
        {
            StringBuffer sb = new StringBuffer();
            String ret;
            show_stmt.registerOutParameter(2, Types.INTEGER);
            show_stmt.registerOutParameter(3, Types.CLOB);
            // Each call returns one chunk, which the room check ends near maxbytes; calls repeat
            // until get_line reports done = 1.
            do
            {
                show_stmt.setInt(1, 32000);
                show_stmt.executeUpdate();
                sb.append(show_stmt.getString(3));
            } while (show_stmt.getInt(2) != 1);

            ret = sb.toString();
            if (logFlag)
            {
                SystemOut.println(ret);
            }

            return ret;
        }
    }

    @Override
    public void close() throws SQLException
    {
    }

}
