/*
 * Keeps one cache entry per document id, created on first access. Each entry records the public id
 * and last-modified date that the document had when the entry was made. An entry holds a stored
 * string and a lazily built DtdCache. lookup returns the string only while the document still
 * matches that recorded pair. getCached rebuilds the DtdCache whenever the document no longer
 * matches it.
 */
package minetra.engine;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class DocTypeCache {

    /**
     * Keyed by SchemaDocument.getId(); entries are only removed all at once by clear().
     */
    private final Map<Long, DTDEntry> entries = new HashMap<Long, DTDEntry>();

    public void store(SchemaDocument schemaDoc, String value) {
        // getEntry creates the entry if absent, so the match snapshot is taken at the first store,
        // lookup or getCached for this id.
        DTDEntry entry = getEntry(schemaDoc);
        DTDEntry.setSerialization(entry, value);
    }

    public String lookup(SchemaDocument schemaDoc) {
        DTDEntry entry = getEntry(schemaDoc);
        String res = null;
        // Yields null both when nothing was stored and when the document's public id or
        // last-modified date differ from the entry's snapshot.
        if (DTDEntry.matchesDoc(entry, schemaDoc)) {
            res = DTDEntry.getSerialization(entry);
        }
        return res;
    }

    public DtdCache getCached(SchemaDocument doc) {
        DTDEntry entry = getEntry(doc);
        return entry.resolve(doc);
    }

    /**
     * Shared by all three public methods, so calling lookup on an unseen id also creates and keeps
     * an entry for it.
     */
    private DTDEntry getEntry(SchemaDocument schemaDoc) {
        Long id = schemaDoc.getId();
        DTDEntry entry = entries.get(id);
        if (entry == null) {
            entry = new DTDEntry(schemaDoc);
            entries.put(id, entry);
        }
        return entry;
    }

    public void clear() {
        entries.clear();
    }

    private static final class DTDEntry {

        private final String publicId;

        private final Date lastModified;

        private String serialization;

        private DtdCache cachedValue;

        public DTDEntry(SchemaDocument schemaDoc) {
            this.publicId = schemaDoc.getPublicId();
            this.lastModified = schemaDoc.getLastModified();
        }

        private boolean matches(SchemaDocument schemaDoc) {
            boolean res;
            // A null recorded public id matches only a document whose public id is also null.
            if (publicId == null) {
                res = schemaDoc.getPublicId() == null;
            } else {
                res = publicId.equals(schemaDoc.getPublicId());
            }
            // The date is compared only after the public ids agree.
            if (res) {
                res = lastModified.equals(schemaDoc.getLastModified());
            }
            return res;
        }

        /**
         * On a mismatch the old DtdCache is dropped and a new one is built from this document. The
         * recorded public id and date are not refreshed.
         */
        public DtdCache resolve(SchemaDocument doc) {
            if (!matches(doc)) {
                cachedValue = null;
            }
            if (cachedValue == null) {
                cachedValue = new DtdCache(doc);
            }
            return cachedValue;
        }

        public static String setSerialization(DTDEntry entry, String value) {
            entry.serialization = value;
            return value;
        }

        public static boolean matchesDoc(DTDEntry entry, SchemaDocument schemaDoc) {
            return entry.matches(schemaDoc);
        }

        public static String getSerialization(DTDEntry entry) {
            return entry.serialization;
        }
    }
}
