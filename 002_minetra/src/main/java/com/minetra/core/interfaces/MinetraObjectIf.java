package com.minetra.core.interfaces;

/**
 * The root interface which all X-Hive database objects extend from.
 */
public interface MinetraObjectIf {

    /**
     * Returns the session associated with this object.
     * @return MinetraSessionIf
     */
    public MinetraSessionIf getSession();
}
