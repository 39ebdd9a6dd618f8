package com.minetra.core.interfaces;

import com.minetra.util.interfaces.IterableIterator;

/**
 * A user.
 */
public interface MinetraUserIf extends MinetraObjectIf {

    /**
     * @return user name
     */
    public String getName();

    /**
     * Join Group in which user becomes a member
     * @param group Group.
     */
    public void addGroup(MinetraGroupIf group);

    /**
     * Leave Group by quitting membership
     * @param group Group.
     */
    public void removeGroup(MinetraGroupIf group);

    /**
     * self-service operation
     *
     * @param oldPassword password
     * @param newPwd new password
     */
    public void setPassword(String oldPassword, String newPwd);

    /**
     * @return an iterator to walk all groups in which this user has a membership
     */
    public IterableIterator<? extends MinetraGroupIf> groups();
    
    /**
	 * @return true only if the user is an administrator.
	 */
	public boolean isAdministrator();
}
