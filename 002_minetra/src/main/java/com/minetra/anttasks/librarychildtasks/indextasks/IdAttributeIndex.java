/*
 * Task that defines an ID attribute index, either created at once in an index list or queued on a
 * batch adder.
 */
package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

/**
 * Adds an ID attribute index with the given name.
 */
public class IdAttributeIndex extends AddIndexTask{
	@Override
	public void addToIndexList(MinetraIndexListIf pIndexList) {
        MinetraIndexIf index = pIndexList.addIdAttributeIndex(getName(), getOptions());
		logIndexAddition("ID attribute index",index);
	}

	@Override
	public void addToAdder(MinetraIndexAdderIf pIndexAdder) {
		// The name is checked here because batch adding bypasses the lookup by name that
		// indexListExecute does.
		require(getName(),"name");		
		pIndexAdder.addIdAttributeIndex(getName(), getOptions());
	}
}
