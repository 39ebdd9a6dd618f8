/*
 * Holds an input for the DOM load-and-save API, plus static helpers that work on any LSInput. An
 * instance carries one data source (string, character stream or byte stream) along with an
 * encoding, public id, system id, base URI and a certified-text flag. Each data-source setter
 * clears the other two first, so at most one source is set. readAll turns an input into a String,
 * falling back to a URL built by resolveURI. toXMLInputSource copies an input into a Xerces
 * XMLInputSource.
 */
package minetra.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;

import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.DOMException;
import org.w3c.dom.ls.LSInput;

/**This class implements the org.w3c.dom.ls.LSInput interface for java.io streams (InputStream and Reader), string data and a systemId.*/
public class
DOMInputSource implements LSInput
{
    /**
     * Stored and returned only; none of the static helpers here read it.
     */
    private boolean  certifiedText;
    private InputStream byteStreamData;
    private Reader       characterStreamData;
    private String   stringStreamData;
    private String       encoding;
    private String       publicId;
    private String       systemId;
    private String       baseURI;

    /**
     * Called by each data-source setter before it stores its value; the encoding, ids and base URI
     * are kept.
     */
    private void
    clearData ()
    {
        byteStreamData = null;
        characterStreamData = null;
        stringStreamData = null;
    }

    public boolean
    getCertifiedText()
    {
        return certifiedText;
    }

    public void
    setCertifiedText (final boolean certifiedText)
    {
        this.certifiedText = certifiedText;
    }

    public InputStream
    getByteStream()
    {
        return byteStreamData;
    }

    public void
    setByteStream (final InputStream byteStream)
    {
        clearData();
        byteStreamData = byteStream;
    }

    public Reader
    getCharacterStream()
    {
        return characterStreamData;
    }

    public void
    setCharacterStream (final Reader characterStream)
    {
        clearData();
        characterStreamData = characterStream;
    }

    public String
    getStringData()
    {
        return stringStreamData;
    }

    public void
    setStringData (final String stringData)
    {
        clearData();
        stringStreamData = stringData;
    }

    public String
    getEncoding()
    {
        return encoding;
    }

    public void
    setEncoding (final String encoding)
    {
        this.encoding = encoding;
    }

    public String
    getPublicId()
    {
        return publicId;
    }

    public void
    setPublicId (final String publicId)
    {
        this.publicId = publicId;
    }

    public String
    getSystemId()
    {
        return systemId;
    }

    public void
    setSystemId (final String systemId)
    {
        this.systemId = systemId;
    }

    public String
    getBaseURI()
    {
        return baseURI;
    }

    public void
    setBaseURI (final String baseURI)
    {
        this.baseURI = baseURI;
    }

    /**
     * Tries string data, then a character stream, then a byte stream, then the resolved system id
     * as a URL. The input's encoding applies only to the byte-stream and URL cases and defaults to
     * UTF-8. Streams supplied in the input are read to their end and left open; only a stream this
     * method opened itself is closed here. With no source and no resolvable id, a DOMException
     * with SYNTAX_ERR is thrown.
     */
    public static String
    readAll (final LSInput dis)
    throws IOException
    {
        if (dis.getStringData() != null) {
            return dis.getStringData();
        } else {
            Reader reader;
            InputStream urlStream = null;
            if (dis.getCharacterStream() != null) {
                reader = dis.getCharacterStream();
            } else if (dis.getByteStream() != null) {
                reader = openReader(dis.getByteStream(), dis.getEncoding());
            } else {
                // createDummy is false, so a null system id stays null instead of becoming a dummy
                // file name under the base URI.
                String systemId = resolveURI(dis.getBaseURI(), dis.getSystemId(), false);
                if (systemId == null) {
                    throw new DOMException(DOMException.SYNTAX_ERR, "This inputsource contains no data-source");
                }
                URL url = new URL(systemId);
                InputStream is = url.openStream();
                // If building the reader fails, for example on an unknown encoding name, the URL
                // stream is closed before the exception is rethrown, because the finally block
                // below is not yet in force.
                try {
                    reader = openReader(is, dis.getEncoding());
                } catch (IOException e) {
                    is.close();
                    throw e;
                }
                urlStream = is;
            }
            try {
                StringBuilder result = new StringBuilder();
                char[] buf = new char[1024];
                int charsRead = reader.read(buf);
                while (charsRead != -1) {
                    // read may return fewer chars than the 1024-char buffer holds, so only
                    // charsRead chars are appended on each pass.
                    result.append(buf, 0, charsRead);
                    charsRead = reader.read(buf);
                }
                return result.toString();
            } finally {
                if (urlStream != null) {
                    urlStream.close();
                }
            }
        }
    }

    /**
     * A null encoding means UTF-8; any other name goes to InputStreamReader, which throws an
     * IOException subclass if the charset is unsupported.
     */
    private static Reader openReader(InputStream is, String encoding) throws IOException {
        if (encoding == null) {
            return new InputStreamReader(is, "UTF-8");
        } else {
            return new InputStreamReader(is, encoding);
        }
    }

    /**
     * Returns null for a null input. The ids and base URI are copied as they are. The data checks
     * then run in order, so for an LSInput with several sources set, string data replaces a
     * character stream. Either of those sets the encoding to UTF-16, overriding the encoding
     * copied for the byte stream.
     */
    public static XMLInputSource
    toXMLInputSource (final LSInput dis)
    {
        if (dis == null) return null;
        XMLInputSource is = new XMLInputSource(dis.getPublicId(), dis.getSystemId(), dis.getBaseURI());
        if (dis.getByteStream() != null) {
            is.setByteStream(dis.getByteStream());
            is.setEncoding(dis.getEncoding());
        }
        if (dis.getCharacterStream() != null) {
            is.setCharacterStream(dis.getCharacterStream());
            is.setEncoding("UTF-16");
        }
        if (dis.getStringData() != null) {
            is.setCharacterStream(new StringReader(dis.getStringData()));
            is.setEncoding("UTF-16");
        }
        return is;
    }

    /**
     * With a null base URI, the system id is returned unchanged, even when it is null. Otherwise a
     * slash is appended to the base if missing. An absolute system id is kept; a relative one
     * loses one leading slash and is appended to the base. Example: base "file:/data" and
     * "/doc.xml" give "file:/data/doc.xml". A null system id gives base plus dummy.xml when
     * createDummy is true, else null.
     */
    public static String
    resolveURI (final String baseURI,
                String systemId,
                final boolean createDummy)
    {
        String dummyFileName = "dummy.xml";
        if (baseURI == null) {
            return systemId;
        } else {
            String actualSystemId;
            String actualBaseUri;
            if (! baseURI.endsWith("/")) {
                actualBaseUri = baseURI + "/";
            } else {
                actualBaseUri = baseURI;
            }
            if (systemId != null) {
                if (isAbsoluteURI(systemId)) {
                    actualSystemId = systemId;
                } else {
                    if (systemId.startsWith("/")) {
                        systemId = systemId.substring(1);
                    }
                    actualSystemId = actualBaseUri + systemId;
                }
            } else if (createDummy) {
                actualSystemId = actualBaseUri + dummyFileName;
            } else {
                actualSystemId = null;
            }
            return actualSystemId;
        }
    }

    /**
     * Backslashes become slashes first. The id then counts as absolute only if it contains ":/"
     * and no slash comes before that colon. Example: "C:\dir\a.xml" becomes "C:/dir/a.xml" and is
     * absolute. "a/b:/c" is not, since its first slash is at index 1 and ":/" is at 3.
     */
    private static boolean
    isAbsoluteURI (String url)
    {
        url = url.replace('\\', '/');
        if (url.indexOf(":/") != -1) {
            return url.indexOf(":/") < url.indexOf("/");
        } else {
            return false;
        }
    }
}
