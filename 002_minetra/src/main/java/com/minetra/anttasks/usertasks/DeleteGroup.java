package com.minetra.anttasks.usertasks;

import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.Group;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.util.Enumeration;

/**
 * Task to delete a group.
 */
public class DeleteGroup extends GroupTask {

	/**
	 * Defaults to true.
	 */
	private boolean failonerror = true;

	/**
	 * Determines whether the build process should break when a failure occurs.
	 * @return the failonerror boolean value
	 */
	public boolean isFailonerror() {
		return failonerror;
	}

	/**
	 * Sets failonerror to indicate whether the build process should break when a failure occurs.
	 * @param failonerror the boolean value
	 */
	public void setFailonerror(boolean failonerror) {
		this.failonerror = failonerror;
	}

    /**
     * helper method that destroys a group object.
     * @param groupName String the name of the group that must be destroyed
     * @param failOnError the failonerror setting of the task
     */
    private void deleteGroup(String groupName,boolean failOnError) {
        MinetraSessionIf session = getSession();
        MinetraDatabaseIf db = session.getDatabase();
        MinetraGroupIf group = db.getGroupList().getGroup(groupName);
        // The same arguments serve the not-found error 20006 and the removal message 20004.
        String [] data = new String [] {getText("GROUP"), groupName, getText("DATABASE"),db.getName()};
        if (group == null) {
            // A missing group goes to handleError, and nothing is removed.
            failWithCode(20006, data);
        } else {
            session.getDatabase().getGroupList().removeGroup(group);
            logWithParams(20004, data);
        }
    }


    @Override
    public void minetraExecute(Database database) {
        // Without nested groups, the name attribute names the single group to delete. Otherwise
        // each nested group is deleted in order.
        if (getNestedTypes().isEmpty())
            deleteGroup(getName(), isFailonerror());
        else {
            for (Enumeration e= getNestedTypes().elements();e.hasMoreElements();) {
                Group group = (Group) e.nextElement();
                deleteGroup(group.getName(), isFailonerror());
            }
        }
    }

}
