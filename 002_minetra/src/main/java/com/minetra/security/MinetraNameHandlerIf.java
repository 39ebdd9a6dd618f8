package com.minetra.security;

import java.util.Set;

import javax.security.auth.Subject;

/**
 * Interface for objects that translate the principals in a {@link javax.security.auth.Subject}
 * to a username and a set of groupnames, as passed to
 * {@link MinetraSecurityConfigIf#enableJavaAuthentication(String, MinetraNameHandlerIf)}.
 *
 */
public interface MinetraNameHandlerIf
{
	/**
     * Returns the username that corresponds to the principals in that {@link Subject}.
     * 
     * @param subject The {@link javax.security.auth.Subject} containing the principals
     * @return the userName
     */
	public String getUserName(Subject subject);

	/**
     * Returns the groupnames that corresponds to the principals in that {@link Subject}.
     * 
     * @param subject The {@link javax.security.auth.Subject} containing the principals
     * @return the groupnames 
     */
	public Set<String> getGroupNames(Subject subject);
}
