package utilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The job log: every line goes to standard output, stamped with the date and time. Debug lines are
 * written only when the system property "debug" is true.
 */
public class SystemOut {

    private static boolean debug = Boolean.getBoolean("debug");

    private static Set<String> packages = new HashSet<String>();

    public static String getDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }

    public static synchronized void println(String line) {
        System.out.println(getDateTime() + " " + line);
    }

    public static void debugln(String line) {
        if (debug) {
            println("DEBUG " + line);
        }
    }

    public static void cvDebug(String format, Object... args) {
        if (debug) {
            debugln(String.format(format, args));
        }
    }

    /**
     * Logs the throwable and its stack; errorFlag marks it as an error rather than a warning.
     */
    public static synchronized void printStackTrace(Throwable t, boolean errorFlag) {
        println((errorFlag ? "ERROR: " : "WARNING: ") + t);
        for (StackTraceElement e : t.getStackTrace()) {
            println("    at " + e);
        }
        if (t.getCause() != null && t.getCause() != t) {
            println("Caused by:");
            printStackTrace(t.getCause(), errorFlag);
        }
    }

    /**
     * Logs the package and its version once.
     */
    public static synchronized void registerPackage(Package p) {
        if (p != null && packages.add(p.getName())) {
            println("Package " + p.getName() + " version " + p.getImplementationVersion());
        }
    }
}
