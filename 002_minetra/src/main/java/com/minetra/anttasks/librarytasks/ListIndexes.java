/*
 * Ant task that prints a text table of each target library's indexes. Each row gives the index
 * name, its storage page count and, when info is set, its trimmed toString() as a description, and
 * the total page count is logged after the table. The database name is printed once, before the
 * per-library tables.
 */
package com.minetra.anttasks.librarytasks;

import com.minetra.anttasks.types.Database;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

public class ListIndexes extends LibraryTask {
	private boolean info;
	
	public void setInfo(boolean info) {
		this.info = info;
	}
	
	public boolean getInfo() {
		return info;
	}
	
	@Override
	public void minetraExecute(Database database) {
		log("Database: " + database.getName());
		super.minetraExecute(database);
	}

	/**
	 * Sizes the name column to the longest index name, kept between 25 and 45. Names of length 10
	 * and 30 give 30, and a name of length 60 gives 45, so longer names overflow the column.
	 */
	private int maxNameLength(MinetraIndexListIf indexList) {
		// minimum width of the name column
		int len = 25;
		for (MinetraIndexIf idx: indexList.iterator()) {
			len = Math.max(len, idx.getName().length());
		}
		return Math.min(len, 45);
	}
	
	@Override
	public void libraryExecute(MinetraLibraryIf library) {
		MinetraIndexListIf indexList = library.getIndexList();
		log("Librarychild path: \""+library.getFullPath()+"\"");
		log("=========================================================================");
		long totalPages = 0;
        String infoHeader = "";
        if (info) {
            infoHeader = String.format("%-25s", "DESCRIPTION");
        }
		int len = maxNameLength(indexList);
		log(String.format("%-" + len + "s  N PAGES  %s", "INDEX NAME", infoHeader));
		log("=========================================================================");
		
		for (MinetraIndexIf idx: indexList.iterator()) {
			String name = idx.getName();
            String idxDescription = "";
            if (info) {
                idxDescription =  String.format("%s", idx.toString().trim());                                
            }
            long npages = idx.getStoragePages();
            // "% 6d" right-aligns the page count in six characters and puts a space where a plus
            // sign would go.
            log(String.format("%-" + len + "s % 6d  %s", name, npages, idxDescription));
            totalPages += npages;
            
		}
        log("=========================================================================");
		logWithParam(20600, String.valueOf(totalPages));

	}
}
