package support;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import archive.Config;
import archive.Controller;

/**
 * A job as the parent launches it: its settings, and a Controller connected to the test, which
 * plays the parent.
 */
public class Job {

    public final Properties props = new Properties();
    private final StringWriter received = new StringWriter();
    private final PipedWriter toJob = new PipedWriter();
    private Controller controller;
    private String interruptAfter;

    /**
     * @param settings key, value, key, value...
     */
    public Job(String... settings) {
        for (int i = 0; i < settings.length; i += 2) {
            props.setProperty(settings[i], settings[i + 1]);
        }
    }

    public Controller controller() throws IOException {
        if (controller == null) {
            BufferedReader in = new BufferedReader(new PipedReader(toJob));
            controller = new Controller(new Config(props), in, new PrintWriter(received) {
                @Override
                public void flush() {
                    super.flush();
                    if (interruptAfter != null && received().stream().anyMatch(l -> l.startsWith(interruptAfter + "\t"))) {
                        interruptAfter = null;
                        try {
                            send(Controller.INTERRUPT);
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }
                }
            });
        }
        return controller;
    }

    /**
     * Sends a line to the job.
     */
    public void send(String line) throws IOException {
        toJob.write(line + "\n");
        toJob.flush();
    }

    /**
     * Makes the parent send INTERRUPT once the job has sent it a line of this kind.
     */
    public void interruptAfter(String kind) {
        interruptAfter = kind;
    }

    /**
     * The lines the job sent to the parent.
     */
    public List<String> received() {
        String s = received.toString();
        return s.isEmpty() ? List.of() : Arrays.asList(s.split("\\R"));
    }

    public interface Step {
        void run() throws Exception;
    }

    /**
     * What the step writes to the job log.
     */
    public static String log(Step step) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            step.run();
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }
}
