/*
 * Stores, in one page slot, a flags byte, an optional length-prefixed name and two object
 * references, and reads and rewrites those fields in place. Bit 64 of the flags byte marks an
 * absent name. A name whose UTF-8 length exceeds half the page size is replaced by an 8-byte
 * string-table handle, which a read recognises by a leading zero byte. Each reference is a
 * variable-length long holding the encoded difference between the target's object id and this
 * object's id, with zero meaning null. Every accessor first follows a forwarding marker in the
 * flags byte to the slot holding the data. The writers grow or shrink the slot with makeRoom or
 * removeBytes and locate the object again when makeRoom returns true.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Persistent object holding an optional name followed by two object references.
 * A name longer than half a page is kept in the string table and referenced by an 8 byte handle.
 */

public abstract class NameNode
    extends PersistentObject
{
    public NameNode(Page page, int loc)
    {
        super(page, loc);
    }

    /**
     * Both wrap methods build a VersionSpace directly; wrapTyped ignores typebyte.
     */
    public static VersionSpace wrap(Page page, int loc)
    {
        VersionSpace handle = new VersionSpace(page, loc);
        return handle;
    }

    /** 
     * Wrap without checking the type.
     */
    public static VersionSpace wrapTyped(Page page, int loc, int typebyte)
    {
        VersionSpace handle = new VersionSpace(page, loc);
        return handle;
    }

    /**
     * Allocates a new object near the given node's page and writes its flags and name; the two
     * reference fields get one byte each and are not written here.
     */
    public static VersionSpace createNamed(LibraryChildNode sub, String name)
    {
        BaseSession ts = sub.getBaseSession();

        // flags, optional name length and name, then two references
        int size = 1;
        int offset_name = size;
        int namelen = 0;
        boolean isLong = false;
        int offset_namelen = size;
        // Example: with 8192-byte pages, a name whose UTF-8 length is 5000 exceeds 4096, so the
        // name area becomes the varint for 8 plus 8 handle bytes instead of 5000 bytes.
        if (name != null) {
            namelen = Page.getUtf8Length(name);
            if (namelen > ts.getPageSize() / 2) {
                isLong = true;
                namelen = 8; // 8 byte string table handle
            }
            size += varIntSize(namelen);
            offset_name = size;
            size += namelen;
        }
        // Offsets are relative to the object's start p; with no name, the references follow the
        // flags byte directly.
        int offset_branch_list_head = size;
        size += 1;
        int offset_version_list_head = size;
        size += 1;

        long ps = allocate(ts, sub.getPageNumber(), size);
        Page page = getPageOf(ts, ps);
        int loc = PersistentObject.slotOf(ps);
        byte[] pd = page.getDataForWrite();
        int po = PersistentObject.slotOffset(pd, loc);
        // The slot table entry at po gives the object's start offset p within the page data.
        int p = Page.readUnsignedShort(pd, po);
        // This is the flags byte; bit 64 is set below only when there is no name.
        pd[p] = 63;
        if (name == null) {
            pd[p] = (byte) (pd[p] | (byte) 64);
        }
        else {
            writeVarInt(pd, p + offset_namelen, namelen);
            if (isLong) {
                long owner = sub.getPageNumber();
                long sh = createString(ts, owner, name);
                // Writable data is fetched again after createString, before the handle is written
                // into this page.
                pd = page.getDataForWrite();
                writeStringId(pd, p + offset_name, sh);
            }
            else {
                Page.writeString(pd, p + offset_name, name);
            }
        }
        VersionSpace result = new VersionSpace(page, loc);
        return result;
    }

    /**
     * Get the node at slot 0 of the owner's page.
     */
    public LibraryChildNode getRootOwner()
    {
        long ownerpage = getOwnerId();
        Page ownerpg = getBaseSession().getPage(ownerpage);
        return LibraryChildNode.forSlot(ownerpg, 0);
    }

    /**
     * Returns null when bit 64 is set; otherwise decodes the name in place or loads it from the
     * string table through its handle.
     */
    private String readName()
    {
        flushSession();

        Page pg = getPage();
        byte[] pd = pg.getData();
        int loc = getSlot();
        int po = PersistentObject.slotOffset(pd, loc);
        int p = Page.readUnsignedShort(pd, po);
        // The two-byte value just before the slot entry is the object's end offset; an end at or
        // before the start means the object is dead.
        int ep = Page.readUnsignedShort(pd, po - 2);
        if (ep <= p) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        // Flag values -128 and -127 mark a forwarded object. For -128, the target is a delta from
        // this object's id, stored right after the flag and decoded with zigzagDecode; for -127,
        // the target comes from getForwardedId. The rest of the read uses the target slot.
        if (pd[p] <= -127) {
            long fp = (pd[p] == -128 ? (getObjectId() + zigzagDecode(readVarLong(pd, p + 1))) : getForwardedId());
            pg = findPage(fp);
            pd = pg.getData();
            loc = slotOf(fp);
            // The target slot index must be below the value kept at offset 27 of the target page.
            assert (loc < Page.readUnsignedShort(pd, 27)) : loc;
            po = PersistentObject.slotOffset(pd, loc);
            p = Page.readUnsignedShort(pd, po);
            ep = Page.readUnsignedShort(pd, po - 2);
            assert (ep > p);
        }
        if ((pd[p] & 64) != 0) {
            return null;
        }

        int pn = p;

        pn += 1;

        assert (pn < ep);
        // pn now sits after the flags byte, at the name's varint length.
        int namelen = readVarInt(pd, pn);
        pn += varIntSize(namelen);
        int nend = pn + namelen;
        assert(pn <= ep);
        assert(nend <= ep);
        // A leading zero byte with a non-empty length marks a string-table handle; the length
        // check stops an empty name from being judged by the byte after it.
        if ((pd[pn] == 0) && (nend > pn)) {
            assert (nend - pn == 8);
            long stringid = readStringId(pd, pn);
            return readString(getBaseSession(), stringid);
        }
        else {
            String res = Page.decodeString(pd, pn, nend);
            return res;
        }
    }

    /**
     * Pins the object before reading; setRef and setOtherRef instead unpin before writing.
     */
    public String getName()
    {
        pin();
        return readName();
    }

    /**
     * Rewrites the name field in place, resizing the slot by the difference between the old and
     * new encoded sizes, and frees or reuses a string-table handle as needed.
     */
    private void writeName(String name)
    {
        Page pg = getPage();
        byte[] pd = pg.getDataForWrite();
        int loc = getSlot();
        int po = PersistentObject.slotOffset(pd, loc);
        int p = Page.readUnsignedShort(pd, po);
        int ep = Page.readUnsignedShort(pd, po - 2);
        if (ep <= p) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        int flags;
        int pn;
        int pn_save;
        if (pd[p] <= -127) {
            long fp = (pd[p] == -128 ? (getObjectId() + zigzagDecode(readVarLong(pd, p + 1))) : getForwardedId());
            pg = findPage(fp);
            pd = pg.getDataForWrite();
            loc = slotOf(fp);
            assert (loc < Page.readUnsignedShort(pd, 27)) : loc;
            po = PersistentObject.slotOffset(pd, loc);
            p = Page.readUnsignedShort(pd, po);
            ep = Page.readUnsignedShort(pd, po - 2);
            assert (ep > p);
        }

        pn = p;
        pn_save = pn;
        flags = pd[pn];
        pn += 1;

        int old_namelen = 0;
        long old_stringid = 0;
        // With no name, pn falls back to the flags byte so the non-null branch below can step over
        // it; the flag is cleared now and set again if name is null.
        if ((flags & 64) != 0) {
            // No name stored: clear the flag
            pd[pn_save] = (byte) (pd[pn_save] & (byte) (~64));
            pn = pn_save;
        }
        else {
            int pn_fill = pn;

            assert (pn < ep);
            int namelen = readVarInt(pd, pn);
            int namelen_skipped = varIntSize(namelen);
            pn += namelen_skipped;
            // old_namelen counts the length prefix plus the stored bytes; for example, "abc" with
            // a one-byte prefix occupies 4 bytes.
            old_namelen = namelen_skipped + namelen;
            assert(namelen >= 0);
            assert(pn <= ep);
            if ((pd[pn] == 0) && (namelen > 0)) {
                assert (namelen == 8) : namelen; // 8 byte string table handle
                old_stringid = readStringId(pd, pn);
            }
            // pn returns to the start of the length prefix, where the new prefix will be written.
            pn = pn_fill;
        }
        // To clear the name, the no-name flag is set, the old prefix and bytes are cut, and any
        // string-table entry is released.
        if (name == null) {
            pd[pn_save] = (byte) (pd[pn_save] | (byte) 64);
            if (old_namelen != 0) {
                removeBytes(pd, loc, pn, old_namelen);
            }
            // The string-table entry is freed after its handle bytes are removed, so a long name
            // leaves no entry behind.
            if (old_stringid != 0) {
                freeString(getBaseSession(), getOwnerId(), old_stringid);
            }
        }
        else {
            // Only the no-name case left pn on the flags byte; stepping over it puts the new
            // prefix right after the flags.
            if (pn == pn_save) {
                pn += 1;
            }
            int namelen = Page.getUtf8Length(name);
            boolean isLong = false;
            // Names over half a page become an 8-byte handle, the same rule createNamed uses.
            if (namelen > getPageSize() / 2) {
                isLong = true;
                namelen = 8; // 8 byte string table handle
            }
            int length = namelen;
            int namelen_skipped = varIntSize(namelen);
            length += namelen_skipped;
    
            // Example: replacing a 4-byte "abc" field with a 7-byte "abcdef" field calls makeRoom
            // for 3 bytes; going back calls removeBytes for 3.
            if (length < old_namelen) {
                removeBytes(pd, loc, pn, old_namelen - length);
            }
            else {
                if (length > old_namelen) {
                    // When makeRoom returns true, the object is located again from getPage and
                    // getSlot, including forwarding, and pn is restored from its offset relative
                    // to the flags byte.
                    if (makeRoom(pd, loc, pn, length - old_namelen)) {
                        int pn_r = pn - pn_save;
                        pg = getPage();
                        pd = pg.getDataForWrite();
                        loc = getSlot();
                        po = PersistentObject.slotOffset(pd, loc);
                        p = Page.readUnsignedShort(pd, po);
                        ep = Page.readUnsignedShort(pd, po - 2);
                        if (ep <= p) {
                            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                        }
                        if (pd[p] <= -127) {
                            long fp = (pd[p] == -128 ? (getObjectId() + zigzagDecode(readVarLong(pd, p + 1))) : getForwardedId());
                            pg = findPage(fp);
                            pd = pg.getDataForWrite();
                            loc = slotOf(fp);
                            assert (loc < Page.readUnsignedShort(pd, 27)) : loc;
                            po = PersistentObject.slotOffset(pd, loc);
                            p = Page.readUnsignedShort(pd, po);
                            ep = Page.readUnsignedShort(pd, po - 2);
                            assert (ep > p);
                        }
                        pn = p + pn_r;
                    }
                }
            }
    
            // The length prefix is written first; pn then moves past it to the name or handle
            // bytes.
            writeVarInt(pd, pn, namelen);
            pn += namelen_skipped;
            if (isLong) {
                // The old handle bytes and id stay in place; the new text is passed to
                // appendString for that id.
                if (old_stringid != 0) {
                    // Reuse the existing string table entry
                    appendString(getBaseSession(), getOwnerId(), old_stringid, name);
                }
                else {
                    long owner = getOwnerId();
                    BaseSession ts = getBaseSession();
                    long sh = createString(ts, owner, name);
                    pd = pg.getDataForWrite();
                    // The fresh handle is written only after the writable array is fetched again.
                    writeStringId(pd, pn, sh);
                }
            }
            else {
                // Switching from a long name to a short one frees the old entry before the inline
                // bytes overwrite the handle.
                if (old_stringid != 0) {
                    freeString(getBaseSession(), getOwnerId(), old_stringid);
                    pd = pg.getDataForWrite();
                }
                Page.writeString(pd, pn, name);
            }
        }
    }

    /**
     * Used by readInto to fill in the name after allocation.
     */
    private void writeNameValue(String value)
    {
        writeName(value);
    }

    /**
     * Skips the flags and any name, then reads the first reference. Zero returns null; otherwise
     * the decoded delta is added to this object's id. Example: own id 1000 and a decoded delta of
     * 3 resolve to object 1003, wrapped as a BranchListEntry at its page and slot.
     */
    private BranchListEntry readRef()
    {
        flushSession();

        Page pg = getPage();
        byte[] pd = pg.getData();
        int loc = getSlot();
        int po = PersistentObject.slotOffset(pd, loc);
        int p = Page.readUnsignedShort(pd, po);
        int ep = Page.readUnsignedShort(pd, po - 2);
        if (ep <= p) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (pd[p] <= -127) {
            long fp = (pd[p] == -128 ? (getObjectId() + zigzagDecode(readVarLong(pd, p + 1))) : getForwardedId());
            pg = findPage(fp);
            pd = pg.getData();
            loc = slotOf(fp);
            assert (loc < Page.readUnsignedShort(pd, 27)) : loc;
            po = PersistentObject.slotOffset(pd, loc);
            p = Page.readUnsignedShort(pd, po);
            ep = Page.readUnsignedShort(pd, po - 2);
            assert (ep > p);
        }

        int pn = p;

        pn ++;

        if ((pd[p] & 64) == 0) {
            // The name field spans its length prefix plus the length that prefix records.
            pn += varIntSizeAt(pd, pn) + readVarInt(pd, pn);
        }

        assert (pn < ep);
        long d = readVarLong(pd, pn);
        if (d == 0) {
            return null;
        }
        d = zigzagDecode(d);
        long id = getObjectId() + d;
        Page idpage = findPage(id);
        int idloc = slotOf(id);
        BranchListEntry res = BranchListEntry.ofSlot(idpage, idloc);
        return res;
    }

    public BranchListEntry getRef()
    {
        pin();
        return readRef();
    }

    /**
     * Reads without pinning, as collectReferences uses it.
     */
    private BranchListEntry readRefInternal()
    {
        return readRef();
    }

    /**
     * Replaces the first reference, resizing its variable-length field when the new encoded delta
     * is longer or shorter than the old one.
     */
    private void writeRef(BranchListEntry n)
    {
        Page pg = getPage();
        byte[] pd = pg.getDataForWrite();
        int loc = getSlot();
        int po = PersistentObject.slotOffset(pd, loc);
        int p = Page.readUnsignedShort(pd, po);
        int ep = Page.readUnsignedShort(pd, po - 2);
        if (ep <= p) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        int flags;
        int pn;
        int pn_save;
        if (pd[p] <= -127) {
            long fp = (pd[p] == -128 ? (getObjectId() + zigzagDecode(readVarLong(pd, p + 1))) : getForwardedId());
            pg = findPage(fp);
            pd = pg.getDataForWrite();
            loc = slotOf(fp);
            assert (loc < Page.readUnsignedShort(pd, 27)) : loc;
            po = PersistentObject.slotOffset(pd, loc);
            p = Page.readUnsignedShort(pd, po);
            ep = Page.readUnsignedShort(pd, po - 2);
            assert (ep > p);
        }

        pn = p;
        pn_save = pn;
        flags = pd[pn]; // status
        pn ++;

        int old_namelen = 0;
        int was_reffed = 0;
        if ((flags & 64) != 0) {
            // No name to skip
        }
        else {
            pn += varIntSizeAt(pd, pn) + readVarInt(pd, pn);
        }
        // was_reffed marks the start of the first reference field, where bytes are removed or
        // inserted.
        was_reffed = pn;

        assert (pn < ep);
        // old_namelen here holds the byte size of the current reference encoding, not a name
        // length.
        old_namelen = varLongSizeAt(pd, pn);

        long d;
        if (n == null) {
            d = 0L;
        }
        else {
            long diff = n.getObjectId() - getObjectId();
            // A zero delta would read back as null, so an object may not reference itself.
            assert (diff != 0) : diff;
            d = zigzagEncode(diff);
        }

        // Example: if the old delta took 1 byte and the new one takes 2, makeRoom inserts 1 byte
        // at was_reffed.
        int length = varLongSize(d);
        if (length < old_namelen) {
            removeBytes(pd, loc, was_reffed, old_namelen - length);
        }
        else {
            if (length > old_namelen) {
                if (makeRoom(pd, loc, was_reffed, length - old_namelen)) {
                    int pn_r = was_reffed - pn_save;
                    pg = getPage();
                    pd = pg.getDataForWrite();
                    loc = getSlot();
                    po = PersistentObject.slotOffset(pd, loc);
                    p = Page.readUnsignedShort(pd, po);
                    ep = Page.readUnsignedShort(pd, po - 2);
                    if (ep <= p) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                    }
                    if (pd[p] <= -127) {
                        long fp = (pd[p] == -128 ? (getObjectId() + zigzagDecode(readVarLong(pd, p + 1))) : getForwardedId());
                        pg = findPage(fp);
                        pd = pg.getDataForWrite();
                        loc = slotOf(fp);
                        assert (loc < Page.readUnsignedShort(pd, 27)) : loc;
                        po = PersistentObject.slotOffset(pd, loc);
                        p = Page.readUnsignedShort(pd, po);
                        ep = Page.readUnsignedShort(pd, po - 2);
                        assert (ep > p);
                    }
                    pn = p + pn_r;
                }
            }
        }

        // When makeRoom did not return true, pn still equals was_reffed here.
        writeVarLong(pd, pn, d);

    }

    /**
     * Passing null stores a zero delta, which getRef reads back as null.
     */
    public void setRef(BranchListEntry index)
    {
        unpin();
        writeRef(index);
    }

    /**
     * Walks the same layout as readRef but also skips the first reference to reach the second,
     * which resolves to a VersionNode.
     */
    private VersionNode readOtherRef()
    {
        flushSession();

        Page pg = getPage();
        byte[] pd = pg.getData();
        int loc = getSlot();
        int po = PersistentObject.slotOffset(pd, loc);
        int p = Page.readUnsignedShort(pd, po);
        int ep = Page.readUnsignedShort(pd, po - 2);
        if (ep <= p) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (pd[p] <= -127) {
            long fp = (pd[p] == -128 ? (getObjectId() + zigzagDecode(readVarLong(pd, p + 1))) : getForwardedId());
            pg = findPage(fp);
            pd = pg.getData();
            loc = slotOf(fp);
            assert (loc < Page.readUnsignedShort(pd, 27)) : loc;
            po = PersistentObject.slotOffset(pd, loc);
            p = Page.readUnsignedShort(pd, po);
            ep = Page.readUnsignedShort(pd, po - 2);
            assert (ep > p);
        }

        int pn = p;

        pn ++;

        if ((pd[p] & 64) == 0) {
            pn += varIntSizeAt(pd, pn) + readVarInt(pd, pn);
        }

        pn += varLongSizeAt(pd, pn);

        assert (pn < ep);
        long d = readVarLong(pd, pn);
        if (d == 0) {
            return null;
        }
        d = zigzagDecode(d);
        long id = getObjectId() + d;
        Page idpage = findPage(id);
        int idloc = slotOf(id);
        VersionNode res = VersionNode.ofSlot(idpage, idloc);
        return res;
    }

    public VersionNode getOtherRef()
    {
        pin();
        return readOtherRef();
    }

    private VersionNode readOtherRefInternal()
    {
        return readOtherRef();
    }

    /**
     * Mirrors writeRef for the second reference field, which lies after the name and the first
     * reference.
     */
    private void writeOtherRef(VersionNode n)
    {
        Page pg = getPage();
        byte[] pd = pg.getDataForWrite();
        int loc = getSlot();
        int po = PersistentObject.slotOffset(pd, loc);
        int p = Page.readUnsignedShort(pd, po);
        int ep = Page.readUnsignedShort(pd, po - 2);
        if (ep <= p) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        int flags;
        int pn;
        int pn_save;
        if (pd[p] <= -127) {
            long fp = (pd[p] == -128 ? (getObjectId() + zigzagDecode(readVarLong(pd, p + 1))) : getForwardedId());
            pg = findPage(fp);
            pd = pg.getDataForWrite();
            loc = slotOf(fp);
            assert (loc < Page.readUnsignedShort(pd, 27)) : loc;
            po = PersistentObject.slotOffset(pd, loc);
            p = Page.readUnsignedShort(pd, po);
            ep = Page.readUnsignedShort(pd, po - 2);
            assert (ep > p);
        }

        pn = p;
        pn_save = pn;
        flags = pd[pn]; // status
        pn ++;

        int old_namelen = 0;
        int was_reffed = 0;
        if ((flags & 64) != 0) {
            // No name to skip
        }
        else {
            pn += varIntSizeAt(pd, pn) + readVarInt(pd, pn);
        }
        pn += varLongSizeAt(pd, pn);
        was_reffed = pn;

        assert (pn < ep);
        old_namelen = varLongSizeAt(pd, pn);

        long d;
        if (n == null) {
            d = 0L;
        }
        else {
            long diff = n.getObjectId() - getObjectId();
            assert (diff != 0) : diff;
            d = zigzagEncode(diff);
        }

        int length = varLongSize(d);
        if (length < old_namelen) {
            removeBytes(pd, loc, was_reffed, old_namelen - length);
        }
        else {
            if (length > old_namelen) {
                if (makeRoom(pd, loc, was_reffed, length - old_namelen)) {
                    int pn_r = was_reffed - pn_save;
                    pg = getPage();
                    pd = pg.getDataForWrite();
                    loc = getSlot();
                    po = PersistentObject.slotOffset(pd, loc);
                    p = Page.readUnsignedShort(pd, po);
                    ep = Page.readUnsignedShort(pd, po - 2);
                    if (ep <= p) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                    }
                    if (pd[p] <= -127) {
                        long fp = (pd[p] == -128 ? (getObjectId() + zigzagDecode(readVarLong(pd, p + 1))) : getForwardedId());
                        pg = findPage(fp);
                        pd = pg.getDataForWrite();
                        loc = slotOf(fp);
                        assert (loc < Page.readUnsignedShort(pd, 27)) : loc;
                        po = PersistentObject.slotOffset(pd, loc);
                        p = Page.readUnsignedShort(pd, po);
                        ep = Page.readUnsignedShort(pd, po - 2);
                        assert (ep > p);
                    }
                    pn = p + pn_r;
                }
            }
        }

        writeVarLong(pd, pn, d);

    }

    /**
     * Null likewise clears the second reference.
     */
    public void setOtherRef(VersionNode index)
    {
        unpin();
        writeOtherRef(index);
    }

    /**
     * Before removal, releases the string-table entry of a long name; inline names and the
     * references are left as they are.
     */
    @Override
    public void beforeDelete()
    {
        Page pg = getPage();
        byte[] pd = pg.getData();
        int loc = getSlot();
        int po = PersistentObject.slotOffset(pd, loc);
        int p = Page.readUnsignedShort(pd, po);
        int ep = Page.readUnsignedShort(pd, po - 2);
        if (ep <= p) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (pd[p] <= -127) {
            long fp = (pd[p] == -128 ? (getObjectId() + zigzagDecode(readVarLong(pd, p + 1))) : getForwardedId());
            pg = findPage(fp);
            pd = pg.getData();
            loc = slotOf(fp);
            assert (loc < Page.readUnsignedShort(pd, 27)) : loc;
            po = PersistentObject.slotOffset(pd, loc);
            p = Page.readUnsignedShort(pd, po);
            ep = Page.readUnsignedShort(pd, po - 2);
            assert (ep > p);
        }

        int pn = p;
        int flags = pd[pn]; // status
        pn ++;

        if ((flags & 64) != 0) {
            // No name stored
        }
        else {
            assert (pn < ep);
            int namelen = readVarInt(pd, pn);
            pn += varIntSize(namelen);
            assert(pn <= ep);
            // This is the same handle test as in readName: a zero first byte with a non-empty
            // length.
            if ((pd[pn] == 0) && (namelen > 0)) { // Big name
                assert (namelen == 8) : namelen; // 8 byte string table reference
                long stringid = readStringId(pd, pn);
                freeString(getBaseSession(), getOwnerId(), stringid);
            }
        }
    }

    /**
     * Serialises the flags byte and the name, expanding a string-table handle to its text. It then
     * steps over both references without writing them and appends the output of writeExtra; the
     * stack is returned unchanged.
     */
    @Override
    public SerializeStack writeInto(Serializer ser, SerializeStack stack)
    throws IOException
    {
        Page pg = getPage();
        byte[] pd = pg.getData();
        int loc = getSlot();
        int po = PersistentObject.slotOffset(pd, loc);
        int p = Page.readUnsignedShort(pd, po);
        int ep = Page.readUnsignedShort(pd, po - 2);
        if (ep <= p) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (pd[p] <= -127) {
            long fp = (pd[p] == -128 ? (getObjectId() + zigzagDecode(readVarLong(pd, p + 1))) : getForwardedId());
            pg = findPage(fp);
            pd = pg.getData();
            loc = slotOf(fp);
            assert (loc < Page.readUnsignedShort(pd, 27)) : loc;
            po = PersistentObject.slotOffset(pd, loc);
            p = Page.readUnsignedShort(pd, po);
            ep = Page.readUnsignedShort(pd, po - 2);
            assert (ep > p);
        }

        int pn = p;
        int flags = pd[pn];
        ser.writeByte((byte) flags);
        pn ++;

        if ((flags & 64) == 0) {
            assert (pn < ep);
            int namelen = readVarInt(pd, pn);
            pn += varIntSize(namelen);
            assert(pn <= ep);
            if ((pd[pn] == 0) && (namelen > 0)) { // Big name
                assert (namelen == 8) : namelen; // 8 byte string table reference
                long stringid = readStringId(pd, pn);
                writeString(ser, getBaseSession(), stringid);
            }
            else {
                // Inline names are copied as their raw stored bytes, without the length prefix.
                ser.writeBytes(pd, pn, namelen);
            }
            pn += namelen;
        }
        // Each reference is read only to move pn past it.
        long d = readVarLong(pd, pn);
        pn += varLongSize(d);
        d = readVarLong(pd, pn);
        pn += varLongSize(d);
        writeExtra(ser);
        return stack;

    }

    /**
     * Rebuilds an object from serialised data under the owner on top of the deserialiser's stack:
     * one flags byte, then the name if bit 64 is clear.
     */
    @Override
    public Continuation readInto(BinaryDeserializer des, Continuation stack)
    throws IOException
    {

        int numflags = 1; // See serializeInto
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = des.readByte();
        }
        BaseSession ts = des.getTypeSystem();
        // flags, name length if named, then two references
        int size = 1;
        // A named object gets one byte for the length prefix, which writeName then grows to hold
        // the name; each reference gets one byte.
        if ((flags[0] & 64) == 0) {
            size++;
        }
        size++;
        size++;
        PersistentObject parent = des.peekOwner();

        long ps = allocate(ts, parent.getPageNumber(), size);
        Page pg = getPageOf(ts, ps);
        int loc = slotOf(ps);
        byte[] pd = pg.getDataForWrite();
        int po = PersistentObject.slotOffset(pd, loc);
        int p = Page.readUnsignedShort(pd, po);
        for (int i = 0; i < numflags; i++) {
            pd[p + i] = flags[i];
        }
        // setLocation must come before writeNameValue, since writeName works on this object's page
        // and slot.
        setLocation(pg, loc);

        if ((flags[0] & 64) == 0) {
            String value = des.readString();
            writeNameValue(value);
        }

        // readExtra then consumes whatever writeExtra wrote after the name.
        readExtra(des);

        return stack;

    }

    /**
     * Adds both referenced objects, then the children, using the readers that do not pin.
     */
    @Override
    public void collectReferences(Set<Long> res, Collection<PersistentObject> stack)
    {
        BranchListEntry n = readRefInternal();
        collectObject(res, stack, n);
        VersionNode vn = readOtherRefInternal();
        collectObject(res, stack, vn);
        collectChildren(res, stack);
    }

}
