/*
 * Checks that release 5, built with SDK bound 30, counts as newer only for an installed code below
 * 5 on SDK 30 or above.
 */
package com.example.myvpn

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateReleaseTest {
    @Test fun onlyAHigherVersionCodeOnASupportedSdkIsNewer() {
        val release = UpdateRelease(5, "1.4.0", "https://site.example/a.apk", "", 30)
        assertTrue(release.isNewerThan(4, 30))
        assertFalse(release.isNewerThan(5, 35))
        assertFalse(release.isNewerThan(4, 29))
    }
}
