/*
 * Gathers nested index tasks and creates their indexes in one batch on a library child. Each
 * addConfigured method appends a configured nested element to tasks, and libraryChildExecute lets
 * each task queue its index on the child's index adder in list order, then calls doAddIndexes
 * once.
 */
package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.anttasks.librarychildtasks.LibraryChildTask;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.index.interfaces.MinetraIndexAdderIf;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to add multiple indexes in a single batch
 * 
 */
public class BatchIndexAdder extends LibraryChildTask{
	/**
	 * Filled in nested-element order by the addConfigured methods and read only by
	 * libraryChildExecute.
	 */
	public List<AddIndexTask> tasks = new ArrayList<AddIndexTask>();
	
	public void addConfiguredPathValueIndex(PathValueIndex pValueIndex){
		tasks.add(pValueIndex);
	}
	
	public void addConfiguredElementIndex(ElementIndex pElementIndex){
		tasks.add(pElementIndex);
	}
	public void addConfiguredFullTextIndex(FullTextIndex pFullTextIndex){
		tasks.add(pFullTextIndex);
	}
	public void addConfiguredIdAttributeIndex(IdAttributeIndex pIdAttributeIndex){
		tasks.add(pIdAttributeIndex);
	}
	public void addConfiguredLibraryIdIndex(LibraryIdIndex pLibraryIdIndex){
		tasks.add(pLibraryIdIndex);
	}
	public void addConfiguredMetadataFulltextIndex(MetadataFulltextIndex pMetadataFulltextIndex){
		tasks.add(pMetadataFulltextIndex);
	}
	public void addConfiguredMetadataValueIndex(MetadataValueIndex pMetadataValueIndex){
		tasks.add(pMetadataValueIndex);
	}
	public void addConfiguredValueIndex(ValueIndex pValueIndex){
		tasks.add(pValueIndex);
	}
	
	@Override
	public void libraryChildExecute(MinetraLibraryChildIf pLibraryChild) {
		MinetraIndexAdderIf adder = pLibraryChild.getIndexAdder();
		for (int i = 0; i < tasks.size(); i++){
			AddIndexTask task = tasks.get(i);
			// Only queues the index; this path skips the existing-name check that indexListExecute
			// does.
			task.addToAdder(adder);
		}
		
		adder.doAddIndexes();
	}

}
