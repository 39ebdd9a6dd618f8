package com.minetra.security;

/**
 * Carries the database name; MinetraLoginModule.login requires exactly one in the subject.
 */
public class MinetraDatabasePrincipal extends MinetraPrincipal
{
    public MinetraDatabasePrincipal(String name)
    {
        super(name);
    }
}
