package com.minetra.anttasks.usertasks;

import com.minetra.anttasks.types.Group;

/**
 * Abstract class for all the tasks dealing with groups
 *
 */
public abstract class GroupTask extends NamedTask {
	/**
	 * add the group object to the vector, when it has been constructed in the build file.
	 *
	 * @param group the group object
	 */
	public void addGroup(Group group) {
		// Nested groups share the vector from NamedTask, so a later name attribute is refused.
		getNestedTypes().add(group);
	}

}
