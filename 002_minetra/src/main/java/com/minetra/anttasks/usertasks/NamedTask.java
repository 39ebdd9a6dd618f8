package com.minetra.anttasks.usertasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.User;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;

import java.util.Vector;

import org.apache.tools.ant.BuildException;

/**
 * Abstract base class for the user and group related tasks
 *
 */
public abstract class NamedTask extends MinetraTask {

	private String name;
	
	/**
	 * Holds users or groups depending on the subclass, and callers cast each element back.
	 */
	private Vector nestedTypes = new Vector();
	
	/*
	 * the user name, this is for direct use of the name attribute, to be used only when there are no nested types
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		// The name attribute and nested elements exclude each other. Setting the name after a
		// nested element fails the build.
		if (!nestedTypes.isEmpty()) {
			throw new BuildException("Don't use name attribute in combination with nested types");
		}
		this.name = name;
	}

    public final void createUser(String userName, String password) {
        require(userName, "name");
        require(password, "password");
        MinetraSessionIf session = getSession();
        MinetraDatabaseIf db = session.getDatabase();
        String[] data = new String[]{getText("USER"), userName, getText("DATABASE"), db.getName()};
        try {
            db.getUserList().addUser(userName, password);
            logWithParams(20002, data);
        } catch (MinetraException xe) {
            // Error code 106 goes to handleError with message 20008. Any other engine error is
            // rethrown unchanged.
            int errorcode = xe.getErrorCode();
            // 106: the user already exists
            if (errorcode == 106) {
                failWithCode(20008, data);
            } else {
                throw xe;
            }
        }
    }

    public final void createUserFrom(User user) {
        // Both getters call require, so a nested user with no name or password fails the build.
        createUser(user.getName(), user.getPassword());
    }

	public final Vector getNestedTypes() {
		return nestedTypes;
	}	
}
