/*
 * Tests how a Controller talks to a parent job. Messages go out as tab-separated lines led by
 * their kind. pollParent reads the parent's lines, and an INTERRUPT line makes it throw
 * InterruptedException and set the forced-interruption flag.
 */
package archive;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ControllerTest {

    @Test
    void talksToItsParentThroughPipes() throws Exception {
        PipedWriter parentOut = new PipedWriter();
        // A pipe of 1 << 16 characters holds all three outgoing lines, so the single test thread
        // can write them all before it reads any back.
        PipedReader parentIn = new PipedReader(1 << 16);
        BufferedReader fromJob = new BufferedReader(parentIn);
        Controller c = new Controller(new Config(new Properties()), new BufferedReader(new PipedReader(parentOut)),
                new PrintWriter(new PipedWriter(parentIn)));
        assertTrue(c.connectedToParent());
        c.warningToParent("f", "went wrong");
        c.percentProgressToParent(25);
        c.opToParent("RDS_QUERIES", List.of("1", "ORCL"), true);
        assertEquals("WARNING\tf\twent wrong", fromJob.readLine());
        assertEquals("PERCENT\t25", fromJob.readLine());
        assertEquals("OP\tRDS_QUERIES\t1\tORCL", fromJob.readLine());

        c.pollParent();
        assertFalse(c.isForcedInterruption());
        // The HELLO line comes first, and the poll still ends in the interrupt.
        parentOut.write("HELLO\nINTERRUPT\n");
        parentOut.flush();
        assertThrows(InterruptedException.class, c::pollParent);
        assertTrue(c.isForcedInterruption());
    }

    @Test
    void unconnectedControllerOnlyLogs() throws Exception {
        Controller c = new Controller(new Config(new Properties()));
        assertFalse(c.connectedToParent());
        c.warningToParent("f", "logged");
        c.pollParent();
        // Without a parent, messages are only logged, and only the thread's own interrupt flag
        // makes the poll throw.
        Thread.currentThread().interrupt();
        assertThrows(InterruptedException.class, c::pollParent);
        assertTrue(c.isForcedInterruption());
    }
}
