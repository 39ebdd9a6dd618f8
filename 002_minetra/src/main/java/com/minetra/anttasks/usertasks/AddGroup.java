package com.minetra.anttasks.usertasks;

import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.Group;
import com.minetra.anttasks.types.User;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraGroupListIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;

import java.util.Enumeration;

/**
 * Task to add a group to a db.
 *
 */
public class AddGroup extends GroupTask {

    /**
     * adds a user to a group.
     *
     * @param username The user that needs to be added to the group
     * @param groupname The group to add the user to.
     */
    public void addUserToGroup(String username, String groupname) {
        // Both names are checked before any database lookup, and a null name fails the build.
        MinetraSessionIf session = getSession();
        require(username, "user name");
        require(groupname, "group name");
        
        MinetraDatabaseIf db = session.getDatabase();
        MinetraUserIf user = db.getUserList().getUser(username);
        if (user == null) {
            // A missing user is passed to handleError, and the group is never looked up.
            failWithCode(20005, new String[]{getText("USER"), username});
        } else {
            MinetraGroupIf group = db.getGroupList().getGroup(groupname);
            if (group == null) {
                failWithCode(20005, new String[]{getText("GROUP"), groupname});
            } else {
                user.addGroup(group);
                log("Added user " + username + " to group " + groupname);
            };
        };
    }

    /**
     * A group must be created.
     *
     * @param groupname String the name of the group that must be created
     */
    public void createGroup(String groupname) {
        require(groupname, "name");
        MinetraSessionIf session = getSession();
        MinetraDatabaseIf db = session.getDatabase();
        MinetraGroupListIf groupList = db.getGroupList();
    				
        // The same arguments serve the duplicate error 20008 and the success message 20002.
        String [] data = new String [] {getText("GROUP"), groupname, getText("DATABASE"),db.getName()};
        // An existing group goes to handleError instead of being added again.
        if (groupList.hasGroup(groupname)) {
            failWithCode(20008, data);
        } else {
            db.getGroupList().addGroup(groupname);
            logWithParams(20002, data);
        }
    }
    /**
     * Creates a group from a group in the build file.
     */
    public void createGroupFrom(Group group) {
        createGroup(group.getName());
    }

    @Override
    public void minetraExecute(Database database) {
        // Without nested groups, the name attribute names the single group to create.
        if (getNestedTypes().isEmpty()) {
            createGroup(getName());
        } else {
            for (Enumeration e= getNestedTypes().elements();e.hasMoreElements();) {
                Group group = (Group) e.nextElement();
                createGroupFrom(group);
                // Each nested user is created first and then added to the group, so addUserToGroup
                // can find it. A user that already exists goes through handleError in createUser
                // before the add.
                if (!group.getUsers().isEmpty()) {
                    for (Enumeration f = group.getUsers().elements(); f.hasMoreElements();) {
                        User user = (User) f.nextElement();
                        createUserFrom(user);
                        addUserToGroup(user.getName(), group.getName());
                    }
                }
            }
        }
    }
}
