package xh8_1_2;

import com.minetra.error.MinetraException;

/**
 * Each instance keeps its fields in one slot record on a page. The record starts with a 3-byte
 * header: a marker byte, then two flag bytes. After the header come the encoded fields, always in
 * the same order. Every accessor below finds a field's position by walking that same sequence, so
 * the walks must change together with the layout.
 */
public abstract class StoredDocument extends Document2
{
    /**
     * Writes the reference field as a varlong holding the zigzag-encoded difference between the
     * target's object id and this object's id. The field is resized in place when the new encoding
     * has a different length.
     */
    private void writeReference(LeafCursor value)
    {
        Page containerPage= getPage();
        byte[] containerData= containerPage.getDataForWrite();
        int containerSlot= getSlot();
        int containerOffset= slotOffset(containerData, containerSlot);

        int databegin= Page.readUnsignedShort(containerData, containerOffset);
        int dataend= Page.readUnsignedShort(containerData, containerOffset-2);

        // A record whose end is not after its start cannot hold the header. It is reported with
        // the class name, page number and slot.
        if ( dataend <= databegin )
        	throw new MinetraException(104,this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        // the record has been moved: follow the forwarding reference
        if ( containerData[databegin] <= -127 )
        {
            // A first byte of -128 or -127 means the slot holds a forward to where the record
            // really lives. With -128, the target is this object's id plus a zigzag-decoded
            // varlong stored right after the marker; with -127, the target comes from
            // getForwardedLocation(). Only one hop is followed, and the target record must not
            // itself be a forward.
            final long containerPageNumber= containerData[databegin] == -128 ? getObjectId()+zigzagDecode(readVarLong(containerData, databegin+1)) : getForwardedLocation();
            
            containerPage= findPage(containerPageNumber);
            containerData= containerPage.getDataForWrite();
            containerSlot= slotOf(containerPageNumber);
            // The slot must be below the unsigned short stored at byte 27 of the target page.
            assert containerSlot < Page.readUnsignedShort(containerData, 27) : containerSlot;
            containerOffset= slotOffset(containerData, containerSlot);
            databegin= Page.readUnsignedShort(containerData, containerOffset);
            dataend= Page.readUnsignedShort(containerData, containerOffset-2);
            assert dataend > databegin;
        }
        int oldlen= 0;
        int fieldOffset= 0;

        // skip the fields stored before this one
        int pos=databegin;
        // The walk skips the marker byte and the two flag bytes.
        pos+=3;
        pos+=varLongSizeAt(containerData, pos);
        pos+=varIntSizeAt(containerData, pos);

        // A set bit 0x10 in the first flag byte means this length-prefixed field is absent. When
        // present, both its prefix and its content are skipped.
        if ( (containerData[databegin+1]&0x10) == 0)
            pos+=varIntSizeAt(containerData, pos)+readVarInt(containerData, pos);

        // A set bit 8 in the first flag byte likewise means this length-prefixed field is absent.
        if ( (containerData[databegin+1]&8) == 0)
             pos+=varIntSizeAt(containerData, pos)+readVarInt(containerData, pos);

        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        // A set bit 0x20 or 0x10 in the second flag byte each drops one optional varlong from the
        // record.
        if ( (containerData[databegin+2]&0x20) == 0)
            pos+=varLongSizeAt(containerData, pos);

        if ( (containerData[databegin+2]&0x10) == 0)
            pos+=varLongSizeAt(containerData, pos);

        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        // The reference is the varlong that follows the last three fixed varlongs.
        fieldOffset= pos;
        // The field must start before the record end, otherwise the walk has gone past the record.
        assert fieldOffset < dataend;
        oldlen= varLongSizeAt(containerData, fieldOffset);
        long oid;

        // A null reference is written as the single value 0, which keeps the field present. No
        // flag bit marks a null reference.
        if ( value == null )
        {
            oid = 0; 
        }
        else
        {
            final long offset = value.getObjectId() - getObjectId();

            // The delta must not be zero, because zigzag of zero is 0 and 0 is the stored form of
            // a null reference. A record therefore cannot reference itself.
            assert offset != 0 : offset;

            oid = zigzagEncode(offset);
        }

        // make room or compact data?
        final int len= varLongSize(oid);
        // The field is resized in place to the new encoded length before it is written. Example:
        // an old 3-byte value replaced by a 1-byte value removes 2 bytes, and an old 1-byte value
        // replaced by a 2-byte value makes room for 1 byte.
        if ( len < oldlen )
        {
            removeBytes(containerData, containerSlot, fieldOffset, oldlen-len);
        }
        else if ( len > oldlen )
        {
            if ( makeRoom(containerData, containerSlot, fieldOffset, len-oldlen) )
            {
                // makeRoom returning true means the record may now sit on another page or slot.
                // The field is found again from its distance to the record start, which assumes
                // the bytes before it kept their length.
                final int relative= fieldOffset - databegin;// may have changed
                containerPage= getPage();
                containerData= containerPage.getDataForWrite();
                containerSlot= getSlot();
                containerOffset= slotOffset(containerData, containerSlot);
                databegin= Page.readUnsignedShort(containerData, containerOffset);
                dataend= Page.readUnsignedShort(containerData, containerOffset-2);
                if ( dataend <= databegin )
                	throw new MinetraException(104,this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                if ( containerData[databegin] <= -127 )
                {
                    final long containerPageId= containerData[databegin] == -128 ? getObjectId()+zigzagDecode(readVarLong(containerData, databegin+1)) : getForwardedLocation();

                    containerPage= findPage(containerPageId);
                    containerData= containerPage.getDataForWrite();
                    containerSlot= slotOf(containerPageId);
                    assert containerSlot < Page.readUnsignedShort(containerData, 27) : containerSlot;
                    containerOffset= slotOffset(containerData, containerSlot);
                    databegin= Page.readUnsignedShort(containerData, containerOffset);
                    dataend= Page.readUnsignedShort(containerData, containerOffset-2);
                    assert dataend > databegin;
                }
                // The field keeps the same distance from the record start at its new location.
                // Example: a field 40 bytes after databegin is looked for again 40 bytes after the
                // new databegin.
                fieldOffset= databegin + relative;
            }
        }
        writeVarLong(containerData, fieldOffset, oid);
    }
    
    
    @Override
    public void setReference(LeafCursor value)
    {
        unpin();
        writeReference(value);
    }
    
    private void applyReference(LeafCursor value)
    {
        writeReference(value);
    }    
    
    
    /**
     * Reads the encoding string. It returns null when flagged, reads the outside copy when the
     * payload is an id, and otherwise decodes the inline UTF-8 bytes.
     */
    private String readString2()
    {
        flushSession();
        Page containerPage= getPage();
        byte[] containerData= containerPage.getData();
        int containerSlot= getSlot();
        int containerOffset= slotOffset(containerData, containerSlot);

        int databegin= Page.readUnsignedShort(containerData, containerOffset);
        int dataend= Page.readUnsignedShort(containerData, containerOffset-2);

        if ( dataend <= databegin )
        	throw new MinetraException(104,this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        if ( containerData[databegin] <= -127 )
        {
            final long containerPageNumber= containerData[databegin] == -128 ? getObjectId()+zigzagDecode(readVarLong(containerData, databegin+1)) : getForwardedLocation();

            containerPage= findPage(containerPageNumber);
            containerData= containerPage.getData();
            containerSlot= slotOf(containerPageNumber);
            assert containerSlot < Page.readUnsignedShort(containerData, 27) : containerSlot;
            containerOffset= slotOffset(containerData, containerSlot);
            databegin= Page.readUnsignedShort(containerData, containerOffset);
            dataend= Page.readUnsignedShort(containerData, containerOffset-2);
            assert dataend > databegin;
        }

        // Bit 0x20 of the first flag byte marks a null encoding. In that case no bytes are stored
        // for the encoding field.
        if ( (containerData[databegin+1]&0x20) != 0)
            return null;        

        int pos=databegin;
        pos+=3;

        pos+=varLongSizeAt(containerData, pos);
        pos+=varIntSizeAt(containerData, pos);
        if ( (containerData[databegin+1]&0x10) == 0)
            pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

        if ( (containerData[databegin+1]&8) == 0)
            pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        if ( (containerData[databegin+2]&0x20) == 0)
            pos+=varLongSizeAt(containerData, pos);

        if ( (containerData[databegin+2]&0x10) == 0)
            pos+=varLongSizeAt(containerData, pos);

        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        // This fourth varlong is the reference written by writeReference, so the encoding field
        // starts after it.
        pos+=varLongSizeAt(containerData, pos);
        assert pos < dataend;
        final int stringlength= readVarInt(containerData, pos);
        pos+=varIntSize(stringlength);
        final int stringend= pos + stringlength;
        // Both the payload start and the payload end must lie within the record.
        assert pos <= dataend;
        assert stringend <= dataend;

        // if the first byte is zero, the data is stored elsewhere, so this string really was a big string.
        if ( containerData[pos] == 0 && stringend > pos )
        {
            assert stringend-pos  == 8;
            final long stringId= readStringId(containerData, pos);
            return readString(getSession(), stringId);
        }
        else
        {
            return Page.decodeString(containerData, pos, stringend);
        }
    }
    
    
    @Override
    public String getEncoding()
    {
        pin();
        return readString2();
    }
    
    
    /**
     * Replaces the encoding field, handling four transitions: null to value, value to null, inline
     * to separately stored, and separately stored to inline.
     */
    private void writeString(String value)
    {
        Page containerPage= getPage();
        byte[] containerData= containerPage.getDataForWrite();
        int containerSlot= getSlot();
        int containerOffset= slotOffset(containerData, containerSlot);

        int databegin= Page.readUnsignedShort(containerData, containerOffset);
        int dataend= Page.readUnsignedShort(containerData, containerOffset-2);

        if ( dataend <= databegin )
        	throw new MinetraException(104,this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        if ( containerData[databegin] <= -127 )
        {
            final long containerPageNumber= containerData[databegin] == -128 ? getObjectId()+zigzagDecode(readVarLong(containerData, databegin+1)) : getForwardedLocation();
            
            containerPage= findPage(containerPageNumber);
            containerData= containerPage.getDataForWrite();
            containerSlot= slotOf(containerPageNumber);
            assert containerSlot < Page.readUnsignedShort(containerData, 27) : containerSlot;
            containerOffset= slotOffset(containerData, containerSlot);
            databegin= Page.readUnsignedShort(containerData, containerOffset);
            dataend= Page.readUnsignedShort(containerData, containerOffset-2);
            assert dataend > databegin;
        }
        int oldlen= 0;
        int fieldOffset= 0;
        long wasBigString= 0;

        if ( (containerData[databegin+1]&0x20) != 0)
        {
            // When the old value was null, there are no bytes to measure. In that case oldlen and
            // fieldOffset stay 0, and the field is inserted whole below.
            containerData[databegin+1]&=~0x20;
        }
        else
        {
            int pos=databegin;
            pos+=3;

            pos+=varLongSizeAt(containerData, pos);
            pos+=varIntSizeAt(containerData, pos);
            if ( (containerData[databegin+1]&0x10) == 0)
                pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

            if ( (containerData[databegin+1]&8) == 0)
                pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

            pos+=varLongSizeAt(containerData, pos);
            pos+=varLongSizeAt(containerData, pos);
            pos+=varLongSizeAt(containerData, pos);
            if ( (containerData[databegin+2]&0x20) == 0)
                pos+=varLongSizeAt(containerData, pos);

            if ( (containerData[databegin+2]&0x10) == 0)
                pos+=varLongSizeAt(containerData, pos);

            pos+=varLongSizeAt(containerData, pos);
            pos+=varLongSizeAt(containerData, pos);
            pos+=varLongSizeAt(containerData, pos);
            pos+=varLongSizeAt(containerData, pos);
            fieldOffset= pos;
            assert fieldOffset < dataend;
            final int stringlength= readVarInt(containerData, fieldOffset);
            final int stringlengthlength= varIntSize(stringlength);
            final int stringstart= fieldOffset + stringlengthlength;
            oldlen= stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= dataend;
            // if the first byte is zero, the data is stored elsewhere, so this string really was a big string.
            if ( containerData[stringstart] == 0 && stringlength > 0 )
            {
                assert stringlength == 8 : stringlength;
                wasBigString= readStringId(containerData, stringstart);
            }
        }

        if ( value == null )
        {
            // Storing null sets the flag and removes the whole old field, prefix and payload.
            // Nothing is freed outside the page here, even when the old value was stored
            // separately.
            containerData[databegin+1]|=0x20;
            if ( oldlen != 0 )
                removeBytes(containerData, containerSlot, fieldOffset, oldlen);
        }
        else
        {
            // A fieldOffset of 0 means the field was not located above, because the old value was
            // null. It cannot be a real field position, since fields start at least 3 bytes after
            // databegin.
            if ( fieldOffset == 0 )
            {
                int pos=databegin;
                pos+=3;

                pos+=varLongSizeAt(containerData, pos);
                pos+=varIntSizeAt(containerData, pos);
                if ( (containerData[databegin+1]&0x10) == 0)
                    pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

                if ( (containerData[databegin+1]&8) == 0)
                     pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

                pos+=varLongSizeAt(containerData, pos);
                pos+=varLongSizeAt(containerData, pos);
                pos+=varLongSizeAt(containerData, pos);
                if ( (containerData[databegin+2]&0x20) == 0)
                    pos+=varLongSizeAt(containerData, pos);

                if ( (containerData[databegin+2]&0x10) == 0)
                    pos+=varLongSizeAt(containerData, pos);

                pos+=varLongSizeAt(containerData, pos);
                pos+=varLongSizeAt(containerData, pos);
                pos+=varLongSizeAt(containerData, pos);
                pos+=varLongSizeAt(containerData, pos);
                fieldOffset= pos;
            }

            int len;
            {
                len= Page.getUtf8Length(value);
            }

            boolean bigString= false;
            // Strings whose UTF-8 length is over a tenth of the page size are stored separately,
            // and only their id is kept here. Example: with a 4096-byte page, 409 bytes stay
            // inline and 410 bytes become an 8-byte id, so the field takes 9 bytes including the
            // length prefix.
            if ( len > getPageSize()/10 )
            {
                bigString= true;
                // The inline length recorded for a separately stored string is the size of its id,
                // not the size of the text.
                len= 8;// only the id of the separately stored string is kept here
            }
            final int stringlength= len;
            final int stringlengthlength= varIntSize(stringlength);// length of length
            len += stringlengthlength;

            // make room or compact data?
            if ( len < oldlen )
            {
                removeBytes(containerData, containerSlot, fieldOffset, oldlen-len);
            }
            else if ( len > oldlen )
            {
                if ( makeRoom(containerData, containerSlot, fieldOffset, len-oldlen) )
                {
                    // relative is taken before the page data is fetched again, while databegin
                    // still describes the old location.
                    final int relative= fieldOffset - databegin;// may have changed
                    containerPage= getPage();
                    containerData= containerPage.getDataForWrite();
                    containerSlot= getSlot();
                    containerOffset= slotOffset(containerData, containerSlot);
                    databegin= Page.readUnsignedShort(containerData, containerOffset);
                    dataend= Page.readUnsignedShort(containerData, containerOffset-2);
                    if ( dataend <= databegin )
                    	throw new MinetraException(104,this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                    if ( containerData[databegin] <= -127 )
                    {
                        final long containerPageNumber= containerData[databegin] == -128 ? getObjectId()+zigzagDecode(readVarLong(containerData,databegin+1)) : getForwardedLocation();

                        containerPage= findPage(containerPageNumber);
                        containerData= containerPage.getDataForWrite();
                        containerSlot= slotOf(containerPageNumber);
                        assert containerSlot < Page.readUnsignedShort(containerData, 27) : containerSlot;
                        containerOffset= slotOffset(containerData, containerSlot);
                        databegin= Page.readUnsignedShort(containerData, containerOffset);
                        dataend= Page.readUnsignedShort(containerData, containerOffset-2);
                        assert dataend > databegin;
                    }
                    fieldOffset= databegin + relative;
                }
            }

            // The length prefix is written first. The payload then starts right after it, at
            // fieldOffset plus the prefix size.
            writeVarInt(containerData, fieldOffset, stringlength);
            fieldOffset+= stringlengthlength;
            if ( bigString )
            {
                // An old separately stored string is reused under its existing id. The inline
                // 8-byte id is then left as it was after the length prefix is rewritten.
                if ( wasBigString != 0 )
                {
                    appendString(getSession(), getOwnerId(), wasBigString, value);
                }
                else
                {
                    final long stringId = createString(getSession(), getOwnerId(), value);
                    // The id is written into a freshly fetched writable array of the page, after
                    // createString has run through the session.
                    writeStringId(containerPage.getDataForWrite(), fieldOffset, stringId);
                }
            }
            else
            {
                // Going from a separately stored string back to an inline one frees the outside
                // string first. Its bytes in the record are then overwritten by the inline text.
                if ( wasBigString != 0 )
                {
                    freeString(getSession(), getOwnerId(), wasBigString);
                    // freeString works through the session, so the writable array is taken from
                    // the page again before the inline bytes are written.
                    containerData= containerPage.getDataForWrite();
                }            
                Page.writeString(containerData, fieldOffset, value);
            }           
        }
    }    
    
    
    @Override
    public void setEncoding(String value)
    {
        unpin();
        writeString(value);
    }   
    
    private void storeString(String value)
    {
        writeString(value);        
    }
    
    
    /**
     * Reads the varint that follows the optional encoding field.
     */
    private int readInt()
    {
        flushSession();
        Page containerPage= getPage();
        byte[] containerData= containerPage.getData();
        int containerSlot= getSlot();
        int containerOffset= slotOffset(containerData, containerSlot);

        int databegin= Page.readUnsignedShort(containerData, containerOffset);
        int dataend= Page.readUnsignedShort(containerData, containerOffset-2);

        if ( dataend <= databegin )
        	throw new MinetraException(104,this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        if ( containerData[databegin] <= -127 )
        {
            final long containerPageNumber= containerData[databegin] == -128 ? getObjectId()+zigzagDecode(readVarLong(containerData, databegin+1)) : getForwardedLocation();

            containerPage= findPage(containerPageNumber);
            containerData= containerPage.getData();
            containerSlot= slotOf(containerPageNumber);
            assert containerSlot < Page.readUnsignedShort(containerData, 27) : containerSlot;
            containerOffset= slotOffset(containerData, containerSlot);
            databegin= Page.readUnsignedShort(containerData, containerOffset);
            dataend= Page.readUnsignedShort(containerData, containerOffset-2);
            assert dataend > databegin;
        }

        int pos=databegin;
        pos+=3;

        pos+=varLongSizeAt(containerData, pos);
        pos+=varIntSizeAt(containerData, pos);
        if ( (containerData[databegin+1]&0x10) == 0)
            pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

        if ( (containerData[databegin+1]&8) == 0)
            pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        if ( (containerData[databegin+2]&0x20) == 0)
            pos+=varLongSizeAt(containerData, pos);

        if ( (containerData[databegin+2]&0x10) == 0)
            pos+=varLongSizeAt(containerData, pos);

        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        // The encoding field is skipped only when it is present, that is, when bit 0x20 is clear.
        if ( (containerData[databegin+1]&0x20) == 0)
            pos+=varIntSizeAt(containerData, pos)+readVarInt(containerData, pos);

        assert pos < dataend;
        return readVarInt(containerData, pos);
    }    
    
    
    @Override
    public int getMaxNumLeafSiblings()
    {
        pin();
        return readInt();
    }
    
    
    /**
     * Rewrites the varint after the encoding field, growing or shrinking the record by the
     * difference in encoded size.
     */
    private void writeInt(int value)
    {
        Page containerPage= getPage();
        byte[] containerData= containerPage.getDataForWrite();
        int containerSlot= getSlot();
        int containerOffset= slotOffset(containerData, containerSlot);

        int databegin= Page.readUnsignedShort(containerData, containerOffset);
        int dataend= Page.readUnsignedShort(containerData, containerOffset-2);

        if ( dataend <= databegin )
        	throw new MinetraException(104,this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        if ( containerData[databegin] <= -127 )
        {
            final long containerPageNumber= containerData[databegin] == -128 ? getObjectId()+zigzagDecode(readVarLong(containerData, databegin+1)) : getForwardedLocation();

            containerPage= findPage(containerPageNumber);
            containerData= containerPage.getDataForWrite();
            containerSlot= slotOf(containerPageNumber);
            assert containerSlot < Page.readUnsignedShort(containerData, 27) : containerSlot;
            containerOffset= slotOffset(containerData, containerSlot);
            databegin= Page.readUnsignedShort(containerData, containerOffset);
            dataend= Page.readUnsignedShort(containerData, containerOffset-2);
            assert dataend > databegin;
        }
        int oldlen= 0;
        int fieldOffset= 0;

        int pos=databegin;
        pos+=3;

        pos+=varLongSizeAt(containerData, pos);
        pos+=varIntSizeAt(containerData, pos);
        if ( (containerData[databegin+1]&0x10) == 0)
            pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

        if ( (containerData[databegin+1]&8) == 0)
            pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        if ( (containerData[databegin+2]&0x20) == 0)
            pos+=varLongSizeAt(containerData, pos);

        if ( (containerData[databegin+2]&0x10) == 0)
            pos+=varLongSizeAt(containerData, pos);

        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        if ( (containerData[databegin+1]&0x20) == 0)
            pos+=varIntSizeAt(containerData, pos)+readVarInt(containerData, pos);

        fieldOffset= pos;
        assert fieldOffset < dataend;
        // The varint's current size decides whether the record must grow or shrink for the new
        // value.
        oldlen= varIntSizeAt(containerData, fieldOffset);

        // make room or compact data?
        final int len= varIntSize(value);
        if ( len < oldlen )
        {
            removeBytes(containerData, containerSlot, fieldOffset, oldlen-len);
        }
        else if ( len > oldlen )
        {
            if ( makeRoom(containerData, containerSlot, fieldOffset, len-oldlen) )
            {
                final int relative= fieldOffset - databegin;// may have changed
                containerPage= getPage();
                containerData= containerPage.getDataForWrite();
                containerSlot= getSlot();
                containerOffset= slotOffset(containerData, containerSlot);
                databegin= Page.readUnsignedShort(containerData, containerOffset);
                dataend= Page.readUnsignedShort(containerData, containerOffset-2);
                if ( dataend <= databegin )
                	throw new MinetraException(104,this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                if ( containerData[databegin] <= -127 )
                {
                    final long containerPageNumber= containerData[databegin] == -128 ? getObjectId()+zigzagDecode(readVarLong(containerData, databegin+1)) : getForwardedLocation();

                    containerPage= findPage(containerPageNumber);
                    containerData= containerPage.getDataForWrite();
                    containerSlot= slotOf(containerPageNumber);
                    assert containerSlot < Page.readUnsignedShort(containerData, 27) : containerSlot;
                    containerOffset= slotOffset(containerData, containerSlot);
                    databegin= Page.readUnsignedShort(containerData, containerOffset);
                    dataend= Page.readUnsignedShort(containerData, containerOffset-2);
                    assert dataend > databegin;
                }
                fieldOffset= databegin + relative;
            }
        }

        writeVarInt(containerData, fieldOffset, value);     
    }
   
    
    @Override
    public void setMaxNumLeafSiblings(int value)
    {
        unpin();
        writeInt(value);
    }
    
    private void storeInt(int value)
    {
        writeInt(value);
    }
    
    
    /**
     * Reads the last string field, which is nullable through bit 4 and laid out like the encoding
     * field.
     */
    private String readNullableString()
    {
        flushSession();
        Page containerPage= getPage();
        byte[] containerData= containerPage.getData();
        int containerSlot= getSlot();
        int containerOffset= slotOffset(containerData, containerSlot);

        int databegin= Page.readUnsignedShort(containerData, containerOffset);
        int dataend= Page.readUnsignedShort(containerData, containerOffset-2);

        if ( dataend <= databegin )
        	throw new MinetraException(104,this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        if ( containerData[databegin] <= -127 )
        {
            final long containerPageNumber= containerData[databegin] == -128 ? getObjectId()+zigzagDecode(readVarLong(containerData, databegin+1)) : getForwardedLocation();

            containerPage= findPage(containerPageNumber);
            containerData= containerPage.getData();
            containerSlot= slotOf(containerPageNumber);
            assert containerSlot < Page.readUnsignedShort(containerData, 27) : containerSlot;
            containerOffset= slotOffset(containerData, containerSlot);
            databegin= Page.readUnsignedShort(containerData, containerOffset);
            dataend= Page.readUnsignedShort(containerData, containerOffset-2);
            assert dataend > databegin;
        }

        // Bit 4 of the first flag byte marks this string as null, and no bytes are stored for it.
        if( (containerData[databegin+1]&4) != 0)
        {
            return null;
        }

        int pos=databegin;
        pos+=3;

        pos+=varLongSizeAt(containerData, pos);
        pos+=varIntSizeAt(containerData, pos);
        if ( (containerData[databegin+1]&0x10) == 0)
            pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

        if ( (containerData[databegin+1]&8) == 0)
            pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        if ( (containerData[databegin+2]&0x20) == 0)
            pos+=varLongSizeAt(containerData, pos);

        if ( (containerData[databegin+2]&0x10) == 0)
            pos+=varLongSizeAt(containerData, pos);

        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        if ( (containerData[databegin+1]&0x20) == 0)
            pos+=varIntSizeAt(containerData, pos)+readVarInt(containerData, pos);

        // This skips the varint written by writeInt, which sits between the encoding field and
        // this string.
        pos+=varIntSizeAt(containerData, pos);
        assert pos < dataend;
        final int stringlength= readVarInt(containerData, pos);
        pos+=varIntSize(stringlength);
        final int stringend= pos + stringlength;

        assert pos <= dataend;
        assert stringend <= dataend;
        // if the first byte is zero, the data is stored elsewhere, so this string really was a big string.
        if ( containerData[pos] == 0 && stringend > pos )
        {
            // An outside string is always referenced by exactly 8 id bytes.
            assert stringend-pos  == 8;
            final long stringId= readStringId(containerData, pos);
            return readString(getSession(), stringId);
        }
        else
        {
            return Page.decodeString(containerData, pos, stringend);
        }
    }
    
    
    @Override
    public String getString2()
    {
        pin();
        return readNullableString();
    }
    
    
    /**
     * Replaces the last string field, using the same rules as writeString but with bit 4 as its
     * null flag.
     */
    private void writeNullableString2(String value)
    {
        Page containerPage= getPage();
        byte[] containerData= containerPage.getDataForWrite();
        int containerSlot= getSlot();
        int containerOffset= slotOffset(containerData, containerSlot);

        int databegin= Page.readUnsignedShort(containerData, containerOffset);
        int dataend= Page.readUnsignedShort(containerData, containerOffset-2);

        if ( dataend <= databegin )
        	throw new MinetraException(104,this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        if ( containerData[databegin] <= -127 )
        {
            final long containerPageNumber= containerData[databegin] == -128 ? getObjectId()+zigzagDecode(readVarLong(containerData, databegin+1)) : getForwardedLocation();

            containerPage= findPage(containerPageNumber);
            containerData= containerPage.getDataForWrite();
            containerSlot= slotOf(containerPageNumber);
            assert containerSlot < Page.readUnsignedShort(containerData, 27) : containerSlot;
            containerOffset= slotOffset(containerData, containerSlot);
            databegin= Page.readUnsignedShort(containerData, containerOffset);
            dataend= Page.readUnsignedShort(containerData, containerOffset-2);
            assert dataend > databegin;
        }
        int oldlen= 0;
        int fieldOffset= 0;
        long wasBigString= 0;

        // Clearing the flag here means the field is inserted below. Walking up to the field is
        // still valid, because bit 4 affects no field before it.
        if( (containerData[databegin+1]&4) != 0)
        {
            containerData[databegin+1]&= ~4;
        }
        else
        {
            int pos=databegin;
            pos+=3;

            pos+=varLongSizeAt(containerData, pos);
            pos+=varIntSizeAt(containerData, pos);
            if ( (containerData[databegin+1]&0x10) == 0)
                pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

            if ( (containerData[databegin+1]&8) == 0)
                pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

            pos+=varLongSizeAt(containerData, pos);
            pos+=varLongSizeAt(containerData, pos);
            pos+=varLongSizeAt(containerData, pos);
            if ( (containerData[databegin+2]&0x20) == 0)
                pos+=varLongSizeAt(containerData, pos);

            if ( (containerData[databegin+2]&0x10) == 0)
                pos+=varLongSizeAt(containerData, pos);

            pos+=varLongSizeAt(containerData, pos);
            pos+=varLongSizeAt(containerData, pos);
            pos+=varLongSizeAt(containerData, pos);
            pos+=varLongSizeAt(containerData, pos);
            if ( (containerData[databegin+1]&0x20) == 0)
                pos+=varIntSizeAt(containerData, pos)+readVarInt(containerData, pos);

            pos+=varIntSizeAt(containerData, pos);

            fieldOffset= pos;
            assert fieldOffset < dataend;
            final int stringlength= readVarInt(containerData, fieldOffset);
            final int stringlengthlength= varIntSize(stringlength);
            final int stringstart= fieldOffset + stringlengthlength;
            oldlen= stringlengthlength + stringlength;

            assert stringlength >= 0;
            assert stringstart <= dataend;

            // if the first byte is zero, the data is stored elsewhere, so this string really was a big string.
            if ( containerData[stringstart] == 0 && stringlength > 0 )
            {
                assert stringlength == 8 : stringlength;
                wasBigString= readStringId(containerData, stringstart);
            }
        }

        if ( value == null )
        {
            // Setting bit 4 makes later readers return null without looking at the field bytes.
            containerData[databegin+1]|= 4;
            if ( oldlen != 0 )
                removeBytes(containerData, containerSlot, fieldOffset, oldlen);
        }
        else
        {
            if ( fieldOffset == 0 )
            {
                int pos=databegin;
                pos+=3;

                pos+=varLongSizeAt(containerData, pos);
                pos+=varIntSizeAt(containerData, pos);
                if ( (containerData[databegin+1]&0x10) == 0)
                    pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

                if ( (containerData[databegin+1]&8) == 0)
                    pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

                pos+=varLongSizeAt(containerData, pos);
                pos+=varLongSizeAt(containerData, pos);
                pos+=varLongSizeAt(containerData, pos);
                if ( (containerData[databegin+2]&0x20) == 0)
                    pos+=varLongSizeAt(containerData, pos);

                if ( (containerData[databegin+2]&0x10) == 0)
                    pos+=varLongSizeAt(containerData, pos);

                pos+=varLongSizeAt(containerData, pos);
                pos+=varLongSizeAt(containerData, pos);
                pos+=varLongSizeAt(containerData, pos);
                pos+=varLongSizeAt(containerData, pos);
                // The encoding field is skipped only when present. Writing this later field must
                // not change the length of that earlier field.
                if ( (containerData[databegin+1]&0x20) == 0)
                    pos+=varIntSizeAt(containerData, pos)+readVarInt(containerData, pos);

                pos+=varIntSizeAt(containerData, pos);
                fieldOffset= pos;
            }

            int len;
            {
                len= Page.getUtf8Length(value);
            }

            boolean bigString= false;
            if ( len > getPageSize()/10 )
            {
                bigString= true;
                len= 8;// only the id of the separately stored string is kept here
            }

            final int stringlength= len;
            final int stringlengthlength= varIntSize(stringlength);// length of length
            len += stringlengthlength;

            // make room or compact data?
            if ( len < oldlen )
            {
                removeBytes(containerData, containerSlot, fieldOffset, oldlen-len);
            }
            else if ( len > oldlen )
            {
                if ( makeRoom(containerData, containerSlot, fieldOffset, len-oldlen) )
                {
                    final int relative= fieldOffset - databegin;// may have changed
                    containerPage= getPage();
                    containerData= containerPage.getDataForWrite();
                    containerSlot= getSlot();
                    containerOffset= slotOffset(containerData, containerSlot);
                    databegin= Page.readUnsignedShort(containerData, containerOffset);
                    dataend= Page.readUnsignedShort(containerData, containerOffset-2);
                    if ( dataend <= databegin )
                    	throw new MinetraException(104,this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                    if ( containerData[databegin] <= -127 )
                    {
                        final long containerPageNumber= containerData[databegin] == -128 ? getObjectId()+zigzagDecode(readVarLong(containerData, databegin+1)) : getForwardedLocation();

                        containerPage= findPage(containerPageNumber);
                        containerData= containerPage.getDataForWrite();
                        containerSlot= slotOf(containerPageNumber);
                        assert containerSlot < Page.readUnsignedShort(containerData, 27) : containerSlot;
                        containerOffset= slotOffset(containerData, containerSlot);
                        databegin= Page.readUnsignedShort(containerData, containerOffset);
                        dataend= Page.readUnsignedShort(containerData, containerOffset-2);
                        assert dataend > databegin;
                    }
                    fieldOffset= databegin + relative;
                }
            }

            writeVarInt(containerData, fieldOffset, stringlength);
            fieldOffset+= stringlengthlength;
            if ( bigString )
            {
                if ( wasBigString != 0 )
                {
                    appendString(getSession(), getOwnerId(), wasBigString, value);
                }
                else
                {
                    final long stringId = createString(getSession(), getOwnerId(), value);
                    writeStringId(containerPage.getDataForWrite(), fieldOffset, stringId);
                }
            }
            else
            {
                if ( wasBigString != 0 )
                {
                    freeString(getSession(), getOwnerId(), wasBigString);
                    containerData= containerPage.getDataForWrite();
                }            
                Page.writeString(containerData, fieldOffset, value);
            }           
        }
    }    
}
