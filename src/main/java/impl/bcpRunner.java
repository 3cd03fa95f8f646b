/*
 * Copies an input stream line by line to a print stream, and is meant to run on a thread of its
 * own. It stops at the end of the stream, and a read failure is logged rather than thrown.
 */
package impl;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import utilities.SystemOut;

/**
 * Copies the output of a bcp process, line by line, to a print stream.
 */
public class bcpRunner implements Runnable {

    private InputStream in;
    private PrintStream out;

    public bcpRunner(InputStream in, PrintStream out) {
        this.in = in;
        this.out = out;
    }

    @Override
    public void run() {
        // Closing the reader also closes the wrapped input stream.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
            String line;
            while ((line = br.readLine()) != null) {
                out.println(line);
            }
        } catch (Exception ex) {
            SystemOut.println("Ignoring exception while reading bcp output: " + ex);
        }
    }
}
