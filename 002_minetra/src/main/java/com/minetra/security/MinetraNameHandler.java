package com.minetra.security;

import com.minetra.error.MinetraException;

import java.util.HashSet;
import java.util.Set;

import javax.security.auth.Subject;

/**
 * Implementation of the standard X-Hive class that translates the principals in a Subject to
 * a username and a set of groupnames.
 *
 */
public class MinetraNameHandler implements MinetraNameHandlerIf
{
	public String getUserName(Subject subject)
	{
		// The subject must hold exactly one username principal, as MinetraLoginModule.commit adds.
		// Otherwise an MinetraException is thrown.
		Set<MinetraUsernamePrincipal> usernameSet = subject.getPrincipals(MinetraUsernamePrincipal.class);
		if (usernameSet.size() != 1)
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "Could not find username in subject");
        return usernameSet.iterator().next().getName();
	}
	
	public Set<String> getGroupNames(Subject subject)
	{
		// No group principals gives an empty set, not an error. Duplicate names collapse into one
		// entry.
		Set<MinetraGroupnamePrincipal> groupnameSet = subject.getPrincipals(MinetraGroupnamePrincipal.class);
		Set<String> result = new HashSet<String>();
		for (MinetraGroupnamePrincipal principal : groupnameSet)
			result.add(principal.getName());
		return result;
	}

}
