package minetra.engine;

import com.minetra.core.interfaces.MinetraDeserializeOptionsIf;
import com.minetra.error.MinetraException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

/** reads objects from a binary serialization stream
 * */
public final class BinaryDeserializer
{
    /** the stream */
    private final DataInputStream input;
    /** the database */
    private final StoredDatabase database;
    /** options */
    private final MinetraDeserializeOptionsIf options;
    /** libray stack */
    private final Stack<StoredLibrary> libraryStack = new Stack<StoredLibrary>();
    /** namebase cache */
    private final HashMap<Long,NameBase> namebaseCache = new HashMap<Long,NameBase>();
    /** current namebase */
    private NameBase currentNamebase;
    /** ownerstack */
    private final Stack<PersistentObject> ownerStack = new Stack<PersistentObject>();
    /** vspace */
    private VersionSpace valueSpace;
    /** version **/
    private int version;
    /**
     * constructor
     * @param input input stream
     * @param database the database
     * @param options options
     * @throws IOException
     * */
    public BinaryDeserializer(InputStream input, StoredDatabase database, MinetraDeserializeOptionsIf options) throws IOException
    {
       this.input = new DataInputStream(input);
       this.database = database;
       this.options = options;
       this.checkMagic();
    }

	/** get database for this document
     * @return the database
	 * */
	public StoredDatabase getDatabase(){
		return database;
	}    
    /**
     * @param id node id
     * @return the node with that id
     */
    public AbstractSegment getNodeById(String id)
    {
        return getDatabase().openSegment(id, true);
    }
    
    /**
     * @return the database session
     */
    public BaseSession getTypeSystem()
    {
        return database.getBaseSession();
    }

    /**
     * @param lib the libray
     * */
    public void pushLibrary(StoredLibrary lib) 
    {
         libraryStack.push(lib);
    }


    /** 
    * remove library from stack
    * */
    public void popLibrary() 
    {
    	libraryStack.pop();
    }


    /**
    * get current library
    * @return current library
    * */
    public StoredLibrary peekLibrary() 
    {
        return libraryStack.peek();
    }
    
    public boolean readBoolean() throws IOException
    {
    	// Only the bytes 0 and 1 are accepted.
    	byte b = input.readByte();
    	switch(b){
    		case 0 : return false;
    		case 1 : return true;
    		default : throw new MinetraException(MinetraException.SERIALIZED_FORMAT_ERROR); 
    	}
    }

    /**
     * @throws IOException when deserialization error occurs
     * @return byte
     */
    public byte readByte() throws IOException
    {
        return input.readByte();

    }

    /**
     * Variable length coding: the leading one bits of the first byte
     * give the number of bytes that follow it.
     */
    public int readInt() throws IOException
    {
    	// A non-negative first byte is the whole value, 0 to 127. Otherwise its leading one bits
    	// pick the length: below -64 adds one byte (14 bits), below -32 two, below -16 three, and
    	// otherwise four bytes whose 32 bits form the value, ignoring the first byte's low bits.
    	int b1 = input.readByte();
    	if (b1>=0) {
    		//no continuation bit
    		return b1;
    	} else {
    		int b2 = input.readUnsignedByte();
 			if (b1<-64) {
 				//only one continuation bit, payload = 6 bits from b1, 1 byte
 				return ((b1&63)<<8)|(b2);
 			} else {
 				int b3 = input.readUnsignedByte();
 				if (b1<-32) {
 					//only two continuation bits, 5 payload bits, 2 bytes
 					return ((b1&31)<<16)|(b2<<8)|(b3);
 				} else {
 					int b4 = input.readUnsignedByte();
 					if (b1<-16) {
						return ((b1&15)<<24) | (b2<<16) | (b3<<8) | b4; 							 						
 					} else {
 						int b5 = input.readUnsignedByte();
						return (b2<<24) | (b3<<16) | (b4<<8) | b5; 							 						
 					}
 				}
 			}
    	}
    }


    /**
     * Same variable length coding as readInt, extended to 8 following bytes.
     */
    public long readLong() throws IOException
    {
    	// The same scheme as readInt for up to four following bytes, then continuing to eight
    	// following bytes; casts to long keep shifts of 32 or more from wrapping.
    	int b1 = input.readByte();
    	if (b1>=0) {
    		//no continuation bit
    		return b1;
    	} else {
    		int b2 = input.readUnsignedByte();
 			if (b1<-64) {
 				//only one continuation bit, payload = 6 bits from b1, 1 byte
 				return ((b1&63)<<8)|(b2);
 			} else {
 				int b3 = input.readUnsignedByte();
 				if (b1<-32) {
 					//only two continuation bits, 5 payload bits, 2 bytes
 					return ((b1&31)<<16)|(b2<<8)|(b3);
 				} else {
 					int b4 = input.readUnsignedByte();
 					if (b1<-16) {
						return ((b1&15)<<24) | (b2<<16) | (b3<<8) | b4; 							 						
 					} else {
 						int b5 = input.readUnsignedByte();
 			 			if (b1<-8) {
 							return ((long)(b1&7)<<32) | ((long)b2<<24) | (b3<<16) | (b4<<8) | b5; 							 						
 			 			} else {
 			 				int b6 = input.readUnsignedByte();
 			 				if (b1<-4) {
 								return ((long)(b1&3)<<40) | ((long)b2<<32) | ((long)b3<<24) | (b4<<16) | (b5<<8) | b6; 							 						
 			 				} else {
	 			 				int b7 = input.readUnsignedByte();
	 			 				if (b1<-2) {
									return ((long)(b1&1)<<48) | ((long)b2<<40) | ((long)b3<<32) | ((long)b4<<24) | (b5<<16) | (b6<<8) | b7; 							 						
	 			 				} else {
		 			 				int b8 = input.readUnsignedByte();
		 			 				if (b1<-1) {
										return ((long)b2<<48) | ((long)b3<<40) | ((long)b4<<32) | ((long)b5<<24) | (b6<<16) | (b7<<8) | b8; 							 						
		 			 				} else {
		 			 					int b9 = input.readUnsignedByte();
										return ((long)b2<<56) | ((long)b3<<48) | ((long)b4<<40) | ((long)b5<<32) | ((long)b6<<24) | (b7<<16) | (b8<<8) | b9; 							 						
					 			 	}
			 			 		}
 			 			 	}
 			 		 	}
 			 	 	}
	     	 	}
	    	}
    	}
    }


    /**
     * A length of 0 means null, otherwise length-1 characters follow.
     */
    public String readString() throws IOException
    {
        int length = readInt();
        if (length==0) {
        	return null;
        } 
        if (length<0) {
        	throw new MinetraException(MinetraException.SERIALIZED_FORMAT_ERROR);
        }
       	// The stored length is the character count plus one, so 1 gives an empty string and 0
       	// gives null.
       	length--;
        StringBuilder buf = new StringBuilder();
        for (int i=0; i<length; i++) {
        	
        	// Characters use a similar coding: a non-negative byte stores the character plus one,
        	// so a 0 byte cannot encode a character; below -64 gives 14 bits, otherwise the two
        	// following bytes hold the full character.
        	int b1 = input.readByte();
        	char c1;
        	if (b1>=0) {
        		//only one byte
        		c1 = (char)(b1-1);
         	} else {
         		int b2 = input.readUnsignedByte();
        		if (b1<-64) {
        			//two bytes
    				c1 = (char)(((b1&63)<<8)|b2);
         		} else {
        			//three bytes, the character is in the last two
	   				int b3 = input.readUnsignedByte();
					c1 = (char)((b2<<8) | b3);
         		}
	    	}
	    	buf.append(c1);
        }
        return buf.toString();
    }

    /**
     * @param object the object to fill from the stream
     */
    public void readObject(PersistentObject object) throws IOException
    {
        // Each stack entry reads its part and returns the entry to continue with; reading ends
        // when that is null.
        Continuation stack = new SerializedStackEntry(object, null);
        do {
        	stack = stack.resume(this, stack.getNext());
        } while (stack != null);
    } 


    /**
     * @param size number of bytes the stream may read
     * @return stream over the next size bytes
     */
    public InputStream openRawStream(final long size)
    {
        return new InputStream() {
            private long remaining = size;

            @Override
            public int read() throws IOException
            {
                if (remaining == 0) {
                    return -1;
                } else {
                	remaining--;
                    return getInputStream(BinaryDeserializer.this).readUnsignedByte();
                }
            }

            @Override
            public int read(byte[] buf, int off, int len) throws IOException
            {
                if (remaining == 0) {
                    return -1;
                } else {
                	// Never reads past the given size; later reads return -1 once it is used up.
                	if (len > remaining) len = (int)remaining;
                	remaining -= len;
                    getInputStream(BinaryDeserializer.this).readFully(buf, off, len);
                    return len;
                }
            }
        };
    }

    /**
     * @return the previous namebase
     * @throws IOException if io error occurs
     */
    public NameBase readNamebase() throws IOException
    {
        long key = readLong();
        NameBase namebase = namebaseCache.get(key);
    	// The type byte and object body are read only the first time a key appears; a -128 type
    	// caches null for that key.
    	if (namebase == null && !namebaseCache.containsKey(key)) {
            int type = readByte();
            if (type != -128){
                namebase = NameBase.wrapByType(null, 0, type);
                readObject(namebase);
            }
            namebaseCache.put(key, namebase);
    	}
    	// The caller gets the previous namebase back so it can restore it with setCurrentNamebase.
    	NameBase oldNamebase = currentNamebase;
        currentNamebase = namebase;
        return oldNamebase;
    }

    /**
     * @return namebase
     */
    public NameBase getCurrentNamebase()
    {
        return currentNamebase;
    }

    /**
     * @param namebase new namebase
     */
    public void setCurrentNamebase(NameBase namebase)
    {
    	currentNamebase = namebase;
    }

    /**
     * @param owner owner object
     */
    public void pushOwner(PersistentObject owner)
    {
        ownerStack.push(owner);
    }

    public void popOwner()
    {
        ownerStack.pop();
    }

    /** top of the stack
     * @return owner object
     */
    public PersistentObject peekOwner()
    {
        return ownerStack.peek();
    }    

    /** set the current vspace.
     */    
    public void setValueSpace(VersionSpace vspace){
    	valueSpace = vspace;
    }
    
    /** get the current vspace
     */
    public VersionSpace getValueSpace(){
    	return valueSpace;
    }
    
    /**
     * @throws IOException if io error occurs
     */
    private void checkMagic() throws IOException
    {
        // The same marker value opens and closes a valid stream; any other value is rejected.
        int magic = readInt();
        if (magic != -559038737){
            throw new MinetraException(MinetraException.SERIALIZED_FORMAT_ERROR);
        }
    }

    /**
     * @throws IOException if io error occurs
     */
    public void close() throws IOException
    {
        // The closing marker is checked before the stream is closed, and every cached namebase is
        // reset afterwards.
        checkMagic();
        input.close();

        //reset the namebase objects
        Iterator<NameBase> itr = namebaseCache.values().iterator();
        while (itr.hasNext()){
        	NameBase namebase = itr.next();
        	if (namebase != null) {
        		namebase.reset();
        	}
        }
    }

	/**
     * get the serialization version
     * @return version
     * */    
    public int getVersion()
    {
    	return version;
    }    
    
	/**
     * set the serialization version
     * @param serializationVersion serialization version
     * */    
    public void setVersion(int serializationVersion)
    {
    	this.version  = serializationVersion; 
    }
    
    /** get options
     * @return options
     */    
    public MinetraDeserializeOptionsIf getOptions()
    {
    	return options;
    }
    
    public static DataInputStream getInputStream(BinaryDeserializer deserializer){
        return deserializer.input;
    }    
}
