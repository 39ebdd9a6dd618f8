package minetra.engine;

import java.io.OutputStream;
import java.io.Writer;

/**
 * The destination of a serialization: a character stream, a byte stream or a system id, taken in
 * that order.
 */
public class DomOutput implements org.w3c.dom.ls.LSOutput {
    /**
     * All four fields start null and every setter accepts null, so any destination may be absent.
     */
    private Writer characterStream;
    private OutputStream byteStream;
    private String systemId;
    private String encoding;

    public Writer getCharacterStream() {
        return characterStream;
    }

    public void setCharacterStream(Writer characterStream) {
        this.characterStream = characterStream;
    }

    public OutputStream getByteStream() {
        return byteStream;
    }

    public void setByteStream(OutputStream byteStream) {
        this.byteStream = byteStream;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getEncoding() {
        return encoding;
    }

    /**
     * Stored as given; the name is not checked here.
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
}
