package com.minetra.security;

/**
 * Security configuration interface for X-Hive, used to enable or disable Java authentication.
 * 
 */
public interface MinetraSecurityConfigIf
{
    /**
     * Enables Java authentication.
     * 
     * @param loginConfigName the name of the login configuration to be used
     * @param nameHandler The {@link MinetraNameHandlerIf} to be used
     */
    public void enableJavaAuthentication(String loginConfigName, MinetraNameHandlerIf nameHandler);
    
    /**
     * Disables Java authentication.
     */
    public void disableJavaAuthentication();
    
    /**
     * Check for authentication usage.
     * 
     * @return true if Java authentication is enabled.
     */
    public boolean usesJavaAuthentication();
}
