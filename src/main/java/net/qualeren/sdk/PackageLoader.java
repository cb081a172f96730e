/*
 * Turns an archive path into code and resources for a plug-in. The code comes from a
 * DexClassLoader over the archive, with the given parent and native library folder, and its
 * optimized files go in the private dex folder. The resources come from the archive's own assets
 * and share the host's display metrics and configuration. Each call builds a new loader or
 * resource set.
 */
package net.qualeren.sdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import dalvik.system.DexClassLoader;

/** Loads the classes and resources of an archive. */
public class PackageLoader {

	private final Context context;
	private final String archiveFilePath;
	private final String libraryDir;
	private final ClassLoader parentClassLoader;

	public PackageLoader(Context context, String archiveFilePath,
			String libraryDir, ClassLoader parentClassLoader) {
		this.context = context;
		this.archiveFilePath = archiveFilePath;
		this.libraryDir = libraryDir;
		this.parentClassLoader = parentClassLoader;
	}

	public ClassLoader getClassLoader() {
		String optimizedDir = context.getDir("dex", Context.MODE_PRIVATE).getAbsolutePath();
		return new DexClassLoader(archiveFilePath, optimizedDir, libraryDir, parentClassLoader);
	}

	public Resources getResources() {
		AssetManager assets = new AssetManager();
		assets.addAssetPath(archiveFilePath);
		Resources resources = context.getResources();
		return new Resources(assets, resources.getDisplayMetrics(),
				resources.getConfiguration());
	}
}
