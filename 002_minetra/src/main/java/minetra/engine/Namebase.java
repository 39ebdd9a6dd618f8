/*
 * Maps names to small integer codes and back. nameTable is indexed by code, and codeTable is a
 * hash table with chained buckets that maps each name to its code. Writes go through synchronized
 * put, which grows nameTable as needed and rehashes codeTable to twice its size when it is full.
 * Reads are not synchronized and copy each array reference into a local first. getCode returns -2
 * for an unknown name.
 */
package minetra.engine;

/**
 * A class for bidirectional mapping between names and codes.
 * The latter are just 0,1,2,...
 */
public final class Namebase {
    
    private String[] nameTable;
    private Namebase.CodeTable codeTable;
    
    public int getCode(String name) {
        String[] names = this.nameTable;
        if (names == null)
            return -2;
        
        Namebase.CodeTable ct = this.codeTable;
        if (ct == null)
            return -2;
        
        // buckets and chain hold entry index plus one, so 0 ends a chain; with size 16, a hashCode
        // of 35 lands in bucket 35 & 15 = 3.
        for (int indexPlusOne = ct.buckets[ct.hash(name)]; indexPlusOne != 0; indexPlusOne = ct.chain[indexPlusOne - 1]) {
            // Codes are stored plus one, so zero marks an empty entry.
            int codePlusOne = ct.codes[indexPlusOne - 1];
            if (codePlusOne != 0) {
                int code = codePlusOne - 1;
                // Names live only in nameTable, so the match is checked there; the length check
                // keeps the lookup inside the local copy read above.
                if (code < names.length && name.equals(names[code]))
                    return code;
            }
        }
            
        return -2;
    }
    
    /**
     * A code that already has a name returns early; with assertions enabled the name must be the
     * same.
     */
    public synchronized void put(String name, int code) {
        
        // Access to non-volatile this.nameTable is syncrhonized on this.
        
        if (this.nameTable != null && 
                code < this.nameTable.length && 
                this.nameTable[code] != null) {
            assert this.nameTable[code].equals(name);
            return;
        }
        
        if (this.nameTable == null) {
            // The first table has at least 16 slots; later growth takes the larger of code + 1 and
            // 1.5 times the length, e.g. length 16 and code 20 give max(21, 24) = 24.
            int newLength = Math.max(code + 1, 16);
            this.nameTable = new String[newLength];
        } else if (code >= this.nameTable.length) {
            int newLength = Math.max(code + 1, this.nameTable.length * 3 / 2);
            String[] newNameTable = new String[newLength];
            System.arraycopy(this.nameTable, 0, newNameTable, 0, this.nameTable.length);
            this.nameTable = newNameTable;
        }
        
        this.nameTable[code] = name;
        
        // The code table holds at most size entries because count indexes codes and chain, so it
        // is rehashed when count reaches size, before the new entry is added.
        if (this.codeTable == null) {
            this.codeTable = new Namebase.CodeTable(16);
        } else if (this.codeTable.count >= this.codeTable.size) {
            this.codeTable = rehash(codeTable);
        }
        
        this.codeTable.add(name, code);
    }
    
    private CodeTable rehash(Namebase.CodeTable oldCt) {
        // Doubling keeps size a power of two, which the mask in hash needs so that every bucket
        // can be reached.
        Namebase.CodeTable newCt = new Namebase.CodeTable(2 * oldCt.size);
        
        for (int tableEntry : oldCt.buckets) {
            int indexPlusOne = tableEntry;
            
            while (indexPlusOne != 0) {
                int index = indexPlusOne - 1;
                int code = oldCt.codes[index] - 1;
                
                // Each old entry is added again under its name, which is read back from nameTable
                // through its stored code.
                newCt.add(this.nameTable[code], code);
                
                indexPlusOne = oldCt.chain[index];
            }
        }
        
        assert newCt.count == oldCt.count;
        
        return newCt;
    }
    
    /**
     * Reads the array reference once, so a concurrent put that swaps the table cannot change it
     * mid-check; null for a code that was never put.
     */
    public String getName(int code) {
        String[] names = this.nameTable;
        return names != null && code < names.length ? names[code] : null;
    }
    
    private static final class CodeTable {
        
        public final int size;
        public final int[] buckets;
        public final int[] codes;
        public final int[] chain;
        public int count;
        
        public CodeTable(int size) {
            this.size = size;
            this.buckets = new int[size];
            this.codes = new int[size];
            this.chain = new int[size];
        }
        
        public int hash(String name) {
            // & binds more loosely than -, so this is hashCode & (size - 1), which acts as a
            // modulo only because size is a power of two.
            return name.hashCode() & this.size - 1;
        }
        
        /**
         * Appends at position count and pushes the entry onto the front of its bucket's chain; the
         * bucket then stores count, which is the index plus one.
         */
        public void add(String name, int code) {
            this.codes[this.count] = code + 1;
            int hash = this.hash(name);
            this.chain[this.count] = this.buckets[hash];
            ++this.count;
            this.buckets[hash] = this.count;
        }
    }
}
