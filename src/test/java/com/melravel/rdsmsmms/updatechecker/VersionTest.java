/*
 * Checks that Version compares dotted names number by number, and that
 * UpdateUtil.isUpdateAvailable with both codes at 0 compares names and rejects a name that does
 * not parse.
 */
package com.melravel.rdsmsmms.updatechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionTest {

    @Test
    public void comparesDottedVersionsPartByPart() {
        // Compared as numbers, 10 > 9, even though the string "1.10" sorts before "1.9". Likewise
        // 1 < 2 decides the second case before any later parts count.
        assertTrue(new Version("1.10").compareTo(new Version("1.9")) > 0);
        assertTrue(new Version("1.2.3").compareTo(new Version("2")) < 0);
        // A missing part counts as 0, so "1.2" equals "1.2.0".
        assertEquals(0, new Version("1.2").compareTo(new Version("1.2.0")));
    }

    @Test
    public void updateCheckFallsBackToNamesAndRejectsMalformedOnes() {
        UpdateInformation installed = new UpdateInformation("1.9", 0);
        assertTrue(UpdateUtil.isUpdateAvailable(installed, new UpdateInformation("1.10", 0)));
        // "1.x" does not parse as a version, so it is not treated as an update, even though the
        // text differs from 1.9.
        assertFalse(UpdateUtil.isUpdateAvailable(installed, new UpdateInformation("1.x", 0)));
    }
}
