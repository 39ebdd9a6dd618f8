package com.minetra.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * Base of the principals that MinetraLoginModule puts in a subject. Two principals are equal when
 * they are of the same class and have the same name, so a user and a group of one name differ.
 */
public abstract class MinetraPrincipal implements Principal, Serializable {

    private final String name;

    public MinetraPrincipal(String name) {
        // Refused up front, so equals and hashCode can use the name without a null check.
        if (name == null) {
            throw new NullPointerException("name");
        }
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        // getClass instead of instanceof keeps equals symmetric between different subclasses.
        return other != null && other.getClass() == getClass()
                && name.equals(((MinetraPrincipal) other).name);
    }

    @Override
    public int hashCode() {
        // Equal principals have equal names, so hashing the name alone stays consistent with
        // equals.
        return name.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
