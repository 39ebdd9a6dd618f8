package com.minetra.anttasks.types;

import java.util.Vector;

/**
 * This element describes a group.
 * Users can be added to a Group.
 *
 */
public class Group extends NamedDataType {

	/**
	 * Users nested in the group element, in build file order. AddGroup creates each one and adds
	 * it to this group.
	 */
	private Vector<User> users = new Vector<>();

	/**
	 * adds a user to the group
	 * @param user the user object
	 */
	public void addUser(User user) {
		users.add(user);
	}

	/**
	 * returns a vector of all the users in the group
	 * @return the users in the group
	 */
	public final Vector<User> getUsers() {
		return users;
	}

}
