package com.minetra.util.interfaces;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;

public class StreamConnectorTest {

    /** More than the pipe holds, so writer and reader must run side by side. */
    @Test
    public void copiesEverythingTheOutputWrites() throws IOException {
        final byte[] data = new byte[200000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        StreamConnector.connect(new StreamConnector.Output() {
            public void run(OutputStream output) throws IOException {
                output.write(data);
            }
        }, new StreamConnector.Input() {
            public void run(InputStream input) throws IOException {
                byte[] buf = new byte[4096];
                for (int n; (n = input.read(buf)) > 0; ) {
                    received.write(buf, 0, n);
                }
            }
        });
        assertArrayEquals(data, received.toByteArray());
    }

    /** A failing writer is reported to the caller even though the reader ended normally. */
    @Test
    public void reportsTheWritersFailure() {
        try {
            StreamConnector.connect(new StreamConnector.Output() {
                public void run(OutputStream output) throws IOException {
                    output.write(1);
                    throw new IOException("source gone");
                }
            }, new StreamConnector.Input() {
                public void run(InputStream input) throws IOException {
                    while (input.read() >= 0) {
                    }
                }
            });
            fail("the writer's failure was lost");
        } catch (IOException e) {
            assertEquals("source gone", e.getMessage());
        }
    }
}
