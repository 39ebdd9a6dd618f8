package com.minetra.security;

import static org.junit.Assert.assertEquals;

import javax.security.auth.Subject;

import org.junit.Test;

public class MinetraPrincipalTest {

    /**
     * MinetraLoginModule puts the user and its groups in one subject; a group named like the
     * user must not replace the user principal there.
     */
    @Test
    public void userAndGroupOfOneNameAreBothKept() {
        Subject subject = new Subject();
        subject.getPrincipals().add(new MinetraUsernamePrincipal("admin"));
        subject.getPrincipals().add(new MinetraGroupnamePrincipal("admin"));
        assertEquals(1, subject.getPrincipals(MinetraUsernamePrincipal.class).size());
        assertEquals(1, subject.getPrincipals(MinetraGroupnamePrincipal.class).size());
    }
}
