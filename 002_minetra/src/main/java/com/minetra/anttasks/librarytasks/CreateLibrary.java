/*
 * Ant task that adds a named child library to each target library chosen by LibraryTask. The new
 * library gets the lock and concurrency options from NewLibraryTask.getOptions(). If a child with
 * that name already exists, it is left alone and only logged.
 */
package com.minetra.anttasks.librarytasks;

import com.minetra.dom.interfaces.MinetraLibraryIf;

public class CreateLibrary extends NewLibraryTask {
    
    private String name;
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    @Override	
    public void libraryExecute(MinetraLibraryIf library) {
        require(getName(), "name");
        // The library is created only when no child of any kind already uses this name.
        if (library.get(getName()) == null) {
            addChildLibrary(library, getName());
            if (getName() == null)
                logWithParam(20250, library.getName());
            else
                logWithParams(20251, new String[] { getName(), library.getName() });
        }
        else
            logWithParams(20252, new String[] {getName(), library.getName()});
    }
    
    private void addChildLibrary(MinetraLibraryIf parentLibrary, String libraryName) {
        MinetraLibraryIf newLibrary = parentLibrary.createLibrary(getOptions());
        parentLibrary.appendChild(newLibrary);
        newLibrary.setName(libraryName);
    }
    
}
