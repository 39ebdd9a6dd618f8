/*
 * Removes a named index from a library's index list, and logs a warning instead of failing when no
 * index has that name.
 */
package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

import org.apache.tools.ant.Project;

/**
 * Task for removing an index for a <b>MinetraLibraryIf</b>
 * 
 */
public class DeleteIndex extends IndexTask{
	
	private boolean failonerror = true;
	
	public boolean isFailonerror() {
		return failonerror;
	}

	/**
	 * @param failonerror default is true
	 */
	public void setFailonerror(boolean failonerror) {
		this.failonerror = failonerror;
	}


	@Override
	public void indexListExecute(MinetraIndexListIf pIndexList) {
		require(getName(), "name");
		
		// One parameter array serves both the not-found warning 20006 and the removed message
		// 20004.
		String[] logstrings = {getText("INDEX"), getName(), getText("DATABASE"), getDatabase().getName() };  
		
		if (pIndexList.getIndex(getName()) == null){
			// index not found
			log(formatMessage(20006, logstrings), Project.MSG_WARN);
		}else{
			// The index is looked up again by name so that the exact index object can be passed to
			// removeIndex.
			MinetraIndexIf lIndex = pIndexList.getIndex(getName());
			pIndexList.removeIndex(lIndex);
			
			// index removed
			logWithParams(20004, logstrings);
		}
	}
}
