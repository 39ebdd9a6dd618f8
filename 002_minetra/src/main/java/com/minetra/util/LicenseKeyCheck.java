package com.minetra.util;

/**
 * Checks the license key of a federation; DatabaseServer runs it on every login other than the
 * superuser's.
 * <p>
 * What makes a key valid is not part of this code base, so no key is accepted: every key is
 * refused with a message, and there is no setting that turns the check off.
 */
public final class LicenseKeyCheck {

    private LicenseKeyCheck() {
    }

    /**
     * @param key the license key of the federation
     * @return null for a valid key, otherwise the reason the key is refused
     */
    public static String checkLicense(String key) {
        // The key is never read, so null, empty and well-formed keys all get this same non-null
        // refusal.
        return "Invalid license key: this build accepts no license key";
    }
}
