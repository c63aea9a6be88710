package com.melravel.rdsmsmms.updatechecker;

/**
 * A dotted numeric version such as "1.10.2". Parts compare as numbers, so 1.10 is greater than
 * 1.9, and missing parts count as 0, so 1.2 equals 1.2.0.
 */
public class Version implements Comparable<Version> {
    private final String[] mParts;

    public Version(String version) {
        if (version == null || !version.matches("[0-9]+(\\.[0-9]+)*")) {
            throw new IllegalArgumentException("Invalid version format: " + version);
        }
        mParts = version.split("\\.");
    }

    @Override
    public int compareTo(Version that) {
        int length = Math.max(mParts.length, that.mParts.length);
        for (int i = 0; i < length; i++) {
            long thisPart = i < mParts.length ? Long.parseLong(mParts[i]) : 0;
            long thatPart = i < that.mParts.length ? Long.parseLong(that.mParts[i]) : 0;
            if (thisPart != thatPart) {
                return thisPart < thatPart ? -1 : 1;
            }
        }
        return 0;
    }
}
