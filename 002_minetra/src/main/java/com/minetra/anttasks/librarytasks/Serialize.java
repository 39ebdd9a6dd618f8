/*
 * Ant task that writes the library at the first nested library's path, or at the root "/" when
 * none is given, to a file through that child's serialize method.
 */
package com.minetra.anttasks.librarytasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.Library;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Serialize extends MinetraTask {

    private String file;

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }
    
    @Override
    public void minetraExecute(Database database) {
        require(getFile(), "file");
        // Only the first nested library counts, and any others are ignored.
        Vector libraries = database.getLibraries();
        String path = null;
        if (libraries.isEmpty()) {
            path = "/";
        }else {
            path = ((Library)libraries.get(0)).getPath();
        }
        MinetraLibraryChildIf step2 = getLibrary(path);
        logWithParam(20507, path);
        // The output stream is closed after serializing, which flushes any buffered bytes.
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            step2.serialize(out);
        } catch (IOException ioe) {
            // Failures while opening, writing or closing the file go to handleException together
            // with the file name.
            handleException(ioe, file);
        }
    }
}
