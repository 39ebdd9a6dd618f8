/*
 * Ant task that reads a serialized stream from a file and loads it into the database. With no
 * nested library, the stream becomes the database's root library. Otherwise it is deserialized
 * against the first listed library's path, and the result is appended there as a new child.
 */
package com.minetra.anttasks.librarytasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.Library;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class Deserialize extends MinetraTask {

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
        try {
            InputStream input = new BufferedInputStream(new FileInputStream(file));
            // First read the path of the library specified in the task
            Vector libraries = database.getLibraries();           
            // Only the first nested library is used, and any further ones are ignored.
            if (libraries.isEmpty()) {
                MinetraDatabaseIf db = getDatabase();
                logWithParam(20509, getDatabase().getName());
                db.deserializeRootLibrary(input);
            } else {
                String path = ((Library)libraries.get(0)).getPath();
                logWithParam(20508, path);
                MinetraLibraryChildIf step2 = getLibrary(path);               
                // The path must name a library rather than a document for this cast to succeed.
                MinetraLibraryIf lib = (MinetraLibraryIf)step2;
                MinetraLibraryChildIf child = lib.deserialize(input);
                lib.appendChild(child);
            }
        } catch (IOException ioe) {
            // This also covers a missing input file, since FileNotFoundException is an
            // IOException.
            handleException(ioe);
        }
    }
    
}
