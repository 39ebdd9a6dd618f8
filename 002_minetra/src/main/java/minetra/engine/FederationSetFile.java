/*
 * Keeps a federation set XML document in a file and serializes access to it through a sibling
 * ".lock" file. readDocument parses the file while holding the lock. storeValue parses the file,
 * lets the subclass change the document through updateValue, copies the old bytes to ".old", and
 * then overwrites the file. IOExceptions leave the public methods wrapped in RuntimeException.
 */
package minetra.engine;

import com.minetra.federationset.schema.FederationSetDocument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.xmlbeans.XmlException;

/**
 * File-based storage for federation sets, guarded by a lock file.
 */
public abstract class FederationSetFile extends StringMapView {

  private final File file;
  private final File backupFile;
  private final File lockFile;

  public FederationSetFile(String filename) {
    file = new File(filename);
    backupFile = new File(filename + ".old");
    lockFile = new File(filename + ".lock");
  }

  private void lock() throws IOException {
    long start = System.currentTimeMillis();
    // createNewFile creates the file and reports success in one step, so only one caller at a time
    // can hold the lock.
    while (!lockFile.createNewFile()) {
      long modified = lockFile.lastModified();
      // A lastModified of 0 means the lock file vanished or could not be read, so the wait is
      // measured from the first attempt.
      if (modified == 0) {
        modified = start;
      }
      else {
        start = modified;
      }
      // Gives up 10000 ms after the lock file's modification time; for example, a lock file
      // stamped at T fails here at T+10000 and is otherwise retried every 100 ms.
      if (System.currentTimeMillis() >= modified+10000) {
        throw new IOException("Timeout creating " + lockFile.getAbsolutePath() + ", abnormal shutdown?");
      }
      try {
        Thread.sleep(100L);
      }
      catch (InterruptedException ie) {
        // STUB: Ignore this
      }
    }
  }

  private void unlock() throws IOException {
    if (!lockFile.delete()) {
      throw new IOException("Could not delete lockfile " + lockFile.getAbsolutePath());
    }
  }

  private FederationSetDocument parseDocument() throws IOException {
    FileInputStream input = new FileInputStream(file);
    try {
      FederationSetDocument document = FederationSetDocument.Factory.parse(input);
      return document;
    }
    catch (XmlException xe) {
      // Parse errors are turned into an IOException with the XmlException as cause, so callers
      // deal with one exception type.
      IOException ioe = new IOException("Illegal federation set file " + file.getAbsolutePath());
      ioe.initCause(xe);
      throw ioe;
    }
    finally {
      input.close();
    }
  }

  public final FederationSetDocument readDocument() {
    try {
      lock();
      try {
        return parseDocument();
      }
      finally {
        // The lock is released even when parsing fails.
        unlock();
      }
    }
    catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

  public abstract String updateValue(FederationSetDocument document,String key,String value);

  private void backupContents() throws IOException {
    long size = file.length();
    // A ByteBuffer's capacity is an int, so files larger than Integer.MAX_VALUE bytes are refused.
    if (size > 0x7FFFFFFFL) {
      throw new IOException("Federation set description file too large");
    }
    int isize = (int)size;
    ByteBuffer buf = ByteBuffer.allocateDirect(isize);
    FileInputStream input = new FileInputStream(file);
    try {
      input.getChannel().read(buf);
    }
    finally {
      input.close();
    }
    // flip sets the limit to the bytes read, so the write copies exactly those bytes into the
    // backup.
    buf.flip();
    FileOutputStream backup = new FileOutputStream(backupFile);
    try {
      backup.getChannel().write(buf);
      backup.getChannel().force(true);
    }
    finally {
      backup.close();
    }
  }

  @Override
  public final String storeValue(String key,String value) {
    try {
      boolean criticalSection = false;
      lock();
      try {
        FederationSetDocument document = parseDocument();
        String oldValue = updateValue(document,key,value);
        backupContents();
        // The document is serialized to memory first: FileOutputStream truncates the file, so any
        // failure before that point leaves the file untouched and releases the lock.
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        document.save(content,XmlOptionsUtil.getSaveOptions());
        // From here on, a failed write keeps the lock file in place. Later lock calls then end
        // with the "abnormal shutdown?" timeout instead of reading a half-written file, and the
        // previous contents remain in ".old".
        criticalSection = true;
        FileOutputStream output = new FileOutputStream(file);
        try {
          content.writeTo(output);
          output.getChannel().force(true);
        }
        finally {
          output.close();
        }
        criticalSection = false;
        return oldValue;
      }
      finally {
        if (!criticalSection) {
          unlock();
        }
      }
    }
    catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }
}
