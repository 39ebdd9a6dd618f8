package com.minetra.anttasks.util;

import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;

/**
 * Helpers of the Ant tasks that store files as documents and blobs in libraries.
 */
public final class LibraryChildUtils {

    private LibraryChildUtils() {
    }

    /**
     * Walks the path down from root, creating each library that is missing, for example "a/b"
     * or "/a/b" gives the library b in the library a of root. Empty steps are skipped, so ""
     * gives root itself.
     *
     * @return the library at the end of the path
     */
    public static MinetraLibraryIf createLibraries(String path, MinetraLibraryIf root) {
        MinetraLibraryIf library = root;
        // Backslashes become slashes first, so "a\b" splits like "a/b". StringTokenizer drops
        // empty tokens, so repeated, leading or trailing slashes add no steps.
        StringTokenizer steps = new StringTokenizer(path.replace('\\', '/'), "/");
        while (steps.hasMoreTokens()) {
            String name = steps.nextToken();
            MinetraLibraryChildIf child = library.get(name);
            if (child == null) {
                // The new library becomes the level for the remaining steps, so one call can
                // create a whole chain.
                MinetraLibraryIf newLibrary = library.createLibrary();
                library.appendChild(newLibrary);
                newLibrary.setName(name);
                library = newLibrary;
            } else {
                // A document or blob of that name fails the cast: it can't hold the children.
                library = (MinetraLibraryIf) child;
            }
        }
        return library;
    }

    /**
     * Parses the stream as an XML document and stores it in the library under the name,
     * replacing a child of that name. The stream is closed.
     *
     * @param systemId the location of the stream, against which relative references resolve
     */
    public static void insertDocument(String name, MinetraLibraryIf library, InputStream in,
            Boolean validate, Boolean useNamespaces, String systemId) throws IOException {
        try {
            LSParser builder = library.createLSParser();
            // "namespaces" and "validate" are DOM Level 3 configuration parameters of the parser.
            builder.getDomConfig().setParameter("namespaces", useNamespaces);
            builder.getDomConfig().setParameter("validate", validate);
            LSInput input = library.createLSInput();
            input.setByteStream(in);
            input.setSystemId(systemId);
            // The parse comes before the old child is removed, so a document that fails to parse
            // leaves the old child in place.
            MinetraDocumentIf document = (MinetraDocumentIf) builder.parse(input);
            // Removing first keeps the library from holding two children of one name.
            removeChild(library, name);
            library.appendChild(document);
            document.setName(name);
        } finally {
            // Closed in finally, so the stream is closed on failure too; the caller must not use
            // it afterwards.
            in.close();
        }
    }

    /**
     * Stores the contents of the stream as a blob in the library under the name, replacing a
     * child of that name. The stream is closed.
     */
    public static void insertBlob(String name, MinetraLibraryIf library, InputStream in) throws IOException {
        try {
            // As with documents, the contents are read before the old child is removed, so a
            // failed read keeps the old blob.
            MinetraBlobNodeIf blob = library.createBlob();
            blob.setContents(in);
            removeChild(library, name);
            library.appendChild(blob);
            blob.setName(name);
        } finally {
            in.close();
        }
    }

    private static void removeChild(MinetraLibraryIf library, String name) {
        MinetraLibraryChildIf old = library.get(name);
        // A name with no child is not an error; there is just nothing to remove.
        if (old != null) {
            library.removeChild(old);
        }
    }
}
