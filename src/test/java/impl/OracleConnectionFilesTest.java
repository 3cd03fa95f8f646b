/*
 * Tests the static OracleDBImpl helpers that read Oracle network files and build connection
 * settings. Each test writes sqlnet.ora or tnsnames.ora into its own empty temporary folder,
 * points the parser at that folder and checks the result. It also checks the TCP and TCPS
 * descriptor strings and the encryption properties set on an OracleDataSource.
 */
package impl;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.jdbc.pool.OracleDataSource;

class OracleConnectionFilesTest {

    @TempDir
    Path dir;

    @Test
    void readsWalletLocation() throws Exception {
        // WALLET_LOCATION is spread over three lines and DIRECTORY has extra spaces after '='. The
        // parser must join the lines and trim the value to get /opt/wallet, passing over the
        // unrelated SQLNET.X entry first.
        Files.writeString(dir.resolve("sqlnet.ora"), "SQLNET.X = 1\nWALLET_LOCATION =\n  (SOURCE = (METHOD = FILE)\n"
                + "    (METHOD_DATA =\n      (DIRECTORY =   /opt/wallet)))\n");
        assertEquals("/opt/wallet", OracleDBImpl.getWalletLocation(dir.toString()));
        // Besides returning the path, the lookup sets it as the oracle.net.wallet_location system
        // property.
        assertEquals("/opt/wallet", System.getProperty("oracle.net.wallet_location"));
        // A DIRECTORY that sits outside any WALLET_LOCATION entry is rejected with an exception
        // rather than returned.
        Files.writeString(dir.resolve("sqlnet.ora"), "DIRECTORY = /not/a/wallet)\n");
        assertThrows(Exception.class, () -> OracleDBImpl.getWalletLocation(dir.toString()));
    }

    @Test
    void findsTnsEntrySpreadOverLines() throws Exception {
        // OTHERMYDB ends in the wanted alias, so matching on the end of a name would pick the
        // wrong entry. The real entry is lower case and runs over five lines until NEXT begins.
        Files.writeString(dir.resolve("tnsnames.ora"), "OTHERMYDB = (DESCRIPTION = (X = 1))\nmydb =\n"
                + "  (DESCRIPTION =\n    (ADDRESS = (HOST = h) (PORT = 1521))\n    (CONNECT_DATA = (SID = ORCL))\n  )\nNEXT = (A = 1)\n");
        // The alias is matched without regard to case, and the descriptor comes back with all
        // spaces and line breaks removed.
        assertEquals("(DESCRIPTION=(ADDRESS=(HOST=h)(PORT=1521))(CONNECT_DATA=(SID=ORCL)))", OracleDBImpl.getTNSEntry(dir.toString(), "MyDb"));
        // An alias that is not in the file gives null, not an exception.
        assertNull(OracleDBImpl.getTNSEntry(dir.toString(), "missing"));
    }

    @Test
    void buildsConnectStringsAndEncryption() throws Exception {
        assertEquals("(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=h)(PORT=1521))(CONNECT_DATA=(SID=ORCL)))",
                OracleDBImpl.computeTCPConnectStringForOracleRDS("h", 1521, "ORCL"));
        // The TCPS form adds a SECURITY clause whose certificate DN ends with CN set to the host.
        assertEquals("(DESCRIPTION=(ADDRESS=(PROTOCOL=TCPS)(HOST=h)(PORT=2484))(CONNECT_DATA=(SID=ORCL))"
                + "(SECURITY=(SSL_SERVER_CERT_DN=\"C=US,ST=Washington,L=Seattle,O=Amazon.com,OU=RDS,CN=h\")))",
                OracleDBImpl.computeSSLConnectStringForOracleRDS("h", 2484, "ORCL"));
        OracleDataSource ods = new OracleDataSource();
        // Encryption goes into the data source's connection properties: encryption is REQUIRED,
        // with AES256 as the only client type.
        OracleDBImpl.setupEncryption("source", ods);
        Properties p = ods.getConnectionProperties();
        assertEquals("REQUIRED", p.getProperty("oracle.net.encryption_client"));
        assertEquals("( AES256 )", p.getProperty("oracle.net.encryption_types_client"));
    }
}
