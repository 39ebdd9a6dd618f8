package com.minetra.anttasks.types;

import java.util.Vector;

/**
 * This element describes a user.
 *
 */
public class User extends NamedDataType {

	/**
	 * The password of the user.
	 */
	private String password;
	/**
	 * A vector with all the groups that this user is part of.
	 */
	private Vector<Group> groups = new Vector<>();

	/**
	 * Get the password.
	 */
	public String getPassword() {
		// An unset password fails the build instead of returning null.
		require(password, "password");
		return password;
	}

	/**
	 * Set the password.
	 *
	 * @param password the password
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Add the group to the vector of groups.
	 *
	 * @param group the group to be added
	 */
	public void addGroup(Group group) {
		// Groups are kept in the order added. getGroups returns this live vector.
		groups.add(group);
	}

	/**
	 * Get the groups that are to be added.
	 *
	 */
	public final Vector<Group> getGroups() {
		return groups;
	}

}
