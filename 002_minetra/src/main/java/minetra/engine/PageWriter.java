package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The file handles for the open segment files, together with LRU administration to know when to close a file.
 */
public class PageWriter {
	private static final Logger logger = Logger.getLogger(PageWriter.class.getName());

	/*---------------------------------------------------------------------*/
	// state

	/** The maximum number of open files allowed. */
	private int maxOpenFiles = 256;

	/**
	 * The current number of open files. At the end of each operation, this number will be less than or equal to
	 * maxOpenFiles. For the duration of an operation, it may temporarily be higher than maxOpenFiles in cases where
	 * more files are needed than the maximum allowed.
	 */
	private int openFileCount = 0;

	/**
	 * The first-used and last-used ends of the list of open files not currently being used. Files which are open but
	 * currently being used are not on this list, and they will not be closed due to LRU.
	 */
	private Open firstOpen;
	private Open lastOpen;

	/*---------------------------------------------------------------------*/
	// open administration

	private void unlinkFromLru(Open open) {
		assert Thread.holdsLock(this);
		assert Open.getPrevInLru(firstOpen) == null;
		assert Open.getNextInLru(lastOpen) == null;
		// The open must currently be on the LRU chain. A null neighbour means it is at that end,
		// so firstOpen or lastOpen moves past it.
		Open less = Open.getPrevInLru(open);
		Open more = Open.getNextInLru(open);
		if (less == null) {
			assert firstOpen == open;
			firstOpen = more;
		}
		else {
			Open.setNextInLru(less, more);
		}
		if (more == null) {
			assert lastOpen == open;
			lastOpen = less;
		}
		else {
			Open.setPrevInLru(more, less);
		}
		Open.setPrevInLru(open, null);
		Open.setNextInLru(open, null);
	}

	private void unlinkFromFile(Open open) {
		assert Thread.holdsLock(this);
		Open next = Open.getNextInFile(open);
		Open prev = Open.getPrevInFile(open);
		if (next != null) {
			Open.setPrevInFile(next, prev);
		}
		// A null previous entry means this open heads the file chain, so the datafile's own
		// pointer must move to the next one.
		if (prev == null) {
			assert (Open.getDataFile(open).getOpenFile() == open);
			Open.getDataFile(open).setOpenFile(next);
		}
		else {
			Open.setNextInFile(prev, next);
		}
		Open.setNextInFile(open, null);
		Open.setPrevInFile(open, null);
	}

	/** Unlink from LRU chain and from datafile chain. */
	private void unlinkOpen(Open open) {
		assert Thread.holdsLock(this);
		unlinkFromLru(open);
		unlinkFromFile(open);
	}

	private Open waitForIdleOpen() {
		assert Thread.holdsLock(this);
		boolean interrupted = false;
		Open open;
		// Blocks until releaseOpen adds an idle open and notifies. An interrupt does not end the
		// wait, since the caller has already reserved a slot; it is restored afterwards.
		while ((open = firstOpen) == null) {
			try {
				this.wait();
			}
			catch (InterruptedException ie) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		unlinkOpen(open);
		// The caller either closes the returned open or reuses it for a slot it already counted.
		--openFileCount;
		return open;
	}

	/**
	 * Have an open established and clear the LRU chain entry fields.
	 */
	private Open acquireOpen(SegmentFile datafile) {
		Open open;
		/*
		 * Find an existing open for the data file.
		 */
		synchronized (this) {
			open = datafile.getOpenFile();
			// Only released opens are on the datafile chain, so the head is idle. Unlinking it
			// from both chains keeps it from being evicted while in use. openFileCount is
			// unchanged because in-use opens still count.
			if (open != null) {
				assert (Open.getPrevInFile(open) == null);
				unlinkOpen(open);
				return open;
			}
			/*
			 * Put a hole in the open file table.
			 */
			++openFileCount;
			if (openFileCount > maxOpenFiles) {
				// Over the limit: take the least-recently used idle open. waitForIdleOpen has
				// already given its slot back, so the count is back to its value before the
				// increment.
				open = waitForIdleOpen();
				// An idle open of the same file is reused as is, so the reserved slot is held by
				// it and nothing is closed.
				if (Open.getDataFile(open) == datafile) {
					return open;
				}
			}
		}
		/*
		 * Current open closes, and a new instance is created to fill the hole in the open file table.
		 */
		if (open != null) {
			Open.closeInstance(open);
		}
		boolean opened = false;
		try {
			Open created = datafile.openFileHandle();
			opened = true;
			return created;
		}
		finally {
			if (!opened) {
				synchronized (this) {
					--openFileCount;
				}
			}
		}
	}

	/*---------------------------------------------------------------------*/
	// open table management

	/**
	 * Release open to the table. Append to end of the LRU chain. Add to the datafile's open chain.
	 */
	private synchronized void releaseOpen(Open open) {
		// Appending at the tail makes this the most-recently used, and eviction always takes
		// firstOpen, the oldest.
		Open.setPrevInLru(open, lastOpen);
		assert (Open.getNextInLru(open) == null);
		if (lastOpen == null) {
			assert firstOpen == null;
			firstOpen = open;
		}
		else {
			assert Open.getNextInLru(lastOpen) == null;
			Open.setNextInLru(lastOpen, open);
		}
		lastOpen = open;
		SegmentFile datafile = Open.getDataFile(open);
		Open first = datafile.getOpenFile();
		// Pushed onto the head of the datafile chain, which is where acquireOpen looks first.
		Open.setNextInFile(open, first);
		assert (Open.getPrevInFile(open) == null);
		if (first != null) {
			assert (Open.getPrevInFile(first) == null);
			Open.setPrevInFile(first, open);
		}
		datafile.setOpenFile(open);
		// One released open satisfies one waiter, so a single notify is enough.
		this.notify();
	}

	/*---------------------------------------------------------------------*/
	// page I/O

	/**
	 * Read a page's worth of data from a file. A page worth of data will be read. The call will fail unless EXACTLY the
	 * expected amount of data is present in the file.
	 * 
	 * @param datafile
	 *            the file to be read
	 * @param offset
	 *            the offset to read from
	 * @param data
	 *            where to store the data
	 */
	public void readPage(SegmentFile datafile, long offset, byte[] data) {
		try {
			int bytes;
			Open open = acquireOpen(datafile);
			try {
				open.seek(offset);
				bytes = open.read(data);
			}
			finally {
				// Released in finally so a failed seek or read still returns the handle to the
				// pool. The size check runs after release.
				releaseOpen(open);
			}
			// A single read call is made, and any count below data.length fails. A -1 from reading
			// at or past end of file reports "not found"; a positive short count reports a partial
			// page.
			if (bytes < data.length) {
				if (bytes <= 0) {
					throw new EOFException("Page in file " + datafile.getFileId() + " offset "
							+ Long.toHexString(offset) + " not found in database");
				}
				throw new EOFException("Partial page read in file " + datafile.getFileId() + " offset "
						+ Long.toHexString(offset));
			}
		}
		catch (IOException ioe) {
			throw new MinetraException(MinetraException.IO_ERROR, ioe);
		}
	}

	/**
	 * Write a page's worth of data to a file.
	 */
	public void writePage(SegmentFile datafile, long offset, byte[] data) {
		try {
			Open open = acquireOpen(datafile);
			try {
				open.seek(offset);
				open.write(data);
			}
			finally {
				releaseOpen(open);
			}
		}
		catch (IOException ioe) {
			throw new MinetraException(MinetraException.IO_ERROR, ioe);
		}
		finally {
			// Marked dirty even when the write fails, so the next syncFile still forces the file.
			datafile.markDirty();
		}
	}

	/**
	 * Force operating system buffers to be written through to disk. All modified pages should first be stored into the
	 * file with writePage.
	 * 
	 * @param datafile
	 *            the file object to be flushed through
	 * @param metaData
	 *            true if meta-data such as a new file length should be flushed
	 */
	public void syncFile(SegmentFile datafile, boolean metaData) {
		// Files with no writePage since the last sync are skipped without acquiring a handle. The
		// flag is cleared before the force.
		if (datafile.checkAndClearDirty()) {
			try {
				Open open = acquireOpen(datafile);
				try {
					open.getChannel().force(metaData);
				}
				finally {
					releaseOpen(open);
				}
			}
			catch (IOException ioe) {
				throw new MinetraException(MinetraException.IO_ERROR, ioe);
			}
		}
	}

	/**
	 * Close all open instances of the file and delete it.
	 */
	public void closeFile(SegmentFile datafile) {
		Open open;
		for (;;) {
			synchronized (this) {
				// The datafile chain holds only released instances. Each pass takes one under the
				// lock and closes it outside it.
				open = datafile.getOpenFile();
				if (open == null) {
					break;
				}
				unlinkOpen(open);
				--openFileCount;
			}
			Open.closeInstance(open);
		}
		datafile.delete();
	}

	/**
	 * Close all remaining instances of datafiles.
	 */
	public void closeAll() {
		for (;;) {
			Open open;
			synchronized (this) {
				// openFileCount includes handles in use, so this waits for every one of them to be
				// released before closing it.
				if (openFileCount == 0) {
					break;
				}
				open = waitForIdleOpen();
			}
			Open.closeInstance(open);
		}
	}

	/**
	 * Get the maximum number of instances of data files which may be open.
	 */
	public int getMaxOpenDataFiles() {
		return maxOpenFiles;
	}

	/**
	 * Set the maximum number of instances of data files which may be open. Unless all opens are in use, close the
	 * least-recently used until it is possible to exit while still satisfying the post-condition that
	 * openFileCount <= maxOpenFiles.
	 */
	public void setMaxOpenDataFiles(int numFiles) {
		// A non-positive value leaves the limit unchanged, but the loop below still trims to the
		// current limit.
		if (numFiles > 0) {
			maxOpenFiles = numFiles;
		}
		for (;;) {
			Open open;
			synchronized (this) {
				// Evicts least-recently used idle opens one at a time, and blocks while every
				// counted open is in use.
				if (openFileCount <= maxOpenFiles) {
					break;
				}
				open = waitForIdleOpen();
			}
			Open.closeInstance(open);
		}
	}

	/*---------------------------------------------------------------------*/
	// debug

	public static Logger getLogger() {
		return logger;
	}

	/*---------------------------------------------------------------------*/
	/**
	 * Open instance of a data file, fitted into the LRU and data file chains.
	 */
	static final class Open extends RandomAccessFile {

		/** The data file which has been opened. */
		private final SegmentFile datafile;

		/**
		 * The next instance or previous instance of this datafile in the open file chain. This chain is not strictly
		 * required, but makes data file oriented operations faster.
		 */
		private Open nextInFile;
		private Open prevInFile;

		/** The previous in LRU order. */
		private Open prevInLru;
		/** The next newer in LRU order. */
		private Open nextInLru;

		/**
		 * Open the file.
		 */
		public Open(File file, String mode, SegmentFile datafile) throws IOException {
			super(file, mode);
			this.datafile = datafile;
		}

		/**
		 * Close and log an error if an exception occurs.
		 */
		private void closeQuietly() {
			try {
				close();
			}
			catch (IOException ioe) {
				// An IOException on close is logged rather than thrown, so eviction and closeFile
				// carry on.
				getLogger().log(Level.INFO, "Close failed for instance of file {0}", datafile.getPath());
				getLogger().log(Level.INFO, "Exception on close", ioe);
			}
		}

		/* ----------------------------------------------------------------- */
		/** Least-recently-used chain, older. */
		public static Open getPrevInLru(Open open) {
			return open.prevInLru;
		}

		/** Least-recently-used chain, newer. */
		public static Open getNextInLru(Open open) {
			return open.nextInLru;
		}

		/** Least-recently-used chain, newer. */
		public static Open setNextInLru(Open open, Open next) {
			open.nextInLru = next;
			return next;
		}

		/** Least-recently-used chain, older. */
		public static Open setPrevInLru(Open open, Open prev) {
			open.prevInLru = prev;
			return prev;
		}

		/* ---------------------------------------------------------------------- */
		/**
		 * Get the next open instance in the chain of the same datafile.
		 */
		public static Open getNextInFile(Open open) {
			return open.nextInFile;
		}

		/**
		 * Get the previous open instance in the chain of the same datafile.
		 */
		public static Open getPrevInFile(Open open) {
			return open.prevInFile;
		}

		/** Set previous in file chain. */
		public static Open setPrevInFile(Open open, Open prev) {
			open.prevInFile = prev;
			return prev;
		}

		/**
		 * Get the data file which was opened.
		 */
		public static SegmentFile getDataFile(Open open) {
			return open.datafile;
		}

		/** Set next in file chain */
		public static Open setNextInFile(Open open, Open next) {
			open.nextInFile = next;
			return next;
		}

		/** Close instance of a file. */
		public static void closeInstance(Open open) {
			open.closeQuietly();
		}

	}

}
