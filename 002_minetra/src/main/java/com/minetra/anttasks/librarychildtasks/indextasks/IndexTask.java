package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.anttasks.librarychildtasks.LibraryChildTask;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

/**
 * Base for the tasks that work on the index list of a library or document, naming one index.
 */
public abstract class IndexTask extends LibraryChildTask {

    /**
     * Unlike the name of FederationTask, this is not required here; subclasses that need it must
     * check it themselves.
     */
    private String name;

    public String getName() {
        return name;
    }

    /**
     * @param name the name of the index
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Hands the index list of each library child to indexListExecute.
     */
    @Override
    public void libraryChildExecute(MinetraLibraryChildIf libraryChild) {
        // The task works on the index list of the library child itself, not on the children inside
        // a library.
        indexListExecute(libraryChild.getIndexList());
    }

    /**
     * Does the work of the task on one index list.
     * @param pIndexList the index list of a library or document
     */
    public abstract void indexListExecute(MinetraIndexListIf pIndexList);
}
