/*
 * Base class for tasks that create libraries; it holds four flags and packs them into the integer
 * passed to createLibrary.
 */
package com.minetra.anttasks.librarytasks;

public abstract class NewLibraryTask extends LibraryTask {
  private boolean documentsLock = true;
  private boolean lockwithparent;
  private boolean concurrentnamebase;
  private boolean concurrentlibrary;

  public boolean isDocumentsLock() {
    return documentsLock;
  }

  public void setDocumentsLock(boolean documentsLock) {
    this.documentsLock = documentsLock;
  }

  public boolean isLockwithparent() {
    return lockwithparent;
  }

  public void setLockwithparent(boolean lockwithparent) {
    this.lockwithparent = lockwithparent;
  }

  /**
   * Each flag sets one bit. documentsLock counts inverted because it defaults to true. With all
   * defaults the result is 0, while documentsLock false plus lockwithparent true gives 4 | 1 = 5.
   */
  public int getOptions() {
    int options = 0;
    if (!isDocumentsLock())
      options |= 4;
    if (isLockwithparent())
      options |= 1;
    if (isConcurrentlibrary())
      options |= 0x80;
    if (isConcurrentnamebase())
      options |= 0x40;
    return options;
  }

  public boolean isConcurrentlibrary() {
    return concurrentlibrary;
  }

  public void setConcurrentlibrary(boolean concurrentLibrary) {
    this.concurrentlibrary = concurrentLibrary;
  }

  public boolean isConcurrentnamebase() {
    return concurrentnamebase;
  }

  public void setConcurrentnamebase(boolean concurrentNameBase) {
    this.concurrentnamebase = concurrentNameBase;
  }
}
