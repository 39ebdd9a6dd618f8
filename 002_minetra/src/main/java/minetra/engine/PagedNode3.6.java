package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Base for nodes stored in a slot of a page. Writes and reads the slot data through a chain of
 * serializer and deserializer continuations, and collects the objects the node refers to.
 */
public abstract class PagedNode3 extends Document2 {

    /**
     * Last serialization step. It writes the remaining fields in the order
     * DeserializerContinuationIndexListHead reads them back: name, type code, owner, group, alias,
     * comment, label, flag value, then the extra and attribute data. The varlongs between them are
     * stepped over and never reach the stream. A change to either side must be mirrored on the
     * other.
     */
    private class SerializerContinuationIndexListHead extends SerializerContinuation {

        public SerializerContinuationIndexListHead(Page slotpage, int start, int end, int cursor, SerializeStack next) {
            super(slotpage, start, end, cursor, next);
        }

        @Override
        public SerializeStack process(Serializer s, SerializeStack stack) throws IOException {
            byte[] sdata = slotPage.getData();

            if ((sdata[start + 1] & (1 << 5)) == 0) {
                assert freeSpace < end;
                int len = readInt(sdata, freeSpace);
                freeSpace += intSize(len);
                assert freeSpace <= end;

                if (sdata[freeSpace] == 0 && len > 0) {
                    assert len == 8;
                    long stringId = readId(sdata, freeSpace);
                    writeId(s, getSession2(), stringId);
                } else {
                    s.writeLengthPrefixedBytes(sdata, freeSpace, len);
                }
                freeSpace += len;
            }
            assert freeSpace < end;
            // The type code is copied as raw varint bytes, not decoded and re-encoded.
            int len = readInt2(sdata, freeSpace);

            s.writeBytes(sdata, freeSpace, len);

            freeSpace += len;

            if ((sdata[start + 1] & (1 << 2)) == 0) {
                assert freeSpace < end;
                len = readInt3(sdata, freeSpace);
                freeSpace += intSize2(len);
                assert freeSpace <= end;

                if (sdata[freeSpace] == 0 && len > 0) {
                    assert len == 8;
                    long stringId = readId2(sdata, freeSpace);
                    writeId2(s, getSession2(), stringId);
                } else {
                    s.writeLengthPrefixedBytes(sdata, freeSpace, len);
                }
                freeSpace += len;
            }

            if ((sdata[start + 1] & (1 << 1)) == 0) {
                assert freeSpace < end;
                len = readInt4(sdata, freeSpace);
                freeSpace += intSize3(len);
                assert freeSpace <= end;

                if (sdata[freeSpace] == 0 && len > 0) {
                    assert len == 8;
                    long stringId = readId3(sdata, freeSpace);
                    writeId3(s, getSession2(), stringId);
                } else {
                    s.writeLengthPrefixedBytes(sdata, freeSpace, len);
                }
                freeSpace += len;
            }

            long value = readPackedLongF(sdata, freeSpace);
            freeSpace += packedLongSizeF(value);

            if ((sdata[start + 2] & (1 << 6)) == 0) {
                assert freeSpace < end;
                len = readInt5(sdata, freeSpace);
                freeSpace += intSize4(len);
                assert freeSpace <= end;

                if (sdata[freeSpace] == 0 && len > 0) {
                    assert len == 8;
                    long stringId = readId4(sdata, freeSpace);
                    writeId4(s, getSession2(), stringId);
                } else {
                    s.writeLengthPrefixedBytes(sdata, freeSpace, len);
                }
                freeSpace += len;
            }

            if ((sdata[start + 2] & (1 << 2)) == 0) {
                assert freeSpace < end;
                len = readInt6(sdata, freeSpace);
                freeSpace += intSize5(len);
                assert freeSpace <= end;

                if (sdata[freeSpace] == 0 && len > 0) {
                    assert len == 8;
                    long stringId = readId5(sdata, freeSpace);
                    writeId5(s, getSession2(), stringId);
                } else {
                    s.writeLengthPrefixedBytes(sdata, freeSpace, len);
                }
                freeSpace += len;
            }

            if ((sdata[start + 1] & (1 << 7)) == 0) {
                assert freeSpace < end;
                len = readInt7(sdata, freeSpace);
                freeSpace += intSize6(len);
                assert freeSpace <= end;

                if (sdata[freeSpace] == 0 && len > 0) {
                    assert len == 8;
                    long stringId = readId6(sdata, freeSpace);
                    writeId6(s, getSession2(), stringId);
                } else {
                    s.writeLengthPrefixedBytes(sdata, freeSpace, len);
                }
                freeSpace += len;
            }
            value = readPackedLongG(sdata, freeSpace);
            freeSpace += packedLongSizeG(value);

            assert freeSpace < end;
            len = readInt8(sdata, freeSpace);

            s.writeBytes(sdata, freeSpace, len);
            
            freeSpace += len;
            
            // When bit 3 of the stored third flag byte is clear, the rest of the slot up to end is
            // skipped without writing. serializeInto sets that bit in the copy to match.
            if ((sdata[start + 2] & (1 << 3)) == 0) {
                len = end - freeSpace;
                assert freeSpace <= end;
                freeSpace += len;
            }
            // writeExtra followed by writeTo must stay in step with readExtra followed by readFrom
            // on the reading side.
            writeExtra(s);

            writeTo(PagedNode3.this, s);

            return stack;
        }
    }

    /**
     * Second serialization step. It steps over four varlongs. The fourth is a zigzag delta from
     * getObjectId() to a LeafCursor. A value of 0 means none, so this encoding cannot point at the
     * node itself.
     */
    private class SerializerContinuationPermissionsInternal extends SerializerContinuation {

        public SerializerContinuationPermissionsInternal(Page slotpage, int start, int end, int cursor, SerializeStack next) {
            super(slotpage, start, end, cursor, next);
        }

        @Override
        public SerializeStack process(Serializer s, SerializeStack stack) throws IOException {
            byte[] sdata = slotPage.getData();
            long value = readPackedLongB(sdata, freeSpace);
            freeSpace += packedLongSizeC(value);
            value = readPackedLongC(sdata, freeSpace);
            freeSpace += varLongSize(value);
            value = readPackedLongD(sdata, freeSpace);
            freeSpace += packedLongSizeD(value);
            value = readPackedLongE(sdata, freeSpace);
            freeSpace += packedLongSizeE(value);
            final LeafCursor permissionsCodeOwnerNew;
            if (value == 0) {
                permissionsCodeOwnerNew = null;
            } else {
                final long id = getObjectId() + zigzagDecode(value);
                final Page page = pageOfB(PagedNode3.this, id);
                final int slot = slotOfB(id);
                permissionsCodeOwnerNew = LeafCursor.load(page, slot);
            }
            // The slot page, start and end handed on are those of the slot actually read, which
            // may be a forwarded target. freeSpace serves as the read position and carries over as
            // the next step's cursor.
            stack = new SerializerContinuationIndexListHead(slotPage, start, end, freeSpace, stack);
            // Pushed even when the cursor is null, because
            // DeserializerContinuationPermissionsInternal always reads one code byte at this
            // point, with -128 meaning none.
            stack = new ObjectTypeWriter(permissionsCodeOwnerNew, stack);

            return stack;
        }
    }

    /**
     * First continuation after serializeInto. It writes the permissions object only when bit 4 of
     * the third flag byte is clear. This matches the code byte
     * DeserializerContinuationMetadataInternal reads under the same bit. Unlike the leaf cursor, a
     * present reference is always loaded, with no zero check.
     */
    private class SerializerContinuationMetadataInternal extends SerializerContinuation {

        public SerializerContinuationMetadataInternal(Page slotpage, int start, int end, int cursor, SerializeStack next) {
            super(slotpage, start, end, cursor, next);
        }

        @Override
        public SerializeStack process(Serializer s, SerializeStack stack) throws IOException {
            byte[] sdata = slotPage.getData();
            if ((sdata[start + 2] & (1 << 4)) == 0) {
                long value = readPackedLong(sdata, freeSpace);
                freeSpace += packedLongSize(value);
                final long id = getObjectId() + unpackZigZag(value);
                final Page page = pageOf(PagedNode3.this, id);
                final int slot = slotOfId(id);
                final PermissionsNode permissionsNew = PermissionsNode.load(page, slot);
                stack = new SerializerContinuationPermissionsInternal(slotPage, start, end, freeSpace, stack);
                stack = new ObjectTypeWriter(permissionsNew, stack);
            } else {
                stack = new SerializerContinuationPermissionsInternal(slotPage, start, end, freeSpace, stack);
            }

            return stack;
        }
    }

    /**
     * Reading counterpart of SerializerContinuationMetadataInternal. It assigns the metadata
     * filled by the entry above it, then reads the permissions code under bit 4 of the third flag
     * byte.
     */
    private class DeserializerContinuationMetadataInternal extends Continuation {

        private final MetadataNode metadata;

        private final byte[] flags;

        public DeserializerContinuationMetadataInternal(MetadataNode metadata, byte[] flags, Continuation next) {
            super(next);
            this.metadata = metadata;
            this.flags = flags;
        }

        @Override
        public Continuation resume(Deserializer s, Continuation stack) throws IOException {
            // Null when the code was -128 or the field was absent. In that case nothing is
            // assigned.
            if (metadata != null) {
                setIndexHead(PagedNode3.this, metadata);
            }
            if ((flags[2] & (1 << 4)) == 0) {
                final int code = s.readByte();
                if (code == -128) {
                    stack = new DeserializerContinuationPermissionsInternal(null, flags, stack);
                } else {
                    final PermissionsNode permissions = PermissionsNode.create((Page) null, 0, code);
                    stack = new DeserializerContinuationPermissionsInternal(permissions, flags, stack);
                    stack = new SerializedStackEntry(permissions, stack);
                }
            } else {
                stack = new DeserializerContinuationPermissionsInternal(null, flags, stack);
            }
            return stack;
        }
    }

    private class DeserializerContinuationPermissionsInternal extends Continuation {

        private final PermissionsNode permissions;

        private final byte[] flags;

        public DeserializerContinuationPermissionsInternal(PermissionsNode permissions, byte[] flags, Continuation next) {
            super(next);
            this.permissions = permissions;
            this.flags = flags;
        }

        @Override
        public Continuation resume(Deserializer s, Continuation stack) throws IOException {
            // Null when the code was -128 or the field was absent. In that case nothing is
            // assigned.
            if (permissions != null) {
                setPermissionsRef(permissions);
            }

            // Read unconditionally, matching the ObjectTypeWriter that
            // SerializerContinuationPermissionsInternal always pushes.
            final int code = s.readByte();
            if (code == -128) {
                stack = new DeserializerContinuationIndexListHead(null, flags, stack);
            } else {
                final LeafCursor indexHead = LeafCursor.create(null, 0, code);
                stack = new DeserializerContinuationIndexListHead(indexHead, flags, stack);
                stack = new SerializedStackEntry(indexHead, stack);
            }
            return stack;
        }
    }

    /**
     * Final reading step. It must read fields in exactly the order
     * SerializerContinuationIndexListHead writes them, skipping the same flag-guarded fields.
     */
    private class DeserializerContinuationIndexListHead extends Continuation {

        private final LeafCursor indexHead;

        private final byte[] flags;

        public DeserializerContinuationIndexListHead(LeafCursor indexHead, byte[] flags, Continuation next) {
            super(next);
            this.indexHead = indexHead;
            this.flags = flags;
        }

        @Override
        public Continuation resume(Deserializer s, Continuation stack) throws IOException {
            if (indexHead != null) {
                setPermissions(PagedNode3.this, indexHead);
            }
            if ((flags[1] & (1 << 5)) == 0) {
                final String name = s.readString();
                setName(PagedNode3.this, name);
            }

            final int typeCode = s.readInt();
            setTypeCode(PagedNode3.this, typeCode);

            if ((flags[1] & (1 << 2)) == 0) {
                final String owner = s.readString();
                setOwner(PagedNode3.this, owner);
            }
            if ((flags[1] & (1 << 1)) == 0) {
                final String group = s.readString();
                setGroup(PagedNode3.this, group);
            }
            if ((flags[2] & (1 << 6)) == 0) {
                final String alias = s.readString();
                setAlias(PagedNode3.this, alias);
            }
            if ((flags[2] & (1 << 2)) == 0) {
                final String comment = s.readString();
                setComment(PagedNode3.this, comment);
            }
            if ((flags[1] & (1 << 7)) == 0) {
                final String label = s.readString();
                setLabel(PagedNode3.this, label);
            }
            final int flagValue = s.readInt();
            setFlagValue(PagedNode3.this, flagValue);

            readExtra(s);

            readFrom(PagedNode3.this, s);
            // Closes the pushOwner from readInto. Only this last step does so.
            s.popOwner();

            return stack;
        }
    }

    /**
     * Collects this node's own pages first, then each referenced object, then the children.
     */
    @Override
    public void collectReferences(Set<Long> pageIds, Collection<PersistentObject> objectStack) {
        collectAllPages(pageIds);

        final Library2 libraryA2 = getRefA();
        collectObject(pageIds, objectStack, libraryA2);

        final Library2 libraryB2 = getRefB();
        collectObject(pageIds, objectStack, libraryB2);

        final StoredReference ref3 = getRefC();
        collectObject(pageIds, objectStack, ref3);

        final MetadataNode ref4 = readRefD();
        collectObject(pageIds, objectStack, ref4);

        final PermissionsNode propertyGroup5 = getPermissionsRef();
        collectObject(pageIds, objectStack, propertyGroup5);

        final NameBase altStringRef = getNameBaseRef();
        collectObject(pageIds, objectStack, altStringRef);

        final Node2 ref6a = peekNodeRef();
        collectObject(pageIds, objectStack, ref6a);

        final Node2 ref6b = peekNextNodeRef();
        collectObject(pageIds, objectStack, ref6b);

        final LeafCursor ref7 = peekLeafCursorRef();
        collectObject(pageIds, objectStack, ref7);

        final AbstractXmlNode8 ref8 = readReferenceInternal();
        collectObject(pageIds, objectStack, ref8);

        final DocumentTypeImpl ref9 = readReferenceUnchecked();
        collectObject(pageIds, objectStack, ref9);

        collectChildren(pageIds, objectStack);
    }

    @Override
    public SerializeStack serializeInto(Serializer s, SerializeStack stack) throws IOException {
        // Written first, because readInto reads it first to find the segment that receives the new
        // page.
        s.writeString(getSegmentOfPage().getId());
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);

        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        // A slot must span at least one byte. An empty or inverted range is rejected with error
        // 104, naming the class, page number and slot.
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        // the slot only refers to the place where the data is kept
        if (data[start] <= -127) {
            // A first byte of -128 or -127 marks a forward slot. With -128 the target id is a
            // zigzag varlong that follows the marker, taken relative to this object's id. With
            // -127 the id comes from getRelocatedId(). Everything after this block, the
            // continuations included, reads the target slot, so slotpage, data, offset, start and
            // end must all be replaced together.
            long p = (data[start] == -128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getRelocatedId();
            slotpage = findPage(p);
            data = slotpage.getData();
            slot = slotOf(p);
            // The slot taken from the forwarded id must be below the unsigned short at byte 27 of
            // the target page. This is checked only when assertions are enabled.
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int cursor = start;

        byte value = data[cursor];
        cursor++;
        s.writeByte(value);

        // second flag byte
        value = data[cursor];
        cursor++;
        s.writeByte(value);

        // third flag byte, written with bit 3 set
        value = data[cursor];
        // Bit 3 is set in the written copy because the bytes it guards at the end of the slot are
        // skipped, not written (see the last step of SerializerContinuationIndexListHead). The
        // flags in the stream must therefore not announce those bytes. The stored page data keeps
        // its own bit, and the continuations still test that stored bit.
        value |= (1 << 3);
        cursor++;
        s.writeByte(value);
        
        assert cursor < end;
        // Copied as raw encoded bytes without decoding. varLongSizeAt gives the encoded length at
        // cursor.
        int len = varLongSizeAt(data, cursor);
        s.writeBytes(data, cursor, len);
        cursor += len;
        
        assert cursor < end;
        len = varIntSizeAt(data, cursor);
        s.writeBytes(data, cursor, len);
        cursor += len;
        
        // Optional string fields are present when their flag bit is clear. Each holds a varint
        // length, followed by one of two forms. If the first byte is 0 and the length is above 0,
        // it is an 8-byte string id resolved through the session. Otherwise the inline bytes are
        // copied with a length prefix. A length of 0 always takes the inline path.
        if ((data[start + 1] & (1 << 4)) == 0) {
            assert cursor < end;
            len = readVarInt(data, cursor);
            cursor += varIntSize(len);
            assert cursor <= end;
            if (data[cursor] == 0 && len > 0) {
                assert len == 8;
                final long stringId = readStringId(data, cursor);
                writeString(s, getSession2(), stringId);
            } else {
                s.writeLengthPrefixedBytes(data, cursor, len);
            }
            cursor += len;
        }
        
        if ((data[start + 1] & (1 << 3)) == 0) {
            assert cursor < end;
            len = readVarInt(data, cursor);
            cursor += varIntSize(len);
            assert cursor <= end;
            if (data[cursor] == 0 && len > 0) {
                assert len == 8;
                final long stringId = readStringId(data, cursor);
                writeString(s, getSession2(), stringId);
            } else {
                s.writeLengthPrefixedBytes(data, cursor, len);
            }
            cursor += len;
        }
                
        // These three varlongs are stepped over and not written. The reader does not expect them
        // in the stream.
        long packedLong = readVarLong(data, cursor);
        cursor += varLongSize(packedLong);
        
        packedLong = readVarLong(data, cursor);
        cursor += varLongSize(packedLong);
        
        packedLong = readVarLong(data, cursor);
        cursor += varLongSize(packedLong);
        // Metadata reference, stored as a zigzag delta from getObjectId(). The continuation is
        // pushed before the ObjectTypeWriter because the entry pushed last runs first. The
        // metadata object is written first, and this slot's remaining fields follow it.
        if ((data[start + 2] & (1 << 5)) == 0) { // if (metadata != null)
            packedLong = readVarLong(data, cursor);
            cursor += varLongSize(packedLong);
            final long id = getObjectId() + zigzagDecode(packedLong);
            final Page page = findPage(id);
            final int slot2 = slotOf(id);
            final MetadataNode metadata = MetadataNode.load(page, slot2);
            stack = new SerializerContinuationMetadataInternal(slotpage, start, end, cursor, stack);
            stack = new ObjectTypeWriter(metadata, stack);
        } else {
            stack = new SerializerContinuationMetadataInternal(slotpage, start, end, cursor, stack);
        }

        return stack;
    }

    @Override
    public Continuation readInto(final Deserializer s, Continuation stack) throws IOException {
        String segmentId = s.readString();
        final AbstractSegment segment = s.getNodeById(segmentId);
        
        // first read the flags into a buffer, then allocate the needed space and copy them over
        final int numflags = 3;
        final byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = s.readByte();
        }

        final BaseSession session = s.getTypeSystem();

        // size to reserve in the new slot, depending on which fields are present
        int len = 3;
        // Starts from the 3 flag bytes and adds one per field, counting an optional field only
        // when its flag bit is clear. With every optional bit set the total is 16; with all ten
        // optional bits clear it is 26.
        len++;
        len++;
        
        if ((flags[1] & (1 << 4)) == 0) {
            len++;
        }
        
        if ((flags[1] & (1 << 3)) == 0) {
            len++;
        }
        
        len++;
        len++;
        len++;
        if ((flags[2] & (1 << 5)) == 0) { // if (metadata != null)
            len++;
        }
        
        if ((flags[2] & (1 << 4)) == 0) { // if (permissions != null)
            len++;
        }
        
        len++;
        len++;
        len++;
        len++;
        
        if ((flags[1] & (1 << 5)) == 0) {
            len++;
        }
        
        len++;
        
        if ((flags[1] & (1 << 2)) == 0) {
            len++;
        }

        if ((flags[1] & (1 << 1)) == 0) {
            len++;
        }
        len++;
        
        if ((flags[2] & (1 << 6)) == 0) {
            len++;
        }
        
        if ((flags[2] & (1 << 2)) == 0) {
            len++;
        }
        
        if ((flags[1] & (1 << 7)) == 0) {
            len++;
        }

        len++;
        len++;
        
        final int pagetype = 3;
        // The copy always lands in slot 0 of a freshly created page of the segment named in the
        // stream, regardless of the source page and slot.
        final Page page = session.createSegmentPage(segment, pagetype);
        final int slot = 0;
        final byte[] data = initPage(page, len, 5);
        final int offset = slotOffset(data, slot);
        final int start = Page.readUnsignedShort(data, offset);
        
        // The flag bytes are written first in the new slot, in the order they were read. The
        // continuations keep testing the flags array, not these copied bytes.
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }
        
        setLocation(page, slot);

        // pushOwner is balanced only by the popOwner at the end of
        // DeserializerContinuationIndexListHead. This object stays the owner while the metadata,
        // permissions and leaf cursor objects pushed in between are read.
        s.pushOwner(this);

        final long value = s.readLong();
        setIdUnchecked(value);
        
        final int value1 = s.readInt();
        setOptionsUnchecked(value1);
        
        if ((flags[1] & (1 << 4)) == 0) {
            final String value2 = s.readString();
            setDescriptionUnchecked(value2);
        }

        if ((flags[1] & (1 << 3)) == 0) {
            final String value2 = s.readString();
            storeStringUnchecked(value2);
        }

        if ((flags[2] & (1 << 5)) == 0) { // if (metadata != null)
            // A code of -128 means no object. Any other code creates an empty MetadataNode of that
            // code and pushes a SerializedStackEntry above the continuation. Its data is therefore
            // read before the continuation assigns it.
            final int code = s.readByte();
            if (code == -128) {
                stack = new DeserializerContinuationMetadataInternal(null, flags, stack);
            } else {
                final MetadataNode metadata = MetadataNode.create(null, 0, code);
                stack = new DeserializerContinuationMetadataInternal(metadata, flags, stack);
                stack = new SerializedStackEntry(metadata, stack);
            }
        } else {
            stack = new DeserializerContinuationMetadataInternal(null, flags, stack);
        }

        return stack;
    }

    // Static accessors used by the inner continuation classes.
    public static long readPackedLong(final byte[] data, final int offset) {
        return readVarLong(data, offset);
    }

    public static int packedLongSize(final long value) {
        return varLongSize(value);
    }

    public static long unpackZigZag(final long value) {
        return zigzagDecode(value);
    }
    
    public static Page pageOf(final PagedNode3 instance, final long id) {
        return instance.findPage(id);
    }
    
    public static int slotOfId(final long id) {
        return Document2.slotOf(id);
    }
    
    public static long readPackedLongB(final byte[] data, final int offset) {
        return readVarLong(data, offset);
    }

    public static int packedLongSizeC(final long value) {
        return varLongSize(value);
    }

    public static long readPackedLongC(final byte[] data, final int offset) {
        return readVarLong(data, offset);
    }

    public static long readPackedLongD(final byte[] data, final int offset) {
        return readVarLong(data, offset);
    }

    public static int packedLongSizeD(final long value) {
        return varLongSize(value);
    }

    public static long readPackedLongE(final byte[] data, final int offset) {
        return readVarLong(data, offset);
    }

    public static int packedLongSizeE(final long value) {
        return varLongSize(value);
    }
   
    public static Page pageOfB(final PagedNode3 instance, final long id) {
        return instance.findPage(id);
    }
     
    public static int slotOfB(final long id) {
        return Document2.slotOf(id);
    }
     
    public static int readInt(final byte[] data, final int offset) {
        return readVarInt(data, offset);
    }

    public static int intSize(final int value) {
        return varIntSize(value);
    }

    public static long readId(byte[] data, int offset) {
        return readStringId(data, offset);
    }

    public static void writeId(Serializer s, BaseSession session, long stringId) throws IOException {
        writeString(s, session, stringId);
    }

    /**
     * Returns the encoded byte length of the varint at offset, not its value. The caller copies
     * that many raw bytes.
     */
    public static int readInt2(final byte[] data, final int offset) {
        return varIntSizeAt(data, offset);
    }

    public static int readInt3(final byte[] data, final int offset) {
        return readVarInt(data, offset);
    }

    public static int intSize2(final int value) {
        return varIntSize(value);
    }

    public static long readId2(byte[] data, int offset) {
        return readStringId(data, offset);
    }

    public static void writeId2(Serializer s, BaseSession session, long stringId) throws IOException {
        writeString(s, session, stringId);
    }

    public static int readInt4(final byte[] data, final int offset) {
        return readVarInt(data, offset);
    }

    public static int intSize3(final int value) {
        return varIntSize(value);
    }

    public static long readId3(byte[] data, int offset) {
        return readStringId(data, offset);
    }

    public static void writeId3(Serializer s, BaseSession session, long stringId) throws IOException {
        writeString(s, session, stringId);
    }

    public static long readPackedLongF(final byte[] data, final int offset) {
        return readVarLong(data, offset);
    }

    public static int packedLongSizeF(final long value) {
        return varLongSize(value);
    }

    public static int readInt5(final byte[] data, final int offset) {
        return readVarInt(data, offset);
    }

    public static int intSize4(final int value) {
        return varIntSize(value);
    }

    public static long readId4(byte[] data, int offset) {
        return readStringId(data, offset);
    }

    public static void writeId4(Serializer s, BaseSession session, long stringId) throws IOException {
        writeString(s, session, stringId);
    }

    public static int readInt6(final byte[] data, final int offset) {
        return readVarInt(data, offset);
    }

    public static int intSize5(final int value) {
        return varIntSize(value);
    }

    public static long readId5(byte[] data, int offset) {
        return readStringId(data, offset);
    }

    public static void writeId5(Serializer s, BaseSession session, long stringId) throws IOException {
        writeString(s, session, stringId);
    }

    public static int readInt7(final byte[] data, final int offset) {
        return readVarInt(data, offset);
    }

    public static int intSize6(final int value) {
        return varIntSize(value);
    }

    public static long readId6(byte[] data, int offset) {
        return readStringId(data, offset);
    }

    public static void writeId6(Serializer s, BaseSession session, long stringId) throws IOException {
        writeString(s, session, stringId);
    }

    public static long readPackedLongG(final byte[] data, final int offset) {
        return readVarLong(data, offset);
    }

    public static int packedLongSizeG(final long value) {
        return varLongSize(value);
    }

    /**
     * Returns the encoded byte length of the varint at offset, not its value.
     */
    public static int readInt8(final byte[] data, final int offset) {
        return varIntSizeAt(data, offset);
    }
    
    public static void writeTo(PagedNode3 inst, Serializer s) throws IOException {
        inst.writeAttributes(s);
    }

    public static void setIndexHead(PagedNode3 inst, MetadataNode v) {
        inst.putRefD(v);
    }

    public static void setPermissions(PagedNode3 inst, LeafCursor v) {
        inst.applyReference(v);
    }

    public static void setName(PagedNode3 inst, String v) {
        inst.storeString(v);
    }

    public static void setTypeCode(PagedNode3 inst, int v) {
        inst.storeInt(v);
    }

    public static void setOwner(PagedNode3 inst, String v) {
        inst.setStringInternal(v);
    }

    public static void setGroup(PagedNode3 inst, String v) {
        inst.writeTextInternal(v);
    }

    public static void setAlias(PagedNode3 inst, String v) {
        inst.writeAltStringInternal(v);
    }

    public static void setComment(PagedNode3 inst, String v) {
        inst.writeString3(v);
    }

    public static void setLabel(PagedNode3 inst, String v) {
        inst.setNullableStringUnchecked(v);
    }

    public static void setFlagValue(PagedNode3 inst, int v) {
        inst.setContentType(v);
    }

    public static void readFrom(PagedNode3 inst, Deserializer s) throws IOException {
        inst.readAttributes(s);
    }

}
