/*
 * Creates database users, either a single user from the task's name and password attributes or one
 * user for each nested User element, both through the inherited createUser.
 */
package com.minetra.anttasks.usertasks;

import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.User;

import java.util.Enumeration;

import org.apache.tools.ant.BuildException;

/**
 * Task to add a user.
 *
 */
public class AddUser extends UserTask {

    private String password;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        // Fails once any nested user has been added, so the attribute form and the nested form are
        // not mixed.
        if (!getNestedTypes().isEmpty()) {
            throw new BuildException("Don't use password attribute in combination with nested types");
        }
        this.password = password;
    }

    @Override
    public void minetraExecute(Database database) {
        if (getNestedTypes().isEmpty()) {
            // A missing name or password fails inside createUser.
            createUser(getName(), getPassword());
        } else {
            for (Enumeration e = getNestedTypes().elements();e.hasMoreElements();) {
                User user = (User) e.nextElement();
                createUserFrom(user);
            }
        }
    }

}
