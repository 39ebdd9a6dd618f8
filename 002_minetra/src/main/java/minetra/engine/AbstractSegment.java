/*
 * Defines the engine-side base for a storage segment. The interface getters getDatabase, addFile
 * and getDefaultFile are final and forward to abstract methods that return engine types, so a
 * subclass implements only the typed versions and interface callers receive exactly what those
 * return. Subclasses also supply the session, backing store, serialization and volatility.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraFileIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.DataOutput;
import java.io.IOException;

public abstract class AbstractSegment implements MinetraSegmentIf {
	
	public abstract BaseSession getSession();
	
	public abstract StoredDatabase database();
	
	public abstract Segment getSegmentStore();
	
	public abstract void write(DataOutput output) throws IOException;
	
	public abstract boolean isVolatile();
	
	@Override
	public final MinetraDatabaseIf getDatabase() {
		return database();
	}
	
	public abstract AbstractDataFile createFile(String path, long maxSize);
	
	@Override
	public final MinetraFileIf addFile(String path, long maxSize) {
		return createFile(path, maxSize);
	}
	
	public abstract AbstractDataFile defaultFile();
	
	@Override
	public final MinetraFileIf getDefaultFile() {
		return defaultFile();
	}
	
	public abstract IterableIterator<? extends AbstractDataFile> getFiles();
}
