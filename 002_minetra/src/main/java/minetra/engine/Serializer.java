package minetra.engine;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Low-level writer of compactly encoded values into an OutputStream.
 * Integers, longs and string characters use a variable-length encoding
 * in which smaller values take less space.
 */
public final class Serializer
{
    /**
     * Cached namebases are keyed by the NameBase's own equals and hashCode and live as long as
     * this Serializer.
     */
    private final OutputStream out;
    private final HashMap<NameBase, NamebaseData> namebaseCache = new HashMap<NameBase, NamebaseData>();
    /**
     * Next namebase key to hand out; keys start at 0 and rise by one, so no key repeats within one
     * Serializer.
     */
    private long nextKey = 0;

    /**
     * Constructs a Serializer that writes into the specified OutputStream
     * and writes a header marker to it.
     * @param out OutputStream to write serialized data into.
     * @throws IOException
     */
    public Serializer(final OutputStream out) throws IOException
    {
        this.out = out;
        writeHeader();
    }

    /**
     * Returns the OutputStream that was specified in the constructor.
     */
    public OutputStream getOutputStream()
    {
        return out;
    }

    /**
     * Writes a boolean value to the stream.
     */
    public void writeBoolean(final boolean b) throws IOException
    {
        out.write(b ? 1 : 0);
    }

    /**
     * Writes a byte to the stream.
     */
    public void writeByte(final int n) throws IOException
    {
        out.write(n);
    }

    /**
     * Writes some bytes to the stream.
     */
    public void writeBytes(final byte[] buf, final int off, final int len) throws IOException
    {
        out.write(buf, off, len);
    }

    /**
     * Writes 32-bits of an integer to the stream.
     * Integer values are coded so that smaller values take less space.
     */
    public void writeInt(final int n) throws IOException
    {
        // The count of leading 1-bits in the first byte gives the number of extra bytes. For
        // example, 300 (0x12C) is written as 0x81 0x2C. Negative values and values from 0x10000000
        // up always take the five-byte form.
        if (n >= 0)
        {
            if (n < 0x80)
            {
                out.write(n);
                return;
            }
            if (n < 0x4000)
            {
                // OutputStream.write keeps only the low 8 bits, so the shifted value needs no
                // masking. Below 0x4000 it leaves 6 payload bits under the 0x80 prefix.
                out.write((n >>> 8) | 0x80);
                out.write(n);
                return;
            }
            if (n < 0x200000)
            {
                out.write((n >>> 16) | 0xC0);
                out.write(n >>> 8);
                out.write(n);
                return;
            }
            if (n < 0x10000000)
            {
                out.write((n >>> 24) | 0xE0);
                out.write(n >>> 16);
                out.write(n >>> 8);
                out.write(n);
                return;
            }
        }
        // 0xF0 carries no payload bits; the four following bytes hold all 32 bits.
        out.write(0xF0);
        out.write(n >>> 24);
        out.write(n >>> 16);
        out.write(n >>> 8);
        out.write(n);
    }

    /**
     * Writes 64-bits of a long integer to the stream; smaller values take less space.
     */
    public void writeLong(final long n) throws IOException
    {
        // Same scheme as writeInt, extended up to a nine-byte form. From 2^35 the prefix bits
        // grow, until 0xFE leaves no payload bits in the first byte. Negative values and values
        // from 2^56 up take nine bytes with 0xFF.
        if (n >= 0)
        {
            if (n < 0x80)
            {
                out.write((int) n);
                return;
            }
            if (n < 0x4000)
            {
                out.write((int) (n >>> 8) | 0x80);
                out.write((int) n);
                return;
            }
            if (n < 0x200000)
            {
                out.write((int) (n >>> 16) | 0xC0);
                out.write((int) (n >>> 8));
                out.write((int) n);
                return;
            }
            if (n < 0x10000000)
            {
                out.write((int) (n >>> 24) | 0xE0);
                out.write((int) (n >>> 16));
                out.write((int) (n >>> 8));
                out.write((int) n);
                return;
            }
            if (n < (1L << 35))
            {
                out.write((int) (n >>> 32) | 0xF0);
                out.write((int) (n >>> 24));
                out.write((int) (n >>> 16));
                out.write((int) (n >>> 8));
                out.write((int) n);
                return;
            }
            if (n < (1L << 42))
            {
                out.write((int) (n >>> 40) | 0xF8);
                out.write((int) (n >>> 32));
                out.write((int) (n >>> 24));
                out.write((int) (n >>> 16));
                out.write((int) (n >>> 8));
                out.write((int) n);
                return;
            }
            if (n < (1L << 49))
            {
                out.write((int) (n >>> 48) | 0xFC);
                out.write((int) (n >>> 40));
                out.write((int) (n >>> 32));
                out.write((int) (n >>> 24));
                out.write((int) (n >>> 16));
                out.write((int) (n >>> 8));
                out.write((int) n);
                return;
            }
            if (n < (1L << 56))
            {
                // The seven following bytes carry the full value, which is below 2^56.
                out.write(0xFE);
                out.write((int) (n >>> 48));
                out.write((int) (n >>> 40));
                out.write((int) (n >>> 32));
                out.write((int) (n >>> 24));
                out.write((int) (n >>> 16));
                out.write((int) (n >>> 8));
                out.write((int) n);
                return;
            }
        }
        out.write(0xFF);
        out.write((int) (n >>> 56));
        out.write((int) (n >>> 48));
        out.write((int) (n >>> 40));
        out.write((int) (n >>> 32));
        out.write((int) (n >>> 24));
        out.write((int) (n >>> 16));
        out.write((int) (n >>> 8));
        out.write((int) n);
    }

    /**
     * Writes the String s to the stream: its length plus one (0 for null),
     * followed by the characters. Characters below 127 take one byte,
     * characters below 16384 take two bytes, all others take three bytes.
     */
    public void writeString(final String s) throws IOException
    {
        if (s == null)
        {
            out.write(0);
            return;
        }
        final int len = s.length();
        // Length is stored plus one so that 0 can stand for null. An empty string writes 1.
        writeInt(len + 1);
        for (int i = 0; i < len; i = i + 1)
        {
            final int c = s.charAt(i);
            // Characters are shifted up by one, so a one-byte character is 1..127, never 0 and
            // never has the top bit set. 'A' (65) is written as 66. The limit is 127, not 128,
            // because c + 1 must stay below 0x80.
            if (c < 127)
                out.write(c + 1);
            else
                if (c < (1 << 14))
                {
                    // Two-byte form: the first byte has the 10 prefix and 6 high bits; c is below
                    // 0x4000 here.
                    out.write((c >>> 8) | 0x80);
                    out.write(c);
                }
                else
                {
                    // Three-byte form: a bare 0xC0 marker, then all 16 bits of the character.
                    out.write(0xC0);
                    out.write(c >>> 8);
                    out.write(c);
                }
        }
    }

    /**
     * Writes bytes that already hold characters in the {@link #writeString(String)}
     * encoding, preceded by the number of characters they encode plus one.
     */
    public void writeLengthPrefixedBytes(final byte[] buf, final int off, final int len) throws IOException
    {
        // The prefix counts characters, not bytes, matching what writeString writes. The bytes
        // must already be in that encoding.
        final int n = countChars(buf, off, len);
        writeInt(n + 1);
        writeBytes(buf, off, len);
    }

    /**
     * Returns the number of characters encoded in the given bytes, using the
     * character encoding of {@link #writeString(String)}.
     */
    public static int countChars(final byte[] buf, final int off, final int len)
    {
        final int end = off + len;
        int i = off;
        int n = 0;
        // A non-negative lead byte is one character in one byte. A negative one has the top bit
        // set and takes at least two bytes. A lead byte of 0xC0 or above takes three, and only
        // 0xC0 itself is expected. The range must end on a character boundary.
        while (i < end)
        {
            n++;
            int b = buf[i++];
            if (b < 0)
            {
                i++;
                if (b >= (byte) 0xC0)
                {
                    assert b == (byte) 0xC0;
                    i++;
                }
            }
        }
        assert i == end;
        return n;
    }

    /**
     * Write a PersistentObject to the stream.
     */
    public void writeNode(final PersistentObject object) throws IOException
    {
        if (object == null)
        {
            // Written as the single byte 0x80, because write keeps the low 8 bits.
            writeByte(-128); // marker for a null object
        }
        else
        {
            final int typebyte = object.getTypeByte();
            writeByte(typebyte);
            // writeInto returns pending work. Each process call returns the next stack, and
            // writing is done when it returns null.
            for (SerializeStack stack = object.writeInto(this, null); stack != null;
                    stack = stack.process(this, stack.getNext()));
        }
    }

    /**
     * Writes the key of a namebase to the stream. The namebase itself is written
     * as well when it has not been written before or its number of entries changed.
     */
    public void writeNamebase(final NameBase namebase) throws IOException
    {
        // A namebase is rewritten under a new key whenever its entry count differs from the last
        // write. For example: first write gives key 0 plus the node. An unchanged second write
        // gives only 0. After entries are added, key 1 plus the node is written.
        final int currentSize = namebase.getNumEntries();
        final NamebaseData data = namebaseCache.get(namebase);
        if (data == null || currentSize != data.size)
        {
            final long newKey = nextKey;
            nextKey++;
            writeLong(newKey);
            writeNode(namebase);
            final NamebaseData newData = new NamebaseData(newKey, currentSize);
            namebaseCache.put(namebase, newData);
        }
        else
        {
            writeLong(data.key);
        }
    }

    private void writeHeader() throws IOException
    {
        // MAGIC_NUMBER is negative as an int, so it always takes the five-byte form of writeInt.
        writeInt(Serializer.MAGIC_NUMBER);
    }

    /**
     * Writes the trailing marker and flushes the stream.
     * The stream itself is not closed.
     */
    public void close() throws IOException
    {
        // The trailer is the same marker as the header.
        writeHeader();
        out.flush();
    }

    public final static int MAGIC_NUMBER = 0xdeadbeef;

    private static final class NamebaseData
    {
        public final long key;
        public final int size;

        public NamebaseData(final long key, final int size)
        {
            super();
            this.key = key;
            this.size = size;
        }
    }
}
