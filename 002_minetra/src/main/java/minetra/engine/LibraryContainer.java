package minetra.engine;

import java.util.Iterator;

/**
 * Interface for objects containing a Node chain of module libraries.
 * 
 *
 */
public interface LibraryContainer {
	
	/**
	 * Returns the first node of the chain of module libraries held by this container.
	 */
	LibraryChildNode getHeadLibraryChild();
	
	ChainedNode getLibrary();
	
	void setLibrary(ChainedNode currentChain);
	
	/**
	 * Returns an iterator over the library names in the container.
	 */
	Iterator<String> getLabels();
}
