/*
 * Checks a fixed JSON endpoint for a newer app build and, if one exists, downloads its APK and
 * starts the system installer. runCheckForUpdate fetches and parses the JSON on a worker thread
 * and compares it with the installed build through UpdateUtil. It then posts to the main thread to
 * notify MainActivity and call downloadUpdate. downloadUpdate uses a second worker thread to fetch
 * the APK or reuse a cached copy, then posts back to notify again and launch the installer. The
 * storage and installer steps get their context from MainActivity's static accessors.
 */
package com.melravel.rdsmsmms.updatechecker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.melravel.rdsmsmms.MainActivity;
import com.melravel.rdsmsmms.log.Logg;
import com.melravel.rdsmsmms.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {
    private static final String UPDATE_URL_TO_CHECK = "https://updates.example/rd-version/RD-update.json";
    /**
     * Keys expected in the update JSON. latestVersion and url are required, while
     * latestVersionCode and releaseNotes are optional (see GetLatestAppVersion).
     */
    private static final String KEY_LATEST_VERSION = "latestVersion";
    private static final String KEY_LATEST_VERSION_CODE = "latestVersionCode";
    private static final String KEY_RELEASE_NOTES = "releaseNotes";
    private static final String KEY_URL = "url";
    /**
     * This MIME type makes ACTION_VIEW open the package installer for the APK.
     */
    private static final String ANDROID_INSTALL_TYPE = "application/vnd.android.package-archive";

    public static void runCheckForUpdate(final Context context) {
        Logg.d("Run check for updates");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The check runs on the worker thread, so a null context ends the update check
                // before any network access.
                if (context == null) {
                    Logg.d("context == null, SKIP!");
                    return;
                }
                final UpdateInformation latestVersion = GetLatestAppVersion();
                if (latestVersion != null) {
                    UpdateInformation installedVersion = new UpdateInformation(UpdateUtil.getAppInstalledVersion(context), UpdateUtil.getAppInstalledVersionCode(context));
                    if (UpdateUtil.isUpdateAvailable(installedVersion, latestVersion)) {
                        Logg.d("There is an update available with version: " + latestVersion.getLatestVersion() + " - version code: " + latestVersion.getLatestVersionCode());

                        // The MainActivity callback and the download start are posted to the main
                        // looper so that the UI is notified on the main thread. downloadUpdate
                        // then moves the network work off that thread again.
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (MainActivity.getMainActivity() != null) {
                                    MainActivity.getMainActivity().notifyUpdateReady(latestVersion);
                                }
                                Logg.d("There is a new version available: " + latestVersion.getLatestVersion()
                                        + " - code: " + latestVersion.getLatestVersionCode()
                                        + ", releasenotes: " + latestVersion.getReleaseNotes());
                                downloadUpdate(latestVersion);
                            }
                        });
                    } else {
                        Logg.d("There is no update available, already running with latest version: " + installedVersion.getLatestVersion());
                    }
                }
            }
        }).start();

    }

    public static void downloadUpdate(final UpdateInformation newVersion) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This call blocks while it downloads or reuses a cached file. A null result means
                // the file could not be placed or fetched, and in that case nothing is notified or
                // installed.
                final File fileAPKToInstall = getFileAPKToInstall(newVersion);
                if (fileAPKToInstall != null) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (MainActivity.getMainActivity() != null) {
                                        MainActivity.getMainActivity().notifyUpdateDownloaded(newVersion);
                                    }
                                    Logg.d("Initiate installation of version: " + newVersion.getLatestVersion() + " - code: " + newVersion.getLatestVersionCode());
                                    startInstallationOfApk(fileAPKToInstall);
                                }
                            });
                }
            }
        }).start();
    }

    public static void startInstallationOfApk(File apkFile) {
        // The APK is shared through the FileProvider authority as a content URI rather than a file
        // path. FLAG_GRANT_READ_URI_PERMISSION lets the installer read that URI, and
        // FLAG_ACTIVITY_NEW_TASK allows starting the activity from a context that is not an
        // activity.
        Uri apkUri = FileProvider.getUriForFile(MainActivity.getContext(), "com.melravel.rdsmsmms.provider", apkFile);
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, ANDROID_INSTALL_TYPE);
        MainActivity.getContext().startActivity(intent);
    }

    private static File getFileAPKToInstall(UpdateInformation newVersion) {
        File updateRootDir = FileUtil.getOrCreateStorageDirectory(MainActivity.getContext(), "apk-updates");
        // The file is named after the version string, so 2.4.1 becomes 2.4.1.apk. An APK already
        // downloaded for that version is reused instead of being fetched again.
        File fileToStore = new File(updateRootDir, newVersion.getLatestVersion() + ".apk");
        // The version name comes from the remote JSON. A value such as ../x would resolve outside
        // apk-updates, so such names are rejected.
        if (!isInsideDirectory(updateRootDir, fileToStore)) {
            Logg.d("Not able to store update, invalid version name: " + newVersion.getLatestVersion());
            return null;
        }
        if (!fileToStore.exists()) {
            Logg.d("File " + fileToStore.toString() + " does not exist locally, download it!");
            try {
                // downloadData either returns true or throws, so the false branch is defensive.
                // Both kinds of failure return null.
                boolean downloaded = UpdateUtil.downloadData(newVersion.getUrlToDownload().toString(), fileToStore.toString());
                if (downloaded) {
                    Logg.d("APK downloaded!");
                } else {
                    Logg.d("Not able to downloaded APK!");
                    return null;
                }
            } catch (IOException exp) {
                Logg.d("Not able to download update! " + exp.toString());
                return null;
            }
        }
        return fileToStore;
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links. The trailing
     * separator prevents a match on a sibling prefix: with base /data/apk-updates, the file
     * /data/apk-updates2/x.apk does not start with /data/apk-updates/ and is rejected. A null
     * directory falls back to the process working directory, and any IOException counts as
     * outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            File base = directory != null ? directory : new File("");
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns null on any network or JSON failure. latestVersion and url must be present, or
     * getString throws JSONException. A missing version code becomes 0 through optInt, which makes
     * isUpdateAvailable fall back to comparing version names.
     */
    private static UpdateInformation GetLatestAppVersion() {
        try {
            JSONObject json = readJsonFromUrl();
            UpdateInformation updateInformation = new UpdateInformation();
            updateInformation.setLatestVersion(json.getString(KEY_LATEST_VERSION).trim());
            updateInformation.setLatestVersionCode(json.optInt(KEY_LATEST_VERSION_CODE));
            JSONArray releaseNotes = json.optJSONArray(KEY_RELEASE_NOTES);
            if (releaseNotes != null) {
                StringBuilder notes = new StringBuilder();

                // Each note is trimmed, and the notes are joined with the platform line separator,
                // with none after the last entry. For example, " Fix A" and "Fix B " become Fix A,
                // a newline, then Fix B.
                for (int i = 0; i < releaseNotes.length(); i++) {
                    notes.append(releaseNotes.getString(i).trim());
                    if (i != releaseNotes.length() - 1) {
                        notes.append(System.getProperty("line.separator"));
                    }
                }
                updateInformation.setReleaseNotes(notes.toString());
            }
            updateInformation.setUrlToDownload(new URL(json.getString(KEY_URL).trim()));

            return updateInformation;
        } catch (IOException e) {
            Logg.d("The server is not accessible or there isn't an active Internet connection.");
        } catch (JSONException e) {
            Logg.d("The JSON updater file is mal-formatted. Not able to check for updates.");
        }

        Logg.d("Not able to resolve latest App version");
        return null;
    }

    private static JSONObject readJsonFromUrl() throws IOException, JSONException {
        URL url;
        try {
            url = new URL(UPDATE_URL_TO_CHECK);
        } catch (MalformedURLException e) {
            // The URL is a constant, so a malformed one is a programming error. It is rethrown
            // unchecked instead of being reported as an IOException.
            throw new RuntimeException(e);
        }

        InputStream is = url.openStream();
        try {
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            int cp;
            // Reads the whole UTF-8 response into memory one char at a time before parsing. The
            // finally block closes the stream whether parsing succeeds or throws.
            while ((cp = rd.read()) != -1) {
                sb.append((char) cp);
            }

            String jsonText = sb.toString();
            JSONObject json = new JSONObject(jsonText);

            return json;
        } finally {
            is.close();
        }
    }
}
