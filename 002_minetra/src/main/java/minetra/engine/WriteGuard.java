/*
 * Caches DTD text per session for schema documents and writes it back to them when the session
 * downgrades its locks or ends. The session-local map holds a document with a null value while its
 * DTD text is pending. getDtd builds and caches that text on demand. flushModifiedDtds sets the
 * text on each cached document whose isDtd is true, unless the session is read-only.
 */
package minetra.engine;

import java.util.HashMap;
import java.util.Map;

public final class WriteGuard extends SessionLocal<HashMap<SchemaDocument, String>> {
   private static final WriteGuard INSTANCE = new WriteGuard();

   private WriteGuard() {
   }

   public static String getDtd(SchemaDocument doc) {
      BaseSession session = doc.getSession();
      HashMap<SchemaDocument, String> map = (HashMap)INSTANCE.getLocal(session);
      // A key that is present with a null value is pending: the text is built once and cached for
      // later calls.
      if (map != null && map.containsKey(doc)) {
         String dtd = map.get(doc);
         if (dtd == null) {
            dtd = doc.buildDtdText();
            map.put(doc, dtd);
         }

         return dtd;
      } else {
         String dtd = doc.getString();
         // With no stored text, the document is marked pending, and the recursive call then takes
         // the branch above and builds the text.
         if (dtd == null) {
            markPending(doc);
            return getDtd(doc);
         } else {
            return dtd;
         }
      }
   }

   public static void markPending(SchemaDocument doc) {
      BaseSession session = doc.getSession();
      HashMap<SchemaDocument, String> map = (HashMap)INSTANCE.getLocal(session);
      if (map == null) {
         map = new HashMap<SchemaDocument, String>();
         INSTANCE.setLocal(session, map);
      }

      map.put(doc, null);
   }

   public static void evict(SchemaDocument doc) {
      BaseSession session = doc.getSession();
      HashMap<SchemaDocument, String> map = (HashMap)INSTANCE.getLocal(session);
      if (map != null) {
         map.remove(doc);
      }

   }

   @Override
   public void onDowngradeLocks(BaseSession session, boolean downgradeLocks) {
      // Flushes before clearing, so pending text is written out before the map is dropped. At
      // session end the map is flushed but not cleared here.
      this.flushModifiedDtds(session);
      this.clearLocal(session);
   }

   @Override
   public void onSessionEnd(BaseSession session) {
      this.flushModifiedDtds(session);
   }

   private void flushModifiedDtds(BaseSession session) {
      if (!session.getReadOnlyMode()) {
         HashMap<SchemaDocument, String> map = (HashMap)this.getLocal(session);
         if (map != null) {
            for (Map.Entry<SchemaDocument, String> entry : map.entrySet()) {
               SchemaDocument doc = entry.getKey();
               if (doc.isDtd()) {
                  String dtd = entry.getValue();
                  // A pending document with no cached text gets its text built at flush time.
                  if (dtd == null) {
                     dtd = doc.buildDtdText();
                  }

                  doc.setDtdText(dtd);
               }
            }
         }
      }
   }
}
