package com.minetra.core.interfaces;

import java.util.Iterator;

/**
 * The list of users.
 */
public interface MinetraUserListIf extends Iterable<MinetraUserIf>, MinetraObjectIf {

    /**
     * @return a user object based on its userName
     */
    public MinetraUserIf getUser(String userName);

    /**
     * @return an iterator over all listed users
     */

    public Iterator<MinetraUserIf> iterator();

    /**
     * @return the size of the list
     */
    public int size();

    /**
     * @return TRUE if a user is found registered having the given name
     */
    public boolean hasUser(String userName);

    /**
     * Remove user
     *
     * @param user user.
     */
    public void removeUser(MinetraUserIf user);

    /**
     * @param userName user name.
     * @param pwd password.
     * @return returns MinetraUserIf instance.
     */
    public MinetraUserIf addUser(String userName, String pwd);
}
