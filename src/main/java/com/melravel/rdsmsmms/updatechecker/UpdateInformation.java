/*
 * Mutable holder for one app version: its name, its numeric code, its release notes and its
 * download URL. The two-argument constructor sets only the name and the code, so the notes and the
 * URL stay null until they are set.
 */
package com.melravel.rdsmsmms.updatechecker;

import java.net.URL;

/**
 * One app version: the installed one, or the latest one read from the update JSON.
 */
public class UpdateInformation {
    private String mLatestVersion;
    /**
     * Boxed, so it can be null when no code is known, and comparing two of them needs equals, not
     * ==.
     */
    private Integer mLatestVersionCode;
    private String mReleaseNotes;
    private URL mUrlToDownload;

    public UpdateInformation() {
    }

    public UpdateInformation(String latestVersion, Integer latestVersionCode) {
        mLatestVersion = latestVersion;
        mLatestVersionCode = latestVersionCode;
    }

    public String getLatestVersion() {
        return mLatestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        mLatestVersion = latestVersion;
    }

    public Integer getLatestVersionCode() {
        return mLatestVersionCode;
    }

    public void setLatestVersionCode(Integer latestVersionCode) {
        mLatestVersionCode = latestVersionCode;
    }

    public String getReleaseNotes() {
        return mReleaseNotes;
    }

    public void setReleaseNotes(String releaseNotes) {
        mReleaseNotes = releaseNotes;
    }

    public URL getUrlToDownload() {
        return mUrlToDownload;
    }

    public void setUrlToDownload(URL urlToDownload) {
        mUrlToDownload = urlToDownload;
    }
}
