package com.minetra.anttasks.usertasks;

import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.User;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;

import java.util.Enumeration;

/**
 * Task that deletes a user.
 *
 */
public class DeleteUser extends UserTask {

	/**
	 * Defaults to true.
	 */
	private boolean failonerror = true;

    /**
     * Determines whether the build process should break when a failure occurs.
     * @return boolean true of false
     */
	public boolean isFailonerror() {
		return failonerror;
	}

	/**
	 * Sets the failonerror value.
	 * @param failonerror the boolean value
	 */
	public void setFailonerror(boolean failonerror) {
		this.failonerror = failonerror;
	}

    /**
     * Destroys the user object.
     */
    public final void deleteUser(String userName, boolean failonerror) {
        MinetraSessionIf session = getSession();
        MinetraDatabaseIf db = session.getDatabase();
        MinetraUserIf user = db.getUserList().getUser(userName);
        // The same arguments serve the not-found error 20006 and the removal message 20004.
        String [] data = new String [] {getText("USER"), userName, getText("DATABASE"), db.getName()};
        if (user == null) {
            // A missing user goes to handleError, and nothing is removed.
            failWithCode(20006, data);
        } else {
            session.getDatabase().getUserList().removeUser(user);
            logWithParams(20004, data);
        }
    }

    @Override
    public void minetraExecute(Database database) {
        // Without nested users, the name attribute names the single user to delete. Otherwise each
        // nested user is deleted in order.
        if (getNestedTypes().isEmpty()) {
            deleteUser(getName(), isFailonerror());
        } else {
            for (Enumeration e = getNestedTypes().elements();e.hasMoreElements();) {
                User user = (User) e.nextElement();
                deleteUser(user.getName(), isFailonerror());
            }
        }
    }

}
