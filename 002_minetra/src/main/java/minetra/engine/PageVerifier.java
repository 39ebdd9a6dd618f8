/*
 * Checks the storage of the session's database and throws an internal-error MinetraException on
 * the first problem. verify first gathers the ids of every object reachable from the database and,
 * unless objectLevel is set, the local ids of the known page owners. It then walks every allocated
 * page of the default segment, checking each page's owner against that set and checking pages of
 * type 3 or 4 for slots that no reachable object holds. Last, it requires the kernel's page owner
 * map to be empty.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.BitSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class PageVerifier
{
  private final DbSession session;

  private final DatabaseServer ownerCacheManager;

  public PageVerifier(DbSession session)
  {
    this.session = session;
    this.ownerCacheManager = session.getKernel();
  }

  /**
   * Every failure is reported through this method, so verification ends at the first problem
   * found.
   */
  private void error(String message)
  {
    throw new MinetraException(MinetraException.INTERNAL_ERROR, message);
  }

  /**
   * Add an object's database local id to a set.
   */
  private void addOwner(Set<Integer> set, PersistentObject obj)
  {
    // Keeps only the local part that Server.getPageOffset derives from the page number, because
    // verify reduces page owner ids the same way before looking them up.
    long owner = obj.getPageNumber();
    int localid = (int) Server.getPageOffset(owner);
    set.add(localid);
  }

  /**
   * Collect all database id's of objects that have data pages.
   */
  private Set<Integer> collectOwners(StoredDatabase db)
  {
    // Fixed set of administrative owners: the database, its root library with name base and
    // catalog, the primary indexes of the root's value and path indexes, the catalog's path index,
    // and the user document with its name base and every one of its value indexes.
    Set<Integer> owners = new HashSet<Integer>();
    addOwner(owners, db);
    StoredLibrary root = db.getRoot();
    addOwner(owners, root);
    addOwner(owners, root.namebase());
    Catalog catalog = root.getCatalog();
    addOwner(owners, catalog); // library catalog
    IndexList indexlist = root.getIndexList();
    LibraryIdIndex idindex = indexlist.getValueIndex();
    addOwner(owners, idindex.primaryIndex());
    LibraryNameIndex nameindex = indexlist.getPathIndex();
    addOwner(owners, nameindex.primaryIndex());
    indexlist = catalog.getIndexList();
    nameindex = indexlist.getPathIndex();
    addOwner(owners, nameindex.primaryIndex());
    DocumentNode users = db.getUserDocument();
    addOwner(owners, users); // users document
    addOwner(owners, users.namebase());
    indexlist = users.getIndexList();
    for (IndexBase indexBase : indexlist)
    {
      NodeValueIndex index = (NodeValueIndex) indexBase;
      addOwner(owners, index.primaryIndex());
    }
    return owners;
  }

  private static final class PageSet
  {
    public long firstPage;

    public BitSet dataPages;
  }

  /** Find all pages in the segment used for data (not other administrative data) **/
  private PageSet getSegmentPages(StoredDatabase database)
  {
    // firstPage is the page id for bit 0 of dataPages, so bit i stands for page firstPage + i.
    PageSet pageset = new PageSet();
    LocalSegment segref = (LocalSegment) database.getDefaultSegment();
    Segment segment = segref.getSegmentStore();
    pageset.firstPage = segment.getFirstFile().getHeaderId();
    pageset.dataPages = segment.getAllocatedBits();
    return pageset;
  }

  /**
   * Collect database id's of all objects reachable from the database.
   */
  private Set<Long> collectObjects(StoredDatabase database)
  {
    Set<Long> seen = new HashSet<Long>();
    LinkedList<PersistentObject> todo = new LinkedList<PersistentObject>();
    PersistentObject.collectObject(seen, todo, database);
    do
    {
      PersistentObject obj = todo.removeFirst();
      obj.collectReferences(seen, todo);
    } while (!todo.isEmpty());
    return seen;
  }

  /**
   * Try to describe the owner of a page with the given data; returns null if that fails.
   */
  private String describeOwner(byte[] data)
  {
    // Any Throwable while reading the owner or describing its page yields null, so the error
    // message is still built, with 'null' as the description.
    try
    {
      long owner = Page.readOwnerId(data);
      Page ownerpage = this.session.getPage(owner);
      StringWriter sw = new StringWriter();
      PrintWriter writer = new PrintWriter(sw);
      PersistentObject.describePage(writer, ownerpage);
      writer.println();
      writer.flush();
      return sw.toString();
    }
    catch (Throwable t)
    {
      return null;
    }
  }

  /**
   * Verify that all pages in the database belong to known objects in the database, and that object pages hold no
   * unexpected objects.
   */
  public void verify(boolean objectLevel)
  {
    StoredDatabase database = this.session.getDatabase();
    // With objectLevel set, owners stays null and is read only inside the !objectLevel branch
    // below.
    Set<Integer> owners = objectLevel ? null : this.collectOwners(database); // collect in advance!
    Set<Long> objects = this.collectObjects(database);
    PageSet pageset = this.getSegmentPages(database);
    long firstpage = pageset.firstPage;
    BitSet datapages = pageset.dataPages;
    // BitSet.length is one past the highest set bit, so the loop reaches every allocated page and
    // skips clear bits.
    int datapagesLength = datapages.length();
    for (int i = 0; i < datapagesLength; i++)
    {
      if (datapages.get(i))
      {
        long pageid = firstpage + i;
        Page page = this.session.getPage(pageid);
        byte[] data = page.getData();
        int pagetype = Page.readPageType(data);
        if (!objectLevel)
        {
          long owner = Page.readOwnerId(data);
          // Reduces the owner id the same way as addOwner before the lookup.
          int localowner = (int) Server.getPageOffset(owner);
          if (!owners.contains(localowner))
          {
            String description = describeOwner(data);
            error("Page " + pageid + " of type " + pagetype + " belongs to unknown owner " + owner + " maybe " + description);
          }
        }
        if (pagetype == 3 || pagetype == 4)
        {
          checkObjectPage(page, objects);
        }
      }
    }
    // After the scan the kernel's owner map must be empty; any entries left raise an error that
    // prints the map.
    PageOwnerMap ownerCache = this.ownerCacheManager.getMonitor();
    if (ownerCache.getNumEntries() != 0)
    {
      throw new MinetraException(MinetraException.INTERNAL_ERROR, "Owner cache not empty: " + ownerCache);
    }
  }

  /**
   * findUnreferencedSlot returns -1 when it finds no slot outside the reachable objects; otherwise
   * the slot it returns is reported with the owner description and a hex dump of its content.
   */
  private void checkObjectPage(Page page, Set<Long> objects)
  {
    int slot = PersistentObject.findUnreferencedSlot(page, objects);
    if (slot != -1)
    {
      byte[] data = page.getData();
      String description = describeOwner(data);
      String content = PersistentObject.toHex(data, slot);
      String message = "Object with page " + page.getPageId() + " slot " + slot + " unexpected: owner = " + description
          + " content = " + content;
      error(message);
    }
  }
}
