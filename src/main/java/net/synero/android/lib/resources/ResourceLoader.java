/*
 * Finds and opens packaged files by resource id or by file name. openResourceById and openAsset
 * rebuild an asset path under ScalingConfig.assetSubdir from a normalized name.
 * getResourceIdByName tries a raw resource in the app package and then a static int field of
 * AppUtils. Failures are logged and give null or 0 rather than propagating.
 */
package net.synero.android.lib.resources;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.InputStream;

import net.synero.android.AppUtils;
import net.synero.android.lib.gfx.ImageSet;
import net.synero.android.lib.gfx.ScalingConfig;
import net.synero.android.lib.sys.Application;

public final class ResourceLoader
{
	private AssetManager assets;
	private Resources resources;
	private Context context;
	private String basePath;

	public ResourceLoader(final Activity app)
	{
		context = app;
		assets = app.getAssets();
		resources = Application.resources;
		basePath = app.getFilesDir().getAbsolutePath() + File.separator;
	}

	public static String getResourceEntryName(int id)
	{
		String name = null;
		try
		{
			if (ScalingConfig.autoScaling)
			{
				// With auto-scaling, the id is decoded first and its second coordinate is used as
				// the real resource id; any exception gives a null name.
				int[] coords = ImageSet.decodeCoords(id);
				id = coords[1];
			}
			name = Application.resources.getResourceEntryName(id);
		}
		catch (final Exception ex)
		{

		}
		return name;
	}

	public static int getResourceIdByName(final String filename)
	{
		final String resourceName = normalizeResourceName(filename);
		int resourceId = 0;
		if (Application.resources != null)
		{
			// A lookup miss returns 0 instead of throwing, which triggers the reflection fallback
			// below.
			resourceId = Application.resources.getIdentifier("net.synero.android:raw/" + resourceName, null, null);
			if (resourceId == 0)
			{
				try
				{
					// The normalized name must match a public static int field of AppUtils;
					// otherwise the id stays 0.
					resourceId = AppUtils.class.getField(resourceName).getInt(null);
				}
				catch (final Exception e)
				{
					Log.e("MIDlet", "Cant find " + resourceName);
				}
			}
		}
		else
		{
			Log.e("FileIO", "cannot get resources ");
		}
		return resourceId;
	}

	// Resource names are the file's extension followed by its base name
	private static String normalizeResourceName(String filename)
	{
		if (filename.startsWith("/"))
		{
			filename = filename.substring(1);
		}
		// For example, "/title.png" becomes "pngtitle". The extension is taken from the last dot
		// and the base name up to the first dot. A name with no dot makes substring throw.
		final String ext = filename.substring(filename.lastIndexOf(".") + 1, filename.length());
		final String name = ext + filename.substring(0, filename.indexOf("."));
		return name;
	}

	public final InputStream openResourceById(final int id)
	{
		InputStream is = null;
		try
		{
			String filename = getResourceEntryName(id);
			// Under the naming scheme, the first three characters are the extension, so "pngtitle"
			// opens "pngtitle.png". A null name throws here, and null is returned.
			String ext = filename.substring(0, 3);
			if (ext.equals("idx"))
			{
				ext = "is.idx";
			}
			filename = ScalingConfig.assetSubdir + filename + "." + ext;
			is = assets.open(filename);
		}
		catch (final Exception ex)
		{
			Log.e("FileIO", "Error Getting Resource:: id = " + Integer.toHexString(id) + ex.toString());
		}
		return is;
	}

	public final InputStream openRawResource(final String filename)
	{
		InputStream is = null;
		try
		{
			// An unknown name gives id 0, which openRawResource rejects; that is caught below and
			// null is returned.
			int resourceId = getResourceIdByName(filename);
			is = resources.openRawResource(resourceId);
		}
		catch (final Exception ex)
		{
			Log.e("FileIO", "Error Getting Resource:: filename = " + filename + ex.toString());
		}
		return is;
	}

	public final InputStream openAsset(final String filename)
	{
		InputStream is = null;
		try
		{
			final String normFilename = normalizeResourceName(filename);
			String ext = normFilename.substring(0, 3);
			if (ext.equals("idx"))
			{
				ext = "is.idx";
			}
			String resourceName = ScalingConfig.assetSubdir + normFilename + "." + ext;
			is = assets.open(resourceName);
		}
		catch (final Exception ex)
		{
			Log.e("FileIO", "Error Getting Resource:: filename = " + filename + ex.toString());
		}
		return is;
	}
}
