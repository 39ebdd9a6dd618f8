package com.minetra.anttasks.usertasks;

import com.minetra.anttasks.types.User;

/**
 * Abstract class for all the tasks dealing with users
 *
 */


public abstract class UserTask extends NamedTask {


	/**
	 * Nested element creator for users within the task.
	 * @param user a new User element.
	 */
	public void addUser(User user) {
		// Nested users share the vector from NamedTask, so later name or password attributes are
		// refused.
		getNestedTypes().add(user);
	}

}
