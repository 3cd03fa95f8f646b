package utilities;

/**
 * Logs the time spent since the previous step.
 */
public class Timer {

    private long last = System.currentTimeMillis();

    public void step() {
        long now = System.currentTimeMillis();
        SystemOut.println("Step took " + (now - last) + " ms");
        last = now;
    }
}
