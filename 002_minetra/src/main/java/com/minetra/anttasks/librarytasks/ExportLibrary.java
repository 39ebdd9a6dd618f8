/*
 * Ant task that writes each target library to the file system as a directory tree under destDir.
 * exportChild walks depth-first through first-child and next-sibling links. Sublibraries become
 * directories, blob nodes are copied as raw bytes, and other children are written as
 * pretty-printed XML files named after the child. Libraries with no children produce no directory
 * unless prune is false.
 */
package com.minetra.anttasks.librarytasks;

import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.tools.ant.BuildException;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public class ExportLibrary extends LibraryTask {
    
    /**
     * Defaults to the working directory, which must already exist because it is never created
     * here.
     */
    private File destDir = new File(".");
    private boolean prune = true;
    
    public File getDestDir() {
        return destDir;
    }
    
    public void setDestDir(File destDir) {
        this.destDir = destDir;
    }
    
    public boolean isPrune() {
        return prune;
    }
    
    public void setPrune(boolean prune) {
        this.prune = prune;
    }
    
    @Override
    public void libraryExecute(MinetraLibraryIf library) {
        // An IOException from resolving the canonical path for the log message goes to
        // handleException, and the export call follows the try block.
        if (getDestDir().exists()) {
            try {
                logWithParams(20009, new String[] {
                    library.getName(),
                    destDir.getCanonicalPath()
                });
            } catch (IOException e) {
                handleException(e);
            }
            exportChild(getDestDir(), library);
        }
        else
            throw new BuildException(formatMessage(20005, new String[] { getText("DIRECTORY"), getDestDir().toString() }));
    }
    
    private void exportChild(File dir, MinetraLibraryChildIf libraryChild) {
        String separator = File.separator;
        if (libraryChild instanceof MinetraLibraryIf) {
            // The exported library itself becomes a subdirectory of dir. For example, a library
            // "docs" holding "a.xml", exported with destDir "out", ends up at out/docs/a.xml.
            if (libraryChild.hasChildNodes()) {
                File newDir = new File(dir, libraryChild.getName());
                if (!newDir.exists())
                    newDir.mkdir();
                for (MinetraLibraryChildIf child = (MinetraLibraryChildIf)libraryChild.getFirstChild(); child != null; child = child.getNextSibling()) {
                    exportChild(newDir, child);
                }
            } else {
                // With prune at its default of true, a library with no children leaves no
                // directory at all.
                if (!isPrune()) {
                    File newDir = new File(dir, libraryChild.getName());
                    if (!newDir.exists())
                        newDir.mkdir();
                }
            }
        } else {
            FileOutputStream fo = null;
            try {
                String name = dir + separator + libraryChild.getName();
                fo = new FileOutputStream(name);
                if (libraryChild instanceof MinetraBlobNodeIf) {
                    // Copy the blob contents as raw bytes
                    InputStream in = ((MinetraBlobNodeIf)libraryChild).getContents();
                    // The buffer is sized to the blob's reported size. Math.max keeps it at least
                    // one byte, because reading into a zero-length array returns 0 and never -1,
                    // so the loop would not end.
                    byte[] buffer = new byte[Math.max(1, (int)((MinetraBlobNodeIf)libraryChild).getSize())];
                    int length;
                    while ((length = in.read(buffer)) != -1) {
                        fo.write(buffer, 0, length);
                    }
                } else {
                    // The serializer and output object come from the child's owner library, and
                    // the output is bound to the file stream that is already open.
                    LSSerializer writer = libraryChild.getOwnerLibrary().createLSSerializer();
                    LSOutput output = libraryChild.getOwnerLibrary().createLSOutput();
                    writer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);
                    output.setByteStream(fo);
                    writer.write(libraryChild, output);
                }
                fo.close();
            } catch (Exception  e) {
                handleException(e);
            }
        }
    }
    
}
