package minetra.engine;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

/**
 * Base of the nodes that are children of a library: libraries, documents and blobs.
 */
public abstract class Node3 extends Node2 implements MinetraLibraryChildIf {

	public Node3(Page page, int slot) {
		super(page, slot);
	}
}
