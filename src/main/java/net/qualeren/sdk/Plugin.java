/*
 * Holds a loaded runtime. init wraps the host context so that resources, assets and class loading
 * come from the runtime, then creates the archive's application class as the Dispatcher. Both
 * getters return null until init has run with package info.
 */
package net.qualeren.sdk;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;

/** A loaded plug-in runtime: its package context and its dispatcher. */
public class Plugin {

	private Context mPackageContext = null;
	private Dispatcher mDispatcher = null;

	public void init(Context context, PackageInfo packageInfo,
			final Resources resources, final ClassLoader classLoader) {
		if (packageInfo == null) {
			return;
		}

		mPackageContext = new ContextWrapper(context) {
			@Override
			public Resources getResources() {
				return resources;
			}

			@Override
			public AssetManager getAssets() {
				return resources.getAssets();
			}

			@Override
			public ClassLoader getClassLoader() {
				return classLoader;
			}
		};

		try {
			// Any failure to load, create or cast the class leaves the dispatcher null.
			mDispatcher = (Dispatcher) classLoader.loadClass(
					packageInfo.applicationInfo.className).newInstance();
		} catch (Exception e) {
			if (SdkDebug.isEnabled()) {
				e.printStackTrace();
			}
		}
	}

	public Context getPackageContext() {
		return mPackageContext;
	}

	public Dispatcher getDispatcher() {
		return mDispatcher;
	}
}
