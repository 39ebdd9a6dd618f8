/*
 * Principal carrying one group name; login creates one for each group of the authenticated user.
 */
package com.minetra.security;

public class MinetraGroupnamePrincipal extends MinetraPrincipal
{
    public MinetraGroupnamePrincipal(String name)
    {
        super(name);
    }
}
