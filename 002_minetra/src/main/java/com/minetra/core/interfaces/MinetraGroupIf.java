package com.minetra.core.interfaces;

import com.minetra.util.interfaces.IterableIterator;

/**
 * A group of users.
 */
public interface MinetraGroupIf extends MinetraObjectIf {

    /**
     * @return group name
     */
    public String getName();

    /**
     * @param user the user to check
     * @return true if this user is a member of this group
     */
    public boolean isMember(MinetraUserIf user);

    /**
     * @return an iterator to walk all members of this group
     */
    public IterableIterator<? extends MinetraUserIf> users();
}
