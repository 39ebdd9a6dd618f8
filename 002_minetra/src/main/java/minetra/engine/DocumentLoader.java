/*
 * Resolves the string argument of fn:doc or fn:collection to a node and returns it wrapped in a
 * LibraryChildIterator. createResult atomizes the optional argument and passes it to
 * resolveDocument, which chooses a route. A path starting with '/' is walked from the database
 * root by resolvePath. A string whose first colon comes before any slash is a URL: the minetra:
 * scheme goes to resolveRelativePath, and anything else goes to parseUrlDocument, which parses it
 * and caches the result per URL in the query context. Any other string is prefixed with the static
 * base URI and walked. Failures surface as XQuery errors or security exceptions with FODC codes.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.StringTokenizer;
import org.w3c.dom.Node;

import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSInput;

/** fn:doc or fn:collection */
public class DocumentLoader implements FunctionDefinition {
    /**
     * True gives the doc behaviour: exactly one argument, a null-valued result for an empty
     * argument, and FODC0005 for a malformed URL. False allows zero arguments, resolves the
     * default collection, and uses FODC0004.
     */
    private final boolean isDoc;

    public DocumentLoader(boolean isDoc) {
        this.isDoc = isDoc;
    }

    /**
     * Walks path one segment at a time and returns the node reached, which may be a library or a
     * document. Relative paths start at the context library, or at its owning library when the
     * context node is a document. Absolute paths start at the database root. The tokenizer drops
     * empty segments, so "/a//b/" walks a and then b. Example: "/lib/doc.xml##2" goes from root to
     * lib to doc.xml, then hands "2" to XPointerResolver.resolveVersion.
     */
    public static LibraryChildNode resolvePath(String path, QueryContext context,
            SourceInfo info) {
        LibraryChildNode top;
        if (!path.startsWith("/")) {
            // always start with library
            top = context.getLibrary();
            if (top.getNodeType() == Node.DOCUMENT_NODE) {
                // when it is a document continue with the parent library
                top = top.getOwnerLibrary();
                // A context document with no owning library leaves no place for a relative path to
                // start.
                if (top == null) {
                    throw new MinetraXQueryErrorException(info, "FODC0002", "doc(\"" + path + "\") does not exist");
                }
            }
        } else {
            // start with database root
            top = context.getStore().getDatabase().getRoot();
        }

        StringTokenizer tokenizer = new StringTokenizer(path, "/");
        // Holds the previous segment, or "/" at the start, so the not-a-library message names the
        // node that could not be descended into.
        String name = "/";
        while (tokenizer.hasMoreTokens()) {
            // The check runs before each segment is consumed, so only intermediate nodes must be
            // libraries and the final node may be a document. It also applies to "." and "..", so
            // "doc.xml/." fails here.
            if (top.getNodeType() != MinetraNodeIf.LIBRARY_NODE) {
                throw new MinetraXQueryErrorException(
                        info,
                        "FODC0002",
                        name + " in doc(\"" + path + "\") is not a library"
                );
            }
            StoredLibrary library = (StoredLibrary) top;

            name = tokenizer.nextToken();
            // show original version in error messages
            String outputName = name;

            if (name.equals(".")) {
                continue;
            }
            if (name.equals("..")) {
                // ".." moves to the owning library. Owner is null at the top, which becomes
                // FODC0002.
                top = library.getOwnerLibrary();
                if (top == null) {
                    throw new MinetraXQueryErrorException(
                            info,
                            "FODC0002",
                            outputName + " in doc(\"" + path + "\") does not exist"
                    );
                }

                // when we switch back into a new library, make sure we
                // have rights
                if (!top.getAuthority().isReadable()) {
                    throw new MinetraXQuerySecurityException(
                            info,
                            "FODC0002",
                            outputName + " in doc(\"" + path + "\") may not be read"
                    );
                }
                continue;
            }
            String versionId = null;
            // A "##" suffix selects a version. "doc.xml##3" gives name "doc.xml" and versionId
            // "3", while outputName keeps "doc.xml##3" for messages.
            int versionIdPos = name.indexOf("##");
            if (versionIdPos != -1) {
                versionId = name.substring(versionIdPos + "##".length(),
                        name.length());
                // remove version number from name
                name = name.substring(0, versionIdPos);
            }
            // The suffix is already stripped, so "id:42##3" looks up id 42 and then resolves
            // version 3. A non-numeric id such as "id:x" becomes FODC0002 "not well-formatted".
            if (name.startsWith("id:")) {
                // find by id
                long id;
                try {
                    id = Long.parseLong(name.substring(3));
                } catch (NumberFormatException e) {
                    throw new MinetraXQueryErrorException(info, "FODC0002",
                            outputName + " in doc(\"" + path + "\") is not well-formatted");
                }
                top = library.get(id);
            } else {
                // find by name
                top = library.get(name);
            }
            if (versionId != null) {
                try {
                    top = XPointerResolver.resolveVersion(
                            top, versionId);
                } catch (MinetraException e) {
                    // Only INVALID_PATH is mapped to FODC0002. Every other error code propagates
                    // unchanged.
                    if (e.getErrorCode() == MinetraException.INVALID_PATH) {
                        throw new MinetraXQueryErrorException(
                                info,
                                "FODC0002",
                                "Version " + versionId + " in doc(\"" + path + "\") could not be resolved"
                        );
                    } else {
                        throw e;
                    }
                }
            }
            if (top == null) {
                throw new MinetraXQueryErrorException(
                        info,
                        "FODC0002",
                        outputName + " in doc(\"" + path + "\") does not exist"
                );
            }

            // when we are looking in a new library, make sure that we
            // have rights
            if (!top.getAuthority().isReadable()) {
                // Readability is checked at every step, so each node on the path, including the
                // final document, must be readable.
                throw new MinetraXQuerySecurityException(
                        info,
                        "FODC0002",
                        outputName + " in doc(\"" + path + "\") may not be read"
                );
            }
        }

        return top;
    }

    public SequenceType getType() {
        return SequenceType.ofNodeType((short) 9, (short) 1);
    }

    public ResultSequence createResult(SourceInfo info, QueryContext context,
            boolean ordered, Expression[] args) {
        XQueryValue path = null;
        if (args.length == 1) {
            ResultSequence res = args[0].createResult(context, ordered);
            // The argument is atomized and type-checked. A failure reports parameter 1 and the
            // function's QName.
            res = res.atomize()
                    .assertType(
                            info,
                            "Illegal type in parameter {0} to {1}",
                            new Object[] {
                                    Integer.valueOf(1),
                                    info.getFunctionQName()},
                            SequenceType
                                    .ofAtomicType((short) 318, (short) 3),
                            true);
            // getNext yields null for an empty sequence, which then takes the same branch as a
            // call with no argument.
            path = res.getNext();
        }

        if (path != null) {
            LibraryChildNode root = resolveDocument(path.asString(), context, info,
                    isDoc);
            return new LibraryChildIterator(info, context, root);
        } else {
            if (isDoc) {
                // fn:doc with an empty argument resolves nothing and returns a constant result
                // built from null.
                return new ConstantValueResult(info, null);
            } else {
                // The default collection is the empty path resolved against the base URI. Base
                // "/lib" becomes "/lib/" and resolves to library lib. With no base URI,
                // resolvePath("") returns the context library, or its owner.
                LibraryChildNode root = resolveRelativePath("", context, info);
                return new LibraryChildIterator(info, context, root);
            }
        }
    }

    public boolean checkNargs(int argc) {
        // fn:doc accepts exactly one argument; fn:collection accepts zero or one.
        return argc == 1 || (!isDoc && argc == 0);
    }

    public static LibraryChildNode resolveDocument(String path, QueryContext context,
            SourceInfo info, boolean isDoc) {
        if (path.startsWith("/")) {
            return resolvePath(path, context, info);
        } else {

            int colon = path.indexOf(':');
            if (colon != -1 && path.lastIndexOf('/', colon) < 0) {
                if (path.startsWith("minetra:")) {
                    // "minetra:/lib/d" becomes "/lib/d" and is resolved from the database root.
                    return resolveRelativePath(path.substring(6), context,
                            info);
                } else {
                    return parseUrlDocument(path, context, info, isDoc);
                }
            } else {
                return resolveRelativePath(path, context, info);
            }
        }
    }

    private static LibraryChildNode parseUrlDocument(String path, QueryContext context,
            SourceInfo info, boolean isDoc) {
        // The policy is checked before the cache lookup, so every call needs permission even when
        // the document is already cached.
        if (!context.getSecurityPolicy().allowUrlParse(path)) {
            throw new MinetraXQuerySecurityException(info,
                    "Query not allowed to parse " + path);
        }

        try {
            // fetch document cache
            Map<URL, DocumentNode> urlmap = context.getDocumentMap();

            URL url = new URL(path);
            // The cache is keyed by URL within the query context, so repeated calls with the same
            // URL return the same DocumentNode instead of parsing again.
            DocumentNode value = urlmap.get(url);
            if (value != null) {
                return value;
            } else {
                BaseSession session = context.getStore();
                TemporaryDOMImplementation impl = session
                        .getTemporaryDOMImplementation();
                LSInput lsinput = impl.createLSInput();
                lsinput.setSystemId(url.toString());
                DomParser parser = impl.createLSParser(
                        DOMImplementationLS.MODE_SYNCHRONOUS, null);
                DocumentNode document = parser.parse(lsinput);

                urlmap.put(url, document);

                return document;
            }
        } catch (LSException exc) {
            throw new MinetraXQueryErrorException(
                    info,
                    "FODC0002",
                    exc,
                    "doc(\"" + path
                            + "\") could not loaded: "
                            + exc.getMessage()
            );
        } catch (MalformedURLException e) {
            // The error code depends on the caller: FODC0005 for doc, FODC0004 for collection.
            throw new MinetraXQueryErrorException(
                    info,
                    isDoc ? "FODC0005" : "FODC0004",
                    e,
                        "The URL in doc(\"" + path + "\") is malformed: "
                                + e.getMessage()
            );
        } catch (NullPointerException e) {
            throw new MinetraXQueryErrorException(
                    info,
                    "FODC0005",
                    "doc(\"" + path + "\") is not a valid URL"
            );
        } catch (Exception e) {
            throw new MinetraXQueryErrorException(
                    info,
                    "FODC0002",
                    e,
                    "Error retrieving doc(\"" + path
                            + "\"): " + e.getMessage()
            );
        }
    }

    private static LibraryChildNode resolveRelativePath(String path, QueryContext context,
            SourceInfo info) {
        if (!path.startsWith("/")) {
            // A relative path is appended to the base URI with exactly one slash between them.
            // Base "/db/lib" and path "a.xml" give "/db/lib/a.xml". Without a base URI the path
            // stays relative to the context library.
            String baseUri = context.getBaseContext().getBaseURI();
            if (baseUri != null) {
                if (!baseUri.endsWith("/")) {
                    baseUri += "/";
                }
                path = baseUri + path;
            }
        }

        return resolvePath(path, context, info);
    }

    public boolean isUpdating() {
        return false;
    }
}
