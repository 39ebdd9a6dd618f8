package com.minetra.core.interfaces;

import java.util.Iterator;

/**
 * The list of groups.
 */
public interface MinetraGroupListIf extends Iterable<MinetraGroupIf>, MinetraObjectIf {

    /*-- get a specific group ---------*/
    public MinetraGroupIf getGroup(String name);

    /*-- walk all groups -------------*/
    public Iterator<MinetraGroupIf> iterator();

    /*-- edition --------------------*/
    public MinetraGroupIf addGroup(String name);

    /**
     * Removes the given group from this list; takes the group object, whereas lookup and addition
     * use its name.
     */
    public void removeGroup(MinetraGroupIf group);

    /**
     * Tests by name whether a group exists, for checking before addGroup.
     */
    public boolean hasGroup(String name);

    /**
     * Number of groups in this list.
     */
    public int size();
}
