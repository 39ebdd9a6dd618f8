/*
 * Backs a database user with an element node and builds the user API on that node. Group
 * memberships are stored as child "g" elements, each with a "name" attribute, and are kept in step
 * with the matching DatabaseGroup objects. Password checks and updates go through PasswordCrypt.
 * Identity comes from the name plus the owning session. Subclasses supply the session and the
 * element, and every other method reads or edits the tree through getElement().
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;

import java.util.NoSuchElementException;

import org.w3c.dom.Node;

public abstract class AbstractUser implements MinetraUserIf
{
    // Returning getName as a hashCode ensures that 2 Users with the same
    // name have an equal hashCode, even though their internal fields could
    // differ.
    
    abstract public BaseSession getSession();
    
    abstract public ElementNode getElement();

    /**
     * Hashing the name alone keeps hashCode consistent with equals: two users that are equal share
     * a name, so they share a hash, even if their sessions differ.
     */
    @Override
    public final int hashCode()
    {
        return getName().hashCode();
    }
    
    @Override
    public final boolean equals(Object o)
    {
        if(o instanceof AbstractUser) {
            final AbstractUser user = (AbstractUser)o;

            // Sessions are compared by reference, so users with the same name in two separate
            // sessions are not equal.
            return
                (getSession() == user.getSession()) &&
                (getName().equals(user.getName()));
        }
        
        return false;
    }

    @Override
    public final String toString()
    {
        return getName();
    }

    private static boolean hasPassword(String password)
    {
        return (password != null);
    }

    public static void checkPassword(String password)
    {
        if(! hasPassword(password)) {
            throw new MinetraException(MinetraException.PASSWORD_ERROR);
        }
    }

    public final int getId()
    {
        // Integer.parseInt throws NumberFormatException if the "id" attribute is not a decimal
        // int.
        return Integer.parseInt(getElement().getAttributeNS(null, "id"));
    }
    
    private void requireTransaction()
    {
        getSession().checkDatabaseWithoutUser();
    }

    public final void addGroup(MinetraGroupIf group)
    {
        requireTransaction();

        final ElementNode element = getElement();
        final String groupname = group.getName();
        
        // The duplicate scan runs before anything is appended, so adding a group the user already
        // has throws and leaves the tree unchanged.
        for(PersistentNode n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if(((ElementNode)n).getAttributeNS(null, "name").equals(groupname)) {
                throw new MinetraException(MinetraException.GROUP_ALREADY_EXISTS, groupname);
            }
        }
        
        final ElementNode elem = element.getDocument().createElementNS(null, "g");
        elem.setAttributeNS(null, "name", groupname);
        // The group side is updated only after the element side, so both records change together
        // on success.
        element.appendNode((Node)elem);
        
        ((DatabaseGroup)group).addUser(this);
    }
    
    public final boolean removeGroupEntry(String groupname)
    {
        final ElementNode element = getElement();
        // Only the first child whose name matches is removed; the boolean tells removeGroup
        // whether there was anything to remove.
        for(PersistentNode n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if(((ElementNode)n).getAttributeNS(null, "name").equals(groupname)) {
                element.removeNode((Node)n);
                return true;
            }
        }
        return false;
    }

    public final void removeGroup(MinetraGroupIf group)
    {
        requireTransaction();

        final String groupname = group.getName();

        // The group is told to drop this user only if the user actually held an entry for it;
        // otherwise NO_GROUP_OF_USER is thrown with the group and user names.
        if(removeGroupEntry(groupname)) {
            ((DatabaseGroup)group).removeUser(getName());
        } else {
            throw new MinetraException(MinetraException.NO_GROUP_OF_USER, new String[] { groupname, getName() });
        }
    }

    private GroupList newGroupList()
    {
        return new GroupList(getSession().getDatabase());
    }
    
    public final void remove()
    {
        final String username = getName();
        final ElementNode element = getElement();
        final GroupList grouplist = newGroupList();
        
        // Each group entry is detached from its DatabaseGroup before the user's own element is
        // taken out of its parent.
        for(PersistentNode n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            final String groupname = ((ElementNode)n).getAttributeNS(null, "name");
            final DatabaseGroup group = grouplist.getGroupByName(groupname);
            group.removeUser(username);
        }
        
        element.getParent().removeChild(element);
    }
    
    public final boolean matchesPassword(String tryPassword)
    {
        if(hasPassword(tryPassword)) {
            final String password = getElement().getAttributeNS(null, "password");
            return PasswordCrypt.checkPassword(tryPassword, password);
        }
        return false;
    }
    
    public final void setPassword(String oldPassword, String newPassword)
    {
        int current = getSession().getUserIdNumber();
        // A session user id of 0 skips this check; any other caller may change only the password
        // of the user whose id matches their own.
        if(current != 0 && current != getId()) {
            throw new MinetraException(MinetraException.ACCESS_DENIED);
        }
        
        // A null old password passes only through isUnsetPassword. In every other case
        // matchesPassword(null) is false, and PASSWORD_DOESNT_MATCH is thrown.
        if(isUnsetPassword(oldPassword) || matchesPassword(oldPassword)) {
            storeHashedPassword(newPassword);
        } else {
            throw new MinetraException(MinetraException.PASSWORD_DOESNT_MATCH);
        }
    }
    
    public final void storeHashedPassword(String newPassword)
    {
        checkPassword(newPassword);
        
        // Only the encrypted form is stored in the "password" attribute, and matchesPassword later
        // checks candidates against it.
        getElement().setAttributeNS(null, "password", PasswordCrypt.encryptPassword(newPassword));
    }
    
    private boolean isUnsetPassword(String password)
    {
        // This returns true only when all three hold: the old password is null, this user's id is
        // not 0, and the session user id is 0.
        if(password != null) {
            return false;
        }
        if(getId() == 0) {
            return false;
        }
        final int current = getSession().getUserIdNumber();
        return current == 0;
    }
    
    public final int getNumberOfGroups()
    {
        int k = 0;
        // Every child element counts as a group entry.
        for(PersistentNode n = getElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            k++;
        }
        return k;
    }
    
    public IterableIterator<DatabaseGroup> groups()
    {
        // Groups are resolved lazily, one name lookup per next() call, rather than collected up
        // front.
        return new ReadOnlyIterator<DatabaseGroup>()
        {
            private final GroupList groupList = groupListOf(AbstractUser.this);
            private PersistentNode nextNode;
            private DatabaseGroup currentGroup;

            {
                nextNode = AbstractUser.this.getElement().getFirstChild();
            }

            public boolean hasNext()
            {
                return nextNode != null;
            }

            public DatabaseGroup next()
            {
                if (nextNode == null) {
                    throw new NoSuchElementException();
                }
                String groupname = ((ElementNode)nextNode).getAttributeNS(null, "name");
                currentGroup = groupList.getGroupByName(groupname);
                // nextNode moves on before the group is returned, so removing the current entry in
                // remove() does not break the walk.
                nextNode = nextNode.getNextSibling();
                return currentGroup;
            }

            @Override
            public void remove()
            {
                if (currentGroup == null) {
                    throw new IllegalStateException();
                }
                AbstractUser.this.removeGroup(currentGroup);
                // Clearing currentGroup makes a second remove() without a fresh next() throw
                // IllegalStateException.
                currentGroup = null;
            }
            
        };
    }
    public static GroupList groupListOf(AbstractUser user)
    {
        return user.newGroupList();
    }
}
