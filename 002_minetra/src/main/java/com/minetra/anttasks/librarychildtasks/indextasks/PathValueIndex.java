package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

/**
 * Creates a path value index, see {@link com.minetra.index.interfaces.MinetraIndexListIf#addPathValueIndex(String, String, int)}
 * 
 */
public class PathValueIndex extends AddIndexTask {
	
	/**
	 * The path is passed on as given. Only the name is checked, and only in the batched path.
	 */
	@Override
	public void addToIndexList(MinetraIndexListIf pIndexList) {
		// The index is logged with the object the list returns, so its options can be printed.
		MinetraIndexIf index = pIndexList.addPathValueIndex(getName(), getPath(), getOptions());
		logIndexAddition("Path value index",index);
	}

	@Override
	public void addToAdder(MinetraIndexAdderIf pIndexAdder) {
		require(getName(), "name");
		pIndexAdder.addPathValueIndex(getName(), getPath(), getOptions());
	}

	private String path;

	public String getPath() {
		return path;
	}

	/**
	 * The pathexpression on which to create the path index
	 * @param pPath the path expression
	 */
	public void setPath(String pPath) {
		path = pPath;
	}
}
