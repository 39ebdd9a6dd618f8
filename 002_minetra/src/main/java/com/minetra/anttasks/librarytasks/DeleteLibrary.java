/*
 * Ant task that removes a named child from each target library chosen by LibraryTask, and logs
 * whether the child was found.
 */
package com.minetra.anttasks.librarytasks;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

public class DeleteLibrary extends LibraryTask {
    
    private String name;
    private boolean failonerror = true;
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public boolean isFailonerror() {
        return failonerror;
    }
    
    public void setFailonerror(boolean failonerror) {
        this.failonerror = failonerror;
    }
    
    @Override
    public void libraryExecute(MinetraLibraryIf library) {
        require(getName(), "name");
        // The lookup can return any kind of child, so a document with this name is removed just as
        // a sublibrary would be. A missing name only logs message 20253 and does not fail the
        // task.
        MinetraLibraryChildIf child = library.get(getName() );
        String [] logArray = new String[] { getName(), library.getName() };
        if(child == null)
            logWithParams(20253, logArray);
        else {
        library.removeChild(child);
        logWithParams(20254, logArray);
        }

    }
    
}
