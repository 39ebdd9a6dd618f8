/*
 * Hash table of string keys and values kept in paged slots: each slot holds the first HashEntry of
 * a chain linked through getTarget, and the table grows one slot at a time by splitting a single
 * chain. Lookups hash the key with String.hashCode and walk the chain. put and remove also report
 * each change to the owning library node, marking versioned changes or logging non-versioned ones.
 */
package minetra.engine;

import java.util.Map;

/**
 * The PageHashMap stores key-value pairs in a paged hash table.
 */
public final class PageHashMap extends PagedArrayNode
{
  public PageHashMap(Page page, int start)
  {
    super(page, start);
  }

  public static PageHashMap allocate(LibraryChildNode owner)
  {
    final PageHashMap res=PagedArrayNode.allocate(owner);
    // A new table starts with 32 slots, the size at which bucketIndex's masks begin.
    res.ensureCapacity(32);
    res.setTableLength(32);
    return res;
  }
  
  public static EntryList createEntryList(LibraryChildNode owner, boolean vl)
  {
    return new EntryList(owner, vl);
  }

  private int bucketIndex(int hc)
  {
    // Linear-hashing slot choice: nextmask is the first power of two, from 64 up, not below the
    // length, and codes past the end fold back with the smaller mask. For length 40 a hash of 45
    // gives 45 & 63 = 45, too large, so 45 & 31 = 13; a hash of 37 keeps slot 37.
    final int len=getTableLength();
    int mask=32;
    int nextmask;
    while((nextmask=mask<<1)<len) mask=nextmask;
    int code=hc & (nextmask-1);
    if (code>=len) code=hc & (mask-1);
    return code;
  }
  
  private int keyIndex(String n)
  {
    return bucketIndex(n.hashCode());
  }
  
  public HashEntry findEntry(String n)
  {
    final int code=keyIndex(n);
    HashEntry e=getObject(code);
    while(e!=null)
    {
      if (n.equals(e.getKeyString()))
      {
        return e;
      }
      e=e.getTarget();
    }
    return null;
  }

  private void rehash(int len)
  {
    // Adding slot len splits only the chain whose hashes used to fold into it, found before the
    // length changes; with length 40 that is 40 & 31 = 8, and its entries are relinked between
    // slots 8 and 40 under the new length 41.
    final int newlen=len+1;
    ensureCapacity(newlen);
    final int oldcode=bucketIndex(len);
    setTableLength(newlen);
    HashEntry e=getObject(oldcode);
    setObject(oldcode, null);
    while(e!=null)
    {
      final String n=e.getKeyString();
      final HashEntry next=e.getTarget();
      final int newcode=keyIndex(n);
      // Each moved entry is pushed onto the head of its new chain, so chain order may change; only
      // links move, no entry is copied.
      HashEntry firstEntry=getObject(newcode);
      e.setTarget(firstEntry);
      setObject(newcode, e);
      e=next;
    }
  }

  public boolean containsKey(String name)
  {
    return findEntry(name)!=null;
  }

  public String get(String name)
  {
    final HashEntry entry=findEntry(name);
    return entry==null?null:entry.getValueString();
  }

  public String put(String name, String value, LibraryChildNode owner, boolean versionable)
  {
    // Versionable writes mark a versioned change before the lookup, even when the key already
    // exists.
    if (versionable)
    {
      owner.markVersionedChange();
    }
    owner.checkKey(name);
    final int code=keyIndex(name);
    final HashEntry firstEntry=getObject(code);
    HashEntry entry=firstEntry;
    while(entry!=null)
    {
      if (name.equals(entry.getKeyString()))
      {
        // Turning a versionable entry into a non-versionable one is still recorded as a versioned
        // change.
        if (!versionable && entry.isVersionable())
        {
          owner.markVersionedChange();
        }
        entry.setBoolValue(versionable);
        // An existing key returns whatever setValueWith returns and skips the entry count and the
        // change logs below.
        return entry.setValueWith(owner, value);
      }
      entry=entry.getTarget();
    }
    // A new entry goes to the chain head; the count rises, and once it exceeds the slot count one
    // chain is split, so after any put the entries never outnumber the slots.
    entry=HashEntry.create(owner, name, value);
    entry.setBoolValue(versionable);
    entry.setTarget(firstEntry);
    setObject(code, entry);
    final int entries=getNumEntries()+1;
    setNumEntries(entries);
    final int len=getTableLength();
    if (entries>len)
    {
      rehash(len);
    }
    if (!versionable)
    {
      owner.logNonVersionedChange(name, value, true);
    }
    owner.logEntryChange(entry, true);
    return null;
  }

  public String remove(String name, LibraryChildNode owner)
  {
    // Returns null when the key is absent; the table never shrinks after a removal.
    owner.checkKey(name);
    final int code=keyIndex(name);
    HashEntry nextEntry;
    HashEntry prevEntry=null;
    HashEntry entry=getObject(code);
    while(entry!=null)
    {
      nextEntry=entry.getTarget();
      if (name.equals(entry.getKeyString()))
      {
        if (entry.isVersionable())
        {
          owner.markVersionedChange();
        }
        else
        {
          owner.logNonVersionedChange(name,null,false);
        }
        owner.logEntryChange(entry,false);
        // The head slot or the previous entry's link is redirected past the removed entry, keeping
        // the rest of the chain.
        if (prevEntry==null)
          setObject(code, nextEntry);
        else
          prevEntry.setTarget(nextEntry);
        final int entries=getNumEntries()-1;
        setNumEntries(entries);
        
        // The value is read before deleteObject frees the entry.
        final String val=entry.getValueString();
        entry.deleteObject();
        return val;
      }
      prevEntry=entry;
      entry=nextEntry;
    }
    return null;
  }
  
  public boolean containsEntry(Map.Entry<?, ?> e)
  {
    // Non-string keys never match; for a found key, values compare with null equal only to null.
    final Object v=e.getKey();
    if (v instanceof String)
    {
      final HashEntry entry=findEntry((String) v);
      if (entry!=null)
      {
        final String key=entry.getValue();
        final Object eVal=e.getValue();
        return key==null ? eVal==null : key.equals(eVal);
      }
    }
    return false;
  }
  
  public boolean removeEntry(Map.Entry<?, ?> me, LibraryChildNode owner)
  {
    // Removes only when both key and value match; the first entry with the key decides, so a value
    // mismatch returns false without searching further.
    final Object v=me.getKey();
    if (v instanceof String)
    {
      final String name=(String) v;
      final int code=keyIndex(name);
      HashEntry nextEntry;
      HashEntry prevEntry=null;
      HashEntry entry=getObject(code);
      while(entry!=null)
      {
        nextEntry=entry.getTarget();
        if (name.equals(entry.getKeyString()))
        {
          final String key=entry.getValueString();
          final Object eVal=me.getValue();
          if (key==null ? eVal==null : key.equals(eVal))
          {
            if (entry.isVersionable())
            {
              owner.markVersionedChange();
            }
            else
            {
              owner.logNonVersionedChange(name,null,false);
            }
            owner.logEntryChange(entry,false);
            if (prevEntry==null)
              setObject(code, nextEntry);
            else
              prevEntry.setTarget(nextEntry);
            final int entries=getNumEntries()-1;
            setNumEntries(entries);
            
            entry.deleteObject();
            return true;
          }
          else
          {
            return false;
          }
        }
        prevEntry=entry;
        entry=nextEntry;
      }
    }
    return false;
  }
  
  public MetadataEntryIterator entrySet()
  {
    return new MetadataEntryIterator(this);
  }
}
