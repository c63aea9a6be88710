/*
 * Runs UpdateChecker against a local UpdateServer to which the host of UPDATE_URL_TO_CHECK is
 * routed. Each test writes the update JSON, and sometimes an APK, into a temporary folder at that
 * URL's path, runs the check, then waits for either an install activity or a log line. The tests
 * cover downloading and installing a newer version, no update for the installed version code, no
 * update for malformed JSON, falling back to version names when no code is given, and refusing a
 * version name that would write outside the update folder.
 */
package com.melravel.rdsmsmms.updatechecker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.melravel.rdsmsmms.MainActivity;
import com.melravel.rdsmsmms.R;
import com.melravel.rdsmsmms.TestPc;
import com.melravel.rdsmsmms.stubs.UpdateServer;
import com.melravel.rdsmsmms.util.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    @Rule
    public TemporaryFolder mServed = new TemporaryFolder();
    private UpdateServer mServer;
    private File mJson;
    private MainActivity mActivity;
    private File mUpdates;

    @Before
    public void setUp() throws Exception {
        // The private constant is read by reflection so that the served JSON path and the routed
        // host follow the real check URL.
        URL checked = new URL(ReflectionHelpers.<String>getStaticField(UpdateChecker.class, "UPDATE_URL_TO_CHECK"));
        mServer = new UpdateServer(mServed.getRoot());
        mServer.route(checked.getHost());
        // The JSON file is placed at the URL's path under the served root, so a request for that
        // path returns it.
        mJson = new File(mServed.getRoot(), checked.getPath());
        mJson.getParentFile().mkdirs();
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears the activities started while MainActivity was set up, so that
        // peekNextStartedActivity later sees only an install intent.
        shadowOf(mActivity.getApplication()).clearNextStartedActivities();
        // This is the folder downloads land in. assertNothingInstalled expects it to be empty.
        mUpdates = FileUtil.getOrCreateStorageDirectory(mActivity, "apk-updates");
        // FileProvider keeps its roots for the process, but each test has its own files folder
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void downloadsANewerVersionAndStartsItsInstallation() throws Exception {
        byte[] apk = new byte[100000];
        // The fixed seed gives the same 100000 bytes on every run. They are compared byte for byte
        // with the downloaded 2.0.apk, which is named after latestVersion.
        new Random(6).nextBytes(apk);
        Files.write(mServed.newFile("app.apk").toPath(), apk);
        Intent install = checkUntilInstall("{'latestVersion': '2.0', 'latestVersionCode': 2, "
                + "'releaseNotes': ['Faster', 'Fixes'], 'url': '" + mServer.url("/app.apk") + "'}");

        // The APK is served from /app.apk but stored as <latestVersion>.apk in the update folder.
        assertArrayEquals(apk, Files.readAllBytes(new File(mUpdates, "2.0.apk").toPath()));
        ViewGroup layout = mActivity.findViewById(R.id.mainLayout);
        // The ready message is the second-to-last child of mainLayout, so this depends on the
        // order in which views are added.
        TextView ready = (TextView) layout.getChildAt(layout.getChildCount() - 2);
        assertEquals("Version 2.0 is available:\nFaster\nFixes", ready.getText().toString());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.melravel.rdsmsmms.provider/apk_updates/2.0.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void theInstalledVersionCodeOrAMalformedJsonIsNoUpdate() throws Exception {
        // latestVersionCode 1 counts as no update because it equals the installed code.
        checkUntilLogged("{'latestVersion': '1.0', 'latestVersionCode': 1, 'url': '" + mServer.url("/app.apk") + "'}",
                "There is no update available");
        // The JSON is cut off after 'url, so parsing fails and the matching message is logged.
        checkUntilLogged("{'latestVersion': '2.0', 'latestVersionCode': 2, 'url", "The JSON updater file is mal-formatted");
        assertNothingInstalled();
    }

    @Test
    public void withoutACodeTheVersionNamesDecide() throws Exception {
        mServed.newFile("app.apk");
        // Without codes, 0.9 is older than the installed name and 1.1 is newer, so only the second
        // check downloads and starts an install. The served app.apk is an empty file.
        checkUntilLogged("{'latestVersion': '0.9', 'url': '" + mServer.url("/app.apk") + "'}", "There is no update available");
        assertNothingInstalled();
        Intent install = checkUntilInstall("{'latestVersion': '1.1', 'url': '" + mServer.url("/app.apk") + "'}");
        assertEquals("content://com.melravel.rdsmsmms.provider/apk_updates/1.1.apk", install.getDataString());
    }

    @Test
    public void refusesAVersionNameThatLeavesTheUpdateFolder() throws Exception {
        mServed.newFile("app.apk");
        checkUntilLogged("{'latestVersion': '../evil', 'latestVersionCode': 2, 'url': '" + mServer.url("/app.apk") + "'}",
                "Not able to store update");
        // '../evil' would resolve to evil.apk in the parent of apk-updates, so that file must not
        // exist there.
        assertFalse(new File(mUpdates.getParentFile(), "evil.apk").exists());
        assertNothingInstalled();
    }

    /** Serves the JSON and runs the check as the service's timer does. */
    private void check(String json) throws Exception {
        // The tests write JSON with single quotes for readability, and they become double quotes
        // here before the file is written as UTF-8.
        Files.write(mJson.toPath(), json.replace('\'', '"').getBytes("UTF-8"));
        UpdateChecker.runCheckForUpdate(mActivity.getApplicationContext());
    }

    private Intent checkUntilInstall(String json) throws Exception {
        check(json);
        assertTrue(TestPc.waitFor(() -> shadowOf(mActivity.getApplication()).peekNextStartedActivity() != null));
        return shadowOf(mActivity.getApplication()).getNextStartedActivity();
    }

    /** The check runs on its own thread: its last log line tells that it is over. */
    private void checkUntilLogged(String json, String logged) throws Exception {
        check(json);
        assertTrue(TestPc.waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith(logged))));
    }

    private void assertNothingInstalled() {
        assertNull(shadowOf(mActivity.getApplication()).peekNextStartedActivity());
        // The update folder must contain no files, so a refused or absent update leaves nothing
        // behind.
        assertEquals(0, mUpdates.list().length);
    }
}
