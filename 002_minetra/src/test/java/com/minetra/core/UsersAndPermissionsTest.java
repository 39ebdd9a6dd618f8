package com.minetra.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraGroupListIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.core.interfaces.MinetraUserListIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;

import minetra.engine.BehindTheCheck;
import minetra.engine.DatabaseUserSession;
import minetra.engine.DatabaseGroup;
import minetra.engine.AbstractUser;

/** Users, groups and permissions, as the database's Administrator behind the licence check. */
public class UsersAndPermissionsTest extends BehindTheCheck {

    @Test
    public void usersAndGroupsAreAddedFoundListedAndRemoved() throws Exception {
        MinetraUserListIf users = session.getDatabase().getUserList();
        MinetraGroupListIf groups = session.getDatabase().getGroupList();
        MinetraUserIf ann = users.addUser("ann", "pw");
        users.addUser("bob", "pw");
        MinetraGroupIf staff = groups.addGroup("staff");
        ann.addGroup(staff);
        session.commit();

        session.begin();
        users = session.getDatabase().getUserList();
        groups = session.getDatabase().getGroupList();
        assertTrue(users.hasUser("ann"));
        // Three users: Administrator, ann and bob.
        assertEquals(3, users.size());
        ann = users.getUser("ann");
        assertEquals("ann", ann.getName());
        staff = groups.getGroup("staff");
        assertEquals(1, groups.size());
        assertTrue(staff.isMember(ann));
        // Staff has only ann and ann belongs only to staff, so the first item of each iterator is
        // the whole answer.
        assertEquals("ann", staff.users().next().getName());
        assertEquals("staff", ann.groups().next().getName());
        MinetraUserIf bob = users.getUser("bob");
        bob.addGroup(staff);
        ann.removeGroup(staff);
        assertFalse(staff.isMember(ann));
        // Staff is removed while bob is still a member; ann's group iterator must then be empty.
        groups.removeGroup(staff);
        users.removeUser(bob);
        assertFalse(users.getUser("ann").groups().hasNext());
        session.commit();

        session.begin();
        users = session.getDatabase().getUserList();
        assertNull(users.getUser("bob"));
        assertNull(session.getDatabase().getGroupList().getGroup("staff"));
        // Administrator and ann remain.
        assertEquals(2, users.size());
    }

    @Test
    public void ownerGroupAndModeAreEnforcedForAnotherUser() throws Exception {
        MinetraUserIf ann = session.getDatabase().getUserList().addUser("ann", "pw");
        MinetraGroupIf staff = session.getDatabase().getGroupList().addGroup("staff");
        MinetraLibraryIf root = session.getDatabase().getRoot();
        MinetraLibraryIf lib = library(root, "open");
        MinetraDocumentIf a = store(lib, "a.xml", "<a>x</a>");
        MinetraAuthorityIf auth = a.getAuthority();
        assertEquals("Administrator", auth.getOwner().getName());
        // A new document starts with 7 for others. The asserts below tie READ_ACCESS to 4 and
        // READ_EXECUTE_ACCESS to 5.
        assertEquals(7, auth.getOtherAuthority());
        auth.setOwner(ann);
        auth.setGroup(staff);
        auth.setOtherAuthority(MinetraAuthorityIf.NO_ACCESS);
        auth.setGroupAuthority(MinetraAuthorityIf.READ_ACCESS);
        lib.getAuthority().setOwner(ann);
        lib.getAuthority().setOtherAuthority(MinetraAuthorityIf.READ_EXECUTE_ACCESS);
        auth = ((MinetraDocumentIf) lib.get("a.xml")).getAuthority();
        assertEquals("ann", auth.getOwner().getName());
        assertEquals("staff", auth.getGroup().getName());
        assertEquals(4, auth.getGroupAuthority());
        assertEquals(5, lib.getAuthority().getOtherAuthority());
        // Ids are read before the commit through the engine classes; the casts assume those
        // implementations.
        int annId = ((AbstractUser) ann).getId();
        int staffId = ((DatabaseGroup) staff).getId();
        session.commit();

        assertEquals("x", read(annId, new int[0]));
        // annId + 1 is used only as the id of a user other than ann. With staff's id the group
        // authority of 4 allows the read.
        assertEquals("x", read(annId + 1, new int[] {staffId}));
        try {
            // Neither owner nor in staff, so only the other authority applies, and it is
            // NO_ACCESS.
            read(annId + 1, new int[0]);
            fail("read by a user neither owner nor in the group");
        } catch (MinetraException e) {
            assertEquals(MinetraException.ACCESS_DENIED, e.getErrorCode());
        }
        session.begin();
        // Only the document's other authority changes; the same outsider must now be able to read.
        session.getDatabase().getRoot().getByPath("open/a.xml").getAuthority().setOtherAuthority(MinetraAuthorityIf.READ_WRITE_EXECUTE_ACCESS);
        session.commit();
        assertEquals("x", read(annId + 1, new int[0]));
    }

    /** The text of open/a.xml, read in a session of the given user. */
    String read(int uid, int[] groups) {
        // A session joined as the given user and group ids. It is always rolled back, so the read
        // leaves nothing behind, even when it throws.
        MinetraSessionIf s = DatabaseUserSession.join(driver, "united", uid, groups);
        s.begin();
        try {
            return s.getDatabase().getRoot().getByPath("open/a.xml").getTextContent();
        } finally {
            s.rollback();
        }
    }
}
