/*
 * Joins NodeIterator and MinetraNodeIteratorIf into one interface without adding members.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;

public interface DocumentNodeIterator extends NodeIterator, MinetraNodeIteratorIf {
	
}
