package minetra.engine;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies bytes from an input stream to an output stream, pausing briefly
 * after each chunk.
 */
public class StreamCopier implements Runnable {

    private InputStream input;
    private OutputStream output;

    /**
     * Creates a new stream copier from input to output
     *
     * @param input The stream to read from
     * @param output The output stream on which to write
     */
    public StreamCopier(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
    }

    public void run() {
        // With 128-byte chunks and a 5 ms pause each, throughput stays below about 25.6 KB/s (128
        // bytes per 5 ms).
        byte[] buf = new byte[128];
        try {
            int length;
            // Stops at end of stream (-1), and also on a zero-length read; neither stream is
            // closed here.
            while ((length = input.read(buf)) > 0) {
                output.write(buf, 0, length);
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ex) {
                    // ignore
                }
            }
        } catch (java.io.IOException ex) {
            // ignore
        }
    }
}
