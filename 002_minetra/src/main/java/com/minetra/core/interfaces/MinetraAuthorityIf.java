package com.minetra.core.interfaces;

import java.util.Map;

/**
 * Abstraction for the X-Hive object authority concept.
 * 
 * <p/>
 * This abstraction was inspired by the authority bits of a filesystem (unix) and
 * therefore contains the same kind of authority restrictions.
 * 
 * <p/>
 * Here's the list:
 * 
 * <p/>
 * User authority
 * <p/>
 * A user has read, write and/or execute authority on an object (the object has an owner
 * and a saved for user authority value which can be changed by this user (if it is an
 * administrator or the owner) or by an administrator.
 * 
 * <p/>
 * Group authority
 * <p/>
 * A set of users, which all should have the same access rights to a group of objects, can
 * be grouped in a special X-Hive object, the group.
 * 
 * <p/>
 * Public (other) authority (default value for rights)
 * <p/>
 * A user who is NOT the owner nor a group member of the object will be seen as a public user
 * and will have the authority levels as set in the public authority.
 * 
 * <p/>
 */
public interface MinetraAuthorityIf extends MinetraObjectIf {

    /**
     * Read access code.
     */
    short READ_ACCESS = 0x004;
    /**
     * Read and write access code.
     */
    short READ_WRITE_ACCESS = 0x006;
    /**
     * Read and execute access code.
     */
    short READ_EXECUTE_ACCESS = 0x005;
    /**
     * Read, write and executable access code.
     */
    short READ_WRITE_EXECUTE_ACCESS = 0x007;
    /**
     * No access code.
     */
    short NO_ACCESS = 0x000;

    /**
     * Set owner authority.
     * @param permission Permission code.
     */
    void setOwnerAuthority(int permission);

    /**
     * Set group authority.
     * @param permission Permission code.
     */
    void setGroupAuthority(int permission);

    /**
     * Set other authority.
     * @param permission Permission code.
     */
    void setOtherAuthority(int permission);

    /**
     * Owner authority.
     * @return Permission code.
     */
    int getOwnerAuthority();

    /**
     * Group authority.
     * @return Permission code.
     */
    int getGroupAuthority();

    /**
     * Other authority.
     * @return Permission code.
     */
    int getOtherAuthority();

    /**
     * Set group.
     * @param group New group.
     */
    void setGroup(MinetraGroupIf group);

    /**
     * Set owner.
     * @param owner New owner.
     */
    void setOwner(MinetraUserIf owner);

    /**
     * Get owner.
     * @return Owner.
     */
    MinetraUserIf getOwner();

    /**
     * Get group.
     * @return Group.
     */
    MinetraGroupIf getGroup();

    /**
     * Is the object executable?
     * @return True if executable; False otherwise.
     */
    boolean isExecutable();

    /**
     * Is the object writable?
     * @return True if writable; False otherwise.
     */
    boolean isWritable();

    /**
     * Is the object readable?
     * @return True if readable; False otherwise.
     */
    boolean isReadable();

    /**
     * Returns the additional permissions (besides owner, group and other).
     *
     * @return a map of objects to the permission codes granted to them
     */
    Map<Object, Short> getAdditionalPermissions();

}
