/*
 * Builds and replays bootstrap log records that describe server-level changes: license key,
 * password hash, segment and database creation, path, drop and rename. Each factory method fixes
 * an operator code and the argument slots it uses, then buildRecord packs them into one byte
 * array. replayRecord decodes the operator, the first int and the first three strings with the
 * same layout, and calls the matching DatabaseServer, ServerDatabase or Segment method. Writer and
 * reader must keep the same slot offsets and the same string order, because each string's
 * characters start where the previous one ended.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.MinetraException;

import java.io.IOException;

public final class BootstrapLog {

    private BootstrapLog() {
    }

    /**
     * Returns the number of character bytes a string takes in the record, two per UTF-16 unit;
     * null takes none, so "abc" gives 6 and null gives 0.
     */
    private static int stringRecordLength(String str) {
        return str == null ? 0 : str.length() * 2;
    }

    /**
     * Writes the length into the fixed slot at offset and the characters from vecpos, then returns
     * the next free position; null stores -1 and leaves vecpos unchanged.
     */
    private static int writeString(byte[] bytes, int offset, int vecpos, String str) {
        if (str == null) {
            Page.writeInt(bytes, offset, -1);
        } else {
            int length = str.length();
            Page.writeInt(bytes, offset, length);
            for (int i = 0; i < length; ++i) {
                Page.writeShort(bytes, vecpos, str.charAt(i));
                vecpos += 2;
            }
        }
        return vecpos;
    }

    // Layout: operator byte at 1, four ints at 2..17, four string lengths at 18..33, characters from 34 on
    private static byte[] buildRecord(int operator, int intarg1, int intarg2, int intarg3, int intarg4, String strarg1, String strarg2,
                                             String strarg3, String strarg4) {
        int s1len = stringRecordLength(strarg1);
        int s2len = stringRecordLength(strarg2);
        int s3len = stringRecordLength(strarg3);
        int s4len = stringRecordLength(strarg4);
        // The 34-byte header is followed by all characters, so keyRecord("ab") yields 34 + 4 = 38
        // bytes.
        int length = 34 + s1len + s2len + s3len + s4len;
        byte[] record = new byte[length];

        // Type 17 is set through LogRecord; replayRecord never reads it and dispatches only on the
        // operator byte.
        LogRecord.setType(record, 17);
        // Operator codes 1 to 8 fit in one byte, and replay reads that byte unsigned.
        Page.writeByte(record, 1, operator);
        Page.writeInt(record, 2, intarg1);
        Page.writeInt(record, 6, intarg2);
        Page.writeInt(record, 10, intarg3);
        Page.writeInt(record, 14, intarg4);

        // Strings are appended in slot order 1 to 4, and replayRecord advances through them in the
        // same order.
        int vecpos = 34;

        vecpos = writeString(record, 18, vecpos, strarg1);
        vecpos = writeString(record, 22, vecpos, strarg2);
        vecpos = writeString(record, 26, vecpos, strarg3);
        vecpos = writeString(record, 30, vecpos, strarg4);
        return record;
    }

    /**
     * Every factory below passes null for the fourth string and zero for ints 2 to 4; replayRecord
     * reads none of those slots.
     */
    public static byte[] keyRecord(String key) {
        return buildRecord(LOG_DID_KEY, 0, 0, 0, 0, key, null, null, null);
    }
    public static byte[] passwordRecord(String passwordHash) {
        return buildRecord(LOG_DID_PASSWORD, 0, 0, 0, 0, passwordHash, null, null, null);
    }

    public static byte[] segmentRecord(int numInSegment, String database, String segment, String path) {
        return buildRecord(LOG_DID_SEGMENT, numInSegment, 0, 0, 0, database, segment, path, null);
    }

    /**
     * The in-memory flag travels as 1 or 0 in the first int slot.
     */
    public static byte[] databaseRecord(String baseName, String segment, String path, boolean inMemory) {
        return buildRecord(LOG_DID_DATABASE, inMemory ? 1 : 0, 0, 0, 0, baseName, segment, path, null);
    }

    public static byte[] segmentDropRecord(String database, String segment) {
        return buildRecord(LOG_DID_SEGMENT_DROP, 0, 0, 0, 0, database, segment, null, null);
    }

    public static byte[] pathRecord(String db, String path) {
        return buildRecord(LOG_DID_PATH, 0, 0, 0, 0, db, path, null, null);
    }

    public static byte[] databaseDropRecord(String database) {
        return buildRecord(LOG_DID_DATABASE_DROP, 0, 0, 0, 0, database, null, null, null);
    }

    public static byte[] renameRecord(String oldName, String newName) {
        return buildRecord(LOG_DID_RENAME, 0, 0, 0, 0, oldName, newName, null, null);
    }

    /**
     * Operator codes stored in byte 1 of each record; written records are matched against these
     * values on replay, so they must not change.
     */
    private static final int LOG_DID_KEY = 1;
    private static final int LOG_DID_PASSWORD = 2;
    private static final int LOG_DID_SEGMENT = 3;
    private static final int LOG_DID_DATABASE = 4;
    private static final int LOG_DID_SEGMENT_DROP = 5;
    private static final int LOG_DID_PATH = 6;
    private static final int LOG_DID_DATABASE_DROP = 7;
    private static final int LOG_DID_RENAME = 8;
    /**
     * Reads the length from the fixed slot at offset, with -1 meaning null, then reads that many
     * 16-bit units from pos. The caller must advance pos by stringRecordLength of the result to
     * reach the next string.
     */
    public static String readString(byte[] bytes, int offset, int pos) {
        int length = Page.readInt(bytes, offset);
        if (length == -1) {
            return null;
        } else {
            char[] value = new char[length];
            for (int i = 0; i < length; ++i) {
                value[i] = (char) Page.readUnsignedShort(bytes, pos);
                pos += 2;
            }
            return new String(value);
        }
    }

    /**
     * Unnamed int slots and the fourth string are not decoded here. Server calls pass a literal
     * true as their final argument.
     */
    public static void replayRecord(DatabaseServer server, byte[] bytes, MinetraFederationFactoryIf.PathMapper pathMapper) throws IOException {
        int operator = Page.readUnsignedByte(bytes, 1);
        int intarg1 = Page.readInt(bytes, 2);
        // Null strings occupy no character bytes, so vecpos only moves by the bytes a non-null
        // string actually used.
        int vecpos = 34;
        String strarg1 = readString(bytes, 18, vecpos);
        vecpos += stringRecordLength(strarg1);
        String strarg2 = readString(bytes, 22, vecpos);
        vecpos += stringRecordLength(strarg2);
        String strarg3 = readString(bytes, 26, vecpos);
        vecpos += stringRecordLength(strarg3);
        switch (operator) {
            case LOG_DID_KEY:
                server.setLicenseKey(strarg1,true);
                break;
            case LOG_DID_PASSWORD:
                server.setPasswordHash(strarg1,true);
                break;
            // The segment is found by database and segment name. The optional pathMapper may
            // replace the stored path, given both names, before redoCreateFile receives it with
            // the count from the first int.
            case LOG_DID_SEGMENT: {
                ServerDatabase db = server.getDatabase(strarg1);
                Segment seg = db.getSegment(strarg2);
                String path = strarg3;
                if (pathMapper != null) {
                    path = pathMapper.getPath(path, strarg1, strarg2);
                }
                seg.redoCreateFile(path, intarg1);
                break;
            }
            // This record is replayed as a segment creation in the named database, with the
            // in-memory flag taken from a non-zero first int.
            case LOG_DID_DATABASE:
                ServerDatabase db = server.getDatabase(strarg1);
                String path = strarg3;
                if (pathMapper != null) {
                    path = pathMapper.getPath(path, strarg1, strarg2);
                }
                db.createSegment(null, strarg2, path, 0L, intarg1 != 0,true);
                break;
            // If the database or the segment no longer exists, the record is skipped without
            // error.
            case LOG_DID_SEGMENT_DROP:
                db = server.findDatabase(strarg1);
                if (db == null) { // ignore
                    break;
                }
                Segment segment = db.getSegment(strarg2);
                if (segment == null) { // ignore
                    break;
                }
                segment.commit(true);
                break;
            // The mapper is given the segment name "default", because this record carries no
            // segment.
            case LOG_DID_PATH:
                path = strarg2;
                if (pathMapper != null) {
                    path = pathMapper.getPath(path, strarg1, "default");
                }
                server.createDatabase(null, strarg1, null, path, 0L,true);
                break;
            case LOG_DID_DATABASE_DROP:
                server.dropDatabase(strarg1,true);
                break;
            case LOG_DID_RENAME:
                db = server.findDatabase(strarg1);
                if (db == null) { // ignore
                    break;
                }
                db.rename(strarg2,true);
                break;
            // Any operator outside 1 to 8 is treated as an internal error.
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown bootstrap log record type " + operator);
        }
    }
}
