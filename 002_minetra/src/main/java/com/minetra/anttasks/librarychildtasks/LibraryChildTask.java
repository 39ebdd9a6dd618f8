package com.minetra.anttasks.librarychildtasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.Document;
import com.minetra.anttasks.types.Library;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraNodeIf;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.w3c.dom.Node;

/**
 * Abstract class that is the base for all Ant tools that act on a LibraryChild.
 * 
 * LibraryChild is either a Document or a Library.
 * 
 */
public abstract class LibraryChildTask extends MinetraTask {

    /**
     * {@inheritDoc}
     * <p>
     * When the parent node does not contain any Library or Document tags,
     * LibraryChildTask uses the root library.
     * <p>
     * When the parent node does contain Library or Document tags, this task
     * acts on each one separately.
     */
    @Override
    public void minetraExecute(Database database) {
        // Libraries are handled first and then documents, each in the order they were added. A
        // failing path stops the loop after earlier children have already run.
        Vector libraries = database.getLibraries();
        Vector documents = database.getDocuments();

        // No libraries or documents: use the root library.
        if (libraries.isEmpty() && documents.isEmpty()) {
            Library library = new Library();
            library.setPath("/");

            // The root path "/" still goes through requireLibraryChild, so a missing root fails
            // the same way as any other path.
            libraryChildExecute(requireLibraryChild(library.getPath(), "path"));
        } else {
            // Execute for all Libraries specified.
            Enumeration enumeration = libraries.elements();
            while (enumeration.hasMoreElements()) {
                Library library = (Library) enumeration.nextElement();

                libraryChildExecute(requireLibraryChild(library.getPath(), "path"));
            }

            // Execute for all Documents specified.
            enumeration = documents.elements();
            while (enumeration.hasMoreElements()) {
                Document document = (Document) enumeration.nextElement();

                libraryChildExecute(requireLibraryChild(document.getPath(), "path"));
            }
        }
    }

    /**
     * The handler that needs to handle the library childs obtained
     * by minetraExecute.
     * @param libraryChild the library child
     */
    public abstract void libraryChildExecute(
            MinetraLibraryChildIf libraryChild);

    /**
     * Obtains the Library or Document denoted by the supplied path.
     * 
     * @param path
     *            The path of the LibraryChild to obtain.
     * @param field
     *            The name of the field in which the path to the node is
     *            stored.
     * @return Returns the LibraryChild node that is denoted by the path.
     */
    private MinetraLibraryChildIf requireLibraryChild(String path, String field) {
        // A null result and a node of any other type both fail with message 20256, which names the
        // path.
        MinetraLibraryChildIf libraryChild = getByPath(path);

        // 201 is a library node, 9 a document node
        if (libraryChild != null &&
                (libraryChild.getNodeType() == MinetraNodeIf.LIBRARY_NODE ||
                        libraryChild.getNodeType() == Node.DOCUMENT_NODE)) {
            return libraryChild;
        }

        throw new BuildException(formatMessage(20256, new String[] { path }));
    }
}
