/*
 * Package and version helpers for the updater: reading the installed version name and code,
 * deciding whether a remote build is newer, and streaming a file from a URL to local storage.
 * UpdateChecker builds an UpdateInformation from the installed values and passes it, together with
 * the remote one, to isUpdateAvailable. It then calls downloadData, which uses connectTo, to write
 * the APK.
 */
package com.melravel.rdsmsmms.updatechecker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.melravel.rdsmsmms.log.Logg;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

public class UpdateUtil {

    static String getAppName(Context context) {
        // labelRes is a resource id, so the label string is looked up through getString.
        return context.getString(context.getApplicationInfo().labelRes);
    }

    static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppInstalledVersion(Context context) {
        String installedVersion = "0.0.0.0";
        try {
            installedVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }
        Logg.d("Installed App version: " + installedVersion);

        return installedVersion;
    }

    public static Integer getAppInstalledVersionCode(Context context) {
        // 0 is the fallback version code when the package lookup fails.
        Integer installedVersionCode = 0;
        try {
            installedVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }
        Logg.d("Installed App version code: " + installedVersionCode);

        return installedVersionCode;
    }

    static Boolean isUpdateAvailable(UpdateInformation installedVersion, UpdateInformation latestVersion) {
        // Version codes decide whenever the remote code is positive. A remote code of 42 against
        // an installed 41 is an update, while 41 or less is not. A null or 0 remote code falls
        // through to comparing version names.
        if(latestVersion.getLatestVersionCode() != null && latestVersion.getLatestVersionCode() > 0) {
            if (latestVersion.getLatestVersionCode() > installedVersion.getLatestVersionCode()) {
                return true;
            } else {
                return false;
            }
        }

        if(TextUtils.equals(installedVersion.getLatestVersion(), "0.0.0.0") || TextUtils.equals(latestVersion.getLatestVersion(), "0.0.0.0")) {
            return false;
        }

        // Version parses and compares the names, so 1.2 against 1.3 reports an update. Any
        // exception from parsing or comparing gives false.
        try {
            Version versionInstalledApp = new Version(installedVersion.getLatestVersion());
            Version newVersionFound = new Version(latestVersion.getLatestVersion());

            if (versionInstalledApp.compareTo(newVersionFound) < 0) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Copies in 1024-byte chunks until the end of the stream and returns true whenever no
     * exception occurs. An IOException from connecting, opening the file or copying is logged and
     * rethrown. Both streams are closed quietly in every case.
     */
    public static boolean downloadData(String apkURL, String destinationApkFile) throws IOException {
        InputStream input = null;
        OutputStream output = null;

        try {
            input = connectTo(apkURL);
            File destApkFile = new File(destinationApkFile);
            output = new FileOutputStream(destApkFile);

            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data, 0, 1024)) != -1) {
                output.write(data, 0, count);
            }
        } catch (IOException e) {
            Logg.exception(e);
            throw e;
        } finally {
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(output);
        }

        return true;
    }

    private static InputStream connectTo(String apkString) throws IOException {
        URL url = new URL(apkString);
        URLConnection connection = url.openConnection();
        // The 15 s connect timeout and the 20 s limit between reads stop the worker thread from
        // waiting indefinitely on a stalled server.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.connect();

        return new BufferedInputStream(connection.getInputStream());
    }
}
