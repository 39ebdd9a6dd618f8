/*
 * Base class for tasks that act on libraries. minetraExecute resolves each nested library path
 * through getLibrary and passes the result to libraryExecute, in declaration order. With no nested
 * library, the root path "/" is used once.
 */
package com.minetra.anttasks.librarytasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.Library;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.util.Vector;

public abstract class LibraryTask extends MinetraTask {
    
    public abstract void libraryExecute(MinetraLibraryIf library);
    
    @Override
    public void minetraExecute(Database database) {
        Vector < Library > libraries = database.getLibraries();
        if (libraries.isEmpty()) {
            Library library = new Library();
            library.setPath("/");
            libraryExecute(getLibrary(library.getPath()));
        }
        else {
            for (Library library : libraries)
                libraryExecute(getLibrary(library.getPath()));
        }
    }
    
}
