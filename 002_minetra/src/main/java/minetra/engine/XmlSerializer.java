/*
 * Serializes DOM nodes to a caller's character or byte stream, a local file, a file URL, an HTTP
 * PUT target, or a string. write resolves an encoding, opens a writer through openWriter or
 * openUriWriter, wraps it in a BufferedWriter, and passes it to serializeTo. serializeTo
 * configures a new DomSerializer with the shared configuration, filter, newline and encoding.
 * write then calls closeOutput in finally. openUriWriter records its writer and any HTTP
 * connection in fields so closeOutput closes only what this class opened. Streams supplied by the
 * caller are flushed but not closed here. Errors go to the registered error-handler parameter, if
 * any, and make write return false.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.error.MinetraException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.as.ASModel;
import org.w3c.dom.as.DOMASWriter;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.w3c.dom.ls.LSSerializerFilter;

public class XmlSerializer implements LSSerializer, DOMASWriter {
    private String newLine = "\n";

    private String encoding;

    private LSSerializerFilter filter;

    private final DomConfiguration domConfig = new DomConfiguration();

    private HttpURLConnection connection; // non-null while writing to an HTTP URL

    /**
     * Set only by openUriWriter. Closing it in closeOutput also closes the file or HTTP stream
     * beneath it.
     */
    private Writer resultWriter;

    public DOMConfiguration getDomConfig() {
        return domConfig;
    }

    public LSSerializerFilter getFilter() {
        return this.filter;
    }

    public void setFilter(LSSerializerFilter filter) {
        this.filter = filter;
    }

    public String getEncoding() {
        return this.encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * Encoding precedence is the explicit output encoding, then this serializer's encoding, then
     * the encoding stored on the owning document when it is an MinetraDocumentIf. Returns null when
     * none applies, and the writers then default to UTF-8.
     */
    private String resolveEncoding(Node nodeToSerialize, String outputEncoding) {
        String resolved = null;
        if (outputEncoding != null) {
            resolved = outputEncoding;
        } else if (getEncoding() != null) {
            resolved = getEncoding();
        } else {
            Document doc;
            if (nodeToSerialize instanceof Document) {
                doc = (Document) nodeToSerialize;
            } else {
                doc = nodeToSerialize.getOwnerDocument();
            }
            if (doc instanceof MinetraDocumentIf) {
                resolved = ((MinetraDocumentIf) doc).getEncoding();
            }
        }
        return resolved;
    }

    public String getNewLine() {
        return this.newLine;
    }

    public void setNewLine(String newLine) {
        // A null argument resets to "\n", so getNewLine never returns null.
        if (newLine == null)
            newLine = "\n";
        this.newLine = newLine;
    }

    private Writer openWriter(LSOutput destination, String encoding)
            throws IOException {
        Writer writer;
        // Output targets are tried in order: character stream, then byte stream, then system id.
        // The first one present wins, and the encoding matters only for the last two.
        if (destination.getCharacterStream() != null) {
            // if there is a character stream it must be used
            // encoding parameters in the XML prolog should be ignored
            writer = destination.getCharacterStream();
        } else if (destination.getByteStream() != null) {
            // when there is a byte stream, the encoding can be given
            if (encoding == null) {
                try {
                    // by default UTF-8 is written
                    writer = new OutputStreamWriter(destination.getByteStream(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // cannot happen
                    throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
                }
            } else {
                try {
                    writer = new OutputStreamWriter(destination.getByteStream(), encoding);
                } catch (UnsupportedEncodingException e) {
                    throw new LSException(
                            (short) 82,
                            "This encoding is not supported by Java: " + encoding);
                }
            }
        } else if (destination.getSystemId() != null) {
            writer = openUriWriter(destination.getSystemId(), encoding);
        } else {
            // when we are here, no output is specified ...
            if (domConfig.getParameter("error-handler") != null) {
                // call error handler when registered
                DOMError error = new DomError(
                        DOMError.SEVERITY_FATAL_ERROR,
                        "no-output-specified",
                        null, null, null, null
                );

                DOMErrorHandler errorHandler = (DOMErrorHandler) domConfig.getParameter("error-handler");

                errorHandler.handleError(error);
                // Returning null after the handler has been told makes write return false without
                // throwing.
                return null;
            }
            // Without a handler, write catches this, reports nothing, and returns false.
            throw new LSException((short) 82, "no-output-specified on LSOutput");
        }
        return writer;
    }

    private Writer openUriWriter(String uri, String encoding) throws IOException {
        // DOM L3 uses UTF-8 encoding by default
        if (encoding == null)
            encoding = "UTF-8";

        URL resultURL;
        OutputStream os;
        // Any string containing a colon is treated as a URL, so a drive-letter path such as
        // "C:\out.xml" goes to the URL branch. Only colon-free strings are opened as local file
        // paths.
        if (uri.indexOf(":") == -1) {
            // this would be a relative path
            os = new FileOutputStream(uri);
        } else {
            // The scheme is lowercased with a fixed locale so "FILE:" and "HTTP:" still match.
            String protocol = uri.substring(0, uri.indexOf(":"))
                    .toLowerCase(Locale.ENGLISH);
            try {
                resultURL = new URL(uri);
            } catch (MalformedURLException e) {
                throw new LSException(
                        LSException.SERIALIZE_ERR,
                        "The protocol used in the URL is not supported: "
                                + uri + " (" + e.getMessage() + ")"
                );
            }
            if (protocol.equals("file")) {
                // '+' is escaped before decoding because URLDecoder would turn it into a space.
                // "file:/tmp/a+b%20c.xml" gives "/tmp/a+b c.xml".
                String filePath = URLDecoder.decode(
                        new URL(uri).getPath().replace("+", "%2B"), "UTF-8");
                if (System.getProperty("os.name").toLowerCase(
                        Locale.ENGLISH).startsWith("windows")) {
                    // on Windows skip the leading slashes
                    while (filePath.startsWith("/"))
                        filePath = filePath.substring(1);
                }
                os = new FileOutputStream(filePath);
            } else if (protocol.equals("http")) {
                // The body is sent with PUT. Input is enabled so closeOutput can read the
                // response, and the connection is kept in a field for that purpose.
                HttpURLConnection con = (HttpURLConnection) resultURL.openConnection();
                con.setRequestMethod("PUT");
                con.setDoOutput(true);
                con.setDoInput(true);
                con.connect();
                os = con.getOutputStream();
                this.connection = con;
            } else {
                // Only exactly "file" and "http" are accepted, so "https" and other schemes end
                // here.
                throw new LSException(LSException.SERIALIZE_ERR,
                        "The protocol used in the URL is not supported: " + uri);
            }
        }
        Writer resultWriter = null;
        try {
            // wrap the output stream with the requested encoding
            resultWriter = new OutputStreamWriter(os, encoding);
            this.resultWriter = resultWriter;
        } catch (UnsupportedEncodingException e) {
            // The stream opened above is closed before throwing, so a rejected encoding does not
            // leave a file or connection open.
            os.close();
            throw new LSException((short) 82, "This encoding is not supported by Java: " + encoding);
        }
        return resultWriter;
    }

    private void closeOutput() throws IOException {
        boolean writerWasOpen = false;
        // Closing the writer finishes the file or the HTTP request body before any response is
        // read.
        if (this.resultWriter != null) {
            writerWasOpen = true;
            this.resultWriter.close();
            this.resultWriter = null;
        }
        if (this.connection != null) {
            // The response is drained only if a body was written. Otherwise the connection is just
            // disconnected.
            if (writerWasOpen) {
                // drain the server response before disconnecting
                InputStreamReader ireader = new InputStreamReader(this.connection.getInputStream());
                BufferedReader in = new BufferedReader(ireader);
                while (in.readLine() != null) {
                    // read all output
                }
                in.close();
            }
            this.connection.disconnect();
            this.connection = null;
        }
    }

    /**
     * Writes a node to the given URI.
     */
    public boolean writeToURI(Node nodeArg, String uri) {
        DomOutput destination = new DomOutput();
        destination.setSystemId(uri);
        return write(nodeArg, destination);
    }

    public boolean write(Node node, LSOutput destination) {
        DOMErrorHandler errorHandler = (DOMErrorHandler) domConfig.getParameter("error-handler");
        boolean result;
        try {
            // The destination's own encoding takes precedence over the serializer's and the
            // document's.
            String encoding = resolveEncoding(node, destination.getEncoding());

            Writer writer = openWriter(destination, encoding);

            if (writer != null) {
                // buffer the output
                writer = new BufferedWriter(writer);
                // serializeTo runs resolveEncoding again with the same output encoding, so the
                // serializer sees the encoding used to open the writer.
                result = serializeTo(writer, node, destination.getEncoding());
                // The BufferedWriter is never closed, so this flush is what moves buffered output
                // into a caller-supplied stream.
                writer.flush();
            } else {
                result = false;
            }
        } catch (Exception e) {
            result = false;
            if (errorHandler != null) {
                // call error handler when registered
                DOMError error = new DomError(
                        DOMError.SEVERITY_ERROR,
                        e.getMessage(),
                        "no-output-specified", e, null,
                        new DomLocator(node)
                );
                errorHandler.handleError(error);
            }
        } finally {
            try {
                closeOutput();
            } catch (IOException e) {
                // The fields are cleared even when closing fails, so the next write does not reuse
                // a stale writer or connection.
                this.resultWriter = null;
                this.connection = null;
                if (errorHandler != null) {
                    // call error handler when registered
                    DOMError error = new DomError(
                            DOMError.SEVERITY_ERROR,
                            e.getMessage(),
                            null, e, null, null
                    );
                    errorHandler.handleError(error);
                }
            }
        }
        return result;
    }

    public String writeToString(Node node) {
        StringWriter writer = new StringWriter();
        boolean correct;
        try {
            // UTF-16 is passed as the explicit encoding, so resolveEncoding ignores the
            // serializer's and the document's encodings for string output.
            correct = serializeTo(writer, node, "UTF-16");
        } catch (IOException e) {
            // will not happen
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
        }
        // A false result from the serializer gives null instead of partial text.
        if (correct)
            return writer.toString();
        else
            return null;
    }

    /**
     * A new DomSerializer is built for every call, so no serializer state carries over between
     * calls. The configuration object is shared across calls.
     */
    synchronized private boolean serializeTo(Writer writer, Node node, String encoding)
            throws IOException {
        DomSerializer serializer = new DomSerializer(writer, (DomConfiguration) getDomConfig());

        serializer.setEncoding(resolveEncoding(node, encoding));

        serializer.setFilter(getFilter());
        serializer.setNewLine(getNewLine());

        boolean correct = serializer.serialize(node);
        return correct;
    }

    public void writeASModel(OutputStream destination, ASModel model) throws Exception {
        // Uses this serializer's encoding, which may be null.
        Catalog.writeModel(destination, model, getEncoding());
    }
}
