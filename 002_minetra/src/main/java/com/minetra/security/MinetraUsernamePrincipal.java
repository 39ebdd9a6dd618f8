package com.minetra.security;

/**
 * Added to the subject on commit; MinetraNameHandler expects exactly one.
 */
public class MinetraUsernamePrincipal extends MinetraPrincipal
{
    public MinetraUsernamePrincipal(String name)
    {
        super(name);
    }
}
