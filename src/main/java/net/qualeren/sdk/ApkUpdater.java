/*
 * Manages the on-device copies of a plugin package and loads it. prepare creates the native
 * library directory; extractAssets then copies the bundled zip and JSON descriptor out of the app
 * assets when they are missing and deletes descriptors that do not parse. Next, shouldReinstall
 * compares versionCode values, and copyApk copies the installed package to the private runtime
 * path. loadPlugin builds a Plugin from that runtime package through a PackageLoader whose class
 * loader has the given parent. refreshFromAssets and isNewerThan give a second route that compares
 * archive versionCodes read by the PackageManager, and copied records whether any copy to the
 * runtime path succeeded.
 */
package net.qualeren.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ApkUpdater {

	private static final String logTag = ApkUpdater.class.getName();

	/**
	 * Set only after a copy to the runtime path finishes without an IOException; nothing in this
	 * class sets it back to false.
	 */
	private boolean copied = false;
	private Context context = null;
	/**
	 * Parent for the class loader of each plugin built by loadPlugin.
	 */
	private ClassLoader mClassLoader = null;

	public ApkUpdater(Context context, ClassLoader classLoader) {
		this.context = context;
		mClassLoader = classLoader;
	}

	/**
	 * Protected factory so a subclass can supply its own loader; createPlugin obtains its loader
	 * only through this method.
	 */
	protected PackageLoader createPackageLoader(Context context,
			String archiveFilePath, String libraryDir,
			ClassLoader parentClassLoader) {
		return new PackageLoader(context, archiveFilePath, libraryDir,
				parentClassLoader);
	}
	
	/**
	 * initialize runtime library directory
	 */
	public void prepare() {
		String pluginLibDir = FileUtils.getPrivatePath(context,
				PluginFiles.libDirName(), Context.MODE_PRIVATE);

		if (!FileUtils.exists(pluginLibDir)) {
			Log.d(logTag, "mkdirs: " + pluginLibDir);
			new File(pluginLibDir).mkdirs();
		}

		// Extraction must come before shouldReinstall, which reads the installed descriptor that
		// this step may have just written or deleted.
		extractAssets();

		if (shouldReinstall()) {
			copyApk();
		}
	}

	/**
	 * Works in the app's files area, never on the runtime path. The bundled zip is copied into
	 * place as the installed package, and the bundled JSON as its descriptor, each only when the
	 * target is missing. Descriptors that do not read as JSON are removed, and so is an installed
	 * package that fails archive validation when no zip is bundled.
	 */
	private void extractAssets() {
		String assetFile = FileUtils.getFilePath(context,
				PluginFiles.installedName(".json"));
		String assetUpdateFile = FileUtils.getFilePath(context,
				PluginFiles.installedName(".update.json"));

		String installedApk = FileUtils.getFilePath(context,
				PluginFiles.installedName(".apk"));

		// The parent directory is created first so the FileOutputStream below can open the
		// installed path.
		File file = new File(installedApk);
		File parentFile = file.getParentFile();
		if (!parentFile.exists()) {
			Log.d(logTag, "mkdirs: " + parentFile.toString());
			parentFile.mkdirs();
		}
		
		// Copying only when nothing is installed keeps an installed package from being overwritten
		// here.
		if (!FileUtils.exists(installedApk)) {
			try {
				if(FileUtils.assetExists(context.getAssets(), PluginFiles.assetName(".zip"))) {
					FileUtils.copyStream(context
							.getAssets().open(PluginFiles.assetName(".zip")), new FileOutputStream(
							new File(installedApk)));
				}
			} catch (FileNotFoundException e) {
				// Copy errors are printed only in debug mode; extraction carries on with the
				// descriptor regardless.
				if (SdkDebug.isEnabled()) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				if (SdkDebug.isEnabled()) {
					e.printStackTrace();
				}
			}
		}

		// extract bundled json descriptor
		if (!FileUtils.exists(assetFile)) {
			try {
				Log.d(logTag, "extract file: " + assetFile);
				FileUtils.copyStream(
						context.getAssets().open(PluginFiles.assetName(".json")),
						new FileOutputStream(new File(assetFile)));
			} catch (FileNotFoundException e) {
				if (SdkDebug.isEnabled()) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				if (SdkDebug.isEnabled()) {
					e.printStackTrace();
				}
			}
		}

		// When readJsonFile yields null the descriptor is deleted, so later reads find no file
		// rather than a broken one.
		if (FileUtils.readJsonFile(assetFile) == null) {
			Log.d(logTag, "delete invalide file: " + assetFile);
			FileUtils.deleteFile(context, assetFile);
		}

		if (FileUtils.readJsonFile(assetUpdateFile) == null) {
			Log.d(logTag, "delete invalide file: " + assetUpdateFile);
			FileUtils.deleteFile(context, assetUpdateFile);
		}
		
		// Validation runs only when no zip is bundled; with a bundled zip, an installed package is
		// kept even if it would fail isValidArchive.
		if(!FileUtils.assetExists(context.getAssets(), PluginFiles.assetName(".zip"))) {
			// only no builtin zip package install update
			if (file.exists()) {
				if (!FileUtils.isValidArchive(context, installedApk)) {
					file.delete();
				}
			}
		}
	}

	public void cleanup() {
	}

	/**
	 * Scans the zip entries in order and returns the time of the first entry named exactly
	 * classes.dex. It returns 0 when the file is missing, has no such entry, or reading fails
	 * before the entry is reached; ZipEntry.getTime gives -1 when the entry carries no time.
	 */
	public long getDexTimestamp(String apkFilepath) {
		long timestamp = 0;

		if (FileUtils.exists(apkFilepath)) {

			ZipInputStream zis = null;
			try {
				zis = new ZipInputStream(new FileInputStream(new File(
						apkFilepath)));
				while (true) {
					ZipEntry ze = zis.getNextEntry();
					if (ze == null) {
						break;
					}
					String entryName = ze.getName();
					if (entryName.equals("classes.dex")) {
						timestamp = ze.getTime();
						break;
					}
					zis.closeEntry();
				}
			} catch (IOException e) {
				if (SdkDebug.isEnabled()) {
					e.printStackTrace();
				}
			} finally {
				if (zis != null) {
					try {
						zis.close();
					} catch (IOException e) {
						if (SdkDebug.isEnabled()) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		return timestamp;
	}

	/**
	 * Decides whether copyApk must refresh the runtime package. True when the runtime package is
	 * missing or the installed descriptor is absent. Also true when the bundled versionCode is
	 * higher, e.g. 5 over 3, which deletes the installed descriptor and package. Also true when
	 * the update descriptor's versionCode is higher, e.g. installed 3 and update 4, which rewrites
	 * the installed descriptor. Equal versions, or no update descriptor, give false.
	 */
	public boolean shouldReinstall() {
		String apkFilepath = FileUtils.getPrivatePath(context,
				PluginFiles.runtimeName(".apk"), Context.MODE_PRIVATE);
		if (!FileUtils.exists(apkFilepath)) {
			Log.d(logTag, apkFilepath + " not exists");
			return true;
		}

		try {
			JSONObject assetsJo = FileUtils.readJsonStream(context
					.getAssets().open(PluginFiles.assetName(".json")));
			String installedFileName = FileUtils.getFilePath(context,
					PluginFiles.installedName(".json"));
			JSONObject installedJo = FileUtils.readJsonFile(installedFileName);
			if (installedJo == null) {
				return true;
			}

			if (assetsJo != null) {
				int version1 = assetsJo.getInt("versionCode");
				int version2 = installedJo.getInt("versionCode");
				if (version1 > version2) {
					Log.d(logTag, "coverage install from version:"
							+ version1 + " to version:" + version2);
					new File(installedFileName).delete();
					File defaultInstalledApk = new File(
							FileUtils.getFilePath(context,
									PluginFiles.installedName(".apk")));
					// With the installed package deleted, copyApk falls back to the bundled zip,
					// so the newer bundled version reaches the runtime path.
					defaultInstalledApk.delete();
					return true;
				}
			}
		} catch (JSONException e) {
			if (SdkDebug.isEnabled()) {
				e.printStackTrace();
			}
		} catch (IOException e) {
		}

		// A missing bundled descriptor, an IOException opening it, or a JSON error above all fall
		// through to this update-descriptor check.
		try {
			String installedFile = FileUtils.getFilePath(context,
					PluginFiles.installedName(".json"));
			String updateFile = FileUtils.getFilePath(context,
					PluginFiles.installedName(".update.json"));

			JSONObject installedJo = FileUtils.readJsonFile(installedFile);
			JSONObject updateJo = FileUtils.readJsonFile(updateFile);
			if (installedJo == null) {
				// first install
				return true;
			}
			if (updateJo == null) {
				return false;
			}
			int version1 = installedJo.getInt("versionCode");
			int version2 = updateJo.getInt("versionCode");
			Log.d(logTag, "version1: " + version1 + ", version2:" + version2);
			if (version1 < version2) {
				// Only versionCode, md5 and versionName are taken from the update; other installed
				// fields keep their values.
				installedJo.put("versionCode", version2);
				installedJo.put("md5", updateJo.getString("md5"));
				installedJo.put("versionName",
						updateJo.getString("versionName"));
				FileUtils.writeFile(installedJo
						.toString(), installedFile);
				return true;
			}
		} catch (JSONException e) {
			if (SdkDebug.isEnabled()) {
				e.printStackTrace();
			}
		}


		return false;
	}

	/**
	 * Copies the bundled zip to a ".in" temp file beside the installed package, and copies it over
	 * the installed package only when its versionCode is higher. It then returns true when the
	 * installed package is newer than the runtime package. Copy failures are swallowed, and the
	 * final comparison still runs on whatever files exist.
	 */
	public boolean refreshFromAssets() {
		PackageManager pm = context.getPackageManager();

		String dexPath1 = FileUtils.getFilePath(context,
				PluginFiles.installedName(".apk"));
		Log.d(logTag, "dexPath1:" + dexPath1);
		String assetZip = PluginFiles.assetName(".zip");

		try {
			Log.d(logTag, "mkdirs: " + dexPath1);
			new File(dexPath1).getParentFile().mkdirs();
			
			String dexPath1input = dexPath1 + ".in";
			Log.d(logTag, "start copy assert " + assetZip + " to "
					+ dexPath1input);
			FileUtils.copyStream(context
					.getAssets().open(assetZip), new FileOutputStream(new File(
					dexPath1input)));
			Log.d(logTag, "end   copy assert " + assetZip + " to "
					+ dexPath1input);

			if (isNewerThan(pm, PackageManager.GET_SIGNATURES
					| PackageManager.GET_META_DATA
					| PackageManager.GET_CONFIGURATIONS, dexPath1input, dexPath1)) {

				Log.d(logTag, "start copy " + dexPath1input + " to "
						+ dexPath1);
				FileUtils.copyStream(new FileInputStream(
						new File(dexPath1input)), new FileOutputStream(new File(
						dexPath1)));
				Log.d(logTag, "end   copy " + dexPath1input + " to "
						+ dexPath1);
				
				new File(dexPath1input).delete();
			}
		} catch (FileNotFoundException e) {
			if (SdkDebug.isEnabled()) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			if (SdkDebug.isEnabled()) {
				e.printStackTrace();
			}
		}

		String dexPath2 = FileUtils
				.getPrivatePath(context,
						PluginFiles.runtimeName(".apk"), Context.MODE_PRIVATE);

		if (isNewerThan(pm, PackageManager.GET_SIGNATURES
				| PackageManager.GET_META_DATA
				| PackageManager.GET_CONFIGURATIONS, dexPath1, dexPath2)) {
			return true;
		}

		return false;
	}

	/**
	 * Reads both archives' versionCode through the PackageManager without installing them. An
	 * unreadable first archive gives false and an unreadable second gives true. Otherwise only a
	 * strictly higher first version gives true: 7 over 6 is true, while 6 and 6 give false.
	 */
	private boolean isNewerThan(PackageManager pm, int flags, String apkPath1,
			String apkPath2) {

		Log.d(logTag, "start cmp " + apkPath1 + " to " + apkPath2);
		PackageInfo pi1 = pm.getPackageArchiveInfo(apkPath1, flags);
		PackageInfo pi2 = pm.getPackageArchiveInfo(apkPath2, flags);
		Log.d(logTag, "end   cmp " + apkPath1 + " to " + apkPath2);
		if (pi1 == null) {
			return false;
		}

		if (pi2 == null) {
			return true;
		}

		int version1 = pi1.versionCode;
		int version2 = pi2.versionCode;

		if (version1 > version2) {
			return true;
		}

		if (version1 < version2) {
			return false;
		}

		return false;
	}
	
	/**
	 * True when the runtime package can be parsed as an archive; a missing or unparsable file
	 * gives false.
	 */
	public boolean hasInstalledArchive() {
		PackageManager pm = context.getPackageManager();

		String dexPath2 = FileUtils
				.getPrivatePath(context,
						PluginFiles.runtimeName(".apk"), Context.MODE_PRIVATE);

		PackageInfo pi = pm.getPackageArchiveInfo(dexPath2, PackageManager.GET_SIGNATURES
				| PackageManager.GET_META_DATA
				| PackageManager.GET_CONFIGURATIONS);
		
		if(pi != null) {
			return true;
		}
		
		return false;
	}

	/**
	 * Writes the bundled zip straight to the runtime path, bypassing the installed copy and every
	 * version check.
	 */
	public void copyAssetToApk() {
		String outFilePath = FileUtils
				.getPrivatePath(context,
						PluginFiles.runtimeName(".apk"), Context.MODE_PRIVATE);
		try {
			FileUtils.copyStream(context.getAssets().open(PluginFiles.assetName(".zip")), new FileOutputStream(
					new File(outFilePath)));
		} catch (IOException e) {
			if (SdkDebug.isEnabled()) {
				e.printStackTrace();
			}
			return;
		}
		
		copied = true;
	}

	/**
	 * Prefers the installed package in the files area and falls back to the bundled zip; on an
	 * IOException copied stays unchanged.
	 */
	public void copyApk() {
		String inFilePath = FileUtils.getFilePath(context,
				PluginFiles.installedName(".apk"));
		String outFilePath = FileUtils
				.getPrivatePath(context,
						PluginFiles.runtimeName(".apk"), Context.MODE_PRIVATE);
		try {
			if (FileUtils.exists(inFilePath)) {
				FileUtils.copyStream(new FileInputStream(inFilePath),
						new FileOutputStream(new File(outFilePath)));
			} else {
				FileUtils.copyStream(context
						.getAssets().open(PluginFiles.assetName(".zip")), new FileOutputStream(
						new File(outFilePath)));
			}
		} catch (IOException e) {
			if (SdkDebug.isEnabled()) {
				e.printStackTrace();
			}
			return;
		}

		copied = true;
	}

	/**
	 * Loads from the runtime path, so a package must already have been copied there, as prepare
	 * does through copyApk.
	 */
	public Plugin loadPlugin() {

		String installedApkPath = FileUtils.getPrivatePath(context,
				PluginFiles.runtimeName(".apk"), Context.MODE_PRIVATE);
		String cacheLibDir = FileUtils.getPrivatePath(context,
				PluginFiles.libDirName(), Context.MODE_PRIVATE);

		return createPlugin(context, installedApkPath, cacheLibDir, mClassLoader);
	}

	/**
	 * Reads package info with flags for components, permissions and signatures, and hands it to
	 * Plugin.init together with the loader's resources and class loader. getPackageArchiveInfo
	 * yields null for an unparsable archive, and that null is passed on unchanged.
	 */
	public Plugin createPlugin(Context context, String installedApkPath,
			String cacheLibDir, ClassLoader parentClassLoader) {

		PackageInfo packageInfo = context.getPackageManager()
				.getPackageArchiveInfo(
						installedApkPath,
						PackageManager.GET_ACTIVITIES
								| PackageManager.GET_CONFIGURATIONS
								| PackageManager.GET_GIDS
								| PackageManager.GET_INSTRUMENTATION
								| PackageManager.GET_PERMISSIONS
								| PackageManager.GET_PROVIDERS
								| PackageManager.GET_RECEIVERS
								| PackageManager.GET_SERVICES
								| PackageManager.GET_SIGNATURES);

		PackageLoader packageLoader = createPackageLoader(context,
				installedApkPath, cacheLibDir, parentClassLoader);
		Plugin plugin = new Plugin();
		ClassLoader pluginClassLoader = packageLoader.getClassLoader();
		plugin.init(context, packageInfo,
				packageLoader.getResources(), pluginClassLoader);

		return plugin;
	}

	public boolean isCopied() {
		return copied;
	}
}
