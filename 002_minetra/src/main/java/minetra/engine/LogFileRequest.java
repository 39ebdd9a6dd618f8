package minetra.engine;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Represents a request to write log file information. Instances may be created using the factory methods.
 * 
 * <table border="1">
 * <colgroup>
 * <col width="120*">
 * <col width="65*">
 * <col width="104*">
 * <col width="111*">
 * </colgroup>
 * <tr>
 * <td>Kind of log file record</td>
 * <td>LSN</td>
 * <td>Id</td>
 * <td>File number</td>
 * </tr>
 * <tr>
 * <td>FileRecord</td>
 * <td>&mdash;</td>
 * <td>Present</td>
 * <td>Present</td>
 * </tr>
 * <tr>
 * <td>LSNRecord</td>
 * <td>Present</td>
 * <td>&mdash;</td>
 * <td>&mdash;</td>
 * </tr>
 * </table>
 */
public abstract class LogFileRequest {
  /** Writes the log record to an output. */
  public abstract void write(DataOutputStream out) throws IOException;

  /**
   * Request to register the file number for a file id
   * 
   * @param id file id
   * @param fileno File number that was used
   */
  public static LogFileRequest fileRecord(final String id, final int fileno) {
    // Layout: type byte 3, then the id as modified UTF-8 with a two-byte length prefix, then the
    // file number as four big-endian bytes. Id "ab" gives 1 + 2 + 2 + 4 = 9 bytes.
    return new LogFileRequest() {
      @Override
      public void write(DataOutputStream out) throws IOException {
        // record type 3: file record
        out.writeByte(3);
        out.writeUTF(id);
        out.writeInt(fileno);
      }
    };
  }

  /**
   * Request that records an LSN value.
   * 
   * @param lsn the LSN to write
   */
  public static LogFileRequest lsnRecord(final long lsn) {
    // Layout: type byte 4 followed by the LSN as eight big-endian bytes, 9 bytes in all.
    return new LogFileRequest() {
      @Override
      public void write(DataOutputStream out) throws IOException {
        // record type 4: LSN record
        out.writeByte(4);
        out.writeLong(lsn);
      }
    };
  }
}
