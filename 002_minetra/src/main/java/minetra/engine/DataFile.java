/*
 * Names one file of a RemoteSession by its id and forwards every name, size and segment query to
 * that session together with the id.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;

public final class DataFile extends AbstractDataFile {

	private final RemoteSession session;

	private final long fileId;

	public DataFile(final RemoteSession session, final long fileId) {
		this.session = session;
		this.fileId = fileId;
	}

	public MinetraSessionIf getSession() {
		return session;
	}

	@Override
	public long getFileId() {
		return fileId;
	}

	@Override
	public int hashCode() {
		return session.hashCode() + Long.hashCode(fileId);
	}

	@Override
	public boolean equals(final Object o) {
		if (o instanceof DataFile) {
			final DataFile df = (DataFile) o;
			// Sessions are compared by identity, so the same id under two different session
			// objects gives unequal DataFiles; hashCode stays consistent because one session
			// object always yields one hash.
			return df.fileId == fileId && df.session == session;
		}
		return false;
	}

	public String getFileName() {
		return session.getPageName(fileId, false);
	}

	public String getPathName() {
		return session.getPageName(fileId, true);
	}

	public MinetraSegmentIf getSegment() {
		return session.getSegmentRef(fileId);
	}

	public long getMaxFileSize() {
		return session.getMaxSize(fileId);
	}

	public void setMaxFileSize(final long maxFileSize) {
		session.setMaxSize(fileId, maxFileSize);
	}

	public long getCurrentFileSize() {
		return session.getCurrentSize(fileId);
	}
}
