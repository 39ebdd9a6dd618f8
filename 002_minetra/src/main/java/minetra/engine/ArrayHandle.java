/*
 * Interns strings: each new name gets the next sequential code and is stored both at that code in
 * the first array and at the head of a hash chain in the second array. get maps codes back to
 * names, and once names outnumber buckets, rehash grows the bucket array and relinks the chains it
 * affects.
 */
package minetra.engine;

/** Hash table that interns names and assigns each of them an integer code */
public class ArrayHandle extends PageArray {

  public ArrayHandle(Page page, int slot) {
    super(page, slot);
  }

  /** Make a new array handle */
  public static ArrayHandle create(ContainerNode owner, boolean temporary) {
    ArrayHandle namebase = PageArray.create(owner.getSegmentOfPage(), temporary, true);
    namebase.setLink(owner);
    namebase.ensureSecondCapacity(32);
    return namebase;
  }

  /**
   * Get the namespace for which this is the interned namespace
   */
  @Override
  public ContainerNode getOwnerContainer() {
    return getLinkValue();
  }

  /**
   * mask grows from 32 to the largest power of two whose double still reaches length; the hash
   * keeps double-mask bits, falling back to mask bits when that lands past the end. Example,
   * length 48: hash 40 stays 40, hash 52 becomes 52 & 31 = 20.
   */
  private static int bucketIndex(int hash, int length) {
    int mask = 32;
    int nextmask;
    while ((nextmask = mask << 1) < length) mask = nextmask;
    int code = hash & (nextmask - 1);
    if (code >= length) code = hash & (mask - 1);
    return code;
  }

  /**
   * Only chains from startbucket to endbucket, both placed with the old length, are relinked under
   * the new length; old length 48 starts at 48 & 31 = 16.
   */
  private void rehash(int oldlength, int size) {
    ensureSecondCapacity(size);
    int newlength = getSecondCapacity();
    int startbucket = bucketIndex(oldlength, oldlength);
    int endbucket = bucketIndex(newlength - 1, oldlength);
    for (int bucket = startbucket; bucket <= endbucket; bucket++) {
      StoredObject entry = getSecondElement(bucket);
      setSecondElement(bucket, null);
      while (entry != null) {
        String name = entry.getStringValue();
        StoredObject next = entry.getReference();
        int hash = name.hashCode();
        int index = bucketIndex(hash, newlength);
        StoredObject firstentry = getSecondElement(index);
        entry.setReference(firstentry);
        setSecondElement(index, entry);
        entry = next;
      }
    }
  }

  @Override
  public int lookupCode(String name, boolean assignWhenMissing) {
    if (name == null) return -1;
    int hash = name.hashCode();
    int namesCapacity = getSecondCapacity();
    int namesIndex = bucketIndex(hash, namesCapacity);
    StoredObject firstentry = getSecondElement(namesIndex);
    StoredObject entry = firstentry;
    while (entry != null) {
      if (entry.getStringValue().equals(name)) return entry.getIntValue();
      entry = entry.getReference();
    }
    // -1 means a null name; -2 means the name is missing and no assignment was asked for.
    if (!assignWhenMissing) return -2;
    // The stored int counts entries, so codes run densely from 0; the new entry is linked into
    // both arrays before rehash, so the move relinks it too.
    int code = getIntValue();
    int size = code + 1;
    setIntValue(size);
    StoredObject newentry = StoredObject.create(this, code, name);
    newentry.setReference(firstentry);
    ensureCapacity(size);
    setElement(code, newentry);
    setSecondElement(namesIndex, newentry);
    if (namesCapacity < size) rehash(namesCapacity, size);
    return code;
  }

  /** This function retrieves a string that was saved at the given name code by the intern function */
  @Override
  public String get(int namecode) {
    if (namecode == -1) return null;
    StoredObject entry = getElement(namecode);
    if (entry == null) throw new ArrayIndexOutOfBoundsException(namecode);
    return entry.getStringValue();
  }

  @Override
  public int getNumEntries() {
    return getIntValue();
  }

  @Override
  public void reset() {
    freeAllPages();
  }

  @Override
  public int getMaxCode() {
    return getCapacity();
  }
}
