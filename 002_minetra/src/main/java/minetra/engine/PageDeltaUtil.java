package minetra.engine;

public abstract class PageDeltaUtil extends LogRecord {
    /**
     * offset 24: LSN of the previous page update record
     */

    public static long getPrevPageLSN(byte[] rec) {
        return Page.readLong(rec, 24);
    }

    public static void setPrevPageLSN(byte[] rec, long prevPageLSN) {
        Page.writeLong(rec, 24, prevPageLSN);
    }

    /**
     * The caller must make rec large enough; the worst case is one byte per changed byte plus the
     * run markers. newData must be at least as long as oldData.
     */
    public static int createDelta(byte[] rec, byte[] newData, byte[] oldData) {
        // Writes the XOR of newData and oldData from offset 27 on into rec from offset 32 on.
        // A non-zero byte is written as is. A run of zero bytes is written as a 0 marker
        // followed by the run length: one byte up to 127, two bytes (high byte | 0x80)
        // up to 16383, otherwise 0xFF and two bytes (high, low).
        // Returns the end position in rec.
        int pos = 32;

        int zeroCount = 0;

        int len = oldData.length;

        for (int i = 27; i < len; i++) {
            int data = newData[i] ^ oldData[i];

            if (data == 0) {
                zeroCount++;
            } else {
                if (zeroCount != 0) {
                    rec[pos++] = 0;
                    // Examples: a run of 100 zeros is written as 0, 100; a run of 300 zeros as 0,
                    // 0x81, 0x2C; a run of 20000 as 0, 0xFF, 0x4E, 0x20.
                    if (zeroCount > 0x7F) {
                        // Runs longer than 65535 do not fit in two bytes and lose their high bits.
                        if (zeroCount > 0x3FFF) {
                            rec[pos++] = (byte) 0xFF;
                            rec[pos++] = (byte) (zeroCount >>> 8);
                        } else {
                            rec[pos++] = (byte) ((zeroCount >>> 8) | 0x80);
                        }
                    }
                    rec[pos++] = (byte) zeroCount;
                    zeroCount = 0;
                }
                rec[pos++] = (byte) data;
            }
        }

        // Zeros at the end are never written; applyDelta leaves those bytes unchanged.
        return pos;
    }

    public static void applyDelta(byte[] data, byte[] log, int logOffset) {
        int i = logOffset;
        int len = log.length;
        int pos = 27;

        while (i < len) {
            int data1 = log[i++];

            // In Java the bytes are signed, so 0xFF reads as -1 and a byte with the high bit set
            // is negative; that is how the length form is chosen.
            if (data1 == 0) {
                int zeroCount = log[i++];

                if (zeroCount < 0) {
                    int b1 = Page.readUnsignedByte(log, i++);

                    if (zeroCount == -1) {
                        int b2 = Page.readUnsignedByte(log, i++);

                        zeroCount = (b1 << 8) | b2;
                    } else {
                        zeroCount = ((zeroCount & 0x7F) << 8) | b1;
                    }
                }
                pos += zeroCount;
            } else {
                // XOR is its own inverse, so the same delta turns the old bytes into the new ones
                // and the new ones back into the old.
                data[pos++] ^= data1;
            }
        }
    }

    public static void redoDelta(byte[] data, byte[] log) {
        applyDelta(data, log, 32);
    }

    public static void undoDelta(byte[] data, byte[] log) {
        // Redo and undo are the same operation because of the XOR.
        applyDelta(data, log, 32);
    }
}
