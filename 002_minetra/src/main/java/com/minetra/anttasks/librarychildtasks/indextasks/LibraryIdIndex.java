/*
 * Task defining a library ID index, created directly in an index list or queued on a batch index
 * adder.
 */
package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

/**
 * Adds a library ID index with the given name.
 */
public class LibraryIdIndex extends AddIndexTask{
	@Override
	public void addToIndexList(MinetraIndexListIf pIndexList) {
        // Here getOptions carries only the concurrent and unique flags from AddIndexTask.
        MinetraIndexIf index = pIndexList.addLibraryIdIndex(getName(), getOptions());
		logIndexAddition("library ID index",index);		
	}

	@Override
	public void addToAdder(MinetraIndexAdderIf pIndexAdder) {
		require(getName(),"name");
        pIndexAdder.addLibraryIdIndex(getName(), getOptions());
	}
}
