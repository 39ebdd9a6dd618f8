package com.minetra.util;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * DatabaseServer.checkLicenseKey refuses a login with error 301 when checkLicense gives a message.
 */
public class LicenseKeyCheckTest {

    @Test
    public void refusesAKey() {
        assertNotNull(LicenseKeyCheck.checkLicense("ABCD-1234-EFGH-5678"));
    }
}
