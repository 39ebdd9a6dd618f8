/*
 * Authenticates a JAAS subject by connecting a session, taken from the subject's public
 * credentials, to the database named by the subject's database principal, using a name and
 * password obtained from the callback handler. login then reads the user's name and groups in a
 * transaction and keeps them as pending principals. commit adds them to the subject, and abort or
 * logout removes them again. A state field enforces that order: commit acts only after a
 * successful login, and reset returns the module to INITIALIZED so it can log in again.
 */
package com.minetra.security;

import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * A LoginModule that uses X-Hive's user and group information
 * to determine the principals for this user
 */
public class MinetraLoginModule implements LoginModule
{
    /**
     * Lifecycle of one module instance; UNINITIALIZED holds only before initialize, and reset
     * moves AUTHENTICATED or COMMITTED back to INITIALIZED.
     */
    private enum State
    {
        UNINITIALIZED, INITIALIZED, AUTHENTICATED, COMMITTED
    }

    private State state = State.UNINITIALIZED;

    private Subject subject;
    private CallbackHandler callbackHandler;

    @SuppressWarnings("unused")
    private Map<String,? > sharedState;

    @SuppressWarnings("unused")
    private boolean tryFirstPass, useFirstPass;

    private MinetraSessionIf session;

    private MinetraUsernamePrincipal usernamePrincipal;
    private Collection<MinetraGroupnamePrincipal> groupPrincipals;

    /*
     * (non-Javadoc)
     * 
     * @see javax.security.auth.spi.LoginModule#initialize(javax.security.auth.Subject,
     *      javax.security.auth.callback.CallbackHandler, java.util.Map, java.util.Map)
     */
    @SuppressWarnings("unchecked")
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String,? > sharedState,
            Map<String,? > options)
    {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        // A missing option yields null, which equalsIgnoreCase treats as false, so both flags
        // default to false; a non-String option value would fail the cast with ClassCastException.
        tryFirstPass = "true".equalsIgnoreCase((String) options.get("tryFirstPass"));
        useFirstPass = "true".equalsIgnoreCase((String) options.get("useFirstPass"));
        state = State.INITIALIZED;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.security.auth.spi.LoginModule#login()
     */
    public boolean login() throws LoginException
    {
        // Get the session from the subject.
        Set<MinetraSessionIf> sessionSet = subject.getPublicCredentials(MinetraSessionIf.class);
        // Exactly one session credential is required; zero or several both fail here, before the
        // callback handler is ever asked for a name or password.
        if (sessionSet.size() != 1)
        {
            throw new LoginException("Could not find session in subject");
        }
        session = sessionSet.iterator().next();

        // Get the databasename from the subject and try to connect
        Set<MinetraDatabasePrincipal> dbPrincipalSet = subject.getPrincipals(MinetraDatabasePrincipal.class);
        if (dbPrincipalSet.size() != 1)
        {
            throw new LoginException("Could not find database name in subject");
        }
        String database = dbPrincipalSet.iterator().next().getName();

        // Get username and password to connect with
        NameCallback nameCallback = new NameCallback("User name: ");
        PasswordCallback passwordCallback = new PasswordCallback("Password: ", false);
        try
        {
            // Both callbacks go in a single handle call; if the handler rejects either one, the
            // whole login fails with the rejected callback named in the message.
            callbackHandler.handle(new Callback[]
            { nameCallback, passwordCallback });
        }
        catch (UnsupportedCallbackException uce)
        {
            LoginException le = new LoginException("Unsupported callback " + uce.getCallback());
            le.initCause(uce);
            throw le;
        }
        catch (IOException ioe)
        {
            LoginException le = new LoginException(ioe.getMessage());
            le.initCause(ioe);
            throw le;
        }
        String username = nameCallback.getName();
        char[] password = passwordCallback.getPassword();
        try
        {
            // Connecting is the actual credential check. A rejected login surfaces as a
            // LoginException with the MinetraException as its cause.
            session.connect(username, new String(password), database);
        }
        catch (MinetraException xe)
        {
            LoginException le = new LoginException(xe.getMessage());
            le.initCause(xe);
            throw le;
        }

        // Get the user and the user's groups from X-Hive
        session.begin();
        MinetraUserIf user = session.getUser();
        usernamePrincipal = new MinetraUsernamePrincipal(user.getName());
        groupPrincipals = new ArrayList<MinetraGroupnamePrincipal>();
        // Each group the user belongs to becomes one group principal; a user with no groups yields
        // an empty list, which commit then adds without effect.
        Iterator<? extends MinetraGroupIf> i = user.groups();
        while (i.hasNext())
        {
            MinetraGroupIf group = i.next();
            groupPrincipals.add(new MinetraGroupnamePrincipal(group.getName()));
        }
        session.commit();
        session.disconnect();
        // The principals stay in fields only; the subject is not touched until commit.
        state = State.AUTHENTICATED;
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.security.auth.spi.LoginModule#commit()
     */
    public boolean commit() throws LoginException
    {
        // Returning false when login did not succeed tells the LoginContext to ignore this module,
        // as the LoginModule contract defines.
        if (state != State.AUTHENTICATED)
        {
            return false;
        }
        subject.getPrincipals().add(usernamePrincipal);
        subject.getPrincipals().addAll(groupPrincipals);
        state = State.COMMITTED;
        return true;
    }

    /**
     * Removes this module's principals from the subject and forgets them; if commit never ran, the
     * removes find nothing and change nothing, since Set.remove ignores absent elements.
     */
    private void reset()
    {
        // The principals are not set when login did not succeed
        if (usernamePrincipal != null)
            subject.getPrincipals().remove(usernamePrincipal);
        if (groupPrincipals != null)
            subject.getPrincipals().removeAll(groupPrincipals);
        usernamePrincipal = null;
        groupPrincipals = null;
        state = State.INITIALIZED;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.security.auth.spi.LoginModule#abort()
     */
    public boolean abort() throws LoginException
    {
        // True means there was a login to undo, either still pending (AUTHENTICATED) or already in
        // the subject (COMMITTED); from INITIALIZED this returns false.
        boolean result = (state == State.AUTHENTICATED || state == State.COMMITTED);
        reset();
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.security.auth.spi.LoginModule#logout()
     */
    public boolean logout() throws LoginException
    {
        // Logout succeeds unconditionally, and because reset leaves the state INITIALIZED the same
        // instance can run login again.
        reset();
        return true;
    }

}
