/*
 * File helpers for installing the plug-in runtime: paths in the files folder and in a private
 * plugin folder, checks for files and assets, stream copying, JSON descriptors and archive
 * validation. Failures are swallowed: the readers return null, and writeFile prints its error only
 * in debug mode.
 */
package net.qualeren.sdk;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {

	private static final String PRIVATE_DIR = "plugin";

	public static String getFilePath(Context context, String name) {
		return new File(context.getFilesDir(), name).getAbsolutePath();
	}

	public static String getPrivatePath(Context context, String name, int mode) {
		return new File(context.getDir(PRIVATE_DIR, mode), name).getAbsolutePath();
	}

	public static boolean exists(String path) {
		return new File(path).exists();
	}

	/**
	 * Opens and closes the asset at once; any IOException, a missing asset included, gives false.
	 */
	public static boolean assetExists(AssetManager assets, String name) {
		try {
			assets.open(name).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Copies in to out and closes both. */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	public static JSONObject readJsonFile(String path) {
		try {
			// A missing file gives null through FileNotFoundException; readJsonStream closes the
			// stream.
			return readJsonStream(new FileInputStream(path));
		} catch (IOException e) {
			return null;
		}
	}

	public static JSONObject readJsonStream(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copyStream(in, out);
			// The bytes are decoded as UTF-8; text that is not a JSON object gives null.
			return new JSONObject(out.toString("UTF-8"));
		} catch (IOException | JSONException e) {
			return null;
		}
	}

	public static void writeFile(String text, String path) {
		try (FileWriter writer = new FileWriter(path)) {
			writer.write(text);
		} catch (IOException e) {
			if (SdkDebug.isEnabled()) {
				e.printStackTrace();
			}
		}
	}

	public static void deleteFile(Context context, String path) {
		new File(path).delete();
	}

	/** True when the package manager can read the archive. */
	public static boolean isValidArchive(Context context, String path) {
		// getPackageArchiveInfo returns null for a file it cannot parse as a package.
		return context.getPackageManager().getPackageArchiveInfo(path, 0) != null;
	}
}
