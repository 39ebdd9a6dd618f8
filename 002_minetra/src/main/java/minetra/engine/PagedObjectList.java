/*
 * A persistent list record made of a type byte, a varint capacity, and a varlong root stored as a
 * zigzag difference from the object's own id, where 0 means no tree. The entries are object ids
 * kept in a tree that getEntry, setEntry, extendRoot and freeTree reach from capacity and root; id
 * 0 is an empty entry and reads back as null. Every accessor first locates the record the same
 * way: it reads the slot's start and end, rejects a dead slot, and follows a forward reference
 * when the type byte is -128 or -127. grow adds 32 to the capacity, and ensureCapacity repeats it
 * as needed. Serialization writes the type, the capacity and every entry; reading builds a fresh
 * record and fills it again.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Abstract base class for persistent object lists stored in a paged tree.
 *
 */
public abstract class PagedObjectList extends PersistentObject {
    public PagedObjectList(Page page, int slot) {
        super(page, slot);
    }

    public static XUpdateQuery wrap(Page page, int slot) {
        return new XUpdateQuery(page, slot);
    }

    public static XUpdateQuery wrapTyped(Page page, int slot, int type) {
        return new XUpdateQuery(page, slot);
    }

    public static XUpdateQuery allocate(DocumentNode owner) {
        BaseSession session = owner.getSession();
        // The length counts the type byte plus two bytes for the capacity and root-difference
        // fields.
        int len = 1;  // type
        len += 2;     // capacity + root diff
        long ps = allocate(session, owner.getPageNumber(), len);
        Page page = getPageOf(session, ps);
        int slot = slotOf(ps);
        // Initialize the node
        byte[] data = page.getDataForWrite();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // Type 127 is above the forward markers -128 and -127, so the new record is read in place.
        data[start] = 127;
        return new XUpdateQuery(page, slot);
    }

    public int getCapacity() {
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // end is read from the two bytes just before the slot offset. If end ≤ start the slot
        // holds no data, and the object is reported dead.
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
        }
        // A type of -128 gives a target of object id plus the zigzag-decoded varlong after the
        // type byte; -127 takes the target from getForwardedId. The record is then located again
        // in the target page, and the assert checks the slot against the slot count at page offset
        // 27.
        if (data[start] <= -127) {
            long refps = data[start] == -128 ?
                getObjectId() + zigzagDecode(readVarLong(data, start + 1)) :
                getForwardedId();
            slotPage = findPage(refps);
            data = slotPage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Capacity is the varint directly after the type byte.
        int pos = start + 1;
        return readVarInt(data, pos);
    }

    private void grow() {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ?
                getObjectId() + zigzagDecode(readVarLong(data, start + 1)) :
                getForwardedId();
            slotPage = findPage(refps);
            data = slotPage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start + 1;
        // The root field follows the capacity varint, and a stored 0 is kept as 0 rather than
        // decoded.
        int capacity = readVarInt(data, pos);
        int capacityLen = varIntSizeAt(data, pos);
        long rootdiff = readVarLong(data, pos + capacityLen);
        long root = (rootdiff == 0L) ? 0L : getObjectId() + zigzagDecode(rootdiff);

        // Growth is a fixed 32 entries; for example, capacity 40 becomes 72.
        int newcapacity = capacity + 32;
        // rel is the field offset within the record, so it still applies after the record has been
        // located again below.
        int rel = pos - start;

        // Make the modifications in the root
        long newroot = extendRoot(capacity, root);

        // Write back the updated value, using the potentially new location of the object
        slotPage = getPage();
        data = slotPage.getDataForWrite();
        slot = getSlot();
        offset = slotOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
        }

        if (data[start] <= -127) {
            long refps = data[start] == -128 ?
                getObjectId() + zigzagDecode(readVarLong(data, start + 1)) :
                getForwardedId();
            slotPage = findPage(refps);
            data = slotPage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        pos = start + rel;

        // The new root is stored as a zigzag difference from this object's id, the same way it is
        // decoded on reads.
        long newrootdiff = zigzagEncode(newroot - getObjectId());
        // oldlen is the byte length of both old fields. The record is shrunk or widened by the
        // difference so the new values fit exactly where the old ones were.
        int oldlen = capacityLen + varLongSize(rootdiff);
        int newcapacitylen = varLongSize(newcapacity);
        int len = newcapacitylen + varLongSize(newrootdiff);

        if (len < oldlen) {
            removeBytes(data, slot, pos, oldlen - len);
        } else if (len > oldlen) {
            // When makeRoom returns true the record has been moved, so it is located again and pos
            // is rebuilt from the field's relative offset.
            if (makeRoom(data, slot, pos, len - oldlen)) {
                int relative = pos - start;
                slotPage = getPage();
                data = slotPage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
                }

                if (data[start] <= -127) {
                    long refps = data[start] == -128 ?
                        getObjectId() + zigzagDecode(readVarLong(data, start + 1)) :
                        getForwardedId();
                    slotPage = findPage(refps);
                    data = slotPage.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                pos = start + relative;
            }
        }

        writeVarInt(data, pos, newcapacity);
        writeVarLong(data, pos + newcapacitylen, newrootdiff);
    }

    /**
     * Calls grow until the capacity reaches the request; starting from 0, a request of 70 grows to
     * 32, 64 and then 96. A request of 0 or less changes nothing.
     */
    public void ensureCapacity(int capacity) {
        while (getCapacity() < capacity) {
            grow();
        }
    }

    public NodeOperation getItem(int index) {
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ?
                getObjectId() + zigzagDecode(readVarLong(data, start + 1)) :
                getForwardedId();
            slotPage = findPage(refps);
            data = slotPage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start + 1;
        int capacity = readVarInt(data, pos);
        pos += varIntSizeAt(data, pos); // root
        assert pos < end;
        long root = readVarLong(data, pos);
        if (root != 0L) {
            root = getObjectId() + zigzagDecode(root);
        }
        // getEntry receives capacity, root and index; no range check on index is made here.
        long id = getEntry(capacity, root, index);
        if (id == 0L) {
            return null;
        }
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return NodeOperation.forSlot(idpage, idslot);
    }

    public void setItem(int index, NodeOperation value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ?
                getObjectId() + zigzagDecode(readVarLong(data, start + 1)) :
                getForwardedId();
            slotPage = findPage(refps);
            data = slotPage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start + 1;
        int capacity = readVarInt(data, pos);
        pos += varIntSizeAt(data, pos); // root
        assert pos < end;
        long root = readVarLong(data, pos);
        if (root != 0L) {
            root = getObjectId() + zigzagDecode(root);
        }
        // A null value is stored as id 0, which getItem later turns back into null.
        long id = value == null ? 0L : value.getObjectId();
        setEntry(capacity, root, index, id);
    }

    /**
     * Frees the entry tree and resets capacity and root to an empty list; the list record itself
     * is left in place.
     */
    private void deleteEntries() {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ?
                getObjectId() + zigzagDecode(readVarLong(data, start + 1)) :
                getForwardedId();
            slotPage = findPage(refps);
            data = slotPage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start + 1;
        int fieldpos = pos;
        int capacity = readVarInt(data, pos);
        pos += varIntSizeAt(data, pos); // root
        assert pos < end;
        long root = readVarLong(data, pos);
        // The length is measured on the raw stored varlong before it is decoded, so it matches the
        // bytes actually present.
        int oldlen = (pos - fieldpos) + varLongSize(root);
        if (root != 0L) {
            root = getObjectId() + zigzagDecode(root);
        }
        // The fields are trimmed to 2 bytes so a zero capacity at fieldpos and a zero root at
        // fieldpos+1 fill them exactly.
        if (oldlen > 2) {
            removeBytes(data, slot, fieldpos, oldlen - 2);
        }
        writeVarInt(data, fieldpos, 0);
        writeVarLong(data, fieldpos + 1, 0L);
        // The old capacity and root are used to free the tree only after the record already shows
        // an empty list.
        freeTree(capacity, root);
    }

    public void clear() {
        deleteEntries();
    }

    @Override
    public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException {
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ?
                getObjectId() + zigzagDecode(readVarLong(data, start + 1)) :
                getForwardedId();
            slotPage = findPage(refps);
            data = slotPage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Output order is the type byte, capacity as an int, one writeNode per entry (null for
        // empty ids, so exactly capacity nodes), then writeExtra.
        int pos = start;
        int value = data[pos]; // type
        serializer.writeByte((byte)value);
        pos++;
        int capacity = readVarInt(data, pos);
        pos += varIntSize(capacity);
        // root
        long rootdiff = readVarLong(data, pos);
        pos += varLongSize(rootdiff);
        long root = (rootdiff == 0L) ? 0L : getObjectId() + zigzagDecode(rootdiff);

        serializer.writeInt(capacity);
        for (int i=0; i<capacity; i++) {
            long id = getEntry(capacity, root, i);
            NodeOperation object;
            if (id == 0L) {
                object = null;
            } else {
                Page idpage = findPage(id);
                int idslot = slotOf(id);
                object = NodeOperation.forSlot(idpage, idslot);
            }
            serializer.writeNode(object);
        }
        writeExtra(serializer);
        return stack;
    }

    @Override
    public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException {
        // The single flag byte read here is placed in the type position of the new record.
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }

        BaseSession session = deserializer.getTypeSystem();
        int len = 1;  // type
        len += 2;     // capacity + root diff
        PersistentObject owner = deserializer.peekOwner();
        // A fresh 3-byte record is allocated near the owner from peekOwner, and setLocation binds
        // this object to it. This binding must come before ensureCapacity and setItem, because
        // they locate the record through getPage and getSlot.
        long ps = allocate(session, owner.getPageNumber(), len);
        Page page = getPageOf(session, ps);
        int slot = slotOf(ps);
        // Initialize the node
        byte[] data = page.getDataForWrite();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        for (int i = 0; i < numflags; i++) {
            data[start+i] = flags[i];
        }
        setLocation(page, slot);

        // int32 capacity, then one object per entry
        int capacity = deserializer.readInt();
        ensureCapacity(capacity);
        for (int i=0; i<capacity; i++) {
            int type = deserializer.readByte();
            // A type byte of -128 is skipped, which leaves that entry as id 0.
            if (type != -128) {
                NodeOperation object = NodeOperation.create(null, 0, type);
                deserializer.readObject(object);
                setItem(i, object);
            }
        }

        readExtra(deserializer);
        return stack;
    }

    @Override
    public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ?
                getObjectId() + zigzagDecode(readVarLong(data, start + 1)) :
                getForwardedId();
            slotPage = findPage(refps);
            data = slotPage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start + 1;
        int capacity = readVarInt(data, pos);
        pos += varIntSizeAt(data, pos); // root
        assert pos < end;
        long root = readVarLong(data, pos);
        if (root != 0L) {
            root = getObjectId() + zigzagDecode(root);
        }
        // The tree's own storage is recorded first; then every entry, including empty ones, goes
        // to collectObject, and collectChildren runs last.
        collectTreeRoot(seen, capacity, root);
        for (int i=0; i<capacity; i++) {
            NodeOperation object = getItem(i);
            collectObject(seen, todo, object);
        }
        collectChildren(seen, todo);
    }
}
