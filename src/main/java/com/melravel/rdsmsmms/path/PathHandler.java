package com.melravel.rdsmsmms.path;

import android.os.Environment;

import com.melravel.rdsmsmms.log.Logg;
import com.melravel.rdsmsmms.util.StringsUtil;

import java.io.File;
import java.util.Locale;

public class PathHandler {

	/**
	 * Folder names, in lowercase, tried in this order on paths outside the base path. The slashes
	 * on both sides keep a match to a whole path segment.
	 */
	private static final String[] POSSIBLE_SYMLINK_FOLDERS = {	"/handi/", 
														"/dcim/", 
														"/messaging/"
														};

	/**
	 * Static state shared by every caller. It stays null until setBasePathProvider runs, and
	 * isBasePathReady reports whether that has happened.
	 */
	private static BasePathProvider mBasePathProvider;

	/**
	 * Prefix marking a stored path that is kept absolute. uriToAbsolute removes it by length
	 * alone.
	 */
	private static final String ABSOLUTE_URI = "absolute://";


	/**
	 * Results can change once a provider is installed, because the fallback directory is used only
	 * while no provider is set.
	 */
	public static String getBasePath() {
		if(mBasePathProvider != null) {
			return mBasePathProvider.getBasePath();
		}
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static boolean isBasePathReady() {
		return mBasePathProvider != null;
	}

	/**
	 * Null or empty input is returned unchanged. Example: base "/storage/x" and "/dcim/a.jpg" give
	 * "/storage/x/dcim/a.jpg".
	 */
	public static String relativeOrUriToAbsolute(String path) {
		if(!StringsUtil.isNullOrEmpty(path)) {
			if(isPathUri(path)) {
				return uriToAbsolute(path);
			} else  {
				return combineWithBasePath(path, getBasePath());
			}
		} else {
			return path;
		}
	}
	
	public static String absoluteToRelativeOrUri(String path) {
		if(!StringsUtil.isNullOrEmpty(path)) {
			if(isInStorageDrive(path, null)) {
				// Example: base "/sdcard" turns "/sdcard/dcim/a.jpg" into "/dcim/a.jpg". With base
				// "/sdcard/" the cut gives "dcim/a.jpg", so the next line adds the leading slash.
				String relativeStr = path.substring(getBasePath().length());
				if (!relativeStr.startsWith("/"))
					relativeStr = "/" + relativeStr;
				return relativeStr;
			} else {
				return tryToResolveAbsolutePath(path, null);
			}
		} else {
			return path;
		}
	}

	/**
	 * This is a plain string prefix test, with no path normalising. A null or empty basePath means
	 * the current base path, and a null path gives false.
	 */
	public static boolean isInStorageDrive(String path, String basePath) {
		if(StringsUtil.isNullOrEmpty(basePath)) {
			basePath = getBasePath();
		}
		return (path != null) && path.startsWith(basePath);
	}

	/**
	 * Joins the two parts with exactly one slash at the seam. For example, "/b/" with "/x" gives
	 * "/b/x", and "/b" with "x" gives "/b/x". Doubled slashes elsewhere are left as they are.
	 */
	public static String combineWithBasePath(String relativePath, String basePath) {
		boolean baseEndsWithSlash = basePath.endsWith("/");
		boolean pathStartsWithSlash = relativePath.startsWith("/");
		if(baseEndsWithSlash || pathStartsWithSlash) {
			if(baseEndsWithSlash && pathStartsWithSlash) {
				return basePath + relativePath.substring(1);
			} else {
				return basePath + relativePath;
			}	
		} else {
			return basePath + "/" + relativePath;
		}
	}

	/**
	 * Callers should check isPathUri first, because this drops the first characters of any input.
	 */
	public static String uriToAbsolute(String uriPath) {
		return uriPath.substring(ABSOLUTE_URI.length());
	}
	
	public static boolean isPathUri(String path) {
		return path.startsWith(ABSOLUTE_URI);
	}

	public static String tryToResolveAbsolutePath(String absolutePath, String basePath) {
		if(StringsUtil.isNullOrEmpty(basePath)) {
			basePath = getBasePath();
		}

		// Lowercasing makes the folder match case-insensitive, while substring below takes from
		// the original path so the real case is kept.
		String downCasePath = absolutePath.toLowerCase(Locale.getDefault());
		for (String possibleFolder : POSSIBLE_SYMLINK_FOLDERS) {
			int folderLocation = downCasePath.indexOf(possibleFolder);
			if (folderLocation > -1) {
				// Example: "/mnt/ext/DCIM/a.jpg" matches "/dcim/" and yields "/DCIM/a.jpg". That
				// tail is returned only if it exists as a file under the base path, which means a
				// disk check for each match.
				String possiblePath = absolutePath.substring(folderLocation);
				if (new File(combineWithBasePath(possiblePath,basePath)).exists()) {
					return possiblePath;
				}
			}
		}

		Logg.d("PathHandler: Path \"" + absolutePath + "\" is outside base path \"" + basePath + "\"");
		return ABSOLUTE_URI + absolutePath;
	}

	public static void setBasePathProvider(BasePathProvider basePathProvider) {
		mBasePathProvider = basePathProvider;
	}

	public interface BasePathProvider {
		public String getBasePath();
	}
}
