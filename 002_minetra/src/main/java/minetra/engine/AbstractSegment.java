package minetra.engine;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraFileIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Public interface methods are final and delegate to abstract methods that return engine types, so
 * subclasses override only the typed versions.
 */
public abstract class AbstractSegment implements MinetraSegmentIf {
	
	public abstract BaseSession getSession();
	
	public abstract Database2 database();
	
	public abstract Segment getSegmentStore();
	
	public abstract void write(DataOutput output) throws IOException;
	
	public abstract boolean isVolatile();
	
	@Override
	public final MinetraDatabaseIf getDatabase() {
		return database();
	}
	
	public abstract DataFile2 createFile(String path, long maxSize);
	
	@Override
	public final MinetraFileIf addFile(String path, long maxSize) {
		return createFile(path, maxSize);
	}
	
	public abstract DataFile2 defaultFile();
	
	@Override
	public final MinetraFileIf getDefaultFile() {
		return defaultFile();
	}
	
	public abstract IterableIterator<? extends DataFile2> getFiles();
}
