/*
 * Holds the connection details of a database link. These are its name, target database and
 * catalog, and the host, port and credentials to reach it. Each field is set once by the
 * constructor and read back unchanged by its getter.
 */
package databasemodel;

/**
 * What a database link (or linked server) leads to.
 */
public class DatabaseLink
{
    private String linkName;
    private String linkDatabase;
    private String linkCatalog;
    /**
     * The port is kept as text, just as it was passed in.
     */
    private String port;
    private String user;
    private String password;
    private String host;

    /**
     * The arguments must come in this order: name, database, catalog, port, user, password, host.
     * Every one is a String, so a swapped pair still compiles.
     */
    public DatabaseLink(String linkName, String linkDatabase, String linkCatalog, String port, String user, String password, String host)
    {
        this.linkName = linkName;
        this.linkDatabase = linkDatabase;
        this.linkCatalog = linkCatalog;
        this.port = port;
        this.user = user;
        this.password = password;
        this.host = host;
    }

    public String getLinkName()
    {
        return linkName;
    }

    public String getLinkDatabase()
    {
        return linkDatabase;
    }

    public String getLinkCatalog()
    {
        return linkCatalog;
    }

    public String getPort()
    {
        return port;
    }

    public String getUser()
    {
        return user;
    }

    public String getPassword()
    {
        return password;
    }

    public String getHost()
    {
        return host;
    }
}
