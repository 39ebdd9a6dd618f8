/*
 * Wraps a persistent group element whose name and id attributes identify the group and whose
 * children each hold one member's name attribute. Membership tests, removals and iteration scan
 * those children in order. Member names are turned into users through a UserList built from the
 * session's database. remove and the iterator's remove also update each user's side of the link.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;

import java.util.NoSuchElementException;

import org.w3c.dom.Node;

public final class DatabaseGroup implements MinetraGroupIf
{
    private final ElementNode element;

    /**
     * Creates a group object and associates it with an element.
     **/
    public DatabaseGroup(
        ElementNode elem)
    {
        element = elem;
    }

    /**
     * Creates the XML element for a group.
     **/
    public static ElementNode createGroupElement(
        DocumentNode doc,
        String name,
        int id)
    {
        // The element is created but not attached to any parent. The id is stored as decimal text,
        // which getId parses back.
        final ElementNode elem = doc.createElementNS(null, "group");
        elem.setAttributeNS(null, "name", name);
        elem.setAttributeNS(null, "id", String.valueOf(id));
        return elem;
    }

    public int hashCode()
    {
        return getName().hashCode();
    }

    public boolean equals(
        Object o)
    {
        if (o instanceof DatabaseGroup)
        {
            final DatabaseGroup group = (DatabaseGroup) o;
            return element.equals(group.element);
        }
        else
        {
            return false;
        }
    }

    public String toString()
    {
        return getName();
    }

    public MinetraSessionIf getSession()
    {
        return element.getSession();
    }

    public String getName()
    {
        return element.getAttributeNS(null, "name");
    }

    public int getId()
    {
        // Throws NumberFormatException if the id attribute is not a decimal integer.
        return Integer.parseInt(element.getAttributeNS(null, "id"));
    }

    public boolean isMember(
        MinetraUserIf u)
    {
        final String username = u.getName();
        // Linear scan: each child is cast to ElementNode and its name attribute is compared with
        // the user's name.
        for (PersistentNode n = element.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (((ElementNode) n).getAttributeNS(null, "name").equals(username))
            {
                return true;
            }
        }
        return false;
    }

    public void addUser(
        AbstractUser u)
    {
        // Appends a 'u' child holding the user's name; isMember and removeUser find it by that
        // attribute.
        ElementNode elem = element.getDocument().createElementNS(null, "u");
        elem.setAttributeNS(null, "name", u.getName());
        element.appendNode((Node) elem);
    }

    public void removeUser(
        String username)
    {
        // Only the first child with that name is removed. When none matches, an internal
        // MinetraException names the user and the group.
        for (PersistentNode n = element.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (((ElementNode) n).getAttributeNS(null, "name").equals(username))
            {
                element.removeNode((Node) n);
                return;
            }
        }
        throw new MinetraException(
            MinetraException.INTERNAL_ERROR,
            "User " + username + " not a member of group " + getName());
    }

    private UserList createUserList()
    {
        return new UserList(element.getSession().getDatabase());
    }

    public void remove()
    {
        final String groupname = getName();
        final UserList userlist = createUserList();
        // Every member's user record must list this group; removeGroupEntry returning false raises
        // an internal error. The group element is detached from its parent only after all members
        // are processed.
        for (PersistentNode n = element.getFirstChild(); n != null; n = n.getNextSibling())
        {
            final String username = ((ElementNode) n).getAttributeNS(null, "name");
            final AbstractUser user = userlist.getUserByName(username);
            if (!user.removeGroupEntry(groupname))
            {
                throw new MinetraException(
                    MinetraException.INTERNAL_ERROR,
                    "Group " + groupname + " not a group of user " + username);
            }
        }
        element.getParentElement().removeChild(element);
    }

    public IterableIterator<AbstractUser> users()
    {
        return new ReadOnlyIterator<AbstractUser>() {
            // Resolves member names lazily, one per next call, through a UserList created together
            // with the iterator.
            private final UserList userList = DatabaseGroup.this.createUserList();

            private PersistentNode currentNode = element.getFirstChild();

            private AbstractUser currentUser;

            public boolean hasNext()
            {
                return currentNode != null;
            }

            public AbstractUser next()
            {
                if (currentNode == null)
                    throw new NoSuchElementException();
                final String username = ((ElementNode) currentNode).getAttributeNS(null,
                                                                                 "name");
                currentUser = userList.getUserByName(username);
                // Moves to the next child before returning, so hasNext reflects the child after
                // the returned one.
                currentNode = currentNode.getNextSibling();
                return currentUser;
            }

            // Detaches the last returned user through removeGroup and then clears it, so a second
            // remove without a new next throws IllegalStateException.
            public void remove()
            {
                if (currentUser == null)
                {
                    throw new IllegalStateException();
                }
                currentUser.removeGroup(DatabaseGroup.this);
                currentUser = null;
            }
        };
    }
}
