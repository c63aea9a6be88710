package com.melravel.rdsmsmms.android.mms;

/**
 * MIME type names and checks used for MMS parts. The checks compare the type's prefix and
 * accept null, which matches nothing.
 */
public class ContentType {
    public static final String APP_SMIL = "application/smil";

    private ContentType() {
    }

    public static boolean isImageType(String type) {
        return type != null && type.startsWith("image/");
    }

    public static boolean isTextType(String type) {
        return type != null && type.startsWith("text/");
    }

    public static boolean isAudioType(String type) {
        return type != null && type.startsWith("audio/");
    }

    public static boolean isVideoType(String type) {
        return type != null && type.startsWith("video/");
    }
}
