/*
 * Gives the user list of a stored database, backed by its user document. Lookups go through that
 * document's "username" and "userid" indexes. New ids come from a counter held in the "userid"
 * attribute of the document element, and iteration walks the element's "user" children. Each
 * change first passes ensureWritable.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.core.interfaces.MinetraUserListIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

public final class UserList implements MinetraUserListIf {

  private final StoredDatabase database;

  public UserList(StoredDatabase database) {
    this.database = database;
  }

  public MinetraSessionIf getSession() {
    return database.getSession();
  }

  private DocumentNode getDocument() {
    return database.getUserDocument();
  }

  /**
   * Returns null when no user element has this name.
   */
  public AbstractUser getUserByName(String name) {
    ElementNode element = findUserElement(name);
    return element == null ? null : new ElementUser(element);
  }

  public ElementNode findUserElement(String name) {
    // A null name short-circuits to null before the index is consulted.
    if (name == null) {
      return null;
    }
    MinetraIndexIf index = getDocument().getIndexList().getIndex("username");
    Node node = index.getNodeByKey(name);
    return (ElementNode)node;
  }

  public MinetraUserIf getUser(String name) {
    return getUserByName(name);
  }

  public AbstractUser getUserById(int id) {
    MinetraIndexIf index = getDocument().getIndexList().getIndex("userid");
    Node node = index.getNodeByKey(new Integer(id));
    ElementNode element = (ElementNode)node;
    return element == null ? null : new ElementUser(element);
  }

  /**
   * Unlike findUserElement, this has no null check of its own; checkNewUsername asserts a non-null
   * name before calling it.
   */
  public boolean hasUser(String name) {
    MinetraIndexIf index = getDocument().getIndexList().getIndex("username");
    Node node = index.getNodeByKey(name);
    return node != null;
  }

  private void ensureWritable() {
    getDocument().getSession().checkDatabaseWithoutUser();
  }

  public void removeUser(MinetraUserIf user) {
    ensureWritable();
    // Accepts only AbstractUser instances; any other MinetraUserIf implementation fails this cast.
    AbstractUser u = (AbstractUser)user;
    int uid = u.getId();
    // The user with id 0 can never be removed and raises ADMINISTRATOR_DELETION_ERROR.
    if (uid == 0) {
      throw new MinetraException(MinetraException.ADMINISTRATOR_DELETION_ERROR);
    }
    u.remove();
  }

  private void checkNewUsername(String name) {
    // check if name is ok
    Assert.paramNotNull(name, "name");
    Assert.paramNotEmpty(name, "name");
    if (hasUser(name)) {
      throw new MinetraException(MinetraException.NAME_ALREADY_EXISTS, name);
    }
  }

  public MinetraUserIf addUser(String username, String password) {
    ensureWritable();
    checkNewUsername(username);
    DocumentNode document = getDocument();
    ElementNode docelem = document.getDocumentElement();
    Attr userid = docelem.getAttributeNodeNS(null, "userid");
    // The attribute holds the next free id. For example, "5" gives the new user id 5 and leaves
    // "6" behind. Ids only grow, so a removed user's id is not handed out again.
    int id = Integer.parseInt(userid.getValue());
    userid.setValue(String.valueOf(id + 1));
    return ElementUser.createUser(document, username, id, password);
  }

  public int size() {
    // Counts the keys of the "userid" index by walking them all, so the cost grows with the number
    // of users.
    MinetraIndexIf index = getDocument().getIndexList().getIndex("userid");
    MinetraIndexKeyIteratorIf keys = index.getKeys();
    int n = 0;
    while (keys.hasNext()) {
      keys.next();
      n++;
    }
    return n;
  }

  public Iterator<MinetraUserIf> iterator() {
    return new Iterator<MinetraUserIf>() {
      // Starts at the first "user" child without a namespace; null means the iteration is empty.
      private ElementNode currentElement = (ElementNode)getDocument().getDocumentElement().getFirstChildElementByNameNS("user", null);
      private AbstractUser currentUser;

      public boolean hasNext() {
        return currentElement != null;
      }

      public MinetraUserIf next() {
        if (currentElement == null) {
          throw new NoSuchElementException();
        }
        currentUser = new ElementUser(currentElement);
        // Moves ahead to the next sibling named "user" before returning, so hasNext needs no
        // search of its own.
        while (true) {
          currentElement = (ElementNode)currentElement.getNextSibling();
          if (currentElement == null) {
            break;
          }
          if (currentElement.getLocalName().equals("user")) {
            break;
          }
        }
        return currentUser;
      }

      public void remove() {
        if (currentUser == null) {
          throw new IllegalStateException();
        }
        // Goes through removeUser, so the writable check and the id 0 rule apply here too.
        // Clearing currentUser makes a second remove without next throw IllegalStateException.
        removeUser(currentUser);
        currentUser = null;
      }
    };
  }
}
