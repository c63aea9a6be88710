/*
 * Reads, lists, copies and deletes files under one app storage root, the "rd-service" folder
 * inside the app's external files directory. Every context-based method resolves its directory
 * argument against that root through getExternalStorageDirectory, which creates the root on first
 * use. Lookups that find nothing return an empty string or false instead of throwing, so callers
 * must check for those values.
 */
package com.melravel.rdsmsmms.util;

import android.content.Context;

import com.melravel.rdsmsmms.log.Logg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class FileUtil {
    private static final String DIRECTORY_STORAGE_NAME = "rd-service";

    /**
     * Builds the path under the storage root and creates any missing parent folders; a failed
     * mkdirs is reported through Logg.logAndCrasch.
     */
    public static File getOrCreateStorageDirectory(Context context, final String directory) {
        File storageDir = getExternalStorageDirectory(context);
        File dir = new File(storageDir, directory);

        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Logg.logAndCrasch("FileUtil: Directory not created: " + directory);
            }
        }

        return dir;
    }

    public static String getFileWithExtensionTypeFromStorageDirectory(Context context, final String directory, final String extension) {
        File storageDir = getExternalStorageDirectory(context);
        File dir = new File(storageDir, directory);

        if (dir.exists()) {
            // Returns the first match in listFiles order, which File does not define, so with
            // several matching files the one picked can differ between runs.
            for (File currentFile : dir.listFiles()) {
                if (!currentFile.isDirectory()) {
                    String fileName = currentFile.getName();
                    // FilenameUtils.getExtension returns the text after the last dot without the
                    // dot, so "config.json" gives "json"; the comparison is case-sensitive and the
                    // argument must omit the dot.
                    String currentFileExtension = FilenameUtils.getExtension(fileName);
                    if (extension.equals(currentFileExtension)) {
                        Logg.d("Found following file with extension: " + extension + " - " + fileName);
                        return currentFile.getAbsolutePath();
                    }
                }
            }
        }
        Logg.d("Did not find any file with extension: " + extension);
        // An empty string means the directory is missing or holds no matching file.
        return "";
    }

    public static String[] getStorageSubDirectories(Context context) {
        File storageDir = getExternalStorageDirectory(context);
        List<String> subDirectoriesAsStrings = new ArrayList<>();

        for (File currentFile : storageDir.listFiles()) {
            if (currentFile.isDirectory()) {
                subDirectoriesAsStrings.add(currentFile.getName());
            }
        }

        // Holds names only, not paths; callers pass them back as the directory argument of the
        // other methods.
        return subDirectoriesAsStrings.toArray(new String[0]);
    }

    public static boolean directoryHasContent(Context context, final String directory) {
        File sdcard = getExternalStorageDirectory(context);
        File dir = new File(sdcard, directory);
        if (dir.exists()) {
            // dir.list() counts subdirectories as well as files, so a folder holding only an empty
            // subfolder still reports content.
            int numberOfFiles = dir.list().length;
            Logg.d("Directory: " + directory + " contains " + numberOfFiles + " files");
            return numberOfFiles > 0;

        } else {
            return false;
        }

    }

    public static String getTextContentOfFile(Context context, final String directory, final String fileName) {
        File storageDir = getExternalStorageDirectory(context);
        File dir = new File(storageDir, directory);

        if (dir.exists()) {
            File file = new File(dir, fileName);
            StringBuilder text = new StringBuilder();

            // readLine drops line terminators, so the lines are joined with no separator: a file
            // holding "ab" and "cd" on two lines returns "abcd".
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;

                while ((line = br.readLine()) != null) {
                    text.append(line);
                }

                return text.toString();

            } catch (IOException e) {
                Logg.exception(e, "Not able to read from file: " + fileName);
            }
        }

        // Also returned when the directory is missing or reading failed, so these cases look the
        // same as an empty file.
        return "";
    }

    public static void listStorageDirectories(Context context) {
        String path = getExternalStorageDirectory(context).getAbsolutePath();
        Logg.d("Path: " + path);
        File root = new File(path);
        File[] s = root.listFiles();
        Logg.d("Size: " + s.length);
        for (int i = 0; i < s.length; i++) {
            Logg.d("FileName:" + s[i].getName());
        }
    }

    public static void deleteDirectory(Context context, final String directory) {
        File sdcard = FileUtil.getExternalStorageDirectory(context);
        File directoryToClean = new File(sdcard, directory);
        if (directoryToClean.exists()) {
            deleteRecursive(directoryToClean);
            Logg.d("Directory: " + directory + " has been deleted!");
        } else {
            Logg.d("Not able to delte directory: " + directory);
        }
    }

    public static void copyFile(File src, File dst) throws IOException {
        // Parent folders are created first because FileOutputStream cannot open a file inside a
        // folder that does not exist.
        if (!dst.getParentFile().exists()) {
            dst.getParentFile().mkdirs();
        }
        if (!dst.exists()) {
            dst.createNewFile();
        }

        FileChannel in = null, out = null;
        try {
            in = new FileInputStream(src).getChannel();
            // FileOutputStream truncates an existing destination, so the copy replaces its earlier
            // content instead of merging with it.
            out = new FileOutputStream(dst).getChannel();
            // Copies the whole source, from position 0 up to its size at this moment, into the
            // destination channel.
            out.transferFrom(in, 0, in.size());
        } finally {
            if (in != null) in.close();
            if (out != null) out.close();
        }
    }

    private static void deleteRecursive(File fileOrDirectory) {
        // Children are deleted before their folder because File.delete does not remove a non-empty
        // directory; delete results are not checked.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    private static File getExternalStorageDirectory(Context context) {
        // getExternalFilesDir(null) is the app-specific external files folder, and all of this
        // class's storage sits in the "rd-service" subfolder beneath it.
        File dir = new File(context.getExternalFilesDir(null), DIRECTORY_STORAGE_NAME);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Logg.logAndCrasch("FileUtil: Directory not created: " + DIRECTORY_STORAGE_NAME);
            }
        }
        return dir;
    }
}
