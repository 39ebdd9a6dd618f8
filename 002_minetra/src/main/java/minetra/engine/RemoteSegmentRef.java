/*
 * Segment reference whose file creation, file listing, free space, deletion and temporary check
 * are all passed to the RemoteSession given at construction, with this object as the argument. It
 * has no local segment store: getSegmentStore throws an internal MinetraException, and isVolatile
 * is always false.
 */
package minetra.engine;

import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;

public abstract class RemoteSegmentRef extends AbstractSegment {

  private final RemoteSession session;

  public RemoteSegmentRef(RemoteSession session) {
    this.session = session;
  }
  public final RemoteSession getRemoteSession() {
    return session;
  }
  @Override
  public final BaseSession getSession() {
    return session;
  }
  @Override
  public final Segment getSegmentStore() {
    throw new MinetraException(MinetraException.INTERNAL_ERROR, "No segment in remote segment reference");
  }
  @Override
  public final boolean isVolatile() {
    return false;
  }
  @Override
  public final AbstractDataFile createFile(String path, long maxSize) {
    return session.createFile(this, path, maxSize);
  }
  @Override
  public final AbstractDataFile defaultFile() {
    return session.createFileInSegment(this);
  }
  @Override
  public final IterableIterator<DataFile> getFiles() {
    return session.listFiles(this);
  }
  public final long getFreeSpace() {
    return session.getSegmentLength(this);
  }
  public final void delete() {
    session.deleteSegment(this);
  }

  /**
   * Reports whatever hasSegment on the session returns for this reference.
   */
  public final boolean isTemporary() {
    return session.hasSegment(this);
  }
}
