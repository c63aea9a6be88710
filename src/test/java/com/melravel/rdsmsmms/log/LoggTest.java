/*
 * Checks Logg's file output. A very long entry rolls the log over into a ".old" file, and later
 * entries go on in a fresh ".txt" file. An exception is written with the caller's text and its own
 * message. Logging an exception with no context set finishes without throwing. Each test starts
 * from a new LogWriter and a set service context, and logFile reads the current file back.
 */
package com.melravel.rdsmsmms.log;

import static org.junit.Assert.assertTrue;

import com.melravel.rdsmsmms.BTAndroidPcService;
import com.melravel.rdsmsmms.MainActivity;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** The log file that the PC's LOG request zips. */
@RunWith(RobolectricTestRunner.class)
public class LoggTest {

    @Before
    public void freshLogWriter() {
        // A new static writer keeps one test's file state out of the next, and setting the service
        // context gives the logger a context to write with.
        ReflectionHelpers.setStaticField(Logg.class, "mLogWriter", new LogWriter());
        ReflectionHelpers.setStaticField(BTAndroidPcService.class, "mContext", RuntimeEnvironment.getApplication());
    }

    @Test
    public void theLogGoesOnInANewFileAfterTheRollOver() throws IOException {
        // One entry of 6 * 1024 * 1024 = 6,291,456 characters is enough for the roll-over that the
        // assertions below expect.
        Logg.d(StringUtils.repeat('x', 6 * 1024 * 1024));
        Logg.d("after the roll-over");
        assertTrue(new File(LogWriter.getLogFolder(), BTAndroidPcService.getProcessName() + ".old").exists());
        assertTrue(logFile().contains("after the roll-over"));
    }

    @Test
    public void anExceptionIsLoggedWithItsMessage() throws IOException {
        Logg.exception(new IOException("disk"), "Not able to read from file: body.txt");
        assertTrue(logFile().contains("[EXCEPT] - Not able to read from file: body.txt"));
        assertTrue(logFile().contains("java.io.IOException: disk"));
    }

    @Test
    public void anExceptionBeforeTheServiceStartsIsOnlyLoggedToLogcat() {
        // With both contexts null the test only checks that the call does not throw; it makes no
        // assertion.
        ReflectionHelpers.setStaticField(BTAndroidPcService.class, "mContext", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "mContext", null);
        Logg.exception(new IOException("no context yet"));
    }

    private static String logFile() throws IOException {
        File file = new File(LogWriter.getLogFolder(), BTAndroidPcService.getProcessName() + ".txt");
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }
}
