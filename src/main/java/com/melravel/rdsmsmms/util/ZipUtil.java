/*
 * Packs the files directly inside one folder into a flat zip archive, and unpacks a zip archive
 * into a directory; both methods report success as a boolean and log any IOException through Logg
 * instead of throwing. Unzipping walks every entry, skips those whose canonical path falls outside
 * the destination, creates directory entries, and streams file entries out through unzipEntry in
 * chunks of BUFFER bytes.
 */
package com.melravel.rdsmsmms.util;

import com.melravel.rdsmsmms.log.Logg;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
	private static final int BUFFER = 1024;

	public static boolean zipFolder(File sourceDir, File zipFile) {
		// Ensure the source dir and zip file are valid
		if (sourceDir == null || zipFile == null)
			return false;		
		// Holds all the files within the folder to be zipped.
		File[] fileList = sourceDir.listFiles();
		// Ensure the folder to zip is not empty
		if (fileList == null || fileList.length == 0) {
			return false;
		}
		// One buffer is reused for every file; each read fills at most BUFFER bytes, and only
		// count bytes are written.
		byte data[] = new byte[BUFFER];
		FileInputStream fin = null;
		FileOutputStream fout = null;
		ZipOutputStream zout = null;
		try {
			fout = new FileOutputStream(zipFile);
			zout = new ZipOutputStream(fout);
			// Iterating through each source file
			for (File currentFile : fileList) {
				fin = new FileInputStream(currentFile);
				// Entries take only the file name, so the archive is flat and holds no folder
				// path.
				ZipEntry entry = new ZipEntry(currentFile.getName());
				zout.putNextEntry(entry);
				int count;

				while ((count = fin.read(data)) > 0) {
					zout.write(data, 0, count);
				}

				zout.closeEntry();
				fin.close();
			}
		} catch (IOException e) {
			Logg.exception(e);
			return false;
		} finally {
			// Closing can fail too, and such a failure makes the result false even when every file
			// was written.
			try {
				if (fin != null) {
					fin.close();
				}
				if (zout != null) {
					zout.flush();
					zout.close();
				}
				if (fout != null) {
					fout.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				Logg.exception(e);
				return false;
			}

		}

		return true;
	}

	
	
	public static boolean unzipFolder(final File zipFile, File destinationDirectory) {
		try (ZipFile zfile = new ZipFile(zipFile)) {
            String destinationPath = null;
            if (destinationDirectory != null) {
                // The canonical form plus a trailing separator makes the prefix check exact. With
                // destination /out/, an entry ../x resolves to /x and is skipped, and a sibling
                // /outside does not match /out/. With no destination, no check runs and entries
                // resolve against the working directory.
                destinationPath = destinationDirectory.getCanonicalPath();
                if (!destinationPath.endsWith(File.separator)) {
                    destinationPath += File.separator;
                }
            }
            Enumeration<? extends ZipEntry> entries = zfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File file = new File(destinationDirectory, new String(entry.getName().getBytes()));
                // Skip entries that would end up outside the destination directory
                if (destinationPath != null && !file.getCanonicalPath().startsWith(destinationPath)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    unzipEntry(zfile, entry, file);
                }
            }
        } catch (IOException e) {
            Logg.exception(e,"ZipUtil: unzipFolder failed"+e);
            return false;
        }
		return true;
	}
	
	
	private static void unzipEntry(ZipFile zfile, ZipEntry entry, File outputFile) throws IOException {

        // Missing parent folders are created because a file entry may come before, or without, an
        // entry for its directory.
        outputFile.getParentFile().mkdirs();

        try (BufferedInputStream inputStream = new BufferedInputStream(zfile.getInputStream(entry));
             BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            byte[] buffer = new byte[BUFFER];
            int read = 0;
            while ((read = inputStream.read(buffer, 0, BUFFER)) != -1) {
                outputStream.write(buffer, 0, read);
            }

            outputStream.flush();
        }
	}
}
