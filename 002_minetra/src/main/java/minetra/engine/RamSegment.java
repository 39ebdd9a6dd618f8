/*
 * Represents an in-memory segment bound to a database and session, with no backing store or files:
 * store, write, file creation, default file and delete throw MinetraException, the file iterator
 * is empty and free space is 0.
 */
package minetra.engine;

import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;

import java.io.DataOutput;

public class RamSegment extends AbstractSegment {
	
	private final StoredDatabase database;

	private final BaseSession session;

	public RamSegment(StoredDatabase database, BaseSession session) {
		super();
		this.database = database;
		this.session = session;
	}

	@Override
	public BaseSession getSession() {
		return session;	
	}
	
	@Override
	public StoredDatabase database() {
		return database;
	}
	
	@Override
	public Segment getSegmentStore() {
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "No segment for ram segment");
	}
	
	@Override
	public void write(DataOutput output) {
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "Cannot write ram segment");
	}
	
	@Override
	public boolean isVolatile() {
		return true;
	}
	
	@Override
	public int hashCode() {
		return database.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof RamSegment) {
			RamSegment seg = (RamSegment) o;
			// Databases compare by equals, sessions by identity.
			return seg.database.equals(database) && (seg.session == session);
		}
		return false;
	}
	
	@Override
	public String getId() {
		// Every RamSegment reports this one constant id.
		return "RAM_SEGMENT_NAME";
	}
	
	@Override
	public AbstractDataFile createFile(String path, long maxSize) {
		throw new MinetraException(MinetraException.INVALID_PARAMETER, "Cannot add file to ram segment");
	}
	
	@Override
	public AbstractDataFile defaultFile() {
		throw new MinetraException(MinetraException.INVALID_PARAMETER, "Cannot get default file of ram segment");
	}
	
	@Override
	public IterableIterator<AbstractDataFile> getFiles() {
		// Empty rather than throwing, so iterating the files of this segment simply yields
		// nothing.
		return WrappedIterator.empty();
	}
	
	public long getFreeSpace() {
		return 0;
	}

	public void delete() {
		throw new MinetraException(MinetraException.INVALID_PARAMETER, "Cannot delete ram segment");
	}

	public boolean isTemporary() {
		return true; 
	}
}
